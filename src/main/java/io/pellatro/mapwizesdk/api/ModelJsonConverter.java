/*
 * Turns SDK model objects into org.json trees, most tagged with an "objectClass" name. Each list
 * helper maps its elements in order through the matching single-object converter, and composite
 * converters nest them: a venue embeds universes and translations, and a direction embeds points,
 * routes, bounds and its own subdirections. All methods are static and share no state. Only
 * pointWrapperToJson, pointWrappersToJson and latLngToJson accept null and return null, which
 * makes a put of that result drop the key; the other converters dereference their argument.
 */
package io.pellatro.mapwizesdk.api;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts SDK model objects to their JSON representation.
 */
class ModelJsonConverter {

    /**
     * Builds the request body. "from" is a single point, while "to" is a list. "waypointOptimize"
     * and "sortByTravelTime" are always sent inside "options"; "modeId" and "isAccessible" are left out when unset. A null
     * "to" or "waypoints" list adds no key at all, because org.json drops a key whose value is
     * null.
     */
    static JSONObject directionRequestToJson(DirectionRequest directionRequest) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("objectClass", "DirectionRequestObject");
        obj.put("from", pointWrapperToJson(directionRequest.getFrom()));
        obj.put("to", pointWrappersToJson(directionRequest.getTo()));
        obj.put("waypoints", pointWrappersToJson(directionRequest.getWaypoints()));
        JSONObject options = new JSONObject();
        options.put("waypointOptimize", directionRequest.getWaypointOptimize());
        options.put("sortByTravelTime", directionRequest.getSortByTravelTime());
        obj.put("options", options);
        if (directionRequest.getMode() != null) {
            obj.put("modeId", directionRequest.getMode().getId());
        }
        if (directionRequest.getAccessible() != null) {
            obj.put("isAccessible", directionRequest.getAccessible());
        }
        return obj;
    }

    /**
     * Returns null rather than an empty array for a null list, so the caller's put removes the key
     * instead of writing []; an empty list still gives [].
     */
    static JSONArray pointWrappersToJson(List<DirectionPointWrapper> list) throws JSONException {
        if (list == null) {
            return null;
        }
        JSONArray array = new JSONArray();
        for (DirectionPointWrapper item : list) {
            array.put(pointWrapperToJson(item));
        }
        return array;
    }

    /**
     * Has no null check, so a null list throws NullPointerException in the loop; directionToJson
     * recurses through here for subdirections, and nesting stops where a subdirection's list is
     * empty.
     */
    static JSONArray directionsToJson(List<Direction> list) throws JSONException {
        JSONArray array = new JSONArray();
        for (Direction item : list) {
            array.put(directionToJson(item));
        }
        return array;
    }

    /**
     * Each coordinate becomes a two-element array with latitude first, e.g. latitude 48.85 and
     * longitude 2.35 give [48.85,2.35], so a path reads [[48.85,2.35],...]; JSONArray.put(double)
     * throws JSONException for NaN or infinite values.
     */
    static JSONArray coordinatesToJson(List<LatLng> coordinates) throws JSONException {
        JSONArray array = new JSONArray();
        for (LatLng coordinate : coordinates) {
            JSONArray coordJson = new JSONArray();
            coordJson.put(coordinate.getLatitude());
            coordJson.put(coordinate.getLongitude());
            array.put(coordJson);
        }
        return array;
    }

    static JSONArray routesToJson(List<Route> list) throws JSONException {
        JSONArray array = new JSONArray();
        for (Route item : list) {
            array.put(routeToJson(item));
        }
        return array;
    }

    static JSONArray translationsToJson(List<Translation> list) throws JSONException {
        JSONArray array = new JSONArray();
        for (Translation item : list) {
            array.put(translationToJson(item));
        }
        return array;
    }

    static JSONArray universesToJson(List<Universe> list) throws JSONException {
        JSONArray array = new JSONArray();
        for (Universe item : list) {
            array.put(universeToJson(item));
        }
        return array;
    }


    static JSONObject pointWrapperToJson(DirectionPointWrapper directionPointWrapper) throws JSONException {
        if (directionPointWrapper == null) {
            return null;
        }
        JSONObject obj = new JSONObject();
        obj.put("objectClass", "DirectionPointWrapper");
        // Coordinates go under several alias keys and every unset field is left out, so latitude
        // 48.1 and longitude 2.3 with nothing else set give objectClass, latitude 48.1, lat 48.1,
        // longitude 2.3, lon 2.3 and lng 2.3.
        if (directionPointWrapper.getLatitude() != null) {
            obj.put("latitude", directionPointWrapper.getLatitude());
            obj.put("lat", directionPointWrapper.getLatitude());
        }
        if (directionPointWrapper.getLongitude() != null) {
            obj.put("longitude", directionPointWrapper.getLongitude());
            obj.put("lon", directionPointWrapper.getLongitude());
            obj.put("lng", directionPointWrapper.getLongitude());
        }
        if (directionPointWrapper.getFloor() != null) {
            obj.put("floor", directionPointWrapper.getFloor());
        }
        if (directionPointWrapper.getPlaceId() != null) {
           obj.put("placeId", directionPointWrapper.getPlaceId());
        }
        if (directionPointWrapper.getPlaceListId() != null) {
            obj.put("placeListId", directionPointWrapper.getPlaceListId());
        }
        if (directionPointWrapper.getVenueId() != null) {
            obj.put("venueId", directionPointWrapper.getVenueId());
        }
        return obj;
    }

    static JSONObject venueToJson(Venue venue) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("objectClass", "Venue");
        obj.put("_id",venue.getId());
        obj.put("name", venue.getName());
        obj.put("alias", venue.getAlias());
        obj.put("defaultLanguage", venue.getDefaultLanguage());
        JSONArray supportedLanguages = new JSONArray();
        // Loops directly over the language list, so it must not be null; an empty list writes [].
        for (String supportedLanguage : venue.getSupportedLanguages()) {
            supportedLanguages.put(supportedLanguage);
        }
        obj.put("supportedLanguages", supportedLanguages);
        obj.put("icon", venue.getIcon());
        JSONObject cache = new JSONObject();
        // The base64 icon is stored under the key "30" inside "cache"; a null icon drops that key
        // and leaves "cache" as an empty object.
        cache.put("30", venue.getIconBase64());
        obj.put("cache", cache);
        // latLngToJson returns null for a missing marker, so "marker" is dropped, while
        // latLngFloorToJson has no null check and needs a default center.
        obj.put("marker", latLngToJson(venue.getMarkerCoordinate()));
        obj.put("defaultCenter", latLngFloorToJson(venue.getDefaultCenter()));
        obj.put("defaultZoom", venue.getDefaultZoom());
        // Geometry is held as text and reparsed here, so a string that is not a JSON object makes
        // this throw JSONException.
        obj.put("geometry", new JSONObject(venue.getGeometryAsString()));
        obj.put("universes", universesToJson(venue.getUniverses()));
        obj.put("translations", translationsToJson(venue.getTranslations()));
        obj.put("areQrcodesDeployed", venue.getAreQrcodesDeployed());
        obj.put("areIbeaconsDeployed", venue.getAreIbeaconsDeployed());
        obj.put("updated", venue.getUpdated().getTime());
        obj.put("data", venue.getData());
        obj.put("indoorLocationProviders", venue.getIndoorLocationProviders());
        return obj;
    }

    static JSONObject placeToJson(Place place) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("objectClass", "Place");
        obj.put("_id",place.getId());
        obj.put("venueId",place.getVenueId());
        obj.put("name", place.getName());
        obj.put("alias", place.getAlias());
        JSONObject cache = new JSONObject();
        // Uses the same "30" cache key as venueToJson.
        cache.put("30", place.getIconBase64());
        obj.put("cache", cache);
        // Display properties are grouped under a nested "style" object, with the icon URL written
        // as "markerUrl".
        JSONObject style = new JSONObject();
        style.put("markerUrl", place.getIcon());
        style.put("fillColor", place.getFillColor());
        style.put("strokeColor", place.getStrokeColor());
        style.put("markerDisplay", place.getMarkerDisplay());
        style.put("strokeWidth", place.getStrokeWidth());
        style.put("fillOpacity", place.getFillOpacity());
        style.put("strokeOpacity", place.getStrokeOpacity());
        obj.put("style", style);
        obj.put("universes", universesToJson(place.getUniverses()));
        obj.put("translations", translationsToJson(place.getTranslations()));
        obj.put("isSearchable", place.getSearchable());
        obj.put("isVisible", place.getVisible());
        obj.put("isClickable", place.getClickable());
        obj.put("order", place.getOrder());
        obj.put("floor", place.getFloor());
        // Marker and entrance both pass through latLngToJson, so either being null drops its key.
        obj.put("marker", latLngToJson(place.getMarkerCoordinate()));
        obj.put("entrance", latLngToJson(place.getEntranceCoordinate()));
        obj.put("geometry", new JSONObject(place.getGeometryAsString()));
        obj.put("data", place.getData());
        return obj;
    }

    static JSONObject placelistToJson(Placelist placelist) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("objectClass", "Placelist");
        obj.put("_id", placelist.getId());
        obj.put("venueId", placelist.getVenueId());
        obj.put("name", placelist.getName());
        obj.put("alias", placelist.getAlias());
        obj.put("translations", translationsToJson(placelist.getTranslations()));
        JSONArray placeIds = new JSONArray();
        // Ids are copied one by one into a fresh array; a null id list throws in the loop.
        for (String placeId : placelist.getPlaceIds()) {
            placeIds.put(placeId);
        }
        obj.put("placeIds", placeIds);
        obj.put("isSearchable", placelist.isSearchable());
        return obj;
    }


    static JSONObject distanceResponseToJson(DistanceResponse distanceResponse) throws JSONException {
        // Unlike the other converters, the outer object carries no "objectClass"; a null "from"
        // drops that key.
        JSONObject obj = new JSONObject();
        obj.put("from", pointWrapperToJson(distanceResponse.getFrom()));
        obj.put("distances", distancesToJson(distanceResponse.getDistances()));
        return obj;

    }

    static JSONObject directionToJson(Direction direction) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("objectClass", "Direction");
        obj.put("from", pointWrapperToJson(direction.getFrom()));
        obj.put("to", pointWrapperToJson(direction.getTo()));
        obj.put("distance", direction.getDistance());
        obj.put("traveltime", direction.getTraveltime());
        // The list of routes goes under the singular key "route".
        obj.put("route", routesToJson(direction.getRoutes()));
        obj.put("bounds", boundsToJson(direction.getBounds()));
        // Waypoints may be null and then leave no key, but routes and subdirections must be
        // non-null lists because their helpers do not check.
        obj.put("waypoints", pointWrappersToJson(direction.getWaypoints()));
        obj.put("subdirections", directionsToJson(direction.getSubdirections()));
        return obj;
    }

    static JSONObject routeToJson(Route route) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("objectClass", "Route");
        obj.put("floor", route.getFloor());
        obj.put("fromFloor", route.getFromFloor());
        obj.put("toFloor", route.getToFloor());
        obj.put("isStart", route.getStart());
        obj.put("isEnd", route.getEnd());
        obj.put("distance", route.getDistance());
        obj.put("timeToEnd", route.getTimeToEnd());
        obj.put("bounds", boundsToJson(route.getBounds()));
        obj.put("connectorTypeTo", route.getConnectorTypeTo());
        obj.put("connectorTypeFrom", route.getConnectorTypeFrom());
        obj.put("path", coordinatesToJson(route.getPath()));
        return obj;
    }

    /**
     * Bounds become a flat array ordered south, west, north, east, e.g. latitudes 48.0 to 49.0 and
     * longitudes 2.0 to 3.0 give [48.0,2.0,49.0,3.0].
     */
    static JSONArray boundsToJson(LatLngBounds bounds) throws JSONException {
        JSONArray array = new JSONArray();
        array.put(bounds.getLatSouth());
        array.put(bounds.getLonWest());
        array.put(bounds.getLatNorth());
        array.put(bounds.getLonEast());
        return array;
    }

    static JSONArray distancesToJson(List<DirectionPointWrapperAndDistance> distances) throws JSONException {
        JSONArray array = new JSONArray();
        for (DirectionPointWrapperAndDistance directionPointWrapperAndDistance : distances) {
            array.put(distanceToJson(directionPointWrapperAndDistance));
        }
        return array;
    }

    static JSONObject distanceToJson(DirectionPointWrapperAndDistance distanceResponse) throws JSONException {
        JSONObject obj = new JSONObject();
        // The target point's fields nest under "to" while distance and travel time stay on the
        // outer object; any field whose value is null makes put drop that key instead of writing
        // null.
        JSONObject to = new JSONObject();
        obj.put("objectClass", "DirectionPointWrapperAndDistance");
        to.put("latitude", distanceResponse.getLatitude());
        to.put("longitude", distanceResponse.getLongitude());
        to.put("floor", distanceResponse.getFloor());
        to.put("placeId", distanceResponse.getPlaceId());
        to.put("venueId", distanceResponse.getVenueId());
        to.put("placeListId", distanceResponse.getPlaceListId());
        obj.put("to", to);
        obj.put("distance", distanceResponse.getDistance());
        obj.put("traveltime", distanceResponse.getTraveltime());
        return obj;
    }

    static JSONObject translationToJson(Translation translation) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("objectClass", "Translation");
        obj.put("_id", translation.getId());
        obj.put("title", translation.getTitle());
        // The value from getSubtitle is written under the key "subTitle".
        obj.put("subTitle", translation.getSubtitle());
        obj.put("details", translation.getDetails());
        obj.put("language", translation.getLanguage());
        return obj;
    }


    static JSONObject universeToJson(Universe universe) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("objectClass", "Universe");
        obj.put("_id", universe.getId());
        obj.put("name", universe.getName());
        return obj;
    }


    /**
     * Returns null for a null coordinate so the caller's put drops the key.
     */
    static JSONObject latLngToJson(LatLng latLng) throws JSONException {
        if (latLng == null) {
            return null;
        }
        JSONObject obj = new JSONObject();
        obj.put("objectClass", "LatLng");
        obj.put("latitude", latLng.getLatitude());
        obj.put("longitude", latLng.getLongitude());
        return obj;
    }

    /**
     * There is no null check here, so a null argument throws NullPointerException.
     */
    static JSONObject latLngFloorInVenueToJson(LatLngFloorInVenue latLngFloorInVenue) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("objectClass", "LatLngFloorInVenue");
        obj.put("latitude", latLngFloorInVenue.getLatitude());
        obj.put("longitude", latLngFloorInVenue.getLongitude());
        obj.put("floor", latLngFloorInVenue.getFloor());
        obj.put("venueId", latLngFloorInVenue.getVenueId());
        return obj;
    }

    /**
     * Unlike latLngToJson, a null argument throws NullPointerException; venueToJson calls this for
     * the default center.
     */
    static JSONObject latLngFloorToJson(LatLngFloor latLngFloor) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("objectClass", "LatLngFloor");
        obj.put("latitude", latLngFloor.getLatitude());
        obj.put("longitude", latLngFloor.getLongitude());
        obj.put("floor", latLngFloor.getFloor());
        return obj;
    }


    static JSONObject styleToJson(Style style) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("objectClass", "Style");
        obj.put("fillColor", style.getFillColor());
        obj.put("fillOpacity", style.getFillOpacity());
        obj.put("markerDisplay", style.getMarkerDisplay());
        // Includes "shapeDisplay", which the inline style built in placeToJson does not write.
        obj.put("shapeDisplay", style.getShapeDisplay());
        obj.put("strokeColor", style.getStrokeColor());
        obj.put("strokeOpacity", style.getStrokeOpacity());
        obj.put("strokeWidth", style.getStrokeWidth());
        return obj;
    }

}
