package io.pellatro.mapwizesdk.api;

/**
 * How a venue's GeoJSON layers are drawn; layers name it by id.
 */
public class StyleSheet {
    String id;
    String fillColor;
    Double fillOpacity;

    public String getId() {
        return id;
    }

    public String getFillColor() {
        return fillColor;
    }

    public Double getFillOpacity() {
        return fillOpacity;
    }
}
