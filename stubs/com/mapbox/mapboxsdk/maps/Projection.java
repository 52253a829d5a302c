/*
 * Stand-in for the Mapbox map renderer (not the real SDK): Web Mercator between positions and the map view's
 * pixels, from the camera (target at the view's centre, zoom, bearing; tilt is not drawn) and the
 * view's size. The world is 512 density-independent pixels wide at zoom 0.
 */
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.geometry.VisibleRegion;

public class Projection {
    private static final double TILE_SIZE = 512;
    private static final double MAX_ZOOM = 22;
    private final MapView mapView;
    private final CameraPosition camera;

    Projection(MapView mapView, CameraPosition camera) {
        this.mapView = mapView;
        this.camera = camera;
    }

    public PointF toScreenLocation(LatLng latLng) {
        double scale = worldSize(camera.zoom);
        double dx = (mercatorX(latLng.getLongitude()) - mercatorX(camera.target.getLongitude())) * scale;
        double dy = (mercatorY(latLng.getLatitude()) - mercatorY(camera.target.getLatitude())) * scale;
        double bearing = Math.toRadians(camera.bearing);
        return new PointF((float) (mapView.getWidth() / 2.0 + dx * Math.cos(bearing) + dy * Math.sin(bearing)),
                (float) (mapView.getHeight() / 2.0 - dx * Math.sin(bearing) + dy * Math.cos(bearing)));
    }

    public LatLng fromScreenLocation(PointF point) {
        double scale = worldSize(camera.zoom);
        double x = point.x - mapView.getWidth() / 2.0;
        double y = point.y - mapView.getHeight() / 2.0;
        double bearing = Math.toRadians(camera.bearing);
        double dx = (x * Math.cos(bearing) - y * Math.sin(bearing)) / scale;
        double dy = (x * Math.sin(bearing) + y * Math.cos(bearing)) / scale;
        return new LatLng(latitude(mercatorY(camera.target.getLatitude()) + dy),
                (mercatorX(camera.target.getLongitude()) + dx) * 360 - 180);
    }

    /**
     * Only the bounds of the four corners are kept, while the Mapbox SDK's VisibleRegion also
     * holds the corners as farLeft, farRight, nearLeft and nearRight.
     */
    public VisibleRegion getVisibleRegion() {
        float width = mapView.getWidth();
        float height = mapView.getHeight();
        return new VisibleRegion(new LatLngBounds.Builder()
                .include(fromScreenLocation(new PointF(0, 0)))
                .include(fromScreenLocation(new PointF(width, 0)))
                .include(fromScreenLocation(new PointF(0, height)))
                .include(fromScreenLocation(new PointF(width, height)))
                .build());
    }

    /** The camera, north up and flat, that centres the bounds at the highest zoom fitting them inside the padding. */
    CameraPosition cameraForBounds(LatLngBounds bounds, int[] padding) {
        double width = mercatorX(bounds.getLonEast()) - mercatorX(bounds.getLonWest());
        double height = mercatorY(bounds.getLatSouth()) - mercatorY(bounds.getLatNorth());
        double fit = Math.min((mapView.getWidth() - padding[0] - padding[2]) / width,
                (mapView.getHeight() - padding[1] - padding[3]) / height);
        double zoom = Math.log(fit / worldSize(0)) / Math.log(2);
        zoom = Double.isNaN(zoom) ? 0 : Math.max(0, Math.min(MAX_ZOOM, zoom));
        LatLng center = new LatLng(latitude((mercatorY(bounds.getLatNorth()) + mercatorY(bounds.getLatSouth())) / 2),
                (bounds.getLonEast() + bounds.getLonWest()) / 2);
        return new CameraPosition(center, zoom, 0, 0);
    }

    private double worldSize(double zoom) {
        return TILE_SIZE * mapView.getResources().getDisplayMetrics().density * Math.pow(2, zoom);
    }

    private static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double latitude(double mercatorY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * mercatorY))));
    }
}
