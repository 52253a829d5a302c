/*
 * Measures the distance between two map positions with Turf.
 */
package io.pellatro.mapwizesdk.utils;

import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.turf.TurfConstants;
import com.mapbox.turf.TurfMeasurement;

public final class GeometryUtils {
    /** The distance between two positions, in metres. */
    public static double getDistance(LatLng from, LatLng to) {
        // Point.fromLngLat takes longitude first, the reverse of LatLng's order; Turf gives the
        // great-circle distance.
        return TurfMeasurement.distance(Point.fromLngLat(from.getLongitude(), from.getLatitude()),
                Point.fromLngLat(to.getLongitude(), to.getLatitude()), TurfConstants.UNIT_METERS);
    }
}
