/* Stand-in for the Mapbox map renderer (not the real SDK): a symbol layer. */
package com.mapbox.mapboxsdk.style.layers;

public class SymbolLayer extends Layer {
    public SymbolLayer(String id, String sourceId) {
        super(id, sourceId);
    }
}
