/*
 * A venue's named list of places, kept only as place ids; the API's getPlacesForPlacelist fetches
 * the places themselves.
 */
package io.pellatro.mapwizesdk.api;

import java.util.ArrayList;
import java.util.List;

public class Placelist extends PellatroObject {
    String venueId;
    List<String> placeIds = new ArrayList<>();
    boolean searchable;

    public String getVenueId() {
        return venueId;
    }

    public List<String> getPlaceIds() {
        return placeIds;
    }

    public boolean isSearchable() {
        return searchable;
    }
}
