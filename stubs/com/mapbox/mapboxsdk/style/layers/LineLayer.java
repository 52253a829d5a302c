/* Stand-in for the Mapbox map renderer (not the real SDK): a line layer. */
package com.mapbox.mapboxsdk.style.layers;

public class LineLayer extends Layer {
    public LineLayer(String id, String sourceId) {
        super(id, sourceId);
    }
}
