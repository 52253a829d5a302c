/*
 * Stand-in for the Mapbox annotation plugin (not the real one): keeps symbols in a GeoJSON source of its own,
 * drawn by a symbol layer named "mapbox-android-symbol-layer-N" that it adds to the style.
 */
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class SymbolManager {
    private static final AtomicInteger MANAGER_COUNT = new AtomicInteger();
    private final GeoJsonSource source;
    private final Map<Long, Symbol> symbols = new LinkedHashMap<>();
    private long nextId;

    public SymbolManager(MapView mapView, MapboxMap mapboxMap, Style style) {
        int number = MANAGER_COUNT.incrementAndGet();
        source = new GeoJsonSource("mapbox-android-symbol-source-" + number, "{\"type\":\"FeatureCollection\",\"features\":[]}");
        style.addSource(source);
        style.addLayer(new SymbolLayer("mapbox-android-symbol-layer-" + number, source.getId()));
    }

    public Symbol create(SymbolOptions options) {
        Symbol symbol = new Symbol(nextId++, options);
        symbols.put(symbol.getId(), symbol);
        update();
        return symbol;
    }

    public void delete(Symbol symbol) {
        symbols.remove(symbol.getId());
        update();
    }

    public void deleteAll() {
        symbols.clear();
        update();
    }

    // Placement is not drawn, so the four placement switches change nothing.
    public void setIconAllowOverlap(Boolean value) {
    }

    public void setTextAllowOverlap(Boolean value) {
    }

    public void setIconIgnorePlacement(Boolean value) {
    }

    public void setTextIgnorePlacement(Boolean value) {
    }

    private void update() {
        List<Feature> features = new ArrayList<>();
        for (Symbol symbol : symbols.values()) {
            features.add(symbol.toFeature());
        }
        source.setGeoJson(FeatureCollection.fromFeatures(features));
    }
}
