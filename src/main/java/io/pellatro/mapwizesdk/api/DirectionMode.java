package io.pellatro.mapwizesdk.api;

/**
 * A way of getting around (on foot, by wheelchair…), as the server names it.
 */
public class DirectionMode {
    String id;

    public String getId() {
        return id;
    }
}
