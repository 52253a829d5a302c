/*
 * Sets up, on the map's loaded style, three empty GeoJSON sources (venues, place polygons, place
 * points) and four layers that read them. Filters, colours and icons are expressions over each
 * feature's properties, so later updates only swap source data or layer properties. The language
 * setters rewrite the two text fields, and replaceFeatures refills the place sources. setLayers
 * records each source-and-layer pair it adds in layerIds, so the next call can remove that set
 * before it inserts the new one under the venue outlines.
 */
package io.pellatro.mapwizesdk.map;

import static com.mapbox.mapboxsdk.style.expressions.Expression.coalesce;
import static com.mapbox.mapboxsdk.style.expressions.Expression.get;
import static com.mapbox.mapboxsdk.style.expressions.Expression.literal;
import static com.mapbox.mapboxsdk.style.expressions.Expression.neq;
import static com.mapbox.mapboxsdk.style.expressions.Expression.not;
import static com.mapbox.mapboxsdk.style.expressions.Expression.toBool;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.RasterLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.RasterSource;
import com.mapbox.mapboxsdk.style.sources.TileSet;

import io.pellatro.mapwizesdk.api.Layer;
import io.pellatro.mapwizesdk.api.StyleSheet;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws venues and the places of the shown floor. Venues: an outline and a symbol (icon and
 * title), both left out once a venue is entered ("is-hidden"). Places: markers at their marker
 * position and polygons, each shown unless its display flag is false; a place's custom_ values
 * override its own. The venue's layers (tiles, GeoJSON outlines) lie below everything.
 */
class PlaceLayers {
    /**
     * Prepended to each venue layer's id, and the result names both the source and the layer: a
     * layer with id "abc" becomes source and layer "pellatro-layer-abc".
     */
    private static final String LAYER_PREFIX = "pellatro-layer-";
    /**
     * Grey used for the venue outlines, and as the fill of GeoJSON venue layers whose style sheet
     * gives no colour.
     */
    private static final String DEFAULT_LAYER_FILL = "#EEEEEE";
    private final Style style;
    private final GeoJsonSource venueSource;
    private final GeoJsonSource placeSymbolSource;
    private final GeoJsonSource placeFillSource;
    private final SymbolLayer venueLayer;
    private final SymbolLayer placeSymbolLayer;
    private final FillLayer placeFillLayer;
    /**
     * Ids added by the last setLayers call, each naming one source and one layer; the next call
     * removes exactly these.
     */
    private final List<String> layerIds = new ArrayList<>();

    /**
     * The style must already be loaded, since every step goes through it; the sources are added
     * before the layers that read them.
     */
    PlaceLayers(MapView mapView, MapboxMap mapboxMap) {
        style = mapboxMap.getStyle();
        venueSource = addSource(PellatroConstants.VENUE_SOURCE_NAME);
        placeFillSource = addSource(PellatroConstants.PLACE_POLYGON_SOURCE_NAME);
        placeSymbolSource = addSource(PellatroConstants.PLACE_SYMBOL_SOURCE_NAME);

        // to-boolean turns a missing is-hidden into false, so a venue without the property is
        // drawn; both venue layers share this filter.
        Expression notHidden = not(toBool(get(PellatroConstants.IS_HIDDEN_PROPERTY)));
        FillLayer venuePolygonLayer = new FillLayer(PellatroConstants.VENUE_POLYGON_LAYER_NAME, PellatroConstants.VENUE_SOURCE_NAME);
        venuePolygonLayer.setFilter(notHidden);
        venuePolygonLayer.setProperties(PropertyFactory.fillColor(literal(DEFAULT_LAYER_FILL)), PropertyFactory.fillOpacity(literal(0.6)));
        placeFillLayer = new FillLayer(PellatroConstants.PLACE_FILL_LAYER_NAME, PellatroConstants.PLACE_POLYGON_SOURCE_NAME);
        // A place is hidden only by an explicit false: a missing flag is null, which is not equal
        // to false, so the place shows.
        placeFillLayer.setFilter(displayed(PellatroConstants.POLYGON_DISPLAY_PROPERTY));
        placeFillLayer.setProperties(PropertyFactory.fillColor(custom(PellatroConstants.FILL_COLOR_PROPERTY)),
                PropertyFactory.fillOpacity(custom(PellatroConstants.FILL_OPACITY_PROPERTY)));
        placeSymbolLayer = new SymbolLayer(PellatroConstants.PLACE_SYMBOL_LAYER_NAME, PellatroConstants.PLACE_SYMBOL_SOURCE_NAME);
        placeSymbolLayer.setFilter(displayed(PellatroConstants.MARKER_DISPLAY_PROPERTY));
        placeSymbolLayer.setProperties(PropertyFactory.iconImage(custom(PellatroConstants.ICON_IMAGE_PROPERTY)));
        venueLayer = new SymbolLayer(PellatroConstants.VENUE_LAYER_NAME, PellatroConstants.VENUE_SOURCE_NAME);
        venueLayer.setFilter(notHidden);
        venueLayer.setProperties(PropertyFactory.iconImage(get(PellatroConstants.ICON_IMAGE_PROPERTY)));
        // Each addLayer puts its layer above the ones added before, so this order is the drawing
        // order: venue symbols end above place symbols.
        style.addLayer(venuePolygonLayer);
        style.addLayer(placeFillLayer);
        style.addLayer(placeSymbolLayer);
        style.addLayer(venueLayer);
        // Gives both symbol layers their text field from the start, with null meaning the plain
        // title.
        setPlacesLanguage(null);
        setVenuesLanguage(null);
    }

