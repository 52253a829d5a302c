/*
 * Shows a list dialog of map credits and settings, and opens the chosen entry's address with an
 * ACTION_VIEW intent.
 */
package io.pellatro.mapwizesdk.map;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * The attribution dialog the logo opens: each entry opens its page in the browser.
 */
class AttributionHelper {
    /**
     * TITLES and URLS are matched by position, six entries each. The tapped index picks the url at
     * the same index, so an entry added to one needs its url at the same place in the other.
     */
    private static final String[] TITLES = {"Telemetry settings", "Improve this map", "© Mapbox", "© Pellatro",
            "© OpenStreetMap", "© OpenMapTiles"};
    private static final String[] URLS = {PellatroConstants.TELEMETRY_INFO_URL, PellatroConstants.IMPROVE_THIS_MAP_URL,
            PellatroConstants.ABOUT_MAPBOX_URL, PellatroConstants.ABOUT_PELLATRO_URL, PellatroConstants.ABOUT_OPEN_STREET_MAP_URL,
            PellatroConstants.ABOUT_OPEN_MAP_TILES_URL};

    static void onLogoClick(Context context) {
        new AlertDialog.Builder(context)
                .setTitle("Map data")
                .setItems(TITLES, (dialog, which) -> context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URLS[which]))))
                .show();
    }
}
