/* Stand-in for the Mapbox map renderer (not the real SDK): told when the map can be used. */
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {
    void onMapReady(MapboxMap mapboxMap);
}
