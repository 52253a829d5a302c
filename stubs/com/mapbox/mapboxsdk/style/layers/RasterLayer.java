/* Stand-in for the Mapbox map renderer (not the real SDK): a raster layer. */
package com.mapbox.mapboxsdk.style.layers;

public class RasterLayer extends Layer {
    public RasterLayer(String id, String sourceId) {
        super(id, sourceId);
    }
}
