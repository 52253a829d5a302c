/*
 * A place in a venue as the API returns it: its fill and stroke style, marker and entrance
 * coordinates, floor and geometry. It can also serve as a point of a direction. Its fields are
 * package-private, so code in this package fills them, and each getter returns its field as held.
 * toDirectionWrapper and toJSONString are the two ways a place leaves this object.
 */
package io.pellatro.mapwizesdk.api;

import com.mapbox.geojson.Geometry;
import com.mapbox.mapboxsdk.geometry.LatLng;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public class Place extends PellatroObject implements DirectionPoint {
    String venueId;
    String placeTypeId;
    String iconBase64;
    String fillColor;
    String strokeColor;
    Double fillOpacity;
    Double strokeOpacity;
    Double strokeWidth;
    /**
     * These four flags start true and stay true unless something in this package sets them.
     */
    Boolean markerDisplay = true;
    List<Universe> universes = new ArrayList<>();
    Boolean searchable = true;
    Boolean visible = true;
    Boolean clickable = true;
    Integer order;
    Double floor;
    LatLng markerCoordinate;
    LatLng entranceCoordinate;
    Geometry geometry;
    String geometryAsString;

    public String getVenueId() {
        return venueId;
    }

    public String getPlaceTypeId() {
        return placeTypeId;
    }

    /** The marker icon's url, as getIconUrl. */
    public String getIcon() {
        return iconUrl;
    }

    public String getIconBase64() {
        return iconBase64;
    }

    public String getFillColor() {
        return fillColor;
    }

    public String getStrokeColor() {
        return strokeColor;
    }

    public Double getFillOpacity() {
        return fillOpacity;
    }

    public Double getStrokeOpacity() {
        return strokeOpacity;
    }

    public Double getStrokeWidth() {
        return strokeWidth;
    }

    public Boolean getMarkerDisplay() {
        return markerDisplay;
    }

    /**
     * The held list itself is returned, so changing it changes this place.
     */
    public List<Universe> getUniverses() {
        return universes;
    }

    public Boolean getSearchable() {
        return searchable;
    }

    public Boolean getVisible() {
        return visible;
    }

    public Boolean getClickable() {
        return clickable;
    }

    public Integer getOrder() {
        return order;
    }

    public Double getFloor() {
        return floor;
    }

    public LatLng getMarkerCoordinate() {
        return markerCoordinate;
    }

    public LatLng getEntranceCoordinate() {
        return entranceCoordinate;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public String getGeometryAsString() {
        return geometryAsString;
    }

    @Override
    public DirectionPointWrapper toDirectionWrapper() {
        // Only the id and the venue id go into the wrapper, so a direction names the place by
        // these ids and not by its coordinates.
        return new DirectionPointWrapper.Builder()
                .placeId(id)
                .venueId(venueId)
                .build();
    }

    @Override
    public String toJSONString() {
        try {
            // A JSONException from the converter gives null instead of an exception, so callers
            // must check for null.
            return ModelJsonConverter.placeToJson(this).toString();
        } catch (JSONException e) {
            return null;
        }
    }
}
