package io.pellatro.mapwizesdk.map;

/**
 * Progress of a navigation: metres and seconds left, and how far the user is from the route
 * (Double.MAX_VALUE when the route has no part on the user's floor).
 */
public class NavigationInfo {
    private double distance;
    private double duration;
    private double locationDelta;

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public double getLocationDelta() {
        return locationDelta;
    }

    public void setLocationDelta(double locationDelta) {
        this.locationDelta = locationDelta;
    }
}
