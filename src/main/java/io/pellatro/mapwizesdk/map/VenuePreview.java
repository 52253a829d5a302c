/*
 * An immutable snapshot of a venue, built inside the package and read through getters, holding the
 * venue's id, title and camera defaults.
 */
package io.pellatro.mapwizesdk.map;

import com.mapbox.mapboxsdk.geometry.LatLng;

import io.pellatro.mapwizesdk.api.PellatroApi;

/**
 * What the map knows of a venue from its feature: enough to show and center on it.
 */
public class VenuePreview {
    private final String id;
    private final String title;
    private final LatLng defaultCenter;
    /**
     * The defaults are boxed doubles, so a venue without a default zoom, bearing or pitch gives
     * null from its getter.
     */
    private final Double defaultZoom;
    private final Double defaultBearing;
    private final Double defaultPitch;

    VenuePreview(String id, String title, String iconUrl, LatLng defaultCenter, Double defaultZoom, Double defaultBearing,
                 Double defaultFloor, Double defaultPitch, PellatroApi pellatroApi) {
        this.id = id;
        this.title = title;
        this.defaultCenter = defaultCenter;
        this.defaultZoom = defaultZoom;
        this.defaultBearing = defaultBearing;
        this.defaultPitch = defaultPitch;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public LatLng getDefaultCenter() {
        return defaultCenter;
    }

    public Double getDefaultZoom() {
        return defaultZoom;
    }

    public Double getDefaultBearing() {
        return defaultBearing;
    }

    public Double getDefaultPitch() {
        return defaultPitch;
    }
}
