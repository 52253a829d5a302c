/* Stand-in for the Mapbox map renderer (not the real SDK): a raster tile source; no tile is fetched. */
package com.mapbox.mapboxsdk.style.sources;

public class RasterSource extends Source {
    public RasterSource(String id, TileSet tileSet, int tileSize) {
        super(id);
    }
}
