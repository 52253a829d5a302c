/* Stand-in for the Mapbox map renderer (not the real SDK): what the location component is activated with. */
package com.mapbox.mapboxsdk.location;

import android.content.Context;

import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineRequest;
import com.mapbox.mapboxsdk.maps.Style;

public class LocationComponentActivationOptions {
    private final LocationComponentOptions locationComponentOptions;
    private final LocationEngine locationEngine;
    private final LocationEngineRequest locationEngineRequest;

    private LocationComponentActivationOptions(Builder builder) {
        locationComponentOptions = builder.locationComponentOptions;
        locationEngine = builder.locationEngine;
        locationEngineRequest = builder.locationEngineRequest;
    }

    public static Builder builder(Context context, Style style) {
        // Context and style are ignored, and build does not check that the style is fully loaded,
        // unlike the Mapbox SDK, which throws IllegalArgumentException then.
        return new Builder();
    }

    public LocationComponentOptions locationComponentOptions() {
        return locationComponentOptions;
    }

    public LocationEngine locationEngine() {
        return locationEngine;
    }

    public LocationEngineRequest locationEngineRequest() {
        return locationEngineRequest;
    }

    public static final class Builder {
        private LocationComponentOptions locationComponentOptions;
        private LocationEngine locationEngine;
        private LocationEngineRequest locationEngineRequest;

        public Builder locationComponentOptions(LocationComponentOptions options) {
            locationComponentOptions = options;
            return this;
        }

        public Builder locationEngine(LocationEngine engine) {
            locationEngine = engine;
            return this;
        }

        public Builder locationEngineRequest(LocationEngineRequest request) {
            locationEngineRequest = request;
            return this;
        }

        public LocationComponentActivationOptions build() {
            return new LocationComponentActivationOptions(this);
        }
    }
}
