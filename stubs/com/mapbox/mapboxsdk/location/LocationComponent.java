/*
 * Stand-in for the Mapbox map renderer (not the real SDK): the user's location on the map. Once activated and
 * enabled it takes locations from its engine on the main looper, keeps the last one and, while
 * the camera tracks, moves the camera to it (and turns it to the compass heading).
 */
package com.mapbox.mapboxsdk.location;

import android.location.Location;
import android.os.Looper;

import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineCallback;
import com.mapbox.android.core.location.LocationEngineResult;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LocationComponent {
    private final MapboxMap mapboxMap;
    private final List<OnCameraTrackingChangedListener> trackingListeners = new CopyOnWriteArrayList<>();
    private final LocationEngineCallback<LocationEngineResult> engineCallback = new LocationEngineCallback<LocationEngineResult>() {
        @Override
        public void onSuccess(LocationEngineResult result) {
            if (enabled && result.getLastLocation() != null) {
                lastKnownLocation = result.getLastLocation();
                followLocation();
            }
        }

        @Override
        public void onFailure(Exception exception) {
        }
    };
    private LocationComponentActivationOptions activationOptions;
    private LocationComponentOptions options;
    private CompassEngine compassEngine = () -> 0f;
    private Location lastKnownLocation;
    private boolean enabled;
    private int cameraMode = CameraMode.NONE;

    public LocationComponent(MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
    }

    public void activateLocationComponent(LocationComponentActivationOptions activationOptions) {
        this.activationOptions = activationOptions;
        this.options = activationOptions.locationComponentOptions();
    }

    /** Before activation this does nothing. */
    public void setLocationComponentEnabled(boolean enabled) {
        // The Mapbox SDK throws LocationComponentNotInitializedException here instead.
        if (activationOptions == null || this.enabled == enabled) {
            return;
        }
        this.enabled = enabled;
        LocationEngine engine = activationOptions.locationEngine();
        // With no engine, no location ever arrives, whereas the Mapbox SDK falls back to its
        // default engine.
        if (engine == null) {
            return;
        }
        if (enabled) {
            engine.requestLocationUpdates(activationOptions.locationEngineRequest(), engineCallback, Looper.getMainLooper());
            engine.getLastLocation(engineCallback);
        } else {
            engine.removeLocationUpdates(engineCallback);
        }
    }

    public boolean isLocationComponentEnabled() {
        return enabled;
    }

    public Location getLastKnownLocation() {
        return lastKnownLocation;
    }

    public void setCameraMode(int cameraMode) {
        this.cameraMode = cameraMode;
        for (OnCameraTrackingChangedListener listener : trackingListeners) {
            listener.onCameraTrackingChanged(cameraMode);
        }
        followLocation();
    }

    public int getCameraMode() {
        return cameraMode;
    }

    /** The user's location is not drawn, so the render mode changes nothing. */
    public void setRenderMode(int renderMode) {
    }

    public void applyStyle(LocationComponentOptions options) {
        this.options = options;
    }

    public LocationComponentOptions getLocationComponentOptions() {
        return options;
    }

    public void addOnCameraTrackingChangedListener(OnCameraTrackingChangedListener listener) {
        trackingListeners.add(listener);
    }

    public CompassEngine getCompassEngine() {
        return compassEngine;
    }

    public void setCompassEngine(CompassEngine compassEngine) {
        this.compassEngine = compassEngine;
    }

    private void followLocation() {
        if (lastKnownLocation == null || cameraMode == CameraMode.NONE) {
            return;
        }
        CameraPosition.Builder camera = new CameraPosition.Builder()
                .target(new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude()));
        if (cameraMode == CameraMode.TRACKING_COMPASS) {
            camera.bearing(compassEngine.getLastHeading());
        }
        mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(camera.build()));
    }
}
