package io.pellatro.mapwizesdk.api;

/**
 * One destination of a distances request, with how far it is in metres and seconds.
 */
public class DirectionPointWrapperAndDistance extends DirectionPointWrapper {
    double distance;
    double traveltime;

    public double getDistance() {
        return distance;
    }

    public double getTraveltime() {
        return traveltime;
    }
}
