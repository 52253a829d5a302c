/*
 * Stand-in for the Mapbox map renderer (not the real SDK): the map's state. Camera changes take effect at once
 * and the camera-idle listeners hear of them on the main looper; setStyle loads the style on the
 * main looper. queryRenderedFeatures finds the features of the named visible layers' GeoJSON
 * sources under a point, after the layer's filter and the given one. Clicks come from the host
 * through performClick and performLongClick.
 */
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.MultiPolygon;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;
import com.mapbox.turf.TurfJoins;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MapboxMap {
    /** How near a point feature must be, in density-independent pixels, to be under a point. */
    private static final float POINT_HIT_RADIUS = 24;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        boolean onMapLongClick(LatLng point);
    }

    private final MapView mapView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final LocationComponent locationComponent = new LocationComponent(this);
    private final List<OnCameraIdleListener> cameraIdleListeners = new CopyOnWriteArrayList<>();
    private final List<OnMapClickListener> clickListeners = new CopyOnWriteArrayList<>();
    private final List<OnMapLongClickListener> longClickListeners = new CopyOnWriteArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private Style style;

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setCameraPosition(CameraPosition cameraPosition) {
        moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.getCameraPosition(this);
        mainHandler.post(() -> {
            for (OnCameraIdleListener listener : cameraIdleListeners) {
                listener.onCameraIdle();
            }
        });
    }

    /** The move is not animated: the camera is at once where the animation would end. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void animateCamera(CameraUpdate update, int durationMs) {
        moveCamera(update);
    }

    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding) {
        return getProjection().cameraForBounds(bounds, padding);
    }

    public Projection getProjection() {
        return new Projection(mapView, cameraPosition);
    }

    /** The style is the map's at once, and loaded, with its callback, on the main looper. */
    public void setStyle(String uri, final Style.OnStyleLoaded callback) {
        final Style newStyle = new Style(uri);
        style = newStyle;
        mainHandler.post(() -> {
            if (style == newStyle && !mapView.isDestroyed()) {
                newStyle.fullyLoaded = true;
                callback.onStyleLoaded(newStyle);
            }
        });
    }

    public Style getStyle() {
        return style;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public LocationComponent getLocationComponent() {
        return locationComponent;
    }

    public void addOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListeners.add(listener);
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        clickListeners.add(listener);
    }

    public void addOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListeners.add(listener);
    }

    public List<Feature> queryRenderedFeatures(PointF point, String... layerIds) {
        return queryRenderedFeatures(point, null, layerIds);
    }

    public List<Feature> queryRenderedFeatures(PointF point, Expression filter, String... layerIds) {
        List<Feature> features = new ArrayList<>();
        if (style == null) {
            return features;
        }
        Projection projection = getProjection();
        LatLng position = projection.fromScreenLocation(point);
        for (String layerId : layerIds) {
            Layer layer = style.getLayer(layerId);
            if (layer == null || Property.NONE.equals(layer.getVisibility().getValue())) {
                continue;
            }
            Source source = style.getSource(layer.getSourceId());
            if (!(source instanceof GeoJsonSource)) {
                continue;
            }
            for (Feature feature : ((GeoJsonSource) source).querySourceFeatures(layer.getFilter())) {
                if ((filter == null || filter.matches(feature)) && isUnder(feature.geometry(), point, position, projection)) {
                    features.add(feature);
                }
            }
        }
        return features;
    }

    private boolean isUnder(Geometry geometry, PointF point, LatLng position, Projection projection) {
        Point at = Point.fromLngLat(position.getLongitude(), position.getLatitude());
        if (geometry instanceof Point) {
            Point feature = (Point) geometry;
            PointF screen = projection.toScreenLocation(new LatLng(feature.latitude(), feature.longitude()));
            double radius = POINT_HIT_RADIUS * mapView.getResources().getDisplayMetrics().density;
            return Math.hypot(screen.x - point.x, screen.y - point.y) <= radius;
        } else if (geometry instanceof Polygon) {
            return TurfJoins.inside(at, (Polygon) geometry);
        } else if (geometry instanceof MultiPolygon) {
            return TurfJoins.inside(at, (MultiPolygon) geometry);
        }
        return false;
    }

    /** Host side: a tap on the map at this position; listeners are asked in turn until one consumes it. */
    public void performClick(LatLng point) {
        for (OnMapClickListener listener : clickListeners) {
            if (listener.onMapClick(point)) {
                return;
            }
        }
    }

    /** Host side: a long press on the map at this position. */
    public void performLongClick(LatLng point) {
        for (OnMapLongClickListener listener : longClickListeners) {
            if (listener.onMapLongClick(point)) {
                return;
            }
        }
    }
}
