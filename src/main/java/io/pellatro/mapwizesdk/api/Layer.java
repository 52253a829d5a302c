package io.pellatro.mapwizesdk.api;

/**
 * A layer of a venue's map: a GeoJSON layer drawn with its style sheet, or a tile layer.
 */
public class Layer {
    String id;
    String name;
    String type;
    Double floor;
    String styleSheetId;
    StyleSheet styleSheet;
    String tilesUrl;
    String geoJson;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** "GeoJSON" or "Tiles". */
    public String getType() {
        return type;
    }

    public Double getFloor() {
        return floor;
    }

    public String getStyleSheetId() {
        return styleSheetId;
    }

    /** The tile url template of a tile layer. */
    public String getTilesUrl() {
        return tilesUrl;
    }

    /** The features of a GeoJSON layer, as a FeatureCollection's text. */
    public String getGeoJson() {
        return geoJson;
    }

    public StyleSheet getStyleSheet() {
        return styleSheet;
    }

    public void setStyleSheet(StyleSheet styleSheet) {
        this.styleSheet = styleSheet;
    }
}
