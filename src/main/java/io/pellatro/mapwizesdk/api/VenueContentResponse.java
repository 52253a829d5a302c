package io.pellatro.mapwizesdk.api;

import com.mapbox.geojson.FeatureCollection;

import java.util.List;

/**
 * A floor of a venue in a universe: its layers and its places as GeoJSON features, in a list that
 * may be changed in place.
 */
public class VenueContentResponse {
    private final List<Layer> layers;
    private final FeatureCollection featureCollection;

    VenueContentResponse(List<Layer> layers, FeatureCollection featureCollection) {
        this.layers = layers;
        this.featureCollection = featureCollection;
    }

    public List<Layer> getLayers() {
        return layers;
    }

    public FeatureCollection getFeatureCollection() {
        return featureCollection;
    }
}
