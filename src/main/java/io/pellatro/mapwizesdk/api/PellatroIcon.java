package io.pellatro.mapwizesdk.api;

import android.graphics.Bitmap;

/**
 * An icon to add to the map's style, under the key that features name in their "icon-url".
 */
public class PellatroIcon {
    private final String iconKey;
    private final Bitmap bitmap;

    public PellatroIcon(String iconKey, Bitmap bitmap) {
        this.iconKey = iconKey;
        this.bitmap = bitmap;
    }

    public String getIconKey() {
        return iconKey;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
