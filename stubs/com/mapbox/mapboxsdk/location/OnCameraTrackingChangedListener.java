/* Stand-in for the Mapbox map renderer (not the real SDK): told when camera tracking changes. */
package com.mapbox.mapboxsdk.location;

public interface OnCameraTrackingChangedListener {
    void onCameraTrackingDismissed();

    void onCameraTrackingChanged(int currentMode);
}
