/* Stand-in for the Mapbox map renderer (not the real SDK): the look of the user's location; only the colours are kept. */
package com.mapbox.mapboxsdk.location;

import android.content.Context;

public class LocationComponentOptions {
    private final int accuracyColor;
    private final Integer foregroundTintColor;

    private LocationComponentOptions(Builder builder) {
        accuracyColor = builder.accuracyColor;
        foregroundTintColor = builder.foregroundTintColor;
    }

    /**
     * The context is ignored, so no defaults come from the theme as in the Mapbox SDK:
     * accuracyColor starts at 0 and foregroundTintColor at null.
     */
    public static Builder builder(Context context) {
        return new Builder();
    }

    public int accuracyColor() {
        return accuracyColor;
    }

    public Integer foregroundTintColor() {
        return foregroundTintColor;
    }

    public static final class Builder {
        private int accuracyColor;
        private Integer foregroundTintColor;

        public Builder elevation(float elevation) {
            return this;
        }

        public Builder accuracyAlpha(float accuracyAlpha) {
            return this;
        }

        public Builder accuracyColor(int accuracyColor) {
            this.accuracyColor = accuracyColor;
            return this;
        }

        public Builder foregroundTintColor(Integer foregroundTintColor) {
            this.foregroundTintColor = foregroundTintColor;
            return this;
        }

        public Builder bearingTintColor(Integer bearingTintColor) {
            return this;
        }

        public Builder foregroundStaleTintColor(Integer foregroundStaleTintColor) {
            return this;
        }

        public Builder trackingGesturesManagement(boolean trackingGesturesManagement) {
            return this;
        }

        public Builder trackingAnimationDurationMultiplier(float multiplier) {
            return this;
        }

        public Builder trackingInitialMoveThreshold(float threshold) {
            return this;
        }

        public Builder trackingMultiFingerMoveThreshold(float threshold) {
            return this;
        }

        public LocationComponentOptions build() {
            return new LocationComponentOptions(this);
        }
    }
}
