/*
 * Gathers fixed values shared by the map code: source and layer names used to style the map,
 * feature property keys, label styling values, default marker image names and attribution links.
 * All members are static; customName is the only member that computes anything, by prefixing a
 * name.
 */
package io.pellatro.mapwizesdk.map;

/**
 * Various constants use by the SDK. Also include some source and layer name necessary to style the map
 */
public class PellatroConstants {

    /**
     * Holds a bare host with no scheme or path, unlike the full links near the end of the class.
     */
    public static final String PELLATRO_STYLE_BASE_URL = "outdoor.pellatro.io";
    /**
     * A valid GeoJSON FeatureCollection whose features array is empty, so a source given this text
     * has nothing to draw.
     */
    public static final String EMPTY_FEATURE_COLLECTION = "{\"type\":\"FeatureCollection\", \"features\":[]}";
    public static final String VENUE_SOURCE_NAME = "venue-source";
    public static final String VENUE_LAYER_NAME = "venue-layer";
    public static final String MAPBOX_ANNOTATION_LAYER_NAME = "com.mapbox.annotations.points";
    public static final String PLACE_POLYGON_SOURCE_NAME = "place-fill-source";
    public static final String PLACE_SYMBOL_SOURCE_NAME = "place-symbol-source";
    public static final String PLACE_FILL_LAYER_NAME = "place-fill-layer";
    public static final String VENUE_POLYGON_LAYER_NAME = "venue-polygon-layer";
    public static final String PLACE_SYMBOL_LAYER_NAME = "place-symbol-layer";
    public static final String PLACE_STROKE_LAYER_NAME = "place-stroke-layer";
    public static final String CONNECTOR_PLACE_SYMBOL_LAYER_NAME = "connector-plac-symbol-layer";
    public static final String ICON_IMAGE_PROPERTY = "icon-url";
    /**
     * final fixes only the array reference; its two elements can still be reassigned, and any such
     * write is seen by every user of the constant.
     */
    public static final Float[] LABEL_OFFSET = {1f, -0f};
    public static final String ID_PROPERTY = "_id";
    public static final String TITLE_PROPERTY = "title_";
    public static final String SUBTITLE_PROPERTY = "subtitle_";
    public static final String MARKER_DISPLAY_PROPERTY = "marker-display";
    public static final String POLYGON_DISPLAY_PROPERTY = "polygon-display";
    /**
     * Unlike the string keys around them, the four TITLE_ constants here hold the styling values
     * themselves (size 12, halo width 1, white halo, left anchor) despite the PROPERTY suffix.
     */
    public static final Float TITLE_SIZE_PROPERTY = 12f;
    public static final Float TITLE_HALO_WIDTH_PROPERTY = 1f;
    public static final String TITLE_HALO_COLOR_PROPERTY = "white";
    public static final String TITLE_ANCHOR_PROPERTY = "left";
    public static final String FLOOR_PROPERTY = "floor";
    public static final String FILL_COLOR_PROPERTY = "fill-color";
    public static final String IS_CLICKABLE_PROPERTY = "is-clickable";
    public static final String STROKE_COLOR_PROPERTY = "stroke-color";
    public static final String STROKE_WIDTH_PROPERTY = "stroke-width";
    public static final String FILL_OPACITY_PROPERTY = "fill-opacity";
    public static final String STROKE_OPACITY_PROPERTY = "stroke-opacity";
    public static final String IS_VISIBLE_PROPERTY = "is-visible";
    public static final String IS_HIDDEN_PROPERTY = "is-hidden";
    public static final String ENTERING_ZOOM_PROPERTY = "entering-zoom";
    public static final String OBJECT_CLASS = "object-class";
    public static final String DEFAULT_BEARING_PROPERTY = "default-bearing";
    public static final String DEFAULT_PITCH_PROPERTY = "default-pitch";
    public static final String DEFAULT_CENTER_PROPERTY = "default-center";
    public static final String DEFAULT_ZOOM_PROPERTY = "default-zoom";
    public static final String DEFAULT_FLOOR_PROPERTY = "default-floor";
    public static final String ORDER_PROPERTY = "order";
    /**
     * A one-entry font list; as with LABEL_OFFSET, its element is shared by every reader and is
     * not protected by final.
     */
    public static final String[] TEXT_FONTS_PROPERTY = {"Open Sans Regular"};
    public static final String PELLATRO_GEOJSON_TYPE = "GeoJSON";
    public static final String PELLATRO_TILES_TYPE = "Tiles";

    /**
     * Image names for the default marker and the two direction markers; DirectionOptions.Builder
     * uses DEFAULT_MARKER_NAME as its end-marker default.
     */
    public static final String DEFAULT_MARKER_NAME = "pellatro_default_marker_icon";
    public static final String DEFAULT_DIRECTION_START_MARKER_NAME = "pellatro_default_direction_start_marker_icon";
    public static final String DEFAULT_DIRECTION_END_MARKER_NAME = "pellatro_default_direction_end_marker_icon";

    /**
     * Full links with a scheme, unlike PELLATRO_STYLE_BASE_URL; every one uses https except the
     * OpenStreetMap link.
     */
    public static final String TELEMETRY_INFO_URL = "https://www.mapbox.com/telemetry/";
    public static final String IMPROVE_THIS_MAP_URL = "https://www.mapbox.com/map-feedback/";
    public static final String ABOUT_MAPBOX_URL = "https://www.mapbox.com/about/maps/";
    public static final String ABOUT_PELLATRO_URL = "https://www.pellatro.io/";
    public static final String ABOUT_OPEN_STREET_MAP_URL = "http://www.openstreetmap.org/about/";
    public static final String ABOUT_OPEN_MAP_TILES_URL = "https://www.openmaptiles.org";

    // Returns the given name prefixed with "custom_"
    static String customName(String name) {
        // Package-private, so only code in this package builds these names; for example
        // customName("pin") returns "custom_pin", and a null name gives "custom_null" through
        // string concatenation.
        return "custom_" + name;
    }
}
