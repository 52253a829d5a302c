/*
 * Turns JSON text into the API's model objects: each public parse method builds a JSONObject or
 * JSONArray and hands each element to a private reader such as universe, place or direction. The
 * readers share small helpers: optString and optDouble map a missing key or JSON null to Java
 * null, latLng and bounds read coordinates, and common fills what every PellatroObject shares. A
 * required key read with getString, getDouble or getJSONObject throws JSONException when absent,
 * which aborts the whole parse, a list included, rather than skipping that item. Each call builds
 * new objects, and nothing is kept between calls.
 */
package io.pellatro.mapwizesdk.api;

import com.mapbox.geojson.gson.GeometryGeoJson;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the API's JSON, from the server or from the offline store. Objects use the keys that
 * ModelJsonConverter writes; list methods read a top-level array. A missing optional key leaves
 * the model's default.
 */
class Parser {

    static List<Universe> parseUniverses(String json) throws JSONException {
        List<Universe> universes = new ArrayList<>();
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            universes.add(universe(array.getJSONObject(i)));
        }
        return universes;
    }

    static Universe parseUniverse(String json) throws JSONException {
        return universe(new JSONObject(json));
    }

    static Direction parseDirection(String json) throws JSONException {
        return direction(new JSONObject(json));
    }

    static DistanceResponse parseDistanceResponse(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        DistanceResponse response = new DistanceResponse();
        response.from = pointWrapper(object.getJSONObject("from"));
        // distances is required; each item needs a to object plus numeric distance and traveltime,
        // while every field inside to is optional.
        JSONArray distances = object.getJSONArray("distances");
        for (int i = 0; i < distances.length(); i++) {
            JSONObject item = distances.getJSONObject(i);
            JSONObject to = item.getJSONObject("to");
            // The fields are filled by hand instead of through pointWrapper, because pointWrapper
            // builds a plain DirectionPointWrapper and this needs the subclass that carries
            // distance and traveltime.
            DirectionPointWrapperAndDistance distance = new DirectionPointWrapperAndDistance();
            distance.latitude = optDouble(to, "latitude");
            distance.longitude = optDouble(to, "longitude");
            distance.floor = optDouble(to, "floor");
            distance.placeId = optString(to, "placeId");
            distance.venueId = optString(to, "venueId");
            distance.placeListId = optString(to, "placeListId");
            distance.distance = item.getDouble("distance");
            distance.traveltime = item.getDouble("traveltime");
            response.distances.add(distance);
        }
        return response;
    }

    static Layer parseLayer(String json) throws JSONException {
        return layer(new JSONObject(json));
    }

    static List<Layer> parseLayers(String json) throws JSONException {
        List<Layer> layers = new ArrayList<>();
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            layers.add(layer(array.getJSONObject(i)));
        }
        return layers;
    }

    static List<Place> parsePlaces(String json) throws JSONException {
        List<Place> places = new ArrayList<>();
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            places.add(place(array.getJSONObject(i)));
        }
        return places;
    }

    /**
     * A mixed list: each item is a Place, a Venue or a Placelist by its "objectClass".
     */
    static List<PellatroObject> parsePellatroObject(String json) throws JSONException {
        List<PellatroObject> objects = new ArrayList<>();
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            String objectClass = item.getString("objectClass");
            // objectClass is compared ignoring case, so "place" and "PLACE" both give a Place; any
            // other value throws and fails the whole list.
            if (objectClass.equalsIgnoreCase("Place")) {
                objects.add(place(item));
            } else if (objectClass.equalsIgnoreCase("Venue")) {
                objects.add(venue(item));
            } else if (objectClass.equalsIgnoreCase("Placelist")) {
                objects.add(placelist(item));
            } else {
                throw new JSONException("Unknown objectClass " + objectClass);
            }
        }
        return objects;
    }

    static Place parsePlace(String json) throws JSONException {
        return place(new JSONObject(json));
    }

    static Placelist parsePlacelist(String json) throws JSONException {
        return placelist(new JSONObject(json));
    }

    static List<Placelist> parsePlacelists(String json) throws JSONException {
        List<Placelist> placelists = new ArrayList<>();
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            placelists.add(placelist(array.getJSONObject(i)));
        }
        return placelists;
    }

    static Venue parseVenue(String json) throws JSONException {
        return venue(new JSONObject(json));
    }

    static List<Venue> parseVenues(String json) throws JSONException {
        List<Venue> venues = new ArrayList<>();
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            venues.add(venue(array.getJSONObject(i)));
        }
        return venues;
    }

    static List<PellatroObject> parseSearchResponse(String json) throws JSONException {
        // Search results come in the same mixed list format, so they are read the same way.
        return parsePellatroObject(json);
    }

    static ParsedUrlObject parseUrlObject(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        ParsedUrlObject parsed = new ParsedUrlObject();
        // venueId is required here; placeId and placeListId become null when missing or JSON null.
        parsed.venueId = object.getString("venueId");
        parsed.placeId = optString(object, "placeId");
        parsed.placeListId = optString(object, "placeListId");
        return parsed;
    }

    static SDKConfig parseSDKConfig(String json) throws JSONException {
        SDKConfig config = new SDKConfig();
        // optBoolean yields false when whiteLabel is missing or cannot be read as a boolean.
        config.whiteLabel = new JSONObject(json).optBoolean("whiteLabel");
        return config;
    }

    static UserInfo parseUser(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        UserInfo user = new UserInfo();
        user.email = optString(object, "email");
        return user;
    }

    static Boolean parseHasChangedResponse(String json) throws JSONException {
        // getBoolean throws when hasChanged is missing, so such an answer fails rather than
        // counting as unchanged.
        return new JSONObject(json).getBoolean("hasChanged");
    }

    static DirectionGraph parseGraph(String json) throws JSONException {
        // The whole object is kept as it is; no node or edge is read at this point.
        return new DirectionGraph(new JSONObject(json));
    }

    private static Universe universe(JSONObject object) throws JSONException {
        Universe universe = new Universe();
        universe.id = object.getString("_id");
        universe.name = object.getString("name");
        return universe;
    }

    private static List<Universe> universes(JSONObject object) throws JSONException {
        List<Universe> universes = new ArrayList<>();
        JSONArray array = object.optJSONArray("universes");
        // The null check sits in the loop condition, so a missing universes array gives an empty
        // list rather than null.
        for (int i = 0; array != null && i < array.length(); i++) {
            universes.add(universe(array.getJSONObject(i)));
        }
        return universes;
    }

    /**
     * The members every PellatroObject has; the icon is read by each kind.
     */
    private static <T extends PellatroObject> T common(T target, JSONObject object) throws JSONException {
        // _id is the only required key among these. Translations are appended, so
        // target.translations must already be a list when the object is passed in.
        target.id = object.getString("_id");
        target.name = optString(object, "name");
        target.alias = optString(object, "alias");
        target.data = object.optJSONObject("data");
        JSONArray translations = object.optJSONArray("translations");
        for (int i = 0; translations != null && i < translations.length(); i++) {
            JSONObject item = translations.getJSONObject(i);
            Translation translation = new Translation();
            translation.id = optString(item, "_id");
            translation.title = optString(item, "title");
            // The JSON key is subTitle with a capital T, unlike the field name.
            translation.subtitle = optString(item, "subTitle");
            translation.details = optString(item, "details");
            translation.language = optString(item, "language");
            target.translations.add(translation);
        }
        return target;
    }

    private static Venue venue(JSONObject object) throws JSONException {
        Venue venue = common(new Venue(), object);
        // Venues and placelists take their icon url from the top-level icon key, whereas places
        // take theirs from style.markerUrl.
        venue.iconUrl = optString(object, "icon");
        venue.defaultLanguage = optString(object, "defaultLanguage");
        JSONArray languages = object.optJSONArray("supportedLanguages");
        for (int i = 0; languages != null && i < languages.length(); i++) {
            venue.supportedLanguages.add(languages.getString(i));
        }
        venue.iconBase64 = iconBase64(object);
        venue.markerCoordinate = latLng(object.optJSONObject("marker"));
        JSONObject center = object.optJSONObject("defaultCenter");
        if (center != null) {
            // When defaultCenter is present it needs both latitude and longitude, and its floor is
            // optional; e.g. {latitude: 48.8, longitude: 2.3} gives a LatLngFloor whose floor is
            // null.
            venue.defaultCenter = new LatLngFloor(center.getDouble("latitude"), center.getDouble("longitude"), optDouble(center, "floor"));
        }
        venue.defaultZoom = optDouble(object, "defaultZoom");
        // Bearing and pitch fall back to 0 when missing, whereas defaultZoom is left null.
        venue.defaultBearing = object.optDouble("defaultBearing", 0);
        venue.defaultPitch = object.optDouble("defaultPitch", 0);
        JSONObject geometry = object.optJSONObject("geometry");
        // A venue's geometry is kept only as JSON text, while a place's is also parsed into a
        // Geometry.
        venue.geometryAsString = geometry != null ? geometry.toString() : null;
        venue.universes = universes(object);
        venue.areQrcodesDeployed = object.optBoolean("areQrcodesDeployed");
        venue.areIbeaconsDeployed = object.optBoolean("areIbeaconsDeployed");
        // Date takes milliseconds since the epoch, so updated must be given in milliseconds; e.g.
        // 1000 gives one second past the epoch.
        venue.updated = object.has("updated") ? new Date(object.getLong("updated")) : null;
        venue.indoorLocationProviders = object.optJSONArray("indoorLocationProviders");
        return venue;
    }

    private static Place place(JSONObject object) throws JSONException {
        Place place = common(new Place(), object);
        place.venueId = optString(object, "venueId");
        place.placeTypeId = optString(object, "placeTypeId");
        place.iconBase64 = iconBase64(object);
        JSONObject style = object.optJSONObject("style");
        if (style != null) {
            place.iconUrl = optString(style, "markerUrl");
            place.fillColor = optString(style, "fillColor");
            place.strokeColor = optString(style, "strokeColor");
            // markerDisplay defaults to true when the style omits it, but it is not set at all
            // when there is no style object.
            place.markerDisplay = style.optBoolean("markerDisplay", true);
            place.strokeWidth = optDouble(style, "strokeWidth");
            place.fillOpacity = optDouble(style, "fillOpacity");
            place.strokeOpacity = optDouble(style, "strokeOpacity");
        }
        place.universes = universes(object);
        // For places, searchable, visible and clickable each default to true when the key is
        // missing.
        place.searchable = object.optBoolean("isSearchable", true);
        place.visible = object.optBoolean("isVisible", true);
        place.clickable = object.optBoolean("isClickable", true);
        // isNull holds for both a missing key and JSON null, so either case gives a null order; a
        // value that cannot be read as an integer throws.
        place.order = object.isNull("order") ? null : object.getInt("order");
        place.floor = optDouble(object, "floor");
        place.markerCoordinate = latLng(object.optJSONObject("marker"));
        place.entranceCoordinate = latLng(object.optJSONObject("entrance"));
        JSONObject geometry = object.optJSONObject("geometry");
        if (geometry != null) {
            place.geometryAsString = geometry.toString();
            // Both the text and the parsed Geometry are kept; the parse works on the text produced
            // just before it.
            place.geometry = GeometryGeoJson.fromJson(place.geometryAsString);
        }
        return place;
    }

    private static Placelist placelist(JSONObject object) throws JSONException {
        Placelist placelist = common(new Placelist(), object);
        placelist.iconUrl = optString(object, "icon");
        placelist.venueId = optString(object, "venueId");
        JSONArray placeIds = object.optJSONArray("placeIds");
        for (int i = 0; placeIds != null && i < placeIds.length(); i++) {
            placelist.placeIds.add(placeIds.getString(i));
        }
        // Unlike a place, a placelist without isSearchable counts as not searchable.
        placelist.searchable = object.optBoolean("isSearchable");
        return placelist;
    }

    private static Layer layer(JSONObject object) throws JSONException {
        Layer layer = new Layer();
        // For a layer, _id, name and type are all required.
        layer.id = object.getString("_id");
        layer.name = object.getString("name");
        layer.type = object.getString("type");
        layer.floor = optDouble(object, "floor");
        layer.styleSheetId = optString(object, "styleSheetId");
        layer.tilesUrl = optString(object, "tilesUrl");
        JSONObject geoJson = object.optJSONObject("geoJson");
        // The text is kept only when geoJson is an object; an array or a string under that key
        // gives null.
        layer.geoJson = geoJson != null ? geoJson.toString() : null;
        return layer;
    }

    private static Direction direction(JSONObject object) throws JSONException {
        Direction direction = new Direction();
        // from and to must be present as objects, though every field inside them is optional.
        direction.from = pointWrapper(object.getJSONObject("from"));
        direction.to = pointWrapper(object.getJSONObject("to"));
        direction.distance = object.getDouble("distance");
        direction.traveltime = object.getDouble("traveltime");
        // The JSON key is route, in the singular, and it is required; its items fill the routes
        // list in order.
        JSONArray routes = object.getJSONArray("route");
        for (int i = 0; i < routes.length(); i++) {
            direction.routes.add(route(routes.getJSONObject(i)));
        }
        direction.bounds = bounds(object.optJSONArray("bounds"));
        JSONArray waypoints = object.optJSONArray("waypoints");
        if (waypoints != null) {
            // The list is made only when the key exists, so a missing waypoints array leaves null
            // while an empty array gives an empty list.
            direction.waypoints = new ArrayList<>();
            for (int i = 0; i < waypoints.length(); i++) {
                direction.waypoints.add(pointWrapper(waypoints.getJSONObject(i)));
            }
        }
        JSONArray subdirections = object.optJSONArray("subdirections");
        for (int i = 0; subdirections != null && i < subdirections.length(); i++) {
            // Each subdirection is read by this same method, so subdirections can nest to any
            // depth the JSON has.
            direction.subdirections.add(direction(subdirections.getJSONObject(i)));
        }
        JSONObject mode = object.optJSONObject("mode");
        if (mode != null) {
            direction.mode = new DirectionMode();
            // A mode object that is present but has no _id throws.
            direction.mode.id = mode.getString("_id");
        }
        return direction;
    }

    private static Route route(JSONObject object) throws JSONException {
        Route route = new Route();
        route.floor = optDouble(object, "floor");
        route.fromFloor = optDouble(object, "fromFloor");
        route.toFloor = optDouble(object, "toFloor");
        // isStart and isEnd default to false when missing.
        route.start = object.optBoolean("isStart");
        route.end = object.optBoolean("isEnd");
        route.distance = object.getDouble("distance");
        route.timeToEnd = object.getDouble("timeToEnd");
        route.bounds = bounds(object.optJSONArray("bounds"));
        route.connectorTypeFrom = optString(object, "connectorTypeFrom");
        route.connectorTypeTo = optString(object, "connectorTypeTo");
        // Path points are [latitude, longitude], the reverse of GeoJSON's order.
        JSONArray path = object.getJSONArray("path");
        for (int i = 0; i < path.length(); i++) {
            // Each point is a two-element array; e.g. [48.85, 2.35] gives latitude 48.85 and
            // longitude 2.35.
            route.path.add(new LatLng(path.getJSONArray(i).getDouble(0), path.getJSONArray(i).getDouble(1)));
        }
        return route;
    }

    private static DirectionPointWrapper pointWrapper(JSONObject object) {
        return new DirectionPointWrapper.Builder()
                .latitude(optDouble(object, "latitude"))
                .longitude(optDouble(object, "longitude"))
                .floor(optDouble(object, "floor"))
                .placeId(optString(object, "placeId"))
                .placeListId(optString(object, "placeListId"))
                .venueId(optString(object, "venueId"))
                .build();
    }

    /**
     * [south, west, north, east], null when absent.
     */
    private static LatLngBounds bounds(JSONArray array) throws JSONException {
        if (array == null) {
            return null;
        }
        // The two corners are included as points, and the builder derives the bounds from them;
        // e.g. [10, 20, 11, 21] gives south 10, west 20, north 11 and east 21.
        return new LatLngBounds.Builder()
                .include(new LatLng(array.getDouble(0), array.getDouble(1)))
                .include(new LatLng(array.getDouble(2), array.getDouble(3)))
                .build();
    }

    private static LatLng latLng(JSONObject object) throws JSONException {
        // A null object gives null; a present object must have both latitude and longitude.
        return object != null ? new LatLng(object.getDouble("latitude"), object.getDouble("longitude")) : null;
    }

    private static String iconBase64(JSONObject object) {
        JSONObject cache = object.optJSONObject("cache");
        // The value is read from the "30" entry of the cache object, and is null when cache or
        // that entry is missing.
        return cache != null ? optString(cache, "30") : null;
    }

    private static String optString(JSONObject object, String key) {
        // isNull treats a missing key and JSON null alike; otherwise optString returns the value
        // as text, e.g. the number 5 becomes "5".
        return object.isNull(key) ? null : object.optString(key);
    }

    private static Double optDouble(JSONObject object, String key) {
        // A present value that is not numeric becomes NaN rather than null; e.g. "2" gives 2.0 and
        // "abc" gives NaN.
        return object.isNull(key) ? null : object.optDouble(key);
    }
}
