/*
 * Owns two GeoJSON sources and two line layers, all created once in the constructor. routeSource
 * feeds the thinner route line, and navigationSource feeds the thicker line of what remains.
 * displayRoutes, clearRoutes and hideRoutes work on the first pair, while displayGeometry and
 * clearGeometry only swap the second source's data. The map's style must be present at
 * construction, since layers are added to it there.
 */
package io.pellatro.mapwizesdk.map;

import androidx.core.content.ContextCompat;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import io.pellatro.mapwizesdk.R;
import io.pellatro.mapwizesdk.api.Route;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a direction's routes and, while navigating, the part of the route still to walk; both
 * lie below the places' markers.
 */
class FeatureLayers {
    static final String ROUTE_SOURCE_NAME = "route-source";
    static final String ROUTE_LAYER_NAME = "route-layer";
    static final String NAVIGATION_SOURCE_NAME = "navigation-source";
    static final String NAVIGATION_LAYER_NAME = "navigation-layer";
    private final GeoJsonSource routeSource;
    private final GeoJsonSource navigationSource;
    private final LineLayer routeLayer;

    FeatureLayers(MapView mapView, MapboxMap mapboxMap) {
        Style style = mapboxMap.getStyle();
        // Masking with 0xFFFFFF drops the alpha byte so the colour prints as six hex digits:
        // 0xFF1A2B3C becomes "#1A2B3C".
        String mainColor = String.format("#%06X", 0xFFFFFF & ContextCompat.getColor(mapView.getContext(), R.color.pellatro_main_color));
        routeSource = new GeoJsonSource(ROUTE_SOURCE_NAME, PellatroConstants.EMPTY_FEATURE_COLLECTION);
        navigationSource = new GeoJsonSource(NAVIGATION_SOURCE_NAME, PellatroConstants.EMPTY_FEATURE_COLLECTION);
        // Sources are added before the layers that name them by id.
        style.addSource(routeSource);
        style.addSource(navigationSource);
        routeLayer = new LineLayer(ROUTE_LAYER_NAME, ROUTE_SOURCE_NAME);
        routeLayer.setProperties(PropertyFactory.lineColor(mainColor), PropertyFactory.lineWidth(4f));
        LineLayer navigationLayer = new LineLayer(NAVIGATION_LAYER_NAME, NAVIGATION_SOURCE_NAME);
        navigationLayer.setProperties(PropertyFactory.lineColor(mainColor), PropertyFactory.lineWidth(6f));
        style.addLayerBelow(routeLayer, PellatroConstants.PLACE_SYMBOL_LAYER_NAME);
        // Each layer goes directly below the place symbols, so the navigation layer, added second,
        // ends up between the route layer and the symbols.
        style.addLayerBelow(navigationLayer, PellatroConstants.PLACE_SYMBOL_LAYER_NAME);
    }

    void displayRoutes(List<Route> routes) {
        List<Feature> lines = new ArrayList<>();
        for (Route route : routes) {
            lines.add(Feature.fromGeometry(LineString.fromLngLats(Navigation.points(route))));
        }
        routeSource.setGeoJson(FeatureCollection.fromFeatures(lines));
        // Visibility is turned back on here because hideRoutes only turns it off. clearRoutes, by
        // contrast, empties the data and leaves visibility alone.
        routeLayer.setProperties(PropertyFactory.visibility(Property.VISIBLE));
    }

    void clearRoutes() {
        routeSource.setGeoJson(FeatureCollection.fromFeatures(new ArrayList<>()));
    }

    void hideRoutes() {
        routeLayer.setProperties(PropertyFactory.visibility(Property.NONE));
    }

    void displayGeometry(List<Feature> features) {
        navigationSource.setGeoJson(FeatureCollection.fromFeatures(features));
    }

    void clearGeometry() {
        displayGeometry(new ArrayList<>());
    }
}
