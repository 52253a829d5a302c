/*
 * Holds one end of a direction as nullable fields, set through Builder or filled by Parser. Which
 * fields are set decides whether the point is a place, a place list or a position, and nothing
 * here checks that only one kind is set. As a DirectionPoint it is its own wrapper, and its JSON
 * comes from ModelJsonConverter.
 */
package io.pellatro.mapwizesdk.api;

import org.json.JSONException;

/**
 * A direction point as the server reads it: a place, a place list, or a position with a floor.
 */
public class DirectionPointWrapper implements DirectionPoint {
    Double latitude;
    Double longitude;
    Double floor;
    String placeId;
    String placeListId;
    String venueId;

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Double getFloor() {
        return floor;
    }

    public String getPlaceId() {
        return placeId;
    }

    public String getPlaceListId() {
        return placeListId;
    }

    public String getVenueId() {
        return venueId;
    }

    @Override
    public DirectionPointWrapper toDirectionWrapper() {
        return this;
    }

    @Override
    public String toJSONString() {
        try {
            // A JSONException from the converter makes this return null instead of text, so
            // callers must allow for a null string.
            return ModelJsonConverter.pointWrapperToJson(this).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    public static class Builder {
        /**
         * Every setter writes into this one instance and build() returns that same object, so
         * setting a value after build() changes the point already returned, and building twice
         * gives the same object.
         */
        private final DirectionPointWrapper wrapper = new DirectionPointWrapper();

        public Builder latitude(Double latitude) {
            wrapper.latitude = latitude;
            return this;
        }

        public Builder longitude(Double longitude) {
            wrapper.longitude = longitude;
            return this;
        }

        public Builder floor(Double floor) {
            wrapper.floor = floor;
            return this;
        }

        public Builder placeId(String placeId) {
            wrapper.placeId = placeId;
            return this;
        }

        public Builder placeListId(String placeListId) {
            wrapper.placeListId = placeListId;
            return this;
        }

        public Builder venueId(String venueId) {
            wrapper.venueId = venueId;
            return this;
        }

        public DirectionPointWrapper build() {
            return wrapper;
        }
    }
}
