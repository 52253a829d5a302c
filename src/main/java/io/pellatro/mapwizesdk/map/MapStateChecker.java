package io.pellatro.mapwizesdk.map;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

/**
 * The map can be drawn on only once its view lives and its style has loaded.
 */
class MapStateChecker {
    static boolean isUnavailable(MapView mapView, MapboxMap mapboxMap) {
        if (mapView == null || mapboxMap == null || mapView.isDestroyed()) {
            return true;
        }
        Style style = mapboxMap.getStyle();
        return style == null || !style.isFullyLoaded();
    }
}
