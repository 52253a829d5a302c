package io.pellatro.mapwizesdk.map;

import io.pellatro.mapwizesdk.api.LatLngFloor;

import java.util.UUID;

/**
 * A marker on the map, known by a uuid fixed when it is built.
 */
public abstract class Marker {
    private final String uuid = UUID.randomUUID().toString();
    private final LatLngFloor latLngFloor;
    private final String iconName;

    Marker(LatLngFloor latLngFloor, String iconName) {
        this.latLngFloor = latLngFloor;
        this.iconName = iconName;
    }

    public String getUuid() {
        return uuid;
    }

    public LatLngFloor getLatLngFloor() {
        return latLngFloor;
    }

    /** The style image drawn, the default marker when none was given. */
    public String getMarkerIconName() {
        return iconName != null ? iconName : PellatroConstants.DEFAULT_MARKER_NAME;
    }

    /** What every kind of marker is built with; setters may come in any order. */
    abstract static class Builder<B extends Builder<B>> {
        LatLngFloor latLngFloor;
        String iconName;

        @SuppressWarnings("unchecked")
        B setLatLngFloor(LatLngFloor latLngFloor) {
            this.latLngFloor = latLngFloor;
            return (B) this;
        }

        @SuppressWarnings("unchecked")
        B setIconName(String iconName) {
            this.iconName = iconName;
            return (B) this;
        }
    }
}
