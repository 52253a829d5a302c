package io.pellatro.mapwizesdk.api;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * The part of a direction on one floor. The floors before and after it are null at the start and
 * the end, and the connector types say how it is reached and left (elevator, stairs…).
 */
public class Route {
    Double floor;
    Double fromFloor;
    Double toFloor;
    boolean start;
    boolean end;
    double distance;
    double timeToEnd;
    LatLngBounds bounds;
    String connectorTypeFrom;
    String connectorTypeTo;
    List<LatLng> path = new ArrayList<>();

    public Double getFloor() {
        return floor;
    }

    public Double getFromFloor() {
        return fromFloor;
    }

    public Double getToFloor() {
        return toFloor;
    }

    public boolean getStart() {
        return start;
    }

    public boolean getEnd() {
        return end;
    }

    public double getDistance() {
        return distance;
    }

    public double getTimeToEnd() {
        return timeToEnd;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public String getConnectorTypeFrom() {
        return connectorTypeFrom;
    }

    public String getConnectorTypeTo() {
        return connectorTypeTo;
    }

    public List<LatLng> getPath() {
        return path;
    }
}
