/*
 * Carries per-place drawing overrides as immutable values. Builder collects them, and build passes
 * the builder to the private constructor, which copies each field once. Since every field is final
 * and copied, changing a builder after build does not touch styles already built, and one builder
 * can build several styles.
 */
package io.pellatro.mapwizesdk.api;

/**
 * How one place is drawn in place of its own style; an unset value leaves the place's own.
 */
public class Style {
    private final String iconName;
    private final String title;
    private final String fillColor;
    /**
     * Opacity, width and the display flags are boxed so that null can mark them as not given,
     * apart from 0 or false.
     */
    private final Double fillOpacity;
    private final String strokeColor;
    private final Double strokeOpacity;
    private final Double strokeWidth;
    private final Boolean markerDisplay;
    private final Boolean shapeDisplay;

    /**
     * Private, so a Style only comes from Builder.build. Each field is read from the builder at
     * this moment.
     */
    private Style(Builder builder) {
        iconName = builder.iconName;
        title = builder.title;
        fillColor = builder.fillColor;
        fillOpacity = builder.fillOpacity;
        strokeColor = builder.strokeColor;
        strokeOpacity = builder.strokeOpacity;
        strokeWidth = builder.strokeWidth;
        markerDisplay = builder.markerDisplay;
        shapeDisplay = builder.shapeDisplay;
    }

    public String getIconName() {
        return iconName;
    }

    public String getTitle() {
        return title;
    }

    public String getFillColor() {
        return fillColor;
    }

    public Double getFillOpacity() {
        return fillOpacity;
    }

    public String getStrokeColor() {
        return strokeColor;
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

    public Boolean getShapeDisplay() {
        return shapeDisplay;
    }

    /**
     * Setters return the builder for chaining and may be called in any order or more than once.
     * The last value given wins, and a setter that is never called leaves its field null.
     */
    public static class Builder {
        private String iconName;
        private String title;
        private String fillColor;
        private Double fillOpacity;
        private String strokeColor;
        private Double strokeOpacity;
        private Double strokeWidth;
        private Boolean markerDisplay;
        private Boolean shapeDisplay;

        public Builder iconName(String iconName) {
            this.iconName = iconName;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder fillColor(String fillColor) {
            this.fillColor = fillColor;
            return this;
        }

        public Builder fillOpacity(Double fillOpacity) {
            this.fillOpacity = fillOpacity;
            return this;
        }

        public Builder strokeColor(String strokeColor) {
            this.strokeColor = strokeColor;
            return this;
        }

        public Builder strokeOpacity(Double strokeOpacity) {
            this.strokeOpacity = strokeOpacity;
            return this;
        }

        public Builder strokeWidth(Double strokeWidth) {
            this.strokeWidth = strokeWidth;
            return this;
        }

        public Builder markerDisplay(Boolean markerDisplay) {
            this.markerDisplay = markerDisplay;
            return this;
        }

        public Builder shapeDisplay(Boolean shapeDisplay) {
            this.shapeDisplay = shapeDisplay;
            return this;
        }

        /**
         * Builds a new Style on each call, so two calls give two independent objects with the same
         * values.
         */
        public Style build() {
            return new Style(this);
        }
    }
}
