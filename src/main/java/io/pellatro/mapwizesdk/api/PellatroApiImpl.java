package io.pellatro.mapwizesdk.api;

import io.pellatro.mapwizesdk.core.PellatroConfiguration;

import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PellatroApiImpl is an implementation of PellatroApi using OkHttpClient
 */
class PellatroApiImpl implements PellatroApi {

    /**
     * The charset in this type makes RequestBody.create encode each JSON string as UTF-8. Every
     * POST body in this class uses it.
     */
    private static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");

    /**
     * Built once per instance and shared by every call, so the settings chosen by the factory
     * apply to all requests made here.
     */
    private OkHttpClient httpClient;
    /**
     * Kept whole because the api key is read from it on each request rather than copied at
     * construction.
     */
    private PellatroConfiguration configuration;

    /**
     * Only the scheme, the host, the port and the path segments of the server url are kept. Each
     * request url is rebuilt from scheme, host, port and basePath.
     */
    private String scheme;
    private String host;
    private int port;
    private String basePath;

    PellatroApiImpl(PellatroConfiguration configuration) {
        this.configuration = configuration;
        this.httpClient = PellatroApiFactory.buildHttpClient(configuration);

        // HttpUrl.get throws IllegalArgumentException for a url that is not well-formed http or
        // https, so a bad server url fails when the object is built, not on the first request.
        HttpUrl from = HttpUrl.get(configuration.getServerUrl());

        this.scheme = from.scheme();
        this.host = from.host();
        this.port = from.port();
        // basePath always ends with "/", so callers can append "venues/" + id without adding a
        // separator.
        this.basePath = "v1/";
        // Non-empty path segments of the server url come before the api version, in their order
        String prefix = "";
        for(String s: from.pathSegments()){
            if(s.length() > 0){
                prefix = prefix + s + "/";
            }
        }
        this.basePath = prefix + this.basePath;
    }


    /**
     * Validate an access key
     *
     * @param key      The access key
     * @param callback The callback that will return a boolean
     */
    @Override
    public void getAccess(String key, ApiCallback<Boolean> callback) {
        // An empty key is reported through the callback and nothing is sent. A null key throws
        // NullPointerException here instead of reaching the callback.
        if (key.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Access key should not be empty"));
            return;
        }
        // The key is put into the path as it is. addPathSegments splits on "/" and percent-encodes
        // each piece, so a "/" inside the key adds extra path levels.
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(scheme)
                .host(host)
                .port(port)
                .addPathSegments(basePath + "access/" + key)
                .addQueryParameter("api_key", configuration.getApiKey());
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();
        // enqueue returns at once, and the callback fires later. validateAccessResponse never
        // reads the body, so a success carries true whenever ResponseCallback hands the response
        // to it.
        httpClient.newCall(request).enqueue(new ResponseCallback<>(callback, PellatroApiImpl::validateAccessResponse));
    }

    /**
     * Get the list of accessible universes for a venue
     *
     * @param venueId  The venue Identifier
     * @param callback The callback that will return the list of universes
     */
    @Override
    public void getAccessibleUniversesForVenue(String venueId, ApiCallback<List<Universe>> callback) {
        // An empty id is reported through the callback without a request. A null id throws
        // NullPointerException.
        if (venueId.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Id should not be empty"));
            return;
        }
        // Same path shape as the other venue sub-resources. The only addition is the expand=true
        // query parameter.
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(scheme)
                .host(host)
                .port(port)
                .addPathSegments(basePath + "venues/" + venueId + "/universes")
                .addQueryParameter("api_key", configuration.getApiKey())
                .addQueryParameter("expand", "true");
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();
        httpClient.newCall(request).enqueue(new ResponseCallback<>(callback, Parser::parseUniverses));
    }

    /**
     * Get a direction from one point to another one
     *
     * @param from     The point of departure
     * @param to       The destination point
     * @param accessible True if access must be for disabled people
     * @param callback The callback that will return the Direction object
     */
    @Override
    public void getDirection(DirectionPoint from, DirectionPoint to, boolean accessible, ApiCallback<Direction> callback) {
        // Every getDirection overload fills a DirectionRequest, serializes it and POSTs it to
        // basePath + "directions". They differ only in which fields they set. This one sets
        // accessible and never sets mode.
        DirectionRequest directionRequest = new DirectionRequest();
        directionRequest.setFrom(from.toDirectionWrapper());
        List<DirectionPointWrapper> wrappers = new ArrayList<>();
        // Even a single destination goes out as a one-element list, because setTo takes a list.
        wrappers.add(to.toDirectionWrapper());
        directionRequest.setTo(wrappers);
        directionRequest.setAccessible(accessible);
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(scheme)
                .host(host)
                .port(port)
                .addPathSegments(basePath + "directions")
                .addQueryParameter("api_key", configuration.getApiKey());
        RequestBody body;
        try {
            // Serialization runs before any network call, so on failure nothing is enqueued.
            body = RequestBody.create(jsonMediaType, ModelJsonConverter.directionRequestToJson(directionRequest).toString());
        } catch (JSONException e) {
            // This 400 is built locally, not returned by a server. The early return keeps the
            // callback from also receiving a network result.
            callback.onFailure(new PellatroApiError(400, "Serialization error"));
            return;
        }
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .post(body)
                .build();
        httpClient.newCall(request).enqueue(new ResponseCallback<>(callback, Parser::parseDirection));
    }

