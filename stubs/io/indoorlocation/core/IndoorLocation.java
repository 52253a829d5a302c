/* Replacement for the indoor-location core library (not served by any registry): a location with a floor, null when unknown. */
package io.indoorlocation.core;

import android.location.Location;

public class IndoorLocation extends Location {
    private Double floor;

    public IndoorLocation(String provider, double latitude, double longitude, Double floor, long time) {
        super(provider);
        setLatitude(latitude);
        setLongitude(longitude);
        setTime(time);
        this.floor = floor;
    }

    public IndoorLocation(Location location, Double floor) {
        super(location);
        this.floor = floor;
    }

    public Double getFloor() {
        return floor;
    }

    public void setFloor(Double floor) {
        this.floor = floor;
    }
}
