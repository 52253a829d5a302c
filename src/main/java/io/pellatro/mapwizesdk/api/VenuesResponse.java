/*
 * Pairs the venues' feature collection with the icons their features refer to. The constructor is
 * package-private, so instances come from this package's reader. Both fields are final, but the
 * icon list returned is the stored one.
 */
package io.pellatro.mapwizesdk.api;

import com.mapbox.geojson.FeatureCollection;

import java.util.List;

/**
 * The venues as GeoJSON features (outline, titles, icon, default camera) and their icons.
 */
public class VenuesResponse {
    private final FeatureCollection featureCollection;
    private final List<PellatroIcon> pellatroIcons;

    VenuesResponse(FeatureCollection featureCollection, List<PellatroIcon> pellatroIcons) {
        this.featureCollection = featureCollection;
        this.pellatroIcons = pellatroIcons;
    }

    public FeatureCollection getFeatureCollection() {
        return featureCollection;
    }

    public List<PellatroIcon> getPellatroIcons() {
        return pellatroIcons;
    }
}