    /**
     * Get a direction from a point other points
     *
     * @param from              The point of departure
     * @param to                The destination points
     * @param accessible          True if access must be for disabled people
     * @param callback          The callback that will return the Direction objects
     */
    @Override
    public void getDirection(DirectionPoint from, List<? extends DirectionPoint> to, boolean accessible, ApiCallback<Direction> callback) {
        DirectionRequest directionRequest = new DirectionRequest();
        directionRequest.setFrom(from.toDirectionWrapper());
        List<DirectionPointWrapper> wrappers = new ArrayList<>();
        // The destination list is not checked here. An empty list is sent as an empty destination
        // list, and a null list or a null element throws NullPointerException.
        for (DirectionPoint point : to) {
            wrappers.add(point.toDirectionWrapper());
        }
        directionRequest.setTo(wrappers);
        // Accessible variant: mode is never set.
        directionRequest.setAccessible(accessible);

        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(scheme)
                .host(host)
                .port(port)
                .addPathSegments(basePath + "directions")
                .addQueryParameter("api_key", configuration.getApiKey());
        RequestBody body;
        try {
            body = RequestBody.create(jsonMediaType, ModelJsonConverter.directionRequestToJson(directionRequest).toString());
        } catch (JSONException e) {
            callback.onFailure(new PellatroApiError(400, "Serialization error"));
            return;
        }
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .post(body)
                .build();
        httpClient.newCall(request).enqueue(new ResponseCallback<>(callback, Parser::parseDirection));
    }

    /**
     * Get a direction from one point to another one
     *
     * @param from              The point of departure
     * @param to                The destination point
     * @param mode              The transportation mode to use
     * @param callback          The callback that will return the Direction objects
     */
    @Override
    public void getDirection(DirectionPoint from, DirectionPoint to, DirectionMode mode, ApiCallback<Direction> callback) {
        DirectionRequest directionRequest = new DirectionRequest();
        directionRequest.setFrom(from.toDirectionWrapper());
        List<DirectionPointWrapper> wrappers = new ArrayList<>();
        wrappers.add(to.toDirectionWrapper());
        directionRequest.setTo(wrappers);
        // Mode variant: setAccessible is never called, so the request carries whatever default
        // DirectionRequest holds for it.
        directionRequest.setMode(mode);

        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(scheme)
                .host(host)
                .port(port)
                .addPathSegments(basePath + "directions")
                .addQueryParameter("api_key", configuration.getApiKey());
        RequestBody body;
        try {
            body = RequestBody.create(jsonMediaType, ModelJsonConverter.directionRequestToJson(directionRequest).toString());
        } catch (JSONException e) {
            callback.onFailure(new PellatroApiError(400, "Serialization error"));
            return;
        }
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .post(body)
                .build();
        httpClient.newCall(request).enqueue(new ResponseCallback<>(callback, Parser::parseDirection));
    }

