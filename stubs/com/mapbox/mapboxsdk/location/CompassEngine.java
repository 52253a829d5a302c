/* Stand-in for the Mapbox map renderer (not the real SDK): the device heading; the default one always reads 0. */
package com.mapbox.mapboxsdk.location;

public interface CompassEngine {
    float getLastHeading();
}
