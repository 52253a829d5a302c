package io.pellatro.mapwizesdk.map;

import io.pellatro.mapwizesdk.api.LatLngFloor;

/**
 * A marker the user added, at a position or at a place (then at the place's center).
 */
public class UserMarker extends Marker {
    private final PlacePreview placePreview;

    private UserMarker(LatLngFloor latLngFloor, String iconName, PlacePreview placePreview) {
        super(latLngFloor, iconName);
        this.placePreview = placePreview;
    }

    /** The place marked, null for a marker at a position. */
    public PlacePreview getPlacePreview() {
        return placePreview;
    }

    static class Builder extends Marker.Builder<Builder> {
        private PlacePreview placePreview;

        Builder setPlacePreview(PlacePreview placePreview) {
            this.placePreview = placePreview;
            return this;
        }

        UserMarker build() {
            return new UserMarker(placePreview != null ? placePreview.getDefaultCenter() : latLngFloor, iconName, placePreview);
        }
    }
}
