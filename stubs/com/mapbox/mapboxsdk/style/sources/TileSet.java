/* Stand-in for the Mapbox map renderer (not the real SDK): a tile set: its TileJSON version and tile URL templates. */
package com.mapbox.mapboxsdk.style.sources;

public class TileSet {
    private final String[] tiles;

    public TileSet(String tilejson, String... tiles) {
        this.tiles = tiles;
    }

    public String[] getTiles() {
        return tiles;
    }
}
