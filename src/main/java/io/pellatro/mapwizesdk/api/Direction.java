/*
 * Carries a directions result that Parser fills through the package-private fields; callers read
 * it through the getters. routes and subdirections start as empty lists, while bounds, waypoints
 * and mode stay null when the response lacks them.
 */
package io.pellatro.mapwizesdk.api;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * A way from a point to the nearest of the destinations asked for: its routes floor by floor, in
 * metres and seconds.
 */
public class Direction {
    DirectionPointWrapper from;
    DirectionPointWrapper to;
    double distance;
    double traveltime;
    List<Route> routes = new ArrayList<>();
    LatLngBounds bounds;
    /**
     * Null rather than empty when the response has no waypoints array.
     */
    List<DirectionPointWrapper> waypoints;
    List<Direction> subdirections = new ArrayList<>();
    DirectionMode mode;

    public DirectionPointWrapper getFrom() {
        return from;
    }

    public DirectionPointWrapper getTo() {
        return to;
    }

    public double getDistance() {
        return distance;
    }

    public double getTraveltime() {
        return traveltime;
    }

    public List<Route> getRoutes() {
        return routes;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public List<DirectionPointWrapper> getWaypoints() {
        return waypoints;
    }

    public List<Direction> getSubdirections() {
        return subdirections;
    }

    public DirectionMode getMode() {
        return mode;
    }
}
