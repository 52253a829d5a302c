/*
 * A Marker that also carries the floor number its connector leads to, built through a Builder that
 * adds this floor to Marker.Builder's position and icon.
 */
package io.pellatro.mapwizesdk.map;

import io.pellatro.mapwizesdk.api.LatLngFloor;

/**
 * A marker where a direction changes floor; tapping it shows the floor it leads to.
 */
class RouteMarker extends Marker {
    private final Double targetFloor;

    private RouteMarker(LatLngFloor latLngFloor, String iconName, Double targetFloor) {
        super(latLngFloor, iconName);
        this.targetFloor = targetFloor;
    }

    Double getTargetFloor() {
        return targetFloor;
    }

    static class Builder extends Marker.Builder<Builder> {
        private Double targetFloor;

        Builder setTargetFloor(Double targetFloor) {
            this.targetFloor = targetFloor;
            return this;
        }

        RouteMarker build() {
            // latLngFloor and iconName come from Marker.Builder; targetFloor stays null unless
            // setTargetFloor was called.
            return new RouteMarker(latLngFloor, iconName, targetFloor);
        }
    }
}
