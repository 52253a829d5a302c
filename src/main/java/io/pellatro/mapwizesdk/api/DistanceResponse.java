/*
 * Result of a distances request, filled by Parser: the start point and each destination with its
 * distance and travel time.
 */
package io.pellatro.mapwizesdk.api;

import java.util.ArrayList;
import java.util.List;

public class DistanceResponse {
    DirectionPointWrapper from;
    List<DirectionPointWrapperAndDistance> distances = new ArrayList<>();

    public DirectionPointWrapper getFrom() {
        return from;
    }

    public List<DirectionPointWrapperAndDistance> getDistances() {
        return distances;
    }
}
