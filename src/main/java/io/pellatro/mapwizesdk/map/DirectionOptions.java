/*
 * Holds fixed display settings for a route: whether start and end markers are shown and with which
 * icon names, whether the camera centers on the start, and whether the starting floor is shown.
 * Values are gathered in the nested Builder, whose setters each return the builder so calls chain,
 * and build() copies them into a new instance through the private constructor. The built options
 * expose only getters, so changing a setting means building a new instance.
 */
package io.pellatro.mapwizesdk.map;

/**
 * Customize the way the direction is displayed
 */
public class DirectionOptions {
    private boolean displayStartMarker;
    private String startMarkerIconName;
    private boolean displayEndMarker;
    private String endMarkerIconName;
    private boolean centerOnStart;
    private boolean displayStartingFloor;

    /**
     * Copies each builder field once, so later calls on the same builder do not reach an already
     * built instance and one builder can produce several differing option sets.
     */
    private DirectionOptions(Builder builder) {
        startMarkerIconName = builder.startMarkerIconName;
        displayStartMarker = builder.displayStartMarker;
        endMarkerIconName = builder.endMarkerIconName;
        displayEndMarker = builder.displayEndMarker;
        centerOnStart = builder.centerOnStart;
        displayStartingFloor = builder.displayStartingFloor;
    }


    public String getEndMarkerIconName() {
        return endMarkerIconName;
    }
    public String getStartMarkerIconName() {
        return startMarkerIconName;
    }
    public boolean isCenterOnStart() {
        return centerOnStart;
    }
    public boolean isDisplayEndMarker() {
        return displayEndMarker;
    }
    public boolean isDisplayStartMarker() {
        return displayStartMarker;
    }
    public boolean isDisplayStartingFloor() {
        return displayStartingFloor;
    }


    public static class Builder {
        /**
         * Every flag starts true, so a plain new Builder().build() shows both markers, centers on
         * the start and shows the starting floor.
         */
        private boolean displayStartMarker = true;
        /**
         * Unlike the end icon, the start icon name has no default and stays null until
         * startMarkerIcon is called.
         */
        private String startMarkerIconName;
        private boolean displayEndMarker = true;
        /**
         * Starts as the shared DEFAULT_MARKER_NAME rather than DEFAULT_DIRECTION_END_MARKER_NAME;
         * passing null to endMarkerIcon replaces it with null.
         */
        private String endMarkerIconName = PellatroConstants.DEFAULT_MARKER_NAME;
        private boolean centerOnStart = true;
        private boolean displayStartingFloor = true;

        public DirectionOptions build() {
            return new DirectionOptions(this);
        }

        public Builder endMarkerIcon(String endMarkerIconName) {
            this.endMarkerIconName = endMarkerIconName;
            return this;
        }

        public Builder startMarkerIcon(String startMarkerIconName) {
            this.startMarkerIconName = startMarkerIconName;
            return this;
        }

        public Builder centerOnStart(boolean centerOnStart) {
            this.centerOnStart = centerOnStart;
            return this;
        }

        public Builder displayEndMarker(boolean displayEndMarker) {
            this.displayEndMarker = displayEndMarker;
            return this;
        }

        public Builder displayStartMarker(boolean displayStartMarker) {
            this.displayStartMarker = displayStartMarker;
            return this;
        }

        public Builder displayStartingFloor(boolean displayStartingFloor) {
            this.displayStartingFloor = displayStartingFloor;
            return this;
        }

    }

}