    /**
     * Get a direction from a point other points
     *
     * @param from              The point of departure
     * @param to                The destination points
     * @param mode              The transportation mode to use
     * @param callback          The callback that will return the Direction objects
     */
    @Override
    public void getDirection(DirectionPoint from, List<? extends DirectionPoint> to, DirectionMode mode, ApiCallback<Direction> callback) {
        DirectionRequest directionRequest = new DirectionRequest();
        directionRequest.setFrom(from.toDirectionWrapper());
        List<DirectionPointWrapper> wrappers = new ArrayList<>();
        // Destinations keep the order of the given list.
        for (DirectionPoint point : to) {
            wrappers.add(point.toDirectionWrapper());
        }
        directionRequest.setTo(wrappers);
        // Mode variant: setAccessible is never called.
        directionRequest.setMode(mode);

        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(scheme)
                .host(host)
                .port(port)
                .addPathSegments(basePath + "directions")
                .addQueryParameter("api_key", configuration.getApiKey());
        RequestBody body;
        try {
            body = RequestBody.create(jsonMediaType, ModelJsonConverter.directionRequestToJson(directionRequest).toString());
        } catch (JSONException e) {
            callback.onFailure(new PellatroApiError(400, "Serialization error"));
            return;
        }
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .post(body)
                .build();
        httpClient.newCall(request).enqueue(new ResponseCallback<>(callback, Parser::parseDirection));
    }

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
    @Override
    public void getDirection(DirectionPoint from, List<? extends DirectionPoint> to, List<? extends DirectionPoint> via, boolean accessible, boolean optimize, ApiCallback<Direction> callback) {
        DirectionRequest directionRequest = new DirectionRequest();
        directionRequest.setFrom(from.toDirectionWrapper());
        List<DirectionPointWrapper> wrappers = new ArrayList<>();
        // Destinations keep the order of the given list. An empty list is sent without a local
        // check.
        for (DirectionPoint point : to) {
            wrappers.add(point.toDirectionWrapper());
        }
        directionRequest.setTo(wrappers);
        List<DirectionPointWrapper> viaWrappers = new ArrayList<>();
        // Waypoints keep the order of the via list. A null via list throws NullPointerException
        // before any request is built.
        for (DirectionPoint point : via) {
            viaWrappers.add(point.toDirectionWrapper());
        }
        directionRequest.setWaypoints(viaWrappers);

        directionRequest.setAccessible(accessible);
        // optimize is passed through as given. No reordering of destinations or waypoints happens
        // in this class.
        directionRequest.setOptimize(optimize);

        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(scheme)
                .host(host)
                .port(port)
                .addPathSegments(basePath + "directions")
                .addQueryParameter("api_key", configuration.getApiKey());
        RequestBody body;
        try {
            body = RequestBody.create(jsonMediaType, ModelJsonConverter.directionRequestToJson(directionRequest).toString());
        } catch (JSONException e) {
            callback.onFailure(new PellatroApiError(400, "Serialization error"));
            return;
        }
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .post(body)
                .build();
        httpClient.newCall(request).enqueue(new ResponseCallback<>(callback, Parser::parseDirection));
    }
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
    @Override
    public void getDirection(DirectionPoint from, List<? extends DirectionPoint> to, List<? extends DirectionPoint> via, DirectionMode directionMode, boolean optimize, ApiCallback<Direction> callback) {
        DirectionRequest directionRequest = new DirectionRequest();
        directionRequest.setFrom(from.toDirectionWrapper());
        List<DirectionPointWrapper> wrappers = new ArrayList<>();
        for (DirectionPoint point : to) {
            wrappers.add(point.toDirectionWrapper());
        }
        directionRequest.setTo(wrappers);
        List<DirectionPointWrapper> viaWrappers = new ArrayList<>();
        for (DirectionPoint point : via) {
            viaWrappers.add(point.toDirectionWrapper());
        }
        directionRequest.setWaypoints(viaWrappers);

        // Mode variant: setAccessible is never called, while optimize is still sent.
        directionRequest.setMode(directionMode);
        directionRequest.setOptimize(optimize);

        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(scheme)
                .host(host)
                .port(port)
                .addPathSegments(basePath + "directions")
                .addQueryParameter("api_key", configuration.getApiKey());
        RequestBody body;
        try {
            body = RequestBody.create(jsonMediaType, ModelJsonConverter.directionRequestToJson(directionRequest).toString());
        } catch (JSONException e) {
            callback.onFailure(new PellatroApiError(400, "Serialization error"));
            return;
        }
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .post(body)
                .build();
        httpClient.newCall(request).enqueue(new ResponseCallback<>(callback, Parser::parseDirection));
    }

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
    @Override
    public void getDirection(DirectionPoint from, DirectionPoint to, List<? extends DirectionPoint> via, DirectionMode mode, boolean optimize, ApiCallback<Direction> callback) {
        DirectionRequest directionRequest = new DirectionRequest();
        directionRequest.setFrom(from.toDirectionWrapper());
        List<DirectionPointWrapper> wrappers = new ArrayList<>();
        // Single destination combined with a waypoint list. The destination is still wrapped in a
        // one-element list.
        wrappers.add(to.toDirectionWrapper());
        directionRequest.setTo(wrappers);
        List<DirectionPointWrapper> viaWrappers = new ArrayList<>();
        for (DirectionPoint point : via) {
            viaWrappers.add(point.toDirectionWrapper());
        }
        directionRequest.setWaypoints(viaWrappers);

        // Mode variant: setAccessible is never called.
        directionRequest.setMode(mode);
        directionRequest.setOptimize(optimize);

        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(scheme)
                .host(host)
                .port(port)
                .addPathSegments(basePath + "directions")
                .addQueryParameter("api_key", configuration.getApiKey());
        RequestBody body;
        try {
            body = RequestBody.create(jsonMediaType, ModelJsonConverter.directionRequestToJson(directionRequest).toString());
        } catch (JSONException e) {
            callback.onFailure(new PellatroApiError(400, "Serialization error"));
            return;
        }
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .post(body)
                .build();
        httpClient.newCall(request).enqueue(new ResponseCallback<>(callback, Parser::parseDirection));
    }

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
    @Override
    public void getDirection(DirectionPoint from, DirectionPoint to, List<? extends DirectionPoint> via, boolean accessible, boolean optimize, ApiCallback<Direction> callback) {
        DirectionRequest directionRequest = new DirectionRequest();
        directionRequest.setFrom(from.toDirectionWrapper());
        List<DirectionPointWrapper> wrappers = new ArrayList<>();
        wrappers.add(to.toDirectionWrapper());
        directionRequest.setTo(wrappers);
        List<DirectionPointWrapper> viaWrappers = new ArrayList<>();
        for (DirectionPoint point : via) {
            viaWrappers.add(point.toDirectionWrapper());
        }
        directionRequest.setWaypoints(viaWrappers);

        // Accessible variant: mode is never set.
        directionRequest.setAccessible(accessible);
        directionRequest.setOptimize(optimize);

        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(scheme)
                .host(host)
                .port(port)
                .addPathSegments(basePath + "directions")
                .addQueryParameter("api_key", configuration.getApiKey());
        RequestBody body;
        try {
            body = RequestBody.create(jsonMediaType, ModelJsonConverter.directionRequestToJson(directionRequest).toString());
        } catch (JSONException e) {
            callback.onFailure(new PellatroApiError(400, "Serialization error"));
            return;
        }
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .post(body)
                .build();
        httpClient.newCall(request).enqueue(new ResponseCallback<>(callback, Parser::parseDirection));
    }

