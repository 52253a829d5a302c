package io.pellatro.mapwizesdk.api;

/**
 * What a map url points at: a venue and, where the url names one, a place or a place list.
 */
public class ParsedUrlObject {
    String venueId;
    String placeId;
    String placeListId;

    public String getVenueId() {
        return venueId;
    }

    public String getPlaceId() {
        return placeId;
    }

    public String getPlaceListId() {
        return placeListId;
    }
}
