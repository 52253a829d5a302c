/*
 * Holds the state of one navigation: the direction with the options and mode behind it, a line
 * feature per route that NavigationHelper.snapToRoute cuts or drops, and the distance walked. The
 * constructor seeds routeFeatures with each whole route in order, and traveledDistance starts at
 * 0.
 */
package io.pellatro.mapwizesdk.map;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;

import io.pellatro.mapwizesdk.api.Direction;
import io.pellatro.mapwizesdk.api.DirectionMode;
import io.pellatro.mapwizesdk.api.DirectionPoint;
import io.pellatro.mapwizesdk.api.Route;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A running navigation: its direction and how it was asked for, the part of each route still to
 * walk as a line feature, and the metres walked so far.
 */
class Navigation {
    final Direction direction;
    final DirectionPoint destination;
    final DirectionOptions options;
    final DirectionMode mode;
    /**
     * A LinkedHashMap keeps the routes in the direction's order while entries are removed or
     * replaced.
     */
    final Map<Route, Feature> routeFeatures = new LinkedHashMap<>();
    double traveledDistance;

    Navigation(Direction direction, DirectionPoint destination, DirectionOptions options, DirectionMode mode) {
        this.direction = direction;
        this.destination = destination;
        this.options = options;
        this.mode = mode;
        for (Route route : direction.getRoutes()) {
            routeFeatures.put(route, Feature.fromGeometry(LineString.fromLngLats(points(route))));
        }
    }

    double getTraveledDistance() {
        return traveledDistance;
    }

    /**
     * Swaps each LatLng into GeoJSON's longitude-first Point. FeatureLayers uses it to draw routes
     * too.
     */
    static List<Point> points(Route route) {
        List<Point> points = new ArrayList<>();
        for (LatLng latLng : route.getPath()) {
            points.add(Point.fromLngLat(latLng.getLongitude(), latLng.getLatitude()));
        }
        return points;
    }
}
