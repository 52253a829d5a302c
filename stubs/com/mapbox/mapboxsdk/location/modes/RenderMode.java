/* Stand-in for the Mapbox map renderer (not the real SDK): how the user's location is drawn. */
package com.mapbox.mapboxsdk.location.modes;

public final class RenderMode {
    public static final int COMPASS = 4;
    public static final int NORMAL = 18;
}
