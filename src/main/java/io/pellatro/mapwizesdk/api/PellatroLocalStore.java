/*
 * Keeps map data in a local SQLite database so it can be read without a network: venues,
 * universes, places, placelists, layers, stylesheets, direction graphs, per-venue main searches
 * and main froms, venue metadata and content, and offline region records. Each saver stores the
 * entity's full JSON in an "object" column, next to a few plain columns used for lookup, and
 * writes with CONFLICT_REPLACE. Each getter queries by id, name, alias, venue or universe and
 * hands the stored JSON to Parser or VenueResponseReader to rebuild a model object. open must run
 * first, because every method here reaches the database field it sets. saveOfflineVenue spreads
 * one downloaded body over the per-table savers, and deleteOfflineRegionData removes that data
 * again, using the offline_regions rows to decide what other regions still share.
 */
package io.pellatro.mapwizesdk.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All methods share one database handle, and no method here closes it, so the connection stays
 * open for the life of the instance once open has run.
 */
class PellatroLocalStore {
    /**
     * Non-null only after open, and it also serves as the flag that stops open from running twice.
     */
    private DatabaseHelper dbHelper;
    /**
     * Stays null until open runs, so any query or write made before that throws
     * NullPointerException.
     */
    private SQLiteDatabase database;

    static {
        new PellatroLocalStore();
    }

    /**
     * Idempotent. The first call creates the helper and the handle, and later calls return without
     * doing anything, so the context passed to any later call is ignored.
     */
    void open(Context context) {
        if (dbHelper == null) {
            dbHelper = new DatabaseHelper(context);
            // The writable handle is used for reads as well; every query below runs on it.
            database = dbHelper.getWritableDatabase();
        }
    }

    // Venue

