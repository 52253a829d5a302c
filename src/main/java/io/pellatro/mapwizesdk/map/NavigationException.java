package io.pellatro.mapwizesdk.map;

/**
 * A navigation cannot start without the user's location and floor.
 */
public class NavigationException extends Exception {
    public NavigationException() {
        super("Navigation needs the user's location with a floor");
    }
}
