/*
 * Gathers the inputs of a directions or distances request through package-private getters and
 * setters. The point lists and mode start null, and the primitive flags optimize and
 * sortByTravelTime read as false until set.
 */
package io.pellatro.mapwizesdk.api;

import java.util.List;

/**
 * What a directions or distances request sends; unset fields are left out of the body.
 */
class DirectionRequest {
    private DirectionPointWrapper from;
    private List<DirectionPointWrapper> to;
    private List<DirectionPointWrapper> waypoints;
    private boolean optimize;
    private DirectionMode mode;
    /**
     * Boxed, so it stays null until setAccessible is called; once set, it can only change between
     * true and false, never back to null.
     */
    private Boolean accessible;
    private boolean sortByTravelTime;

    DirectionPointWrapper getFrom() {
        return from;
    }

    void setFrom(DirectionPointWrapper from) {
        this.from = from;
    }

    List<DirectionPointWrapper> getTo() {
        return to;
    }

    void setTo(List<DirectionPointWrapper> to) {
        this.to = to;
    }

    List<DirectionPointWrapper> getWaypoints() {
        return waypoints;
    }

    void setWaypoints(List<DirectionPointWrapper> waypoints) {
        this.waypoints = waypoints;
    }

    /**
     * Returns the optimize field; the getter name does not match setOptimize.
     */
    boolean getWaypointOptimize() {
        return optimize;
    }

    void setOptimize(boolean optimize) {
        this.optimize = optimize;
    }

    DirectionMode getMode() {
        return mode;
    }

    void setMode(DirectionMode mode) {
        this.mode = mode;
    }

    Boolean getAccessible() {
        return accessible;
    }

    void setAccessible(boolean accessible) {
        this.accessible = accessible;
    }

    boolean getSortByTravelTime() {
        return sortByTravelTime;
    }

    void setSortByTravelTime(boolean sortByTravelTime) {
        this.sortByTravelTime = sortByTravelTime;
    }
}
