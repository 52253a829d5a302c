package io.pellatro.mapwizesdk.api;

/**
 * Anything a direction can start from or go to.
 */
public interface DirectionPoint {
    DirectionPointWrapper toDirectionWrapper();

    String toJSONString();
}
