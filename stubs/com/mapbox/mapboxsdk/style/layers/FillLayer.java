/* Stand-in for the Mapbox map renderer (not the real SDK): a fill layer. */
package com.mapbox.mapboxsdk.style.layers;

public class FillLayer extends Layer {
    public FillLayer(String id, String sourceId) {
        super(id, sourceId);
    }
}
