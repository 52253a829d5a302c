package io.pellatro.mapwizesdk.api;

/**
 * How a venue's GeoJSON layers are drawn; layers name it by id.
 */
public class StyleSheet {
    String id;

    public String getId() {
        return id;
    }
}
