/* Stand-in for the Mapbox map renderer (not the real SDK): a change of camera, resolved against the map's current one. */
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.maps.MapboxMap;

public interface CameraUpdate {
    CameraPosition getCameraPosition(MapboxMap mapboxMap);
}
