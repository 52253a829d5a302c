/*
 * Adds a nullable floor to a map position so that it can serve as a direction point. It converts
 * to a DirectionPointWrapper carrying only coordinates and floor, and to JSON through
 * ModelJsonConverter.
 */
package io.pellatro.mapwizesdk.api;

import com.mapbox.mapboxsdk.geometry.LatLng;

import org.json.JSONException;

/**
 * A position with a floor; the floor is null outside a venue.
 */
public class LatLngFloor extends LatLng implements DirectionPoint {
    private Double floor;

    public LatLngFloor(double latitude, double longitude, Double floor) {
        super(latitude, longitude);
        this.floor = floor;
    }

    public LatLngFloor(LatLng latLng) {
        this(latLng, null);
    }

    public LatLngFloor(LatLng latLng, Double floor) {
        this(latLng.getLatitude(), latLng.getLongitude(), floor);
    }

    public Double getFloor() {
        return floor;
    }

    @Override
    public DirectionPointWrapper toDirectionWrapper() {
        // Builds a new wrapper on each call, leaving placeId, placeListId and venueId null.
        return new DirectionPointWrapper.Builder()
                .latitude(getLatitude())
                .longitude(getLongitude())
                .floor(floor)
                .build();
    }

    @Override
    public String toJSONString() {
        try {
            // A JSONException from the converter makes this return null rather than text.
            return ModelJsonConverter.latLngFloorToJson(this).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "LatLngFloor [latitude=" + getLatitude() + ", longitude=" + getLongitude() + ", floor=" + floor + "]";
    }
}
