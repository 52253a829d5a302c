package io.pellatro.mapwizesdk.api;

import java.util.List;

/**
 * The maps API. Every call is asynchronous and answers through its callback, on the HTTP
 * client's thread.
 */
public interface PellatroApi {

    /**
     * Validate an access key
     *
     * @param key      The access key
     * @param callback The callback that will return a boolean
     */
    void getAccess(String key, ApiCallback<Boolean> callback);

    /**
     * Get the list of accessible universes for a venue
     *
     * @param venueId  The venue Identifier
     * @param callback The callback that will return the list of universes
     */
    void getAccessibleUniversesForVenue(String venueId, ApiCallback<List<Universe>> callback);

    /**
     * Get a direction from one point to another one
     *
     * @param from     The point of departure
     * @param to       The destination point
     * @param accessible True if access must be for disabled people
     * @param callback The callback that will return the Direction object
     */
    void getDirection(DirectionPoint from, DirectionPoint to, boolean accessible, ApiCallback<Direction> callback);

    /**
     * Get a direction from a point other points
     *
     * @param from              The point of departure
     * @param to                The destination points
     * @param accessible          True if access must be for disabled people
     * @param callback          The callback that will return the Direction objects
     */
    void getDirection(DirectionPoint from, List<? extends DirectionPoint> to, boolean accessible, ApiCallback<Direction> callback);

    /**
     * Get a direction from one point to another one
     *
     * @param from              The point of departure
     * @param to                The destination point
     * @param mode              The transportation mode to use
     * @param callback          The callback that will return the Direction objects
     */
    void getDirection(DirectionPoint from, DirectionPoint to, DirectionMode mode, ApiCallback<Direction> callback);

    /**
     * Get a direction from a point other points
     *
     * @param from              The point of departure
     * @param to                The destination points
     * @param mode              The transportation mode to use
     * @param callback          The callback that will return the Direction objects
     */
    void getDirection(DirectionPoint from, List<? extends DirectionPoint> to, DirectionMode mode, ApiCallback<Direction> callback);

    /**
     * Get a direction from a point to other points
     *
     * @param from     The point of departure
     * @param to       The list of destination points
     * @param via       The list of places to go through
     * @param accessible True if access must be for disabled people
     * @param optimize True if destinations should be optimized
     * @param callback The callback that will return the Direction objects
     */
    void getDirection(DirectionPoint from, List<? extends DirectionPoint> to, List<? extends DirectionPoint> via, boolean accessible, boolean optimize, ApiCallback<Direction> callback);

    /**
     * Get a direction from a point to other points
     *
     * @param from     The point of departure
     * @param to       The list of destination points
     * @param via       The list of places to go through
     * @param directionMode The transportation mode to use
     * @param optimize True if destinations should be optimized
     * @param callback The callback that will return the Direction objects
     */
    void getDirection(DirectionPoint from, List<? extends DirectionPoint> to, List<? extends DirectionPoint> via, DirectionMode directionMode, boolean optimize, ApiCallback<Direction> callback);

    /**
     * Get a direction from a point to other points
     *
     * @param from              The point of departure
     * @param to                The destination point
     * @param via               A list of points to navigate through
     * @param mode              The transportation mode to use.
     * @param optimize          True if destinations should be optimized
     * @param callback          The callback that will return the Direction objects
     */
    void getDirection(DirectionPoint from, DirectionPoint to, List<? extends DirectionPoint> via, DirectionMode mode, boolean optimize, ApiCallback<Direction> callback);

    /**
     * Get a direction from a point to other points
     *
     * @param from              The point of departure
     * @param to                The destination point
     * @param via               A list of points to navigate through
     * @param accessible        True if only accessible path should be calculated.
     * @param optimize          True if destinations should be optimized
     * @param callback          The callback that will return the Direction objects
     */
    void getDirection(DirectionPoint from, DirectionPoint to, List<? extends DirectionPoint> via, boolean accessible, boolean optimize, ApiCallback<Direction> callback);

    /**
     * Get the list of distances
     *
     * @param from Departure point
     * @param to   The list of points to go
     */
    void getDistances(DirectionPoint from, List<? extends DirectionPoint> to, boolean accessible, boolean sortByTravelTime, ApiCallback<DistanceResponse> callback);

    /**
     * Get the list of distances
     *
     * @param from Departure point
     * @param to   The list of points to go
     */
    void getDistances(DirectionPoint from, List<? extends DirectionPoint> to, DirectionMode mode, boolean sortByTravelTime, ApiCallback<DistanceResponse> callback);

    /**
     * Get a layer object using its identifier
     *
     * @param id The layer identifiers
     */
    void getLayer(String id, ApiCallback<Layer> callback);