    /**
     * Get the list of distances
     *
     * @param from Departure point
     * @param to   The list of points to go
     */
    @Override
    public void getDistances(DirectionPoint from, List<? extends DirectionPoint> to, boolean accessible, boolean sortByTravelTime, ApiCallback<DistanceResponse> callback) {
        // Builds the same DirectionRequest shape as getDirection but POSTs it to "distances". The
        // response is read by parseDistanceResponse.
        DirectionRequest directionRequest = new DirectionRequest();
        directionRequest.setFrom(from.toDirectionWrapper());
        List<DirectionPointWrapper> wrappers = new ArrayList<>();
        for (DirectionPoint point : to) {
            wrappers.add(point.toDirectionWrapper());
        }
        directionRequest.setTo(wrappers);
        directionRequest.setAccessible(accessible);
        // sortByTravelTime is only set by the distance calls; the direction overloads never touch
        // it.
        directionRequest.setSortByTravelTime(sortByTravelTime);

        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(scheme)
                .host(host)
                .port(port)
                .addPathSegments(basePath + "distances")
                .addQueryParameter("api_key", configuration.getApiKey());
        RequestBody body;
        try {
            body = RequestBody.create(jsonMediaType, ModelJsonConverter.directionRequestToJson(directionRequest).toString());
        } catch (JSONException e) {
            callback.onFailure(new PellatroApiError(400, "Serialization error"));
            return;
        }
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .post(body)
                .build();
        httpClient.newCall(request).enqueue(new ResponseCallback<>(callback, Parser::parseDistanceResponse));
    }
    /**
     * Get the list of distances
     *
     * @param from Departure point
     * @param to   The list of points to go
     */
    @Override
    public void getDistances(DirectionPoint from, List<? extends DirectionPoint> to, DirectionMode mode, boolean sortByTravelTime, ApiCallback<DistanceResponse> callback) {
        DirectionRequest directionRequest = new DirectionRequest();
        directionRequest.setFrom(from.toDirectionWrapper());
        List<DirectionPointWrapper> wrappers = new ArrayList<>();
        for (DirectionPoint point : to) {
            wrappers.add(point.toDirectionWrapper());
        }
        directionRequest.setTo(wrappers);
        // Mode variant of getDistances: setAccessible is never called.
        directionRequest.setMode(mode);
        directionRequest.setSortByTravelTime(sortByTravelTime);

        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(scheme)
                .host(host)
                .port(port)
                .addPathSegments(basePath + "distances")
                .addQueryParameter("api_key", configuration.getApiKey());
        RequestBody body;
        try {
            body = RequestBody.create(jsonMediaType, ModelJsonConverter.directionRequestToJson(directionRequest).toString());
        } catch (JSONException e) {
            callback.onFailure(new PellatroApiError(400, "Serialization error"));
            return;
        }
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .post(body)
                .build();
        httpClient.newCall(request).enqueue(new ResponseCallback<>(callback, Parser::parseDistanceResponse));
    }

    /**
     * Get a layer object using its identifier
     *
     * @param id The layer identifiers
     */
    @Override
    public void getLayer(String id, ApiCallback<Layer> callback) {

        // An empty id is rejected before a path such as "layers/" could be built.
        if (id.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Id should not be empty"));
            return;
        }
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(scheme)
                .host(host)
                .port(port)
                .addPathSegments(basePath + "layers/" + id)
                .addQueryParameter("api_key", configuration.getApiKey());
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();
        httpClient.newCall(request).enqueue(new ResponseCallback<>(callback, Parser::parseLayer));
    }

