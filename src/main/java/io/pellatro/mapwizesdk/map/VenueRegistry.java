package io.pellatro.mapwizesdk.map;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.MultiPolygon;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.turf.TurfJoins;

import io.pellatro.mapwizesdk.api.LatLngFloor;

import java.util.Objects;
import java.util.function.Consumer;

/**
 * Decides which venue the camera is in: the venue whose outline holds the camera target, once the
 * zoom reaches the venue's entering zoom. It tells only of a change of venue (null for none).
 */
class VenueRegistry {
    private boolean known;
    private String selectedId;

    void findVenueInBounds(FeatureCollection venues, LatLngBounds visibleBounds, LatLngFloor cameraTarget, double zoom,
                           Consumer<String> callback) {
        String id = null;
        Point target = Point.fromLngLat(cameraTarget.getLongitude(), cameraTarget.getLatitude());
        if (venues != null && venues.features() != null) {
            for (Feature venue : venues.features()) {
                Number enteringZoom = venue.getNumberProperty(PellatroConstants.ENTERING_ZOOM_PROPERTY);
                if ((enteringZoom == null || zoom >= enteringZoom.doubleValue()) && contains(venue, target)) {
                    id = venue.getStringProperty(PellatroConstants.ID_PROPERTY);
                    break;
                }
            }
        }
        if (!known || !Objects.equals(id, selectedId)) {
            known = true;
            selectedId = id;
            callback.accept(id);
        }
    }

    private static boolean contains(Feature venue, Point target) {
        if (venue.geometry() instanceof Polygon) {
            return TurfJoins.inside(target, (Polygon) venue.geometry());
        }
        return venue.geometry() instanceof MultiPolygon && TurfJoins.inside(target, (MultiPolygon) venue.geometry());
    }

    /** Forgets the selection, so the next search tells its venue again. */
    void clear() {
        known = false;
        selectedId = null;
    }
}