    /**
     * Get a Layer object using its alias
     *
     * @param alias The layer alias
     */
    void getLayerWithAlias(String alias, Venue venue, ApiCallback<Layer> callback);

    /**
     * Get a Layer object using its name
     *
     * @param name The layer name
     */
    void getLayerWithName(String name, Venue venue, ApiCallback<Layer> callback);

    /**
     * Get the list of Layer objects using a key/value list
     *
     * @param filter collection of key/value pairs
     */
    void getLayers(ApiFilter filter, ApiCallback<List<Layer>> callback);

    /**
     * List the places that can be preset as the departure of a path
     *
     * @param venueId the venue id
     */
    void getMainFromsForVenue(String venueId, ApiCallback<List<Place>> callback);

    /**
     * List the main search items of a venue
     *
     * @param venueId the venue id
     */
    void getMainSearchesForVenue(String venueId, ApiCallback<List<PellatroObject>> callback);

    /**
     * Parse an url into the object it refers to
     *
     * @param url      The url to parse
     * @param callback The callback that will return the parsed object
     */
    void getParsedUrlObject(String url, ApiCallback<ParsedUrlObject> callback);

    /**
     * Get a Place object using its identifier
     *
     * @param id The place identifier
     */
    void getPlace(String id, ApiCallback<Place> callback);

    /**
     * Get a Place object using its alias
     *
     * @param alias The place alias
     */
    void getPlaceWithAlias(String alias, Venue venue, ApiCallback<Place> callback);

    /**
     * Get a Place object using its name
     *
     * @param name The place name
     */
    void getPlaceWithName(String name, Venue venue, ApiCallback<Place> callback);

    /**
     * Get a Placelist object using its identifier
     *
     * @param id The placelist identifier
     */
    void getPlacelist(String id, ApiCallback<Placelist> callback);

    /**
     * Get a placelist object using its alias
     *
     * @param alias The placelist alias
     */
    void getPlacelistWithAlias(String alias, Venue venue, ApiCallback<Placelist> callback);

    /**
     * Get a placelist object using its name
     *
     * @param name The placelist name
     */
    void getPlacelistWithName(String name, Venue venue, ApiCallback<Placelist> callback);

    /**
     * Get the list of placelists using a key/value list
     *
     * @param filter collection of key/value pairs
     */
    void getPlacelists(ApiFilter filter, ApiCallback<List<Placelist>> callback);

    /**
     * Get the list of places using a key/value list
     *
     * @param filter collection of key/value pairs
     */
    void getPlaces(ApiFilter filter, ApiCallback<List<Place>> callback);

    /**
     * Get the list of Place objects inside a placelist
     *
     * @param placelistId the placelist identifier
     */
    void getPlacesForPlacelist(String placelistId, ApiCallback<List<Place>> callback);

    /**
     * Get the SDK configuration
     *
     * @param callback The callback that will return the config
     */
    void getSDKConfig(ApiCallback<SDKConfig> callback);

    /**
     * Get the universe object
     *
     * @param universeId The universe id
     * @param callback   The callback that will return the universe
     */
    void getUniverse(String universeId, ApiCallback<Universe> callback);

    /**
     * Get the list of universes using a key/value list
     *
     * @param filter   collection of key/value pairs
     * @param callback The callback that will return the list of universes
     */
    void getUniverses(ApiFilter filter, ApiCallback<List<Universe>> callback);

    /**
     * Return the user info
     *
     * @param callback The callback that will return the user info
     */
    void getUserInfo(ApiCallback<UserInfo> callback);

    /**
     * Get a Venue object using its identifier
     *
     * @param id The venue identifier
     */
    void getVenue(String id, ApiCallback<Venue> callback);

    /**
     * Get a Venue object using its alias
     *
     * @param alias The venue alias
     */
    void getVenueWithAlias(String alias, ApiCallback<Venue> callback);

    /**
     * Get a Venue object using its name
     *
     * @param name The venue name
     */
    void getVenueWithName(String name, ApiCallback<Venue> callback);

    /**
     * Get the list of Venue objects using a key/value list
     *
     * @param filter collection of key/value pairs
     */
    void getVenues(ApiFilter filter, ApiCallback<List<Venue>> callback);

    /**
     * Search for places with a given string
     *
     * @param searchParam contains the search params including query string
     * @param callback    The callback that will return the search result
     */
    void search(SearchParams searchParam, ApiCallback<List<PellatroObject>> callback);

    /**
     * Signin with an authentication token
     * @param token  The token
     * @param callback The callback that will return a boolean
     */
    void signin(String token, ApiCallback<Boolean> callback);

    /**
     * Signout
     * @param callback The callback that will return a boolean
     */
    void signout(ApiCallback<Boolean> callback);
}