    /**
     * Get a Layer object using its alias
     *
     * @param alias The layer alias
     */
    @Override
    public void getLayerWithAlias(String alias, Venue venue, ApiCallback<Layer> callback) {

        if (alias.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Alias should not be empty"));
            return;
        }

        // An alias lookup is a filtered list query scoped to the venue. venue must be non-null,
        // since its id is read before any request is made.
        this.getLayers(new ApiFilter.Builder().alias(alias).venueId(venue.getId()).build(), new ApiCallback<List<Layer>>() {
            @Override
            public void onSuccess(List<Layer> value) {
                // Only the first match is returned, and any others are dropped. An empty result
                // becomes a 404 built here, not one returned by a server.
                if (value.size() > 0) {
                    callback.onSuccess(value.get(0));
                } else {
                    callback.onFailure(new PellatroApiError(404, "Object not found"));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                // Errors from getLayers reach the caller unchanged.
                callback.onFailure(error);
            }
        });
    }

    /**
     * Get a Layer object using its name
     *
     * @param name The layer name
     */
    @Override
    public void getLayerWithName(String name, Venue venue, ApiCallback<Layer> callback) {

        if (name.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Name should not be empty"));
            return;
        }

        // Name lookup, same pattern as the alias lookup: first match or a locally built 404.
        this.getLayers(new ApiFilter.Builder().name(name).venueId(venue.getId()).build(), new ApiCallback<List<Layer>>() {
            @Override
            public void onSuccess(List<Layer> value) {
                if (value.size() > 0) {
                    callback.onSuccess(value.get(0));
                } else {
                    callback.onFailure(new PellatroApiError(404, "Object not found"));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                callback.onFailure(error);
            }
        });
    }

    /**
     * Get the list of Layer objects using a key/value list
     *
     * @param filter collection of key/value pairs
     */
    @Override
    public void getLayers(ApiFilter filter, ApiCallback<List<Layer>> callback) {
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(scheme)
                .host(host)
                .port(port)
                .addPathSegments(basePath + "layers")
                .addQueryParameter("api_key", configuration.getApiKey());
        // Filter parameters follow api_key. addQueryParameter appends rather than replaces, so a
        // name set twice is sent twice.
        filter.addQueryParameters(urlBuilder);
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();
        httpClient.newCall(request).enqueue(new ResponseCallback<>(callback, Parser::parseLayers));
    }

    /**
     * List the places that can be preset as the departure of a path
     *
     * @param venueId the venue id
     */
    @Override
    public void getMainFromsForVenue(String venueId, ApiCallback<List<Place>> callback) {

        // An empty id is rejected before a path with an empty venue segment could be built.
        if (venueId.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Id should not be empty"));
            return;
        }
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(scheme)
                .host(host)
                .port(port)
                .addPathSegments(basePath + "venues/" + venueId + "/mainFroms")
                .addQueryParameter("api_key", configuration.getApiKey());
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();
        httpClient.newCall(request).enqueue(new ResponseCallback<>(callback, Parser::parsePlaces));
    }

    /**
     * List the main search items of a venue
     *
     * @param venueId the venue id
     */
    @Override
    public void getMainSearchesForVenue(String venueId, ApiCallback<List<PellatroObject>> callback) {

        if (venueId.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Id should not be empty"));
            return;
        }
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(scheme)
                .host(host)
                .port(port)
                .addPathSegments(basePath + "venues/" + venueId + "/mainSearches")
                .addQueryParameter("api_key", configuration.getApiKey());
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();
        httpClient.newCall(request).enqueue(new ResponseCallback<>(callback, Parser::parsePellatroObject));
    }

    /**
     * Parse an url into the object it refers to
     *
     * @param url      The url to parse
     * @param callback The callback that will return the parsed object
     */
    @Override
    public void getParsedUrlObject(String url, ApiCallback<ParsedUrlObject> callback) {
        // This call sends the url in a JSON body rather than in the query string, so it needs no
        // encoding as a query value.
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(scheme)
                .host(host)
                .port(port)
                .addPathSegments(basePath + "parse-url")
                .addQueryParameter("api_key", configuration.getApiKey());
        JSONObject jsonObject = new JSONObject();
        try {
            // On a fresh object, accumulate stores the single value the same way put would.
            jsonObject.accumulate("url",url);
            RequestBody body = RequestBody.create(jsonMediaType, jsonObject.toString());
            Request request = new Request.Builder()
                    .url(urlBuilder.build())
                    .post(body)
                    .build();
            // The request is enqueued inside the try, so only a JSON failure stops it from being
            // sent.
            httpClient.newCall(request).enqueue(new ResponseCallback<>(callback, Parser::parseUrlObject));
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onFailure(e.getCause());
        }


    }


    /**
     * Get a Place object using its identifier
     *
     * @param id The place identifier
     */
    @Override
    public void getPlace(String id, ApiCallback<Place> callback) {

        // An empty id is rejected through the callback. A null id throws NullPointerException.
        if (id.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Id should not be empty"));
            return;
        }
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(scheme)
                .host(host)
                .port(port)
                .addPathSegments(basePath + "places/" + id)
                .addQueryParameter("api_key", configuration.getApiKey());
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();
        httpClient.newCall(request).enqueue(new ResponseCallback<>(callback, Parser::parsePlace));
    }

    /**
     * Get a Place object using its alias
     *
     * @param alias The place alias
     */
    @Override
    public void getPlaceWithAlias(String alias, Venue venue, ApiCallback<Place> callback) {

        if (alias.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Alias should not be empty"));
            return;
        }

        // Scoped to the venue's id, and only the first matching place is returned. An empty result
        // becomes a locally built 404.
        this.getPlaces(new ApiFilter.Builder().alias(alias).venueId(venue.getId()).build(), new ApiCallback<List<Place>>() {
            @Override
            public void onSuccess(List<Place> value) {
                if (value.size() > 0) {
                    callback.onSuccess(value.get(0));
                } else {
                    callback.onFailure(new PellatroApiError(404, "Object not found"));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                callback.onFailure(error);
            }
        });
    }

    /**
     * Get a Place object using its name
     *
     * @param name The place name
     */
    @Override
    public void getPlaceWithName(String name, Venue venue, ApiCallback<Place> callback) {

        if (name.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Name should not be empty"));
            return;
        }

        this.getPlaces(new ApiFilter.Builder().name(name).venueId(venue.getId()).build(), new ApiCallback<List<Place>>() {
            @Override
            public void onSuccess(List<Place> value) {
                if (value.size() > 0) {
                    callback.onSuccess(value.get(0));
                } else {
                    callback.onFailure(new PellatroApiError(404, "Object not found"));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                // Errors from getPlaces reach the caller unchanged.
                callback.onFailure(error);
            }
        });
    }

    /**
     * Get a Placelist object using its identifier
     *
     * @param id The placelist identifier
     */
    @Override
    public void getPlacelist(String id, ApiCallback<Placelist> callback) {

        if (id.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Id should not be empty"));
            return;
        }

        // The path segment is spelled "placeLists", the same as in getPlacelists and
        // getPlacesForPlacelist.
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(scheme)
                .host(host)
                .port(port)
                .addPathSegments(basePath + "placeLists/" + id)
                .addQueryParameter("api_key", configuration.getApiKey());
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();
        httpClient.newCall(request).enqueue(new ResponseCallback<>(callback, Parser::parsePlacelist));
    }

    /**
     * Get a placelist object using its alias
     *
     * @param alias The placelist alias
     */
    @Override
    public void getPlacelistWithAlias(String alias, Venue venue, ApiCallback<Placelist> callback) {

        if (alias.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Alias should not be empty"));
            return;
        }

        // Scoped to the venue's id, and only the first matching placelist is returned. An empty
        // result becomes a locally built 404.
        this.getPlacelists(new ApiFilter.Builder().alias(alias).venueId(venue.getId()).build(), new ApiCallback<List<Placelist>>() {
            @Override
            public void onSuccess(List<Placelist> value) {
                if (value.size() > 0) {
                    callback.onSuccess(value.get(0));
                } else {
                    callback.onFailure(new PellatroApiError(404, "Object not found"));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                callback.onFailure(error);
            }
        });
    }

    /**
     * Get a placelist object using its name
     *
     * @param name The placelist name
     */
    @Override
    public void getPlacelistWithName(String name, Venue venue, ApiCallback<Placelist> callback) {

        if (name.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Name should not be empty"));
            return;
        }

        this.getPlacelists(new ApiFilter.Builder().name(name).venueId(venue.getId()).build(), new ApiCallback<List<Placelist>>() {
            @Override
            public void onSuccess(List<Placelist> value) {
                if (value.size() > 0) {
                    callback.onSuccess(value.get(0));
                } else {
                    callback.onFailure(new PellatroApiError(404, "Object not found"));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                callback.onFailure(error);
            }
        });
    }

    /**
     * Get the list of placelists using a key/value list
     *
     * @param filter collection of key/value pairs
     */
    @Override
    public void getPlacelists(ApiFilter filter, ApiCallback<List<Placelist>> callback) {

        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(scheme)
                .host(host)
                .port(port)
                .addPathSegments(basePath + "placeLists")
                .addQueryParameter("api_key", configuration.getApiKey());
        // Filter parameters follow api_key and are appended, never replacing one already present.
        filter.addQueryParameters(urlBuilder);
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();
        httpClient.newCall(request).enqueue(new ResponseCallback<>(callback, Parser::parsePlacelists));
    }

    /**
     * Get the list of places using a key/value list
     *
     * @param filter collection of key/value pairs
     */
    @Override
    public void getPlaces(ApiFilter filter, ApiCallback<List<Place>> callback) {

        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(scheme)
                .host(host)
                .port(port)
                .addPathSegments(basePath + "places")
                .addQueryParameter("api_key", configuration.getApiKey());
        // Filter parameters follow api_key and are appended, never replacing one already present.
        filter.addQueryParameters(urlBuilder);
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();
        httpClient.newCall(request).enqueue(new ResponseCallback<>(callback, Parser::parsePlaces));
    }

    /**
     * Get the list of Place objects inside a placelist
     *
     * @param placelistId the placelist identifier
     */
    @Override
    public void getPlacesForPlacelist(String placelistId, ApiCallback<List<Place>> callback) {

        if (placelistId.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Id should not be empty"));
            return;
        }

        // The placelist id sits between two fixed segments, so a "/" in it would shift the
        // "places" segment.
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(scheme)
                .host(host)
                .port(port)
                .addPathSegments(basePath + "placeLists/" + placelistId + "/places")
                .addQueryParameter("api_key", configuration.getApiKey());
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();

        // Uses the same parser as getPlaces and getMainFromsForVenue, so all three deliver
        // List<Place>.
        httpClient.newCall(request).enqueue(new ResponseCallback<>(callback, Parser::parsePlaces));
    }

    /**
     * Get the SDK configuration
     *
     * @param callback The callback that will return the config
     */
    @Override
    public void getSDKConfig(ApiCallback<SDKConfig> callback) {
        // No argument is needed. The config is chosen only by the api key in the query.
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(scheme)
                .host(host)
                .port(port)
                .addPathSegments(basePath + "sdk/config")
                .addQueryParameter("api_key", configuration.getApiKey());
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();
        httpClient.newCall(request).enqueue(new ResponseCallback<>(callback, Parser::parseSDKConfig));
    }

    /**
     * Get the universe object
     *
     * @param universeId The universe id
     * @param callback   The callback that will return the universe
     */
    @Override
    public void getUniverse(String universeId, ApiCallback<Universe> callback) {
        // The id is put into the path as it is, with no empty check in this method.
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(scheme)
                .host(host)
                .port(port)
                .addPathSegments(basePath + "universes/" + universeId)
                .addQueryParameter("api_key", configuration.getApiKey());
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();
        httpClient.newCall(request).enqueue(new ResponseCallback<>(callback, Parser::parseUniverse));
    }

    /**
     * Get the list of universes using a key/value list
     *
     * @param filter   collection of key/value pairs
     * @param callback The callback that will return the list of universes
     */
    @Override
    public void getUniverses(ApiFilter filter, ApiCallback<List<Universe>> callback) {
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(scheme)
                .host(host)
                .port(port)
                .addPathSegments(basePath + "universes")
                .addQueryParameter("api_key", configuration.getApiKey());
        // Filter parameters follow api_key and are appended, never replacing one already present.
        filter.addQueryParameters(urlBuilder);
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();
        httpClient.newCall(request).enqueue(new ResponseCallback<>(callback, Parser::parseUniverses));
    }

    /**
     * Return the user info
     *
     * @param callback The callback that will return the user info
     */
    @Override
    public void getUserInfo(ApiCallback<UserInfo> callback) {
        // Fixed path. Which user is returned is not chosen by any argument of this method.
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(scheme)
                .host(host)
                .port(port)
                .addPathSegments(basePath + "users/me")
                .addQueryParameter("api_key", configuration.getApiKey());
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();
        httpClient.newCall(request).enqueue(new ResponseCallback<>(callback, Parser::parseUser));
    }

    /**
     * Get a Venue object using its identifier
     *
     * @param id The venue identifier
     */
    @Override
    public void getVenue(String id, ApiCallback<Venue> callback) {
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(scheme)
                .host(host)
                .port(port)
                .addPathSegments(basePath + "venues/" + id)
                .addQueryParameter("api_key", configuration.getApiKey());
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();
        httpClient.newCall(request).enqueue(new ResponseCallback<>(callback, Parser::parseVenue));
    }

    /**
     * Get a Venue object using its alias
     *
     * @param alias The venue alias
     */
    @Override
    public void getVenueWithAlias(String alias, ApiCallback<Venue> callback) {

        if (alias.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Alias should not be empty"));
            return;
        }

        // Unlike the place, layer and placelist lookups, venue lookups are not scoped to anything
        // but the alias or name.
        this.getVenues(new ApiFilter.Builder().alias(alias).build(), new ApiCallback<List<Venue>>() {
            @Override
            public void onSuccess(List<Venue> value) {
                // Only the first match is returned. An empty result becomes a locally built 404.
                if (value.size() > 0) {
                    callback.onSuccess(value.get(0));
                } else {
                    callback.onFailure(new PellatroApiError(404, "Object not found"));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                callback.onFailure(error);
            }
        });
    }

    /**
     * Get a Venue object using its name
     *
     * @param name The venue name
     */
    @Override
    public void getVenueWithName(String name, ApiCallback<Venue> callback) {

        if (name.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Name should not be empty"));
            return;
        }

        // Name lookup, same pattern as the alias lookup: first match or a locally built 404.
        this.getVenues(new ApiFilter.Builder().name(name).build(), new ApiCallback<List<Venue>>() {
            @Override
            public void onSuccess(List<Venue> value) {
                if (value.size() > 0) {
                    callback.onSuccess(value.get(0));
                } else {
                    callback.onFailure(new PellatroApiError(404, "Object not found"));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                callback.onFailure(error);
            }
        });
    }

    /**
     * Get the list of Venue objects using a key/value list
     *
     * @param filter collection of key/value pairs
     */
    @Override
    public void getVenues(ApiFilter filter, ApiCallback<List<Venue>> callback) {
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(scheme)
                .host(host)
                .port(port)
                .addPathSegments(basePath + "venues")
                .addQueryParameter("api_key", configuration.getApiKey());
        // Filter parameters follow api_key and are appended, never replacing one already present.
        filter.addQueryParameters(urlBuilder);
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();
        httpClient.newCall(request).enqueue(new ResponseCallback<>(callback, Parser::parseVenues));
    }

    /**
     * Search for places with a given string
     *
     * @param searchParam contains the search params including query string
     * @param callback    The callback that will return the search result
     */
    @Override
    public void search(SearchParams searchParam, ApiCallback<List<PellatroObject>> callback) {
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(scheme)
                .host(host)
                .port(port)
                .addPathSegments(basePath + "search")
                .addQueryParameter("api_key", configuration.getApiKey());

        // Unlike the direction calls, no JSONException is caught here. The result of toJson is
        // sent as it is.
        RequestBody body = RequestBody.create(jsonMediaType, searchParam.toJson().toString());
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .post(body)
                .build();
        httpClient.newCall(request).enqueue(new ResponseCallback<>(callback, Parser::parseSearchResponse));
    }

    /**
     * Signin with an authentication token
     * @param token  The token
     * @param callback The callback that will return a boolean
     */
    @Override
    public void signin(String token, ApiCallback<Boolean> callback) {

        // signin and signout build their paths from the host root. Neither basePath nor api_key is
        // added, unlike every other call.
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(scheme)
                .host(host)
                .port(port)
                .addPathSegments("auth/token/" + token);
        // The token is a path segment, so a "/" in it splits into more segments, just like the ids
        // above.
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();

        // validateSigninResponse never reads the body, so a success always carries true.
        httpClient.newCall(request).enqueue(new ResponseCallback<>(callback, PellatroApiImpl::validateSigninResponse));
    }

    /**
     * Signout
     * @param callback The callback that will return a boolean
     */
    @Override
    public void signout(ApiCallback<Boolean> callback) {

        // The trailing slash adds an empty last segment, so the request url ends with "/".
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(scheme)
                .host(host)
                .port(port)
                .addPathSegments("auth/signout/");
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();

        // validateSignoutResponse never reads the body, so a success always carries true.
        httpClient.newCall(request).enqueue(new ResponseCallback<>(callback, PellatroApiImpl::validateSignoutResponse));
    }

    /**
     * Checks if the venue data has changed since the last timestamp
     * @param venue The venue concerned
     * @param universe The universe concerned
     * @param last The last known timestamp
     * @param callback The callback that will receive a boolean indicating whether the venue has changed
     */
    public void hasChanged(Venue venue, Universe universe, long last, ApiCallback<Boolean> callback){
        // since is the decimal text of last; for example, 1500 becomes "1500". venue and universe
        // must both be non-null, since their ids are read before the request is built.
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(scheme)
                .host(host)
                .port(port)
                .addPathSegments(basePath + "venues/" + venue.getId() + "/hasChanged")
                .addQueryParameter("api_key", configuration.getApiKey())
                .addQueryParameter("universeId", universe.getId())
                .addQueryParameter("since", "" + last);
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();

        // The boolean comes from parseHasChangedResponse, not from the status alone.
        httpClient.newCall(request).enqueue(new ResponseCallback<>(callback, Parser::parseHasChangedResponse));
    }

    /**
     * Always returns true and never throws, despite the declared JSONException. The body is not
     * inspected.
     */
    private static Boolean validateAccessResponse(String response) throws JSONException {
        return true;
    }

    /**
     * Always returns true and never throws, despite the declared JSONException. The body is not
     * inspected.
     */
    private static Boolean validateSigninResponse(String response) throws JSONException {
        return true;
    }

    /**
     * Always returns true and never throws, despite the declared JSONException. The body is not
     * inspected.
     */
    private static Boolean validateSignoutResponse(String response) throws JSONException {
        return true;
    }
}