    void saveVenue(JSONObject venue) throws JSONException {
        // getString makes "_id", "name", "alias" and "owner" required. If any of them is missing,
        // a JSONException is thrown before insertWithOnConflict runs, so nothing is written.
        ContentValues contentValues = new ContentValues();
        contentValues.put(TABLE_VENUES_COLUMN_VENUE_ID, venue.getString("_id"));
        contentValues.put(TABLE_VENUES_COLUMN_NAME, venue.getString("name"));
        contentValues.put(TABLE_VENUES_COLUMN_ALIAS, venue.getString("alias"));
        // The JSON key "owner" is stored in the organization column, which searchVenues filters on
        // when an organization id is given.
        contentValues.put(TABLE_VENUES_COLUMN_ORGANIZATION_ID, venue.getString("owner"));
        // A missing "search" becomes "", so the venue still matches the match-all pattern in
        // searchVenues but never a "%text%" pattern.
        contentValues.put(TABLE_VENUES_COLUMN_SEARCH, venue.optString("search", ""));
        // The whole JSON is kept so the getters can rebuild the full Venue; the other columns
        // exist only for lookup.
        contentValues.put(TABLE_VENUES_COLUMN_OBJECT, venue.toString());
        // If the table's keys make this row clash with a stored one, CONFLICT_REPLACE deletes the
        // old row and inserts this one, so a repeated save overwrites instead of failing.
        database.insertWithOnConflict(TABLE_VENUES, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The whole array is stored as one JSON string per venue, and getMainSearches later parses
     * that string back as a single value.
     */
    void saveMainSearches(String venueId, JSONArray mainSearches) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(TABLE_MAIN_SEARCHES_VENUE_ID, venueId);
        contentValues.put(TABLE_MAIN_SEARCHES_OBJECT, mainSearches.toString());
        database.insertWithOnConflict(TABLE_MAIN_SEARCHES, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /*
     * Getters
     */

    List<Place> getMainFroms(String venueId) {
        // Returns an empty list both when no row exists and when the stored text fails to parse,
        // so a caller cannot tell the two cases apart.
        String query = "SELECT object FROM " + TABLE_MAIN_FROMS + " WHERE " + TABLE_MAIN_FROMS_VENUE_ID + " = ?";
        // String.valueOf turns a null venueId into the text "null", which is bound as a literal
        // and matches only a row stored with that exact text.
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(venueId)});
        // An empty cursor means nothing is cached for the venue. Only the first row is read
        // further down.
        if (cursor == null || cursor.getCount() == 0) {
            cursor.close();
            return new ArrayList<>();
        }
        // A fresh cursor sits before the first row, so moveToFirst must run before getString can
        // read anything.
        cursor.moveToFirst();
        List<Place> places;
        try {
            places = Parser.parsePlaces(cursor.getString(cursor.getColumnIndex(TABLE_MAIN_FROMS_OBJECT)));
            cursor.close();
            return places;
        } catch (JSONException e) {
            // The cursor is closed on both the success path and the failure path, so it is
            // released whether parsing works or not.
            cursor.close();
            return new ArrayList<>();
        }
    }

    /**
     * Same read path as getMainFroms, over main_searches. The whole stored array string goes to
     * Parser.parsePellatroObject.
     */
    List<PellatroObject> getMainSearches(String venueId) {
        String query = "SELECT object FROM " + TABLE_MAIN_SEARCHES + " WHERE " + TABLE_MAIN_SEARCHES_VENUE_ID + " = ?";
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(venueId)});
        if (cursor == null || cursor.getCount() == 0) {
            cursor.close();
            return new ArrayList<>();
        }
        cursor.moveToFirst();
        List<PellatroObject> mainSearches;
        try {
            mainSearches = Parser.parsePellatroObject(cursor.getString(cursor.getColumnIndex(TABLE_MAIN_SEARCHES_OBJECT)));
            cursor.close();
            return mainSearches;
        } catch (JSONException e) {
            cursor.close();
            return new ArrayList<>();
        }
    }

    /**
     * Names are matched exactly and across every universe of the venue. When several places share
     * a name, only the first row the query yields is parsed.
     */
    Place getPlaceByName(String placeName, String venueId) {
        String query = "SELECT object FROM " + TABLE_PLACES + " WHERE " + TABLE_PLACES_COLUMN_NAME + " = ?" +
                " AND " + TABLE_PLACES_COLUMN_VENUE_ID + " = ? ";
        // The bound arguments follow the placeholder order: name first, then venue.
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(placeName), String.valueOf(venueId)});
        if (cursor == null || cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        Place place;
        try {
            place = Parser.parsePlace(cursor.getString(cursor.getColumnIndex(TABLE_PLACES_COLUMN_OBJECT)));
            cursor.close();
            return place;
        } catch (JSONException e) {
            cursor.close();
            return null;
        }
    }

    /**
     * Looks up by place id alone, with no venue or universe scope. Returns null when no row exists
     * or when the stored JSON fails to parse.
     */
    Place getPlaceById(String placeId) {
        String query = "SELECT object FROM " + TABLE_PLACES + " WHERE " + TABLE_PLACES_COLUMN_PLACE_ID + " = ?";
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(placeId)});
        if (cursor == null || cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        Place place;
        try {
            place = Parser.parsePlace(cursor.getString(cursor.getColumnIndex(TABLE_PLACES_COLUMN_OBJECT)));
            cursor.close();
            return place;
        } catch (JSONException e) {
            cursor.close();
            return null;
        }
    }

    /**
     * Looks up by placelist id alone. Returns null when no row exists or when parsing fails;
     * getPlacesOfPlacelist relies on that null.
     */
    Placelist getPlacelistById(String placelistId) {
        String query = "SELECT object FROM " + TABLE_PLACELISTS + " WHERE " + TABLE_PLACELISTS_COLUMN_PLACELIST_ID + " = ?";
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(placelistId)});
        if (cursor == null || cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        Placelist placelist;
        try {
            placelist = Parser.parsePlacelist(cursor.getString(cursor.getColumnIndex(TABLE_PLACELISTS_COLUMN_OBJECT)));
            cursor.close();
            return placelist;
        } catch (JSONException e) {
            cursor.close();
            return null;
        }
    }

    /**
     * Returns every placelist stored for this venue and universe pair, or an empty list when none
     * exist.
     */
    List<Placelist> getPlacelists(String venueId, String universeId) {
        String query = "SELECT object FROM " + TABLE_PLACELISTS + " WHERE " + TABLE_PLACELISTS_COLUMN_UNIVERSE_ID + " = ?" +
                " AND " + TABLE_PLACELISTS_COLUMN_VENUE_ID + " = ? ";
        // The bound arguments follow the placeholders, not the parameter order: universe comes
        // first, then venue.
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(universeId), String.valueOf(venueId)});
        if (cursor == null || cursor.getCount() == 0) {
            cursor.close();
            return new ArrayList<>();
        }
        List<Placelist> placelists = new ArrayList<>();
        // Starting from the before-first position, moveToNext visits every row including the
        // first, so no moveToFirst is needed here.
        while (cursor.moveToNext()) {
            try {
                Placelist placelist = Parser.parsePlacelist(cursor.getString(cursor.getColumnIndex(TABLE_PLACELISTS_COLUMN_OBJECT)));
                placelists.add(placelist);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return placelists;
    }

    /**
     * Looks up by universe id, which is shared across venues. Returns null when no row exists or
     * when parsing fails.
     */
    Universe getUniverseById(String universeId) {
        String query = "SELECT object FROM " + TABLE_UNIVERSES + " WHERE " + TABLE_UNIVERSES_COLUMN_UNIVERSE_ID + " = ?";
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(universeId)});
        if (cursor == null || cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        Universe universe;
        try {
            universe = Parser.parseUniverse(cursor.getString(cursor.getColumnIndex(TABLE_UNIVERSES_COLUMN_OBJECT)));
            cursor.close();
            return universe;
        } catch (JSONException e) {
            cursor.close();
            return null;
        }
    }

    /**
     * Selects every column but reads only "object". Returns null when the venue is not cached or
     * when its JSON fails to parse.
     */
    Venue getVenueById(String venueId) {
        String query = "SELECT * FROM " + TABLE_VENUES + " WHERE " + TABLE_VENUES_COLUMN_VENUE_ID + " = ?";
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(venueId)});
        if (cursor == null || cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        Venue venue;
        try {
            venue = Parser.parseVenue(cursor.getString(cursor.getColumnIndex(TABLE_VENUES_COLUMN_OBJECT)));
            cursor.close();
            return venue;
        } catch (JSONException e) {
            cursor.close();
            return null;
        }
    }

    /**
     * Parsed with VenueResponseReader instead of Parser, because saveVenueMetadata stores the raw
     * metadata JSON in this table.
     */
    VenueMetadataResponse getVenueMetadata(String venueId) {
        String query = "SELECT * FROM " + TABLE_VENUE_METADATA + " WHERE " + TABLE_VENUE_METADATA_COLUMN_VENUE_ID + " = ?";
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(venueId)});
        if (cursor == null || cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        VenueMetadataResponse venueMetadataResponse;
        try {
            venueMetadataResponse = VenueResponseReader.parseVenueMetadataResponse(cursor.getString(cursor.getColumnIndex(TABLE_VENUE_METADATA_COLUMN_OBJECT)));
            cursor.close();
            return venueMetadataResponse;
        } catch (JSONException e) {
            cursor.close();
            return null;
        }
    }

    /**
     * Matches the alias exactly across all cached venues, with no organization scope. The first
     * row returned wins.
     */
    Venue getVenueByAlias(String alias) {
        String query = "SELECT * FROM " + TABLE_VENUES + " WHERE " + TABLE_VENUES_COLUMN_ALIAS + " = ?";
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(alias)});
        if (cursor == null || cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();

        Venue venue;
        try {
            venue = Parser.parseVenue(cursor.getString(cursor.getColumnIndex(TABLE_VENUES_COLUMN_OBJECT)));
            cursor.close();
            return venue;
        } catch (JSONException e) {
            cursor.close();
            return null;
        }
    }

    /**
     * Matches the name exactly across all cached venues. When two venues share a name, only the
     * first row is parsed.
     */
    Venue getVenueByName(String name) {
        String query = "SELECT * FROM " + TABLE_VENUES + " WHERE " + TABLE_VENUES_COLUMN_NAME + " = ?";
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(name)});
        if (cursor == null || cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        Venue venue;
        try {
            venue = Parser.parseVenue(cursor.getString(cursor.getColumnIndex(TABLE_VENUES_COLUMN_OBJECT)));
            cursor.close();
            return venue;
        } catch (JSONException e) {
            cursor.close();
            return null;
        }
    }

    /**
     * Returns true when any universe of the venue has an offline region row; only the row count is
     * read.
     */
    boolean hasOfflineRegionForVenue(String venueId) {
        String query = "SELECT * FROM " + TABLE_OFFLINE_REGIONS + " WHERE " + TABLE_OFFLINE_REGIONS_COLUMN_VENUE_ID + " = ? ";
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(venueId)});
        if (cursor == null || cursor.getCount() == 0) {
            cursor.close();
            return false;
        } else {
            cursor.close();
            return true;
        }
    }

    /**
     * Direction graphs are stored per venue only, so the delete is keyed by venue.
     * deleteOfflineRegionData calls it only when the venue's last region is being removed.
     */
    void deleteDirectionGraph(String venueId) {
        String query = "DELETE FROM " + TABLE_DIRECTION_GRAPH + " WHERE " + TABLE_DIRECTION_GRAPH_COLUMN_VENUE_ID + " = ?";
        database.execSQL(query, new Object[]{String.valueOf(venueId)});
    }

    void deleteMainFroms(String venueId) {
        String query = "DELETE FROM " + TABLE_MAIN_FROMS + " WHERE " + TABLE_MAIN_FROMS_VENUE_ID + " = ?";
        database.execSQL(query, new Object[]{String.valueOf(venueId)});
    }

    void deleteMainSearches(String venueId) {
        String query = "DELETE FROM " + TABLE_MAIN_SEARCHES + " WHERE " + TABLE_MAIN_SEARCHES_VENUE_ID + " = ?";
        database.execSQL(query, new Object[]{String.valueOf(venueId)});
    }

    /**
     * Returns 0 when no region row is stored, so any positive stored timestamp compares greater
     * than the value for a missing region.
     */
    long getRegionChangedTimestamp(String venueId, String universeId) {
        long hasChangedTimestamp;
        String query = "SELECT * FROM " + TABLE_OFFLINE_REGIONS + " WHERE " + TABLE_OFFLINE_REGIONS_COLUMN_VENUE_ID + " = ?" +
                " AND " + TABLE_OFFLINE_REGIONS_COLUMN_UNIVERSE_ID + " = ? ";
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(venueId), String.valueOf(universeId)});

        // A row count is never negative, so "<= 0" behaves the same as "== 0" here.
        if (cursor == null || cursor.getCount() <= 0) {
            hasChangedTimestamp = 0;
        } else {
            cursor.moveToFirst();
            // If several rows match, only the timestamp of the first one is returned.
            hasChangedTimestamp = cursor.getLong(cursor.getColumnIndex(TABLE_OFFLINE_REGIONS_COLUMN_HAS_CHANGED_TIMESTAMP));
        }
        // One close covers both branches, because both leave the cursor open until this point.
        cursor.close();
        return hasChangedTimestamp;
    }

    /**
     * Deletes the universe row for every venue at once. In deleteOfflineRegionData it runs only
     * when a single region row still refers to that universe.
     */
    void deleteUniverse(String universeId) {
        String query = "DELETE FROM " + TABLE_UNIVERSES + " WHERE " + TABLE_UNIVERSES_COLUMN_UNIVERSE_ID + " = ?";
        database.execSQL(query, new Object[]{String.valueOf(universeId)});
    }

    /**
     * ApiFilter.toSqlQuery extends the base SELECT using DatabaseHelper.FILTER_COLUMNS. The
     * resulting text runs with no bound arguments, so any filter values must already be inside the
     * SQL it returns.
     */
    List<Venue> getVenues(ApiFilter apiFilter) {
        String query = "SELECT object FROM " + TABLE_VENUES;
        query = apiFilter.toSqlQuery(query, DatabaseHelper.FILTER_COLUMNS);
        Cursor cursor = database.rawQuery(query, null);
        if (cursor == null || cursor.getCount() == 0) {
            cursor.close();
            return new ArrayList<>();
        }
        // The JSON strings are copied out first, so the cursor is closed before any parsing
        // starts.
        List<String> venueStringList = new ArrayList<>();
        while (cursor.moveToNext()) {
            venueStringList.add(cursor.getString(cursor.getColumnIndex(TABLE_VENUES_COLUMN_OBJECT)));
        }
        cursor.close();
        List<Venue> venues = new ArrayList<>();
        // The try wraps the whole loop, so the first venue that fails to parse ends it. For
        // example, if the third of five venues fails, the first two are returned and the last
        // three are dropped.
        try {
            for (String venueString : venueStringList) {
                Venue venue = Parser.parseVenue(venueString);
                venues.add(venue);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return venues;
    }

    /**
     * Removes only the region row for this venue and universe pair. The per-venue and per-universe
     * checks in deleteOfflineRegionData read this table, so they must run before this delete.
     */
    void deleteOfflineRegion(String venueId, String universeId) {
        String query = "DELETE FROM " + TABLE_OFFLINE_REGIONS + " WHERE " + TABLE_OFFLINE_REGIONS_COLUMN_VENUE_ID + " = ?" +
                " AND " + TABLE_OFFLINE_REGIONS_COLUMN_UNIVERSE_ID + " = ?";
        database.execSQL(query, new Object[]{String.valueOf(venueId), String.valueOf(universeId)});
    }

    void deletePlacelists(String venueId, String universeId) {
        String query = "DELETE FROM " + TABLE_PLACELISTS + " WHERE " + TABLE_PLACELISTS_COLUMN_VENUE_ID + " = ?" +
                " AND " + TABLE_PLACELISTS_COLUMN_UNIVERSE_ID + " = ?";
        database.execSQL(query, new Object[]{String.valueOf(venueId), String.valueOf(universeId)});
    }

    /**
     * Scoped to one venue and universe pair, so places cached for the venue's other universes
     * stay.
     */
    void deletePlaces(String venueId, String universeId) {
        String query = "DELETE FROM " + TABLE_PLACES + " WHERE " + TABLE_PLACES_COLUMN_VENUE_ID + " = ?" +
                " AND " + TABLE_PLACES_COLUMN_UNIVERSE_ID + " = ?";
        database.execSQL(query, new Object[]{String.valueOf(venueId), String.valueOf(universeId)});
    }

    /**
     * "_id", "name", "alias", "isVisible" and "search" are required and throw when missing.
     * "floor", "isSearchable" and "owner" use opt: a missing floor becomes NaN, a missing
     * isSearchable becomes false and a missing owner becomes "".
     */
    void savePlace(String venueId, String universeId, JSONObject jsonPlace) throws JSONException {
        ContentValues contentValues = new ContentValues();
        contentValues.put(TABLE_PLACES_COLUMN_PLACE_ID, jsonPlace.getString("_id"));
        contentValues.put(TABLE_PLACES_COLUMN_VENUE_ID, venueId);
        contentValues.put(TABLE_PLACES_COLUMN_UNIVERSE_ID, universeId);
        contentValues.put(TABLE_PLACES_COLUMN_NAME, jsonPlace.getString("name"));
        contentValues.put(TABLE_PLACES_COLUMN_ALIAS, jsonPlace.getString("alias"));
        // ContentValues stores a Boolean as the integer 1 or 0, which is what the "= 1" tests in
        // getVisiblePlaces and searchPlaces compare against.
        contentValues.put(TABLE_PLACES_COLUMN_IS_VISIBLE, jsonPlace.getBoolean("isVisible"));
        contentValues.put(TABLE_PLACES_COLUMN_FLOOR, jsonPlace.optDouble("floor"));
        // A place without "isSearchable" is stored as 0 and so never appears in searchPlaces.
        contentValues.put(TABLE_PLACES_COLUMN_IS_SEARCHABLE, jsonPlace.optBoolean("isSearchable"));
        contentValues.put(TABLE_PLACES_COLUMN_ORGANIZATION_ID, jsonPlace.optString("owner"));
        contentValues.put(TABLE_PLACES_COLUMN_SEARCH, jsonPlace.getString("search"));
        contentValues.put(TABLE_PLACES_COLUMN_OBJECT, jsonPlace.toString());
        database.insertWithOnConflict(TABLE_PLACES, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Stores the whole array as one row per venue. getMainFroms parses it back with
     * Parser.parsePlaces.
     */
    void saveMainFroms(String venueId, JSONArray mainFroms) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(TABLE_MAIN_FROMS_VENUE_ID, venueId);
        contentValues.put(TABLE_MAIN_FROMS_OBJECT, mainFroms.toString());
        database.insertWithOnConflict(TABLE_MAIN_FROMS, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Scoped to one venue and universe pair, matching how saveOfflineVenue stores layers.
     */
    void deleteLayers(String venueId, String universeId) {
        String query = "DELETE FROM " + TABLE_LAYERS + " WHERE " + TABLE_LAYERS_COLUMN_VENUE_ID + " = ?" +
                " AND " + TABLE_LAYERS_COLUMN_UNIVERSE_ID + " = ?";
        database.execSQL(query, new Object[]{String.valueOf(venueId), String.valueOf(universeId)});
    }

    /**
     * Stylesheets are stored per venue only, so this removes every stylesheet of the venue.
     */
    void deleteStylesheets(String venueId) {
        String query = "DELETE FROM " + TABLE_STYLESHEETS + " WHERE " + TABLE_STYLESHEETS_COLUMN_VENUE_ID + " = ?";
        database.execSQL(query, new Object[]{String.valueOf(venueId)});
    }

    /**
     * Returns null when no graph is stored for the venue, which includes the case where
     * saveOfflineVenue was told not to download it.
     */
    DirectionGraph getDirectionGraph(String venueId) {
        String query = "SELECT object FROM " + TABLE_DIRECTION_GRAPH + " WHERE " + TABLE_DIRECTION_GRAPH_COLUMN_VENUE_ID + " = ?";
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(venueId)});
        if (cursor == null || cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        DirectionGraph directionGraph;
        try {
            directionGraph = Parser.parseGraph(cursor.getString(cursor.getColumnIndex(TABLE_DIRECTION_GRAPH_COLUMN_OBJECT)));
            cursor.close();
            return directionGraph;
        } catch (JSONException e) {
            cursor.close();
            return null;
        }
    }

    /**
     * Unlike hasOfflineRegionForVenue, this requires a region for this exact universe of the
     * venue.
     */
    boolean hasOfflineRegion(String venueId, String universeId) {
        String query = "SELECT * FROM " + TABLE_OFFLINE_REGIONS + " WHERE " + TABLE_OFFLINE_REGIONS_COLUMN_VENUE_ID + " = ?" +
                " AND " + TABLE_OFFLINE_REGIONS_COLUMN_UNIVERSE_ID + " = ? ";
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(venueId), String.valueOf(universeId)});
        if (cursor == null || cursor.getCount() == 0) {
            cursor.close();
            return false;
        } else {
            cursor.close();
            return true;
        }
    }

    /**
     * Read-modify-write of the venue's single accessible-universes row: it loads the list, drops
     * every entry whose id equals universeIdToRemove, converts the rest back to JSON and saves
     * them as the whole array. For example, stored [A, B, C] with B removed becomes [A, C]. With
     * no stored row, an empty array is saved.
     */
    void removeAccessibleUniverse(String venueId, String universeIdToRemove) {
        List<Universe> accessibleUniverses = getAccessibleUniverses(venueId);
        List<Universe> newAccessibleUniverses = new LinkedList<>();
        for (Universe universe : accessibleUniverses) {
            // Entries are compared by id only, and every entry with that id is dropped.
            if (!universe.getId().equals(universeIdToRemove)) {
                newAccessibleUniverses.add(universe);
            }
        }

        JSONArray jsonUniverses = new JSONArray();
        for (Universe universe : newAccessibleUniverses) {
            try {
                jsonUniverses.put(ModelJsonConverter.universeToJson(universe));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The venue's row is replaced, not deleted, even when the new array is empty.
        saveAccessibleUniverses(venueId, jsonUniverses);
    }

    void deleteConnectorPlaces(String venueId, String universeId) {
        String query = "DELETE FROM " + TABLE_CONNECTOR_PLACES + " WHERE " + TABLE_CONNECTOR_PLACES_COLUMN_VENUE_ID + " = ?" +
                " AND " + TABLE_CONNECTOR_PLACES_COLUMN_UNIVERSE_ID + " = ?";
        database.execSQL(query, new Object[]{String.valueOf(venueId), String.valueOf(universeId)});
    }

    /**
     * Deletes content for one venue and universe, then deletes the venue's metadata only when no
     * offline region of that venue is left in any universe.
     */
    void deleteVenueContent(String venueId, String universeId) {
        String query = "DELETE FROM " + TABLE_VENUE_CONTENT + " WHERE " + TABLE_VENUE_CONTENT_COLUMN_VENUE_ID + " = ?" +
                " AND " + TABLE_VENUE_CONTENT_COLUMN_UNIVERSE_ID + " = ?";
        database.execSQL(query, new Object[]{String.valueOf(venueId), String.valueOf(universeId)});

        // This check reads offline_regions, not venue_content, so it is about remaining regions
        // and not about remaining content rows.
        List<Universe> universes = getUniversesForVenue(venueId);
        if (universes.size() == 0) {
            query = "DELETE FROM " + TABLE_VENUE_METADATA + " WHERE " + TABLE_VENUE_METADATA_COLUMN_VENUE_ID + " = ?";
            database.execSQL(query, new Object[]{String.valueOf(venueId)});
        }
    }

    /**
     * Returns every layer stored for the venue and universe pair. Rows that fail to parse are
     * logged and skipped.
     */
    List<Layer> getLayers(String venueId, String universeId) {
        String query = "SELECT object FROM " + TABLE_LAYERS + " WHERE " + TABLE_LAYERS_COLUMN_VENUE_ID + " = ?" +
                " AND " + TABLE_LAYERS_COLUMN_UNIVERSE_ID + " = ?";
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(venueId), String.valueOf(universeId)});
        if (cursor == null || cursor.getCount() == 0) {
            cursor.close();
            return new ArrayList<>();
        }
        List<Layer> layers = new ArrayList<>();
        while (cursor.moveToNext()) {
            try {
                Layer layer = Parser.parseLayer(cursor.getString(cursor.getColumnIndex(TABLE_LAYERS_COLUMN_OBJECT)));
                layers.add(layer);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return layers;
    }

    /**
     * Matches the alias exactly within the venue, across all its universes. The first row wins.
     */
    Placelist getPlacelistByAlias(String alias, String venueId) {
        String query = "SELECT object FROM " + TABLE_PLACELISTS + " WHERE " + TABLE_PLACELISTS_COLUMN_ALIAS + " = ?" +
                " AND " + TABLE_PLACELISTS_COLUMN_VENUE_ID + " = ? ";
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(alias), String.valueOf(venueId)});
        if (cursor == null || cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        Placelist placelist;
        try {
            placelist = Parser.parsePlacelist(cursor.getString(cursor.getColumnIndex(TABLE_PLACELISTS_COLUMN_OBJECT)));
            cursor.close();
            return placelist;
        } catch (JSONException e) {
            cursor.close();
            return null;
        }
    }

    /**
     * Matches the name exactly within the venue. The first row wins, and null is returned when
     * there is no match or parsing fails.
     */
    Placelist getPlacelistByName(String placelistName, String venueId) {
        String query = "SELECT object FROM " + TABLE_PLACELISTS + " WHERE " + TABLE_PLACELISTS_COLUMN_NAME + " = ?" +
                " AND " + TABLE_PLACELISTS_COLUMN_VENUE_ID + " = ? ";
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(placelistName), String.valueOf(venueId)});
        if (cursor == null || cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        Placelist placelist;
        try {
            placelist = Parser.parsePlacelist(cursor.getString(cursor.getColumnIndex(TABLE_PLACELISTS_COLUMN_OBJECT)));
            cursor.close();
            return placelist;
        } catch (JSONException e) {
            cursor.close();
            return null;
        }
    }

    /**
     * The isVisible = 1 test relies on savePlace storing the Boolean as the integer 1.
     */
    List<Place> getVisiblePlaces(String venueId, String universeId) {
        String query = "SELECT object FROM " + TABLE_PLACES
                + " WHERE " + TABLE_PLACES_COLUMN_VENUE_ID + " = ?"
                + " AND " + TABLE_PLACES_COLUMN_UNIVERSE_ID + " = ?"
                + " AND " + TABLE_PLACES_COLUMN_IS_VISIBLE + " = 1";
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(venueId), String.valueOf(universeId)});
        if (cursor == null || cursor.getCount() == 0) {
            cursor.close();
            return new ArrayList<>();
        }
        List<Place> places = new ArrayList<>();
        while (cursor.moveToNext()) {
            try {
                Place place = Parser.parsePlace(cursor.getString(cursor.getColumnIndex(TABLE_PLACES_COLUMN_OBJECT)));
                places.add(place);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return places;
    }

    /**
     * DISTINCT * removes only rows that are identical in every column, not repeated universe ids.
     * Each universe id is then resolved through getUniverseById after this cursor is closed. A
     * universe missing from the universes table gives null, and that null is still added, so the
     * size counts region rows rather than resolved universes.
     */
    List<Universe> getUniversesForVenue(String venueId) {

        String query = "SELECT DISTINCT * FROM " + TABLE_OFFLINE_REGIONS
                + " WHERE " + TABLE_OFFLINE_REGIONS_COLUMN_VENUE_ID + " = ?";
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(venueId)});
        if (cursor == null || cursor.getCount() == 0) {
            cursor.close();
            return new ArrayList<>();
        }
        List<String> universeList = new ArrayList<>();

        while (cursor.moveToNext()) {
            String universeId = cursor.getString(cursor.getColumnIndex(TABLE_OFFLINE_REGIONS_COLUMN_UNIVERSE_ID));
            universeList.add(universeId);
        }
        // Closed before the loop below, where each getUniverseById call opens its own cursor.
        cursor.close();

        List<Universe> universes = new ArrayList<>();

        for (String universeId : universeList) {
            Universe universe = getUniverseById(universeId);
            universes.add(universe);
        }
        return universes;
    }

    /**
     * Returns the venue ids of the region rows that use this universe, one entry per row.
     * deleteOfflineRegionData uses the count to see whether another venue still shares the
     * universe.
     */
    private List<String> getVenueIdsByUniverse(String universeId) {
        String query = "SELECT DISTINCT * FROM " + TABLE_OFFLINE_REGIONS
                + " WHERE " + TABLE_OFFLINE_REGIONS_COLUMN_UNIVERSE_ID + " = ?";
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(universeId)});
        if (cursor == null || cursor.getCount() == 0) {
            cursor.close();
            return new ArrayList<>();
        }
        List<String> venueIds = new ArrayList<>();

        while (cursor.moveToNext()) {
            String venueId = cursor.getString(cursor.getColumnIndex(TABLE_OFFLINE_REGIONS_COLUMN_VENUE_ID));
            venueIds.add(venueId);
        }
        cursor.close();
        return venueIds;
    }


    /**
     * Builds the region from the stored zoom range and from the venue and universe looked up again
     * by id. Those lookups return null for a missing or unparsable row, and the null is passed
     * into the OfflineRegion constructor.
     */
    OfflineRegion getOfflineRegion(String venueId, String universeId) {
        String query = "SELECT * FROM " + TABLE_OFFLINE_REGIONS + " WHERE " + TABLE_OFFLINE_REGIONS_COLUMN_VENUE_ID + " = ?"
                + " AND " + TABLE_OFFLINE_REGIONS_COLUMN_UNIVERSE_ID + " = ?";
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(venueId), String.valueOf(universeId)});
        if (cursor == null || cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        // getVenueById and getUniverseById open their own cursors while this cursor is still open;
        // it is closed only after the region has been built.
        OfflineRegion offlineRegion = new OfflineRegion(getVenueById(cursor.getString(cursor.getColumnIndex(TABLE_OFFLINE_REGIONS_COLUMN_VENUE_ID))),
                getUniverseById(cursor.getString(cursor.getColumnIndex(TABLE_OFFLINE_REGIONS_COLUMN_UNIVERSE_ID))),
                cursor.getInt(cursor.getColumnIndex(TABLE_OFFLINE_REGIONS_COLUMN_MIN_ZOOM)),
                cursor.getInt(cursor.getColumnIndex(TABLE_OFFLINE_REGIONS_COLUMN_MAX_ZOOM)));
        cursor.close();
        return offlineRegion;
    }

    /**
     * Matches the alias exactly within the venue, across all its universes. The first row wins.
     */
    Place getPlaceByAlias(String alias, String venueId) {
        String query = "SELECT object FROM " + TABLE_PLACES + " WHERE " + TABLE_PLACES_COLUMN_ALIAS + " = ?" +
                " AND " + TABLE_PLACES_COLUMN_VENUE_ID + " = ? ";
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(alias), String.valueOf(venueId)});
        if (cursor == null || cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        Place place;
        try {
            place = Parser.parsePlace(cursor.getString(cursor.getColumnIndex(TABLE_PLACES_COLUMN_OBJECT)));
            cursor.close();
            return place;
        } catch (JSONException e) {
            cursor.close();
            return null;
        }
    }

    /**
     * Resolves each place id in the order getPlaceIds gives them and skips ids that have no cached
     * place. For example, ids [p1, p2, p3] with p2 not stored give [p1, p3]. An unknown placelist
     * gives an empty list.
     */
    List<Place> getPlacesOfPlacelist(String placelistId) {
        List<Place> placesOfPlacelist = new ArrayList<>();
        Placelist placelist = getPlacelistById(placelistId);
        if (placelist == null) {
            return placesOfPlacelist;
        }
        for (String placeId : placelist.getPlaceIds()) {
            Place place = getPlaceById(placeId);
            if (place != null) {
                placesOfPlacelist.add(place);
            }
        }
        return placesOfPlacelist;
    }

    /**
     * All nine arrays and objects are read with get..., so a body missing any of them throws
     * before anything is written. After that, the venue and the main universe are saved first, and
     * a failure there throws out of the method, while failures inside the per-item loops are
     * logged and skipped.
     */
    void saveOfflineVenue(OfflineRegion offlineRegion, JSONObject body, boolean downloadDirectionGraph) throws JSONException {
        JSONObject jsonVenue = body.getJSONObject("venue");
        JSONArray jsonLayers = body.getJSONArray("layers");
        JSONArray jsonConnectorPlaces = body.getJSONArray("connectorPlaces");
        JSONObject jsonUniverse = body.getJSONObject("universe");
        JSONArray jsonAccessibleUniverses = body.getJSONArray("accessibleUniverses");
        JSONArray jsonPlaceLists = body.getJSONArray("placeLists");
        JSONArray jsonMainFroms = body.getJSONArray("mainFroms");
        JSONArray jsonMainSearches = body.getJSONArray("mainSearches");
        JSONArray jsonStylesheets = body.getJSONArray("stylesheets");

        // There is no transaction, so if a later step throws, the rows already written stay.
        saveVenue(jsonVenue);
        saveUniverse(jsonUniverse);
        // These two ids come from the body, not from offlineRegion, and every table below is keyed
        // by them.
        String venueId = jsonVenue.getString("_id");
        String universeId = jsonUniverse.getString("_id");

        // The graph is saved only when it is both requested and present. Otherwise any graph row
        // already stored for the venue is left as it was.
        if (downloadDirectionGraph && body.has("directionsGraph")) {
            saveDirectionGraph(venueId, body.getJSONObject("directionsGraph"));
        }
        saveMainFroms(venueId, jsonMainFroms);
        saveMainSearches(venueId, jsonMainSearches);
        saveStylesheets(venueId, jsonStylesheets);
        // The array is stored as one row for removeAccessibleUniverse and getAccessibleUniverses.
        // Each element is also saved to universes below, so getUniverseById can resolve it.
        saveAccessibleUniverses(venueId, jsonAccessibleUniverses);
        for (int i = 0; i < jsonAccessibleUniverses.length(); i++) {
            try {
                saveUniverse(jsonAccessibleUniverses.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        for (int i = 0; i < jsonPlaceLists.length(); i++) {
            try {
                // Every placelist is stored under the body's main universe id, whatever universe
                // the placelist JSON itself names.
                savePlacelist(venueId, universeId, jsonPlaceLists.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        for (int i = 0; i < jsonLayers.length(); i++) {
            try {
                JSONObject jsonLayer = jsonLayers.getJSONObject(i);
                // accumulate adds the key, or turns an existing value into an array of both
                // values. For example, a layer that already has tilesMaxZoom 18 ends up with [18,
                // 20] when the region's maxZoom is 20. It also changes the layer object inside the
                // body.
                jsonLayer.accumulate("tilesMaxZoom", offlineRegion.getMaxZoom());
                jsonLayer.accumulate("tilesMinZoom", offlineRegion.getMinZoom());
                saveLayer(venueId, universeId, jsonLayer);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        for (int i = 0; i < jsonConnectorPlaces.length(); i++) {
            try {
                // Connector places go to the connector_places table through saveConnectorPlace,
                // not to the places table.
                saveConnectorPlace(venueId, universeId, jsonConnectorPlaces.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * "_id" and "name" are required, "alias" is optional; the layer JSON, including any zoom keys
     * added by saveOfflineVenue, is kept whole in the object column.
     */
    void saveLayer(String venueId, String universeId, JSONObject jsonLayer) throws JSONException {
        ContentValues contentValues = new ContentValues();
        contentValues.put(TABLE_LAYERS_COLUMN_LAYER_ID, jsonLayer.getString("_id"));
        contentValues.put(TABLE_LAYERS_COLUMN_NAME, jsonLayer.getString("name"));
        // With null as the fallback, a missing alias is stored as SQL NULL. "alias = ?" never
        // matches NULL, so getLayerByAlias cannot find such a layer.
        contentValues.put(TABLE_LAYERS_COLUMN_ALIAS, jsonLayer.optString("alias", null));
        contentValues.put(TABLE_LAYERS_COLUMN_VENUE_ID, venueId);
        contentValues.put(TABLE_LAYERS_COLUMN_UNIVERSE_ID, universeId);
        contentValues.put(TABLE_LAYERS_COLUMN_OBJECT, jsonLayer.toString());
        // Layers are written with CONFLICT_REPLACE like the other savers, so saving the same layer
        // again replaces any row that clashes on the table's keys.
        database.insertWithOnConflict(TABLE_LAYERS, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Walks every matching row and keeps the last one that parses. A row that fails leaves the
     * earlier value in place, and if no row parses the result is null. This differs from the
     * single-row getters, which read only the first row.
     */
    Layer getLayerById(String id) {
        String query = "SELECT object FROM " + TABLE_LAYERS + " WHERE " + TABLE_LAYERS_COLUMN_LAYER_ID + " = ?";
        Layer layer = null;
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(id)});
        if (cursor == null || cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

        while (cursor.moveToNext()) {
            try {
                layer = Parser.parseLayer(cursor.getString(cursor.getColumnIndex(TABLE_LAYERS_COLUMN_OBJECT)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        cursor.close();
        return layer;
    }

    Layer getLayerByName(String name, String venueId) {
        // TABLE_PLACES_COLUMN_NAME holds "name", the same text as the layers name column, so this
        // filters layers by name within the venue.
        String query = "SELECT object FROM " + TABLE_LAYERS + " WHERE " + TABLE_PLACES_COLUMN_NAME + " = ?" +
                " AND " + TABLE_LAYERS_COLUMN_VENUE_ID + " = ?";
        Layer layer = null;
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(name), String.valueOf(venueId)});
        if (cursor == null || cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

        while (cursor.moveToNext()) {
            try {
                layer = Parser.parseLayer(cursor.getString(cursor.getColumnIndex(TABLE_LAYERS_COLUMN_OBJECT)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        cursor.close();
        return layer;
    }

    /**
     * "_id", "alias", "name" and "search" are required. A missing "isSearchable" is stored as 0,
     * which keeps the placelist out of searchPlacelists.
     */
    void savePlacelist(String venueId, String universeId, JSONObject jsonPlacelist) throws JSONException {
        ContentValues contentValues = new ContentValues();
        contentValues.put(TABLE_PLACELISTS_COLUMN_PLACELIST_ID, jsonPlacelist.getString("_id"));
        contentValues.put(TABLE_PLACELISTS_COLUMN_VENUE_ID, venueId);
        contentValues.put(TABLE_PLACELISTS_COLUMN_UNIVERSE_ID, universeId);
        contentValues.put(TABLE_PLACELISTS_COLUMN_ALIAS, jsonPlacelist.getString("alias"));
        contentValues.put(TABLE_PLACELISTS_COLUMN_NAME, jsonPlacelist.getString("name"));
        contentValues.put(TABLE_PLACELISTS_COLUMN_IS_SEARCHABLE, jsonPlacelist.optBoolean("isSearchable"));
        contentValues.put(TABLE_PLACELISTS_COLUMN_ORGANIZATION_ID, jsonPlacelist.optString("owner"));
        contentValues.put(TABLE_PLACELISTS_COLUMN_SEARCH, jsonPlacelist.getString("search"));
        contentValues.put(TABLE_PLACELISTS_COLUMN_OBJECT, jsonPlacelist.toString());
        database.insertWithOnConflict(TABLE_PLACELISTS, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Each element is saved as its own row keyed by venue. Stylesheets carry no universe column,
     * so all universes of a venue share them.
     */
    void saveStylesheets(String venueId, JSONArray stylesheets) {
        for (int i = 0; i < stylesheets.length(); i++) {
            saveStylesheet(venueId, stylesheets.optJSONObject(i));
        }
    }

    void saveStylesheet(String venueId, JSONObject stylesheet) {
        ContentValues contentValues = new ContentValues();
        // optString gives "" when "_id" is missing, so every stylesheet without an id is stored
        // under the same empty id.
        contentValues.put(TABLE_STYLESHEETS_COLUMN_STYLESHEET_ID, stylesheet.optString("_id"));
        contentValues.put(TABLE_STYLESHEETS_COLUMN_VENUE_ID, venueId);
        contentValues.put(TABLE_STYLESHEETS_COLUMN_OBJECT, stylesheet.toString());
        database.insertWithOnConflict(TABLE_STYLESHEETS, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    //VENUES

    private List<Venue> searchVenues(SearchParams searchParams) {
        // Builds the WHERE clause in pieces. A non-empty query text becomes search LIKE "%text%";
        // otherwise a match-all pattern is used. An organization id adds an AND on the
        // organization column. For example, query "gate" with organization "o1" binds ["%gate%",
        // "o1"]. The places constants used here hold the same texts, "search" and
        // "organizationId", as the venue columns.
        String query = "SELECT " + TABLE_VENUES_COLUMN_OBJECT + " FROM " + TABLE_VENUES;
        List<String> args = new ArrayList<>();
        if (searchParams.getQuery() != null && searchParams.getQuery().length() > 0) {
            query += " WHERE " + TABLE_PLACES_COLUMN_SEARCH + " LIKE ?";
            args.add("%" + searchParams.getQuery() + "%");
        } else {
            // The match-all pattern keeps a WHERE clause in place, so the AND clauses below can
            // always be appended.
            query += " WHERE " + TABLE_PLACES_COLUMN_SEARCH + " LIKE \"%\"";
        }
        if (searchParams.getOrganizationId() != null) {
            query += " AND " + TABLE_PLACES_COLUMN_ORGANIZATION_ID + " = ? ";
            args.add(searchParams.getOrganizationId());
        }

        // Venue search has a fixed cap of 20 rows and does not take the caller's limit.
        query += " LIMIT " + 20;
        // The list becomes the argument array in the same order the placeholders were appended.
        Cursor cursor = database.rawQuery(query, args.toArray(new String[0]));
        if (cursor == null || cursor.getCount() == 0) {
            cursor.close();
            return new ArrayList<>();
        }

        List<Venue> venues = new ArrayList<>();
        while (cursor.moveToNext()) {
            Venue venue;
            try {
                venue = Parser.parseVenue(cursor.getString(cursor.getColumnIndex(TABLE_VENUES_COLUMN_OBJECT)));
                venues.add(venue);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return venues;
    }

    /**
     * Order matters here. Both sharing checks read offline_regions before deleteOfflineRegion
     * removes this region's row, so a count of 1 means this region is the last user. Venue-wide
     * data goes only with the venue's last region, and the universe row only with the universe's
     * last region. After that, this region's row, accessible-universe entry, connector places,
     * layers and placelists are removed, and places are removed only when stayOnline is true.
     */
    void deleteOfflineRegionData(String venueId, String universeId, boolean stayOnline) {
        List<Universe> venueUniverses = getUniversesForVenue(venueId);
        // Counts region rows for the venue. For example, regions for universes U1 and U2 give 2,
        // so the shared venue data is kept.
        if (venueUniverses.size() == 1) {
            deleteMainFroms(venueId);
            deleteDirectionGraph(venueId);
            deleteMainSearches(venueId);
            deleteStylesheets(venueId);
        }
        List<String> universeIds = getVenueIdsByUniverse(universeId);
        // Counts region rows that use this universe. For example, regions of venues V1 and V2 that
        // both use U give 2, so U's row is kept.
        if(universeIds.size() == 1){
            deleteUniverse(universeId);
        }
        deleteOfflineRegion(venueId, universeId);
        // Rewrites the venue's accessible-universes list without this universe; the row itself
        // stays, even when it ends up empty.
        removeAccessibleUniverse(venueId, universeId);
        deleteConnectorPlaces(venueId, universeId);
        deleteLayers(venueId, universeId);
        deletePlacelists(venueId, universeId);
        if (stayOnline) {
            deletePlaces(venueId, universeId);
        }
    }

    /**
     * Builds the same WHERE clause as searchVenues, plus optional venue and universe filters and a
     * fixed isSearchable = 1. The limit comes from the caller, and a limit of 0 gives "LIMIT 0",
     * which returns no rows.
     */
    private List<Place> searchPlaces(SearchParams searchParams, int limit) {
        String query = "SELECT " + TABLE_PLACES_COLUMN_OBJECT + " FROM " + TABLE_PLACES;
        List<String> args = new ArrayList<>();
        if (searchParams.getQuery() != null && searchParams.getQuery().length() > 0) {
            query += " WHERE " + TABLE_PLACES_COLUMN_SEARCH + " LIKE ?";
            args.add("%" + searchParams.getQuery() + "%");
        } else {
            query += " WHERE " + TABLE_PLACES_COLUMN_SEARCH + " LIKE \"%\"";
        }
        if (searchParams.getOrganizationId() != null) {
            query += " AND " + TABLE_PLACES_COLUMN_ORGANIZATION_ID + " = ? ";
            args.add(searchParams.getOrganizationId());
        }

        if (searchParams.getVenueId() != null) {
            query += " AND " + TABLE_PLACES_COLUMN_VENUE_ID + " = ? ";
            args.add(searchParams.getVenueId());
        }

        if (searchParams.getUniverseId() != null) {
            query += " AND " + TABLE_PLACES_COLUMN_UNIVERSE_ID + " = ? ";
            args.add(searchParams.getUniverseId());
        }

        // Places saved without "isSearchable" hold 0 and so never appear in these results.
        query += " AND " + TABLE_PLACES_COLUMN_IS_SEARCHABLE + " = 1 ";

        query += " LIMIT " + limit;
        Cursor cursor = database.rawQuery(query, args.toArray(new String[0]));
        if (cursor == null || cursor.getCount() == 0) {
            cursor.close();
            return new ArrayList<>();
        }

        List<Place> places = new ArrayList<>();
        while (cursor.moveToNext()) {
            try {
                Place place = Parser.parsePlace(cursor.getString(cursor.getColumnIndex(TABLE_PLACES_COLUMN_OBJECT)));
                places.add(place);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return places;
    }

    /**
     * The metadata row is keyed by the id nested at venue._id. Each content entry becomes its own
     * row, keyed by that entry's own venueId, universeId and floorNumber rather than by the
     * metadata's venue.
     */
    void saveVenueMetadata(JSONObject venueMetadata, JSONArray contents) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(TABLE_VENUE_METADATA_COLUMN_VENUE_ID, venueMetadata.optJSONObject("venue").optString("_id"));
        contentValues.put(TABLE_VENUE_METADATA_COLUMN_OBJECT, venueMetadata.toString());
        database.insertWithOnConflict(TABLE_VENUE_METADATA, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);

        for (int i = 0; i < contents.length(); i++) {
            ContentValues value = new ContentValues();
            JSONObject jsonContent = contents.optJSONObject(i);
            value.put(TABLE_VENUE_CONTENT_COLUMN_VENUE_ID, jsonContent.optString("venueId"));
            value.put(TABLE_VENUE_CONTENT_COLUMN_UNIVERSE_ID, jsonContent.optString("universeId"));
            // optDouble gives NaN when "floorNumber" is missing, and getVenueContent's numeric
            // comparison cannot match such a row.
            value.put(TABLE_VENUE_CONTENT_COLUMN_FLOOR, jsonContent.optDouble("floorNumber"));
            value.put(TABLE_VENUE_CONTENT_COLUMN_OBJECT, jsonContent.toString());
            database.insertWithOnConflict(TABLE_VENUE_CONTENT, null, value, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * The floor is concatenated into the SQL text instead of being bound, so it is compared as a
     * numeric literal: 2.0 produces "floor = 2.0". A null floor produces "= null", which matches
     * no row, so the method returns null.
     */
    VenueContentResponse getVenueContent(String venueId, String universeId, Double floor) {
        String query = "SELECT * FROM " + TABLE_VENUE_CONTENT + " WHERE " + TABLE_VENUE_CONTENT_COLUMN_VENUE_ID + " = ?"
                + " AND " + TABLE_VENUE_CONTENT_COLUMN_UNIVERSE_ID + " = ?"
                + " AND " + TABLE_VENUE_CONTENT_COLUMN_FLOOR + " = " + floor;
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(venueId), String.valueOf(universeId)});
        if (cursor == null || cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        VenueContentResponse venueContentResponse;
        try {
            venueContentResponse = VenueResponseReader.parseVenueContentResponse(cursor.getString(cursor.getColumnIndex(TABLE_VENUE_CONTENT_COLUMN_OBJECT)));
            cursor.close();
            return venueContentResponse;
        } catch (JSONException e) {
            cursor.close();
            return null;
        }
    }

    /**
     * One graph per venue. saveOfflineVenue calls this only when the graph is both requested and
     * present in the body.
     */
    void saveDirectionGraph(String venueId, JSONObject jsonDirectionGraph) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(TABLE_DIRECTION_GRAPH_COLUMN_VENUE_ID, venueId);
        contentValues.put(TABLE_DIRECTION_GRAPH_COLUMN_OBJECT, jsonDirectionGraph.toString());
        database.insertWithOnConflict(TABLE_DIRECTION_GRAPH, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * "_id" and "name" are required. Universes are not tied to a venue here, so one row serves
     * every venue and region that uses the universe.
     */
    void saveUniverse(JSONObject jsonUniverse) throws JSONException {
        ContentValues contentValues = new ContentValues();
        contentValues.put(TABLE_UNIVERSES_COLUMN_UNIVERSE_ID, jsonUniverse.getString("_id"));
        contentValues.put(TABLE_UNIVERSES_COLUMN_NAME, jsonUniverse.getString("name"));
        contentValues.put(TABLE_UNIVERSES_COLUMN_OBJECT, jsonUniverse.toString());
        database.insertWithOnConflict(TABLE_UNIVERSES, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * One row per venue holds the whole array. removeAccessibleUniverse relies on this row being
     * the complete list, because it rewrites the row in full.
     */
    void saveAccessibleUniverses(String venueId, JSONArray jsonAccessibleUniverses) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(TABLE_ACCESSIBLE_UNIVERSES_VENUE_ID, venueId);
        contentValues.put(TABLE_ACCESSIBLE_UNIVERSES_OBJECT, jsonAccessibleUniverses.toString());
        database.insertWithOnConflict(TABLE_ACCESSIBLE_UNIVERSES, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Parses the first row as a list of universes. Returns an empty list when no row is stored or
     * when parsing fails.
     */
    List<Universe> getAccessibleUniverses(String venueId) {
        String query = "SELECT object FROM " + TABLE_ACCESSIBLE_UNIVERSES + " WHERE " + TABLE_ACCESSIBLE_UNIVERSES_VENUE_ID + " = ?";
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(venueId)});
        if (cursor == null || cursor.getCount() == 0) {
            cursor.close();
            return new ArrayList<>();
        }
        cursor.moveToFirst();
        List<Universe> universesList;
        try {
            universesList = Parser.parseUniverses(cursor.getString(cursor.getColumnIndex(TABLE_ACCESSIBLE_UNIVERSES_OBJECT)));
            cursor.close();
            return universesList;
        } catch (JSONException e) {
            cursor.close();
            return new ArrayList<>();
        }
    }

    /**
     * Writes each element to the places table through savePlace, inside one transaction, so the
     * inserts commit together. A JSONException for one element is caught, so the loop continues
     * and the other elements are still committed.
     */
    void saveConnectorPlaces(String venueId, String universeId, JSONArray jsonConnectorPlaces) {
        database.beginTransaction();
        for (int i = 0; i < jsonConnectorPlaces.length(); i++) {
            try {
                savePlace(venueId, universeId, jsonConnectorPlaces.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Without setTransactionSuccessful before endTransaction, every insert made in the
        // transaction would be rolled back.
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Only "_id" is required. The full JSON goes to the object column, keyed alongside the venue
     * and universe.
     */
    void saveConnectorPlace(String venueId, String universeId, JSONObject jsonConnectorPlace) throws JSONException {
        ContentValues contentValues = new ContentValues();
        contentValues.put(TABLE_CONNECTOR_PLACES_COLUMN_CONNECTOR_PLACE_ID, jsonConnectorPlace.getString("_id"));
        contentValues.put(TABLE_CONNECTOR_PLACES_COLUMN_VENUE_ID, venueId);
        contentValues.put(TABLE_CONNECTOR_PLACES_COLUMN_UNIVERSE_ID, universeId);
        contentValues.put(TABLE_CONNECTOR_PLACES_COLUMN_OBJECT, jsonConnectorPlace.toString());
        database.insertWithOnConflict(TABLE_CONNECTOR_PLACES, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * This row holds the zoom range and change timestamp that getOfflineRegion(s) and
     * getRegionChangedTimestamp read back. Its presence is also what the sharing checks in
     * deleteOfflineRegionData count.
     */
    void saveOfflineRegion(String venueId, String universeId, int minZoom, int maxZoom, long regionChangedTimestamp) {
        ContentValues contentValuesRegion = new ContentValues();
        contentValuesRegion.put(TABLE_OFFLINE_REGIONS_COLUMN_VENUE_ID, venueId);
        contentValuesRegion.put(TABLE_OFFLINE_REGIONS_COLUMN_UNIVERSE_ID, universeId);
        contentValuesRegion.put(TABLE_OFFLINE_REGIONS_COLUMN_MIN_ZOOM, minZoom);
        contentValuesRegion.put(TABLE_OFFLINE_REGIONS_COLUMN_MAX_ZOOM, maxZoom);
        contentValuesRegion.put(TABLE_OFFLINE_REGIONS_COLUMN_HAS_CHANGED_TIMESTAMP, regionChangedTimestamp);
        database.insertWithOnConflict(TABLE_OFFLINE_REGIONS, null, contentValuesRegion, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Builds one OfflineRegion per row. Each one resolves its venue and universe with two further
     * queries, so n rows cost 2n extra lookups, and an unresolved venue or universe is passed as
     * null.
     */
    List<OfflineRegion> getOfflineRegions() {
        Cursor cursor = database.rawQuery("SELECT * FROM " + TABLE_OFFLINE_REGIONS, null);
        if (cursor == null || cursor.getCount() == 0) {
            cursor.close();
            return new ArrayList<>();
        }
        List<OfflineRegion> offlineRegions = new ArrayList<>();
        while (cursor.moveToNext()) {
            OfflineRegion offlineRegion = new OfflineRegion(
                    this.getVenueById(cursor.getString(cursor.getColumnIndex(TABLE_OFFLINE_REGIONS_COLUMN_VENUE_ID))),
                    this.getUniverseById(cursor.getString(cursor.getColumnIndex(TABLE_OFFLINE_REGIONS_COLUMN_UNIVERSE_ID))),
                    cursor.getInt(cursor.getColumnIndex(TABLE_OFFLINE_REGIONS_COLUMN_MIN_ZOOM)),
                    cursor.getInt(cursor.getColumnIndex(TABLE_OFFLINE_REGIONS_COLUMN_MAX_ZOOM)));
            offlineRegions.add(offlineRegion);
        }
        cursor.close();
        return offlineRegions;
    }

    /**
     * Walks every matching row and keeps the last one that parses, the same way getLayerById does.
     * Layers stored with a NULL alias never match.
     */
    Layer getLayerByAlias(String alias, String venueId) {
        String query = "SELECT object" + " FROM " + TABLE_LAYERS + " WHERE " + TABLE_LAYERS_COLUMN_ALIAS + " = ?" +
                " AND " + TABLE_LAYERS_COLUMN_VENUE_ID + " = ?";
        Layer layer = null;
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(alias), String.valueOf(venueId)});
        if (cursor == null || cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

        while (cursor.moveToNext()) {
            try {
                layer = Parser.parseLayer(cursor.getString(cursor.getColumnIndex(TABLE_LAYERS_COLUMN_OBJECT)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        cursor.close();
        return layer;
    }

    /**
     * The object classes decide which searches run. Results merge in a HashSet, so duplicates
     * collapse according to the element types' equals and hashCode, and the returned order follows
     * the set's iteration rather than relevance or kind.
     */
    List<PellatroObject> search(SearchParams searchParams) {
        Set<PellatroObject> set = new HashSet<>();
        // contains is exact and case-sensitive, so "Venue" does not match "venue".
        List<String> objectClasses = Arrays.asList(searchParams.getObjectClass());

        if (objectClasses.contains("venue")) {
            // searchVenues applies its own fixed cap of 20, so venues alone can use up the whole
            // budget that places get below.
            set.addAll(searchVenues(searchParams));
        }
        if (objectClasses.contains("placelist")) {
            set.addAll(searchPlacelists(searchParams, 20));
        }
        if (objectClasses.contains("place")) {
            // Places get whatever is left of 20 after venues and placelists are merged. For
            // example, 3 venues and 5 placelists leave room for 12 places, and 20 or more leave none.
            set.addAll(searchPlaces(searchParams, Math.max(0, 20 - set.size())));
        }
        return new ArrayList<>(set);
    }

    /**
     * Works like searchPlaces but has no organization filter; the limit comes from the caller, and
     * search passes 20.
     */
    private List<Placelist> searchPlacelists(SearchParams searchParams, int limit) {
        String query = "SELECT " + TABLE_PLACELISTS_COLUMN_OBJECT + " FROM " + TABLE_PLACELISTS;
        List<String> args = new ArrayList<>();
        if (searchParams.getQuery() != null && searchParams.getQuery().length() > 0) {
            query += " WHERE " + TABLE_PLACELISTS_COLUMN_SEARCH + " LIKE ?";
            args.add("%" + searchParams.getQuery() + "%");
        } else {
            query += " WHERE " + TABLE_PLACELISTS_COLUMN_SEARCH + " LIKE \"%\"";
        }

        if (searchParams.getVenueId() != null) {
            query += " AND " + TABLE_PLACELISTS_COLUMN_VENUE_ID + " = ? ";
            args.add(searchParams.getVenueId());
        }

        if (searchParams.getUniverseId() != null) {
            query += " AND " + TABLE_PLACELISTS_COLUMN_UNIVERSE_ID + " = ? ";
            args.add(searchParams.getUniverseId());
        }

        // Placelists saved without "isSearchable" hold 0 and never appear in these results.
        query += " AND " + TABLE_PLACELISTS_COLUMN_IS_SEARCHABLE + " = 1 ";

        query += " LIMIT " + limit;
        Cursor cursor = database.rawQuery(query, args.toArray(new String[0]));
        if (cursor == null || cursor.getCount() == 0) {
            cursor.close();
            return new ArrayList<>();
        }

        List<Placelist> placelists = new ArrayList<>();
        while (cursor.moveToNext()) {
            try {
                Placelist placelist = Parser.parsePlacelist(cursor.getString(cursor.getColumnIndex(TABLE_PLACELISTS_COLUMN_OBJECT)));
                placelists.add(placelist);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return placelists;
    }

    /*
     * Table and column names
     */
    private static final String TABLE_VENUES = "venues";
    /**
     * Every query and write reaches the tables only through these constants, so each must equal
     * the name in the live schema. Several tables reuse the same column text, such as "venueId",
     * "name" and "object".
     */
    private static final String TABLE_VENUES_COLUMN_VENUE_ID = "venueId";

    private static final String TABLE_PLACES = "places";
    private static final String TABLE_PLACES_COLUMN_PLACE_ID = "placeId";
    private static final String TABLE_PLACES_COLUMN_VENUE_ID = "venueId";
    private static final String TABLE_PLACES_COLUMN_UNIVERSE_ID = "universeId";
    private static final String TABLE_PLACES_COLUMN_ORGANIZATION_ID = "organizationId";
    private static final String TABLE_PLACES_COLUMN_NAME = "name";
    private static final String TABLE_PLACES_COLUMN_ALIAS = "alias";
    private static final String TABLE_PLACES_COLUMN_IS_VISIBLE = "isVisible";
    private static final String TABLE_PLACES_COLUMN_FLOOR = "floor";
    private static final String TABLE_PLACES_COLUMN_IS_SEARCHABLE = "isSearchable";
    /**
     * Each "object" column holds the full JSON as it was saved, and the getters parse only this
     * column.
     */
    private static final String TABLE_PLACES_COLUMN_OBJECT = "object";
    private static final String TABLE_PLACES_COLUMN_SEARCH = "search";

    private static final String TABLE_PLACELISTS = "placelists";
    private static final String TABLE_PLACELISTS_COLUMN_PLACELIST_ID = "placelistId";
    private static final String TABLE_PLACELISTS_COLUMN_VENUE_ID = "venueId";
    private static final String TABLE_PLACELISTS_COLUMN_UNIVERSE_ID = "universeId";
    private static final String TABLE_PLACELISTS_COLUMN_ORGANIZATION_ID = "organizationId";
    private static final String TABLE_PLACELISTS_COLUMN_NAME = "name";
    private static final String TABLE_PLACELISTS_COLUMN_ALIAS = "alias";
    private static final String TABLE_PLACELISTS_COLUMN_IS_SEARCHABLE = "isSearchable";
    private static final String TABLE_PLACELISTS_COLUMN_OBJECT = "object";
    private static final String TABLE_PLACELISTS_COLUMN_SEARCH = "search";

    private static final String TABLE_LAYERS = "layers";
    private static final String TABLE_LAYERS_COLUMN_LAYER_ID = "layerId";
    private static final String TABLE_LAYERS_COLUMN_VENUE_ID = "venueId";
    private static final String TABLE_LAYERS_COLUMN_UNIVERSE_ID = "universeId";
    private static final String TABLE_LAYERS_COLUMN_NAME = "name";
    private static final String TABLE_LAYERS_COLUMN_ALIAS = "alias";
    private static final String TABLE_LAYERS_COLUMN_OBJECT = "object";

    private static final String TABLE_VENUES_COLUMN_NAME = "name";
    private static final String TABLE_VENUES_COLUMN_ALIAS = "alias";
    private static final String TABLE_VENUES_COLUMN_ORGANIZATION_ID = "organizationId";
    private static final String TABLE_VENUES_COLUMN_SEARCH = "search";
    private static final String TABLE_VENUES_COLUMN_OBJECT = "object";

    private static final String TABLE_UNIVERSES = "universes";
    private static final String TABLE_UNIVERSES_COLUMN_UNIVERSE_ID = "universeId";
    private static final String TABLE_UNIVERSES_COLUMN_NAME = "name";
    private static final String TABLE_UNIVERSES_COLUMN_OBJECT = "object";

    private static final String TABLE_VENUE_METADATA = "venue_metadata";
    private static final String TABLE_VENUE_METADATA_COLUMN_VENUE_ID = "venueId";
    private static final String TABLE_VENUE_METADATA_COLUMN_OBJECT = "object";


    private static final String TABLE_VENUE_CONTENT = "venue_content";
    private static final String TABLE_VENUE_CONTENT_COLUMN_VENUE_ID = "venueId";
    private static final String TABLE_VENUE_CONTENT_COLUMN_UNIVERSE_ID = "universeId";
    private static final String TABLE_VENUE_CONTENT_COLUMN_FLOOR = "floor";
    private static final String TABLE_VENUE_CONTENT_COLUMN_OBJECT = "object";

    private static final String TABLE_DIRECTION_GRAPH = "direction_graph";
    private static final String TABLE_DIRECTION_GRAPH_COLUMN_VENUE_ID = "venueId";
    private static final String TABLE_DIRECTION_GRAPH_COLUMN_OBJECT = "object";

    private static final String TABLE_MAIN_SEARCHES = "main_searches";
    private static final String TABLE_MAIN_SEARCHES_VENUE_ID = "venueId";
    private static final String TABLE_MAIN_SEARCHES_OBJECT = "object";

    private static final String TABLE_MAIN_FROMS = "main_froms";
    private static final String TABLE_MAIN_FROMS_VENUE_ID = "venueId";
    private static final String TABLE_MAIN_FROMS_OBJECT = "object";

    private static final String TABLE_STYLESHEETS = "stylesheets";
    private static final String TABLE_STYLESHEETS_COLUMN_STYLESHEET_ID = "stylesheetId";
    private static final String TABLE_STYLESHEETS_COLUMN_OBJECT = "object";
    private static final String TABLE_STYLESHEETS_COLUMN_VENUE_ID = "venueId";

    private static final String TABLE_OFFLINE_REGIONS = "offline_regions";
    private static final String TABLE_OFFLINE_REGIONS_COLUMN_VENUE_ID = "venueId";
    private static final String TABLE_OFFLINE_REGIONS_COLUMN_UNIVERSE_ID = "universeId";
    private static final String TABLE_OFFLINE_REGIONS_COLUMN_MIN_ZOOM = "minZoom";
    private static final String TABLE_OFFLINE_REGIONS_COLUMN_MAX_ZOOM = "maxZoom";
    /**
     * Written by saveOfflineRegion and read back as a long by getRegionChangedTimestamp.
     */
    private static final String TABLE_OFFLINE_REGIONS_COLUMN_HAS_CHANGED_TIMESTAMP = "hasChangedTimestamp";

    private static final String TABLE_CONNECTOR_PLACES = "connector_places";
    private static final String TABLE_CONNECTOR_PLACES_COLUMN_CONNECTOR_PLACE_ID = "connectorPlaceId";
    private static final String TABLE_CONNECTOR_PLACES_COLUMN_VENUE_ID = "venueId";
    private static final String TABLE_CONNECTOR_PLACES_COLUMN_UNIVERSE_ID = "universeId";
    private static final String TABLE_CONNECTOR_PLACES_COLUMN_OBJECT = "object";

    /**
     * One row per venue, holding the whole accessible-universes array as a single JSON string.
     */
    private static final String TABLE_ACCESSIBLE_UNIVERSES = "accessible_universes";
    private static final String TABLE_ACCESSIBLE_UNIVERSES_VENUE_ID = "venueId";
    private static final String TABLE_ACCESSIBLE_UNIVERSES_OBJECT = "object";
}
