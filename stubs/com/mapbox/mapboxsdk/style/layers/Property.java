/* Stand-in for the Mapbox map renderer (not the real SDK): property values. */
package com.mapbox.mapboxsdk.style.layers;

public final class Property {
    public static final String VISIBLE = "visible";
    public static final String NONE = "none";
}
