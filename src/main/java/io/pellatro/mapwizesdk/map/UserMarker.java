package io.pellatro.mapwizesdk.map;

import io.pellatro.mapwizesdk.api.LatLngFloor;

/**
 * A marker the user added, at a position or at a place (then at the place's center).
 */
public class UserMarker extends Marker {
    private UserMarker(LatLngFloor latLngFloor, String iconName) {
        super(latLngFloor, iconName);
    }

    static class Builder extends Marker.Builder<Builder> {
        private PlacePreview placePreview;

        Builder setPlacePreview(PlacePreview placePreview) {
            this.placePreview = placePreview;
            return this;
        }

        UserMarker build() {
            return new UserMarker(placePreview != null ? placePreview.getDefaultCenter() : latLngFloor, iconName);
        }
    }
}