    private GeoJsonSource addSource(String id) {
        GeoJsonSource source = new GeoJsonSource(id, PellatroConstants.EMPTY_FEATURE_COLLECTION);
        style.addSource(source);
        return source;
    }

    /** A place's custom value when it has one, else its own. */
    private static Expression custom(String property) {
        // coalesce takes the first non-null value: a place with a custom fill colour of red and
        // its own of blue is drawn red, and without the custom value it is drawn blue.
        return coalesce(get(PellatroConstants.customName(property)), get(property));
    }

    private static Expression displayed(String property) {
        // Built on custom, so a custom display flag overrides the place's own.
        return neq(custom(property), false);
    }

    /** Titles in that language, else the plain title; a place's custom title first. */
    private static Expression title(String language) {
        Expression plain = get("title");
        // With language "fr" the text is the property named TITLE_PROPERTY followed by "fr",
        // falling back to "title" when a feature lacks it; with null only "title" is read.
        return language == null ? plain : coalesce(get(PellatroConstants.TITLE_PROPERTY + language), plain);
    }

    void setPlacesLanguage(String language) {
        // A custom title on the place wins over any language, and only then does title(language)
        // apply.
        placeSymbolLayer.setProperties(PropertyFactory.textField(coalesce(get(PellatroConstants.customName(PellatroConstants.TITLE_PROPERTY)), title(language))));
    }

    void setVenuesLanguage(String language) {
        venueLayer.setProperties(PropertyFactory.textField(title(language)));
    }

    void show() {
        setPlacesVisibility(Property.VISIBLE);
    }

    void hide() {
        setPlacesVisibility(Property.NONE);
    }

    /**
     * Only the place layers change; the venue outlines and symbols keep their visibility.
     */
    private void setPlacesVisibility(String visibility) {
        placeSymbolLayer.setProperties(PropertyFactory.visibility(visibility));
        placeFillLayer.setProperties(PropertyFactory.visibility(visibility));
    }

    void showFeatures(FeatureCollection venues) {
        venueSource.setGeoJson(venues);
    }

    /**
     * New places replace the old ones and are shown, even after hide().
     */
    void replaceFeatures(FeatureCollection places) {
        List<Feature> markers = new ArrayList<>();
        List<Feature> polygons = new ArrayList<>();
        // A collection with no feature list empties both place sources.
        if (places.features() != null) {
            for (Feature feature : places.features()) {
                (feature.geometry() instanceof Point ? markers : polygons).add(feature);
            }
        }
        // Points feed the symbol layer, and every other geometry goes to the fill source.
        placeSymbolSource.setGeoJson(FeatureCollection.fromFeatures(markers));
        placeFillSource.setGeoJson(FeatureCollection.fromFeatures(polygons));
        show();
    }

    /**
     * The venue's layers in place of the previous ones: tile layers as raster tiles, GeoJSON layers
     * filled as their style sheet says.
     */
    void setLayers(List<Layer> layers) {
        // Each layer is removed before its source, since a source that a layer still uses is not
        // removed.
        for (String id : layerIds) {
            style.removeLayer(id);
            style.removeSource(id);
        }
        layerIds.clear();
        for (Layer layer : layers) {
            String id = LAYER_PREFIX + layer.getId();
            // A tiles layer needs a URL and a GeoJSON layer needs data; anything else reaches the
            // continue below and is never recorded.
            if (PellatroConstants.PELLATRO_TILES_TYPE.equals(layer.getType()) && layer.getTilesUrl() != null) {
                // The TileSet is declared as TileJSON 2.1.0 with the layer's URL as its only tile
                // template, at a tile size of 256.
                style.addSource(new RasterSource(id, new TileSet("2.1.0", layer.getTilesUrl()), 256));
                // Each layer goes directly under the venue outlines, so a later layer in the list
                // lands above the earlier ones: for [A, B] the order from the bottom is A, B, then
                // the venue outlines.
                style.addLayerBelow(new RasterLayer(id, id), PellatroConstants.VENUE_POLYGON_LAYER_NAME);
            } else if (PellatroConstants.PELLATRO_GEOJSON_TYPE.equals(layer.getType()) && layer.getGeoJson() != null) {
                StyleSheet styleSheet = layer.getStyleSheet();
                FillLayer fill = new FillLayer(id, id);
                // A missing style sheet or value falls back to the grey above and to full opacity,
                // not the 0.6 of the venue outlines.
                fill.setProperties(
                        PropertyFactory.fillColor(literal(styleSheet != null && styleSheet.getFillColor() != null ? styleSheet.getFillColor() : DEFAULT_LAYER_FILL)),
                        PropertyFactory.fillOpacity(literal(styleSheet != null && styleSheet.getFillOpacity() != null ? styleSheet.getFillOpacity() : 1.0)));
                style.addSource(new GeoJsonSource(id, layer.getGeoJson()));
                style.addLayerBelow(fill, PellatroConstants.VENUE_POLYGON_LAYER_NAME);
            } else {
                continue;
            }
            // Reached only once a source and a layer were added, so layerIds names only pairs that
            // exist.
            layerIds.add(id);
        }
    }
}
