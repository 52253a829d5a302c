/*
 * Indexes the given style sheets by id, then gives each layer whose type equals "GeoJSON" the
 * sheet its style sheet id names, or null when no sheet has that id.
 */
package io.pellatro.mapwizesdk.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class LayerStyleLinker {
    private Map<String, StyleSheet> styleSheets;

    LayerStyleLinker(Venue venue, Universe universe, List<Place> places, List<Layer> layers, List<ConnectorPlace> connectors, List<StyleSheet> styleSheetList) {
        styleSheets = new HashMap<>();
        // A later sheet with a duplicate id replaces the earlier one in the map.
        for (StyleSheet styleSheet : styleSheetList) {
            styleSheets.put(styleSheet.getId(), styleSheet);
        }
        for (Layer layer : layers) {
            if (layer.getType().equals("GeoJSON")) {
                layer.setStyleSheet(styleSheets.get(layer.getStyleSheetId()));
            }
        }
    }
}
