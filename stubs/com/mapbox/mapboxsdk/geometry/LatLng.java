/* Stand-in for the Mapbox map renderer (not the real SDK): a geographical position in degrees. */
package com.mapbox.mapboxsdk.geometry;

import java.util.Objects;

public class LatLng {
    private double latitude;
    private double longitude;

    public LatLng() {
    }

    /**
     * No NaN or range check is made here or in the setters, unlike the Mapbox SDK, which throws
     * IllegalArgumentException for such a latitude.
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof LatLng)) {
            return false;
        }
        LatLng latLng = (LatLng) other;
        return Double.compare(latitude, latLng.latitude) == 0 && Double.compare(longitude, latLng.longitude) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(latitude, longitude);
    }

    @Override
    public String toString() {
        return "LatLng [latitude=" + latitude + ", longitude=" + longitude + "]";
    }
}
