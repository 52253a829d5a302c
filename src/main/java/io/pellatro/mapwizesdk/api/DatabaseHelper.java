package io.pellatro.mapwizesdk.api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * The offline store's database: each table keeps objects as JSON in its "object" column, beside
 * the columns PellatroLocalStore looks them up by. Rows are keyed so that saving an object again
 * replaces it.
 */
class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "pellatro_offline.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * The ApiFilter keys that the venues table has as columns, and those columns.
     */
    static final Map<String, String> FILTER_COLUMNS = new HashMap<>();

    static {
        FILTER_COLUMNS.put("venueId", "venueId");
        FILTER_COLUMNS.put("alias", "alias");
        FILTER_COLUMNS.put("name", "name");
        FILTER_COLUMNS.put("organizationId", "organizationId");
    }

    private static final String[] TABLES = {
            "venues (venueId TEXT PRIMARY KEY, name TEXT, alias TEXT, organizationId TEXT, search TEXT, object TEXT)",
            "places (placeId TEXT, venueId TEXT, universeId TEXT, organizationId TEXT, name TEXT, alias TEXT, isVisible INTEGER,"
                    + " floor REAL, isSearchable INTEGER, object TEXT, search TEXT, PRIMARY KEY (placeId, universeId))",
            "placelists (placelistId TEXT, venueId TEXT, universeId TEXT, organizationId TEXT, name TEXT, alias TEXT,"
                    + " isSearchable INTEGER, object TEXT, search TEXT, PRIMARY KEY (placelistId, universeId))",
            "layers (layerId TEXT, venueId TEXT, universeId TEXT, name TEXT, alias TEXT, object TEXT, PRIMARY KEY (layerId, universeId))",
            "universes (universeId TEXT PRIMARY KEY, name TEXT, object TEXT)",
            "venue_metadata (venueId TEXT PRIMARY KEY, object TEXT)",
            "venue_content (venueId TEXT, universeId TEXT, floor REAL, object TEXT, PRIMARY KEY (venueId, universeId, floor))",
            "direction_graph (venueId TEXT PRIMARY KEY, object TEXT)",
            "main_searches (venueId TEXT PRIMARY KEY, object TEXT)",
            "main_froms (venueId TEXT PRIMARY KEY, object TEXT)",
            "stylesheets (stylesheetId TEXT, object TEXT, venueId TEXT, PRIMARY KEY (stylesheetId, venueId))",
            "offline_regions (venueId TEXT, universeId TEXT, minZoom INTEGER, maxZoom INTEGER, hasChangedTimestamp INTEGER,"
                    + " PRIMARY KEY (venueId, universeId))",
            "connector_places (connectorPlaceId TEXT, venueId TEXT, universeId TEXT, object TEXT, PRIMARY KEY (connectorPlaceId, universeId))",
            "accessible_universes (venueId TEXT PRIMARY KEY, object TEXT)",
    };

    DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        for (String table : TABLES) {
            database.execSQL("CREATE TABLE " + table);
        }
    }

    /**
     * The store only caches what the server has, so an older database is dropped and made anew.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        for (String table : TABLES) {
            database.execSQL("DROP TABLE IF EXISTS " + table.substring(0, table.indexOf(' ')));
        }
        onCreate(database);
    }
}
