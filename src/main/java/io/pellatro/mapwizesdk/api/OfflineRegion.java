package io.pellatro.mapwizesdk.api;

/**
 * A venue's universe kept for offline use, between two zoom levels.
 */
class OfflineRegion {
    private final int minZoom;
    private final int maxZoom;

    OfflineRegion(Venue venue, Universe universe, int minZoom, int maxZoom) {
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
    }

    int getMinZoom() {
        return minZoom;
    }

    int getMaxZoom() {
        return maxZoom;
    }
}
