/* Stand-in for the Mapbox map renderer (not the real SDK): a tile set; no tile is fetched. */
package com.mapbox.mapboxsdk.style.sources;

public class TileSet {
    public TileSet(String tilejson, String... tiles) {
    }
}
