/*
 * Turns three kinds of JSON map document (the venue list, one venue's metadata, one floor's
 * content) into response objects. Each entry point parses the text once into a JSONObject, then
 * hands parts to features, icons or Parser; Parser gets them as re-serialized strings. The list
 * and content readers share features, and the list and metadata readers share icons. The get
 * accessors throw JSONException when a required key is missing or has the wrong type, so an absent
 * top-level section fails the whole parse.
 */
package io.pellatro.mapwizesdk.api;

import android.graphics.BitmapFactory;
import android.util.Base64;

import com.mapbox.geojson.FeatureCollection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the map documents, from the server or from the offline store. Icons come as Base64 PNGs
 * under the url that features name in "icon-url".
 */
class VenueResponseReader {

    static VenuesResponse parseVenuesResponse(String json) throws JSONException {
        JSONObject document = new JSONObject(json);
        return new VenuesResponse(features(document), icons(document));
    }

    static VenueMetadataResponse parseVenueMetadataResponse(String json) throws JSONException {
        JSONObject document = new JSONObject(json);
        VenueMetadataResponse response = new VenueMetadataResponse();
        response.venue = Parser.parseVenue(document.getJSONObject("venue").toString());
        response.accessibleUniverses = Parser.parseUniverses(document.getJSONArray("accessibleUniverses").toString());
        // Each key is a universe id. Only each floor's "number" is read, as a double:
        // [{"number":0},{"number":1.5}] gives floors 0 and 1.5.
        JSONObject floors = document.getJSONObject("floorsByUniverseId");
        for (Iterator<String> universeIds = floors.keys(); universeIds.hasNext(); ) {
            String universeId = universeIds.next();
            List<Floor> universeFloors = new ArrayList<>();
            JSONArray array = floors.getJSONArray(universeId);
            for (int i = 0; i < array.length(); i++) {
                universeFloors.add(new Floor(array.getJSONObject(i).getDouble("number")));
            }
            response.floorsByUniverseId.put(universeId, universeFloors);
        }
        JSONObject modes = document.getJSONObject("modesByUniverseId");
        for (Iterator<String> universeIds = modes.keys(); universeIds.hasNext(); ) {
            String universeId = universeIds.next();
            List<DirectionMode> universeModes = new ArrayList<>();
            JSONArray array = modes.getJSONArray(universeId);
            for (int i = 0; i < array.length(); i++) {
                DirectionMode mode = new DirectionMode();
                // Only the mode's "_id" is kept, and its other fields are ignored.
                mode.id = array.getJSONObject(i).getString("_id");
                universeModes.add(mode);
            }
            response.modesByUniverseId.put(universeId, universeModes);
        }
        JSONArray styleSheets = document.getJSONArray("styleSheets");
        for (int i = 0; i < styleSheets.length(); i++) {
            JSONObject item = styleSheets.getJSONObject(i);
            StyleSheet styleSheet = new StyleSheet();
            styleSheet.id = item.getString("_id");
            // The null fallback of optString and the has check leave fillColor and fillOpacity
            // null when missing instead of failing, unlike the required _id.
            styleSheet.fillColor = item.optString("fillColor", null);
            styleSheet.fillOpacity = item.has("fillOpacity") ? item.getDouble("fillOpacity") : null;
            response.styleSheets.add(styleSheet);
        }
        response.pellatroIcons = icons(document);
        return response;
    }

    static VenueContentResponse parseVenueContentResponse(String json) throws JSONException {
        JSONObject document = new JSONObject(json);
        return new VenueContentResponse(Parser.parseLayers(document.getJSONArray("layers").toString()), features(document));
    }

    private static FeatureCollection features(JSONObject document) throws JSONException {
        return FeatureCollection.fromJson(document.getJSONObject("features").toString());
    }

    private static List<PellatroIcon> icons(JSONObject document) throws JSONException {
        List<PellatroIcon> icons = new ArrayList<>();
        JSONObject images = document.getJSONObject("icons");
        for (Iterator<String> urls = images.keys(); urls.hasNext(); ) {
            String url = urls.next();
            // Each key is an icon url and its value is Base64 text. BitmapFactory returns null for
            // bytes it cannot decode, so such an icon is kept with a null bitmap.
            byte[] png = Base64.decode(images.getString(url), Base64.DEFAULT);
            icons.add(new PellatroIcon(url, BitmapFactory.decodeByteArray(png, 0, png.length)));
        }
        return icons;
    }
}
