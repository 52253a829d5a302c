package io.pellatro.mapwizesdk.utils;

import com.mapbox.mapboxsdk.camera.CameraPosition;

import io.pellatro.mapwizesdk.api.Place;
import io.pellatro.mapwizesdk.api.Venue;

/**
 * The cameras the map opens on: a place at zoom 18, a venue as its defaults say (zoom 16 when it
 * has none).
 */
public final class CameraUtils {
    public static CameraPosition getCamera(Place place) {
        return new CameraPosition.Builder().target(place.getMarkerCoordinate()).zoom(18).build();
    }

    public static CameraPosition getCamera(Venue venue) {
        return new CameraPosition.Builder()
                .target(venue.getDefaultCenter())
                .bearing(venue.getDefaultBearing())
                .tilt(venue.getDefaultPitch())
                .zoom(venue.getDefaultZoom() != null ? venue.getDefaultZoom() : 16)
                .build();
    }
}
