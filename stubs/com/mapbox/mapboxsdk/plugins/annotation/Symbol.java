/* Stand-in for the Mapbox annotation plugin (not the real one): a symbol on the map; in rendered features its data is the "custom_data" property. */
package com.mapbox.mapboxsdk.plugins.annotation;

import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;

public class Symbol {
    private final long id;
    private final SymbolOptions options;

    Symbol(long id, SymbolOptions options) {
        this.id = id;
        this.options = options;
    }

    public long getId() {
        return id;
    }

    Feature toFeature() {
        JsonObject properties = new JsonObject();
        properties.addProperty("id", id);
        properties.addProperty("icon-image", options.iconImage);
        properties.addProperty("is-draggable", options.draggable);
        if (options.data != null) {
            properties.add("custom_data", options.data);
        }
        return Feature.fromGeometry(Point.fromLngLat(options.latLng.getLongitude(), options.latLng.getLatitude()), properties);
    }
}
