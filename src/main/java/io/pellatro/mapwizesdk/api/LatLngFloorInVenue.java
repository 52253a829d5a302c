package io.pellatro.mapwizesdk.api;

/**
 * A position with a floor in a given venue.
 */
class LatLngFloorInVenue extends LatLngFloor {
    private final String venueId;

    LatLngFloorInVenue(double latitude, double longitude, Double floor, String venueId) {
        super(latitude, longitude, floor);
        this.venueId = venueId;
    }

    String getVenueId() {
        return venueId;
    }
}
