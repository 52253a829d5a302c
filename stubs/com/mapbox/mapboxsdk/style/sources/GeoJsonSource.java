/*
 * Stand-in for the Mapbox map renderer (not the real SDK): a GeoJSON source. It keeps a copy of what it is given,
 * so later changes to the caller's features show only once they are set again.
 */
package com.mapbox.mapboxsdk.style.sources;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.util.ArrayList;
import java.util.List;

public class GeoJsonSource extends Source {
    private FeatureCollection featureCollection;

    public GeoJsonSource(String id, String geoJson) {
        super(id);
        featureCollection = FeatureCollection.fromJson(geoJson);
    }

    public void setGeoJson(FeatureCollection featureCollection) {
        this.featureCollection = FeatureCollection.fromJson(featureCollection.toJson());
    }

    /** The source's features that pass the filter, all of them when it is null. */
    public List<Feature> querySourceFeatures(Expression filter) {
        List<Feature> features = new ArrayList<>();
        if (featureCollection.features() != null) {
            for (Feature feature : featureCollection.features()) {
                if (filter == null || filter.matches(feature)) {
                    features.add(feature);
                }
            }
        }
        return features;
    }
}
