/*
 * Describes one tap as a type plus whichever of position, place preview or venue preview applies.
 * The Builder is package-private, so only map code creates events and outside code only reads
 * them.
 */
package io.pellatro.mapwizesdk.map;

import io.pellatro.mapwizesdk.api.LatLngFloor;

/**
 * A tap on the map: on a position (type 0), a place (1) or a venue (2).
 */
public class ClickEvent {
    /**
     * A builder that never sets the type leaves it at the int default 0, the position type.
     */
    private int eventType;
    private LatLngFloor latLngFloor;
    private PlacePreview placePreview;
    private VenuePreview venuePreview;

    public int getEventType() {
        return eventType;
    }

    public LatLngFloor getLatLngFloor() {
        return latLngFloor;
    }

    public PlacePreview getPlacePreview() {
        return placePreview;
    }

    public VenuePreview getVenuePreview() {
        return venuePreview;
    }

    static class Builder {
        private final ClickEvent event = new ClickEvent();

        Builder setEventType(int eventType) {
            event.eventType = eventType;
            return this;
        }

        Builder setLatLngFloor(LatLngFloor latLngFloor) {
            event.latLngFloor = latLngFloor;
            return this;
        }

        Builder setPlacePreview(PlacePreview placePreview) {
            event.placePreview = placePreview;
            return this;
        }

        Builder setVenuePreview(VenuePreview venuePreview) {
            event.venuePreview = venuePreview;
            return this;
        }

        /**
         * Returns the builder's own event, so setters called afterwards still change it.
         */
        ClickEvent build() {
            return event;
        }
    }
}
