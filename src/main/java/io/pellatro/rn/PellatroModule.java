/*
 * Exposes SDK queries for places, place lists, directions, distances, venues, layers and search to
 * React Native JavaScript as promise-returning methods. A caller first calls
 * createPellatroContext, which builds an SDK configuration and stores one static context under a
 * string id; every other method takes that id, and ensureContext accepts only the latest one. Each
 * query reads its options from React maps or arrays, calls the context's API with a callback,
 * converts results through the context's map utility, and resolves the promise, or rejects it on
 * failure. Steps that need several requests chain callbacks so each request starts only after the
 * previous one succeeds. Computed directions are kept in a static map under generated ids, so
 * other code can fetch them through getDirection.
 */
package io.pellatro.rn;

import android.app.Application;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import io.pellatro.mapwizesdk.api.ApiCallback;
import io.pellatro.mapwizesdk.api.ApiFilter;
import io.pellatro.mapwizesdk.api.Direction;
import io.pellatro.mapwizesdk.api.DirectionPoint;
import io.pellatro.mapwizesdk.api.DirectionPointWrapperAndDistance;
import io.pellatro.mapwizesdk.api.DistanceResponse;
import io.pellatro.mapwizesdk.api.LatLngFloor;
import io.pellatro.mapwizesdk.api.Layer;
import io.pellatro.mapwizesdk.api.PellatroObject;
import io.pellatro.mapwizesdk.api.Place;
import io.pellatro.mapwizesdk.api.Placelist;
import io.pellatro.mapwizesdk.api.SearchParams;
import io.pellatro.mapwizesdk.api.Venue;
import io.pellatro.mapwizesdk.core.PellatroConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PellatroModule extends ReactContextBaseJavaModule  {

    /**
     * Log tag used by the error logging in getLayers and search.
     */
    private final static String TAG = "PellatroModule";

    private ExecutorService executors ;
    /**
     * Passed to the SDK configuration builder each time a new context is created.
     */
    private final Application application;

    /**
     * Static, so it is shared by every instance of the module; each successful non-reused creation
     * replaces it.
     */
    static private PellatroContext currentContext;
    /**
     * Suffix counter for context ids; it is read before it is incremented, so the first id is
     * "context_0".
     */
    static private int contextCount = 0;
    /**
     * Stays null until the first context is created; it guards the reuse check in
     * createPellatroContext and is the only id ensureContext accepts.
     */
    static private String currentContextId;
    /**
     * Maps ids from putDirection to the Direction objects returned by getDirections, so a
     * direction can later be looked up by the id sent to JavaScript.
     */
    private static final Map<String, Direction> directions = new ConcurrentHashMap<>();
    /**
     * Suffix counter for direction ids, used the same way as contextCount.
     */
    private static int directionCount=0;

    public PellatroModule(ReactApplicationContext reactContext, Application application) {
        super(reactContext);
        this.application = application;
        this.executors = Executors.newCachedThreadPool();
    }

    @Override
    public String getName() {
        // The simple class name, "PellatroModule", is the name under which this module is
        // registered with React Native.
        return PellatroModule.class.getSimpleName();
    }

    /**
     * Every option is an optional string; language falls back to the device locale's language
     * code. Only apiKey is required. If a context already exists with the same apiKey, venueId,
     * organizationId, universeId and markerUrl, its id is resolved again and no new configuration
     * is built. language, serverHost and serverApiPath are not compared, so a call that differs
     * only in those still gets the existing context.
     */
    @ReactMethod
    public void createPellatroContext(ReadableMap contextOpts,  final Promise promise) {
        String language = null;
        if (contextOpts.hasKey("language")) {
            language = contextOpts.getString("language");
        } else {
            language = Locale.getDefault().getLanguage();
        }
        String apiKey = null;
        if (contextOpts.hasKey("apiKey")) {
            apiKey = contextOpts.getString("apiKey");
        }
        String venueId = null;
        if (contextOpts.hasKey("venueId")) {
            venueId = contextOpts.getString("venueId");
        }
        String universeId = null;
        if (contextOpts.hasKey("universeId")) {
            universeId = contextOpts.getString("universeId");
        }
        String organizationId = null;
        if (contextOpts.hasKey("organizationId")) {
            organizationId = contextOpts.getString("organizationId");
        }
        String markerUrl = null;
        if (contextOpts.hasKey("markerUrl")) {
            markerUrl = contextOpts.getString("markerUrl");
        }
        String serverHost = null;
        if (contextOpts.hasKey("serverHost")) {
            serverHost = contextOpts.getString("serverHost");
        }
        String serverApiPath = null;
        if (contextOpts.hasKey("serverApiPath")) {
            serverApiPath = contextOpts.getString("serverApiPath");
        }

        // A missing apiKey rejects before any context state is read or changed.
        if (apiKey == null) {
            rejectPromise(promise, new Exception("Unable to create context with missing ApiKey"));
            return;
        }
        // Each field test treats two values as equal when they are the same reference (which
        // covers both being null) or when the new value is non-null and equals the stored one. The
        // currentContextId check comes first so currentContext is only read after a context has
        // been created.
        if (currentContextId != null
                && apiKey.equals(currentContext.getApiKey())
                && (currentContext.getVenueId() == venueId || (venueId != null && venueId.equals(currentContext.getVenueId())))
                && (currentContext.getOrganizationId() == organizationId || (organizationId != null && organizationId.equals(currentContext.getOrganizationId())))
                && (currentContext.getUniverseId() == universeId || (universeId != null && universeId.equals(currentContext.getUniverseId())))
                && (currentContext.getMarkerUrl() == markerUrl || (markerUrl != null && markerUrl.equals(currentContext.getMarkerUrl())))
                ) {
            promise.resolve(currentContextId);
            return;
        }
        // ensure path terminates by a "/"
        if (serverApiPath != null) {
            if (!serverApiPath.endsWith("/")) {
                serverApiPath+="/";
            }
            // Appends the version segment after the slash has been ensured. Example: "api" becomes
            // "api/" and then "api/v1/"; "api/v1" only gains the slash and stays "api/v1/".
            if (!serverApiPath.endsWith("v1/")) {
                serverApiPath+="v1/";
            }
        }

        // If the builder or the constructor throws, the promise is rejected and both the previous
        // context and its id stay current.
        try {
            PellatroConfiguration configuration =
                    new PellatroConfiguration.Builder(application,  apiKey)
                            .serverUrl("https", serverHost, serverApiPath)
                            .build();

            currentContext = new PellatroContext(apiKey, venueId, organizationId, universeId, markerUrl, language, configuration);
            // The id is assigned only after the new context is stored, so the id and the context
            // returned by ensureContext always change together.
            currentContextId = "context_" + (contextCount++);
            promise.resolve(currentContextId);
        } catch (Throwable e) {
            promise.reject("Can't create context", e);
        }
    }

    /**
     * Only the id returned by the latest createPellatroContext is accepted. Any earlier id throws
     * IllegalStateException, and a null contextId throws NullPointerException from equals.
     */
    static protected PellatroContext ensureContext(String contextId) {
        if (!contextId.equals(currentContextId)) {
            throw new IllegalStateException("Unable to change context : you must use the last created factory");
        } else {
            return currentContext;
        }
    }


    /**
     * Fetches one place at a time in the order of ids and stores each at its own index, so the
     * resolved array keeps the input order. Example with ids [a, b]: a is fetched into slot 0,
     * which triggers the fetch of b into slot 1, and then the full array is resolved. The first
     * failure rejects and stops the chain. ids must not be empty, because getString(idx) is called
     * before any size check.
     */
    private void getPlaces(final PellatroContext context, final ReadableArray ids, final Place[] result, final int idx, final Promise promise) {
        context.getApi().getPlace(ids.getString(idx), new ApiCallback<Place>() {
            @Override
            public void onSuccess(Place place) {
                result[idx] = place;
                if (idx == ids.size() - 1) {
                    // end
                    promise.resolve(context.getMapUtil().toRNArray(result));
                } else {
                    getPlaces(context, ids, result, idx+1, promise);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                promise.reject(t);
            }
        });
    }

    @ReactMethod
    public void getPlacesForIds(String contextId, final ReadableArray ids, final Promise promise) {
        final PellatroContext context = ensureContext(contextId);
        // An empty list resolves at once with an empty array, because the recursive helper always
        // reads index 0.
        if (ids.size() == 0) {
            promise.resolve(context.getMapUtil().toRNArray(new Place[0]));
            return;
        }
        // The array is sized to ids up front so each callback can write its slot by index.
        getPlaces(context, ids, new Place[ids.size()], 0,  promise);
    }



    /**
     * Builds the filter from the context and filterMap, then resolves with an array holding one
     * converted map per place, in the order the API returns them.
     */
    @ReactMethod
    public void getPlaces(String contextId, final ReadableMap filterMap, final Promise promise) {
        final PellatroContext context = ensureContext(contextId);
        ApiFilter.Builder builder = readApiFilter( context, filterMap);
        context.getApi().getPlaces(builder.build(), new ApiCallback<List<Place>>() {
            @Override
            public void onSuccess(List<Place> places) {
                WritableArray writableArray = Arguments.createArray();
                for (Place place : places) {
                    writableArray.pushMap(context.getMapUtil().toRNMap(place));
                }
                promise.resolve(writableArray);
            }

            @Override
            public void onFailure(Throwable t) {
                rejectPromise(promise, t);
            }
        });
    }

    /**
     * Same flow as getPlaces, but for place lists.
     */
    @ReactMethod
    public void getPlaceLists(String contextId, final ReadableMap filterMap, final Promise promise) {
        final PellatroContext context = ensureContext(contextId);
        ApiFilter.Builder builder = readApiFilter( context, filterMap);
        context.getApi().getPlacelists(builder.build(), new ApiCallback<List<Placelist>>() {
            @Override
            public void onSuccess(List<Placelist> placelists) {
                WritableArray writableArray = Arguments.createArray();
                for (Placelist placelist : placelists) {
                    writableArray.pushMap(context.getMapUtil().toRNMap(placelist));
                }
                promise.resolve(writableArray);
            }

            @Override
            public void onFailure(Throwable t) {
                rejectPromise(promise, t);
            }
        });
    }

    /**
     * Values set on the context win: venueId, universeId and organizationId are read from
     * filterMap only when the context leaves them null. floor can only come from filterMap.
     * Example: with a context venueId "v1" and a filter venueId "v2", the filter uses "v1". A null
     * filterMap yields only the context values.
     */
    private ApiFilter.Builder readApiFilter(PellatroContext context, ReadableMap filterMap) {
        ApiFilter.Builder builder = new ApiFilter.Builder();
        String venueId = context.getVenueId();
        String universeId = context.getUniverseId();
        String organizationId = context.getOrganizationId();
        Double floor = null;
        if (filterMap != null) {
            if (venueId == null && filterMap.hasKey("venueId")) {
                venueId = filterMap.getString("venueId");
            }
            if (universeId == null && filterMap.hasKey("universeId")) {
                universeId = filterMap.getString("universeId");
            }
            if (organizationId == null && filterMap.hasKey("organizationId")) {
                organizationId = filterMap.getString("organizationId");
            }
            if (filterMap.hasKey("floor")) {
                floor = filterMap.getDouble("floor");
            }
        }
        if (venueId != null) {
            builder = builder.venueId(venueId);
        }
        if (universeId != null) {
            builder = builder.universeId(universeId);
        }
        if (organizationId != null) {
            builder = builder.organizationId(organizationId);
        }
        if (floor != null) {
            builder = builder.floor(floor);
        }
        return builder;
    }

    /**
     * Resolves the points one by one in array order, appending each to acc, and calls cb with the
     * whole list once the index passes the end. An empty array succeeds immediately with an empty
     * list. The first failure goes to cb and stops the rest.
     */
    private void readPoints(final PellatroContext context, final ReadableArray toArray, final int currentIndex, final List<DirectionPoint> acc, final ApiCallback<List<DirectionPoint>> cb) {
        if (currentIndex >= toArray.size()) {
            cb.onSuccess(acc);
        }  else {
            readPoint(context, toArray.getMap(currentIndex), new ApiCallback<DirectionPoint>() {
                @Override
                public void onSuccess(DirectionPoint directionPoint) {
                    acc.add(directionPoint);
                    readPoints(context, toArray, currentIndex+1, acc, cb);
                }

                @Override
                public void onFailure(Throwable t) {
                    cb.onFailure(t);
                }
            });
        }
    }

    /**
     * A map with placeId is resolved by fetching that place, which is passed on as the point
     * itself. Any other map must hold numeric latitude, longitude and floor, which become a
     * LatLngFloor passed on synchronously.
     */
    private void readPoint(PellatroContext context, ReadableMap readableMap, final ApiCallback<DirectionPoint> cb) {
        if (readableMap.hasKey("placeId")) {
            String placeId = readableMap.getString("placeId");
             context.getApi().getPlace(placeId, new ApiCallback<Place>() {
                @Override
                public void onSuccess(Place place) {
                    cb.onSuccess(place);
                }

                @Override
                public void onFailure(Throwable t) {
                    cb.onFailure(t);
                }
            });
        } else {
            DirectionPoint from = new LatLngFloor(readableMap.getDouble("latitude"),readableMap.getDouble("longitude"),readableMap.getDouble("floor"));
            cb.onSuccess(from);
        }

    }

    /**
     * Ids are "direction_0", "direction_1" and so on, counting over the process lifetime rather
     * than per context.
     */
    public static String putDirection(Direction direction) {
        final String id = "direction_"+(directionCount++);
        directions.put(id, direction);
        return id;
    }

    /**
     * ConcurrentHashMap.get returns null for an id that was never stored.
     */
    public static Direction getDirection(String id) {
        return directions.get(id);
    }

    /**
     * Runs three steps in sequence: resolve the origin, resolve the destinations in order, then
     * request the route. Any step's failure rejects the promise. The resolved map carries the
     * stored direction id for getDirection, plus the resolved from and to points, the distance and
     * the travel time.
     */
    @ReactMethod
    public void getDirections(String contextId, final ReadableMap fromMap, final ReadableArray toArray, final ReadableMap directionOptions, final Promise promise) {
        final PellatroContext context = ensureContext(contextId);
        readPoint(context, fromMap, new ApiCallback<DirectionPoint>() {
            @Override
            public void onSuccess(final DirectionPoint from) {
                readPoints(context, toArray, 0, new ArrayList<DirectionPoint>(), new ApiCallback<List<DirectionPoint>>() {
                    @Override
                    public void onSuccess(List<DirectionPoint> to) {
                        // Accessibility is off unless directionOptions is present and holds a true
                        // "accessible" flag.
                        boolean accessible = directionOptions != null
                                && directionOptions.hasKey("accessible")
                                && directionOptions.getBoolean("accessible");
                        context.getApi().getDirection(from, to, accessible, new ApiCallback<Direction>() {
                            @Override
                            public void onSuccess(Direction direction) {
                                Map<String, Object> rMap = new HashMap<>();
                                rMap.put("id", putDirection(direction));
                                rMap.put("from", from);
                                rMap.put("to", to);
                                rMap.put("distance", direction.getDistance());
                                rMap.put("travelTime", direction.getTraveltime());

                                promise.resolve(context.getMapUtil().toRNMap(rMap));
                            }

                            @Override
                            public void onFailure(Throwable t) {
                                rejectPromise(promise, t);
                            }
                        });
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        rejectPromise(promise, t);
                    }
                });
            }

            @Override
            public void onFailure(Throwable t) {
                rejectPromise(promise, t);
            }
        });

    }

    /**
     * Rejects at once when the context has no venue. Otherwise it resolves the points in the same
     * chain as getDirections and asks the API for distances from one origin to every destination.
     */
    @ReactMethod
    public void getDistances(String contextId, final ReadableMap fromMap, final ReadableArray toArray, final ReadableMap distanceOptionsRNMap, final Promise promise) {
        final PellatroContext context = ensureContext(contextId);
        if (context.getVenueId() == null) {
            rejectPromise(promise, new IllegalStateException("Unable to calculate distance between venues"));
            return;
        }
        readPoint(context, fromMap, new ApiCallback<DirectionPoint>() {
            @Override
            public void onSuccess(final DirectionPoint from) {
                readPoints(context, toArray, 0, new ArrayList<DirectionPoint>(), new ApiCallback<List<DirectionPoint>>() {
                    @Override
                    public void onSuccess(List<DirectionPoint> to) {
                        boolean accessible = false;
                        boolean sortByTravelTime = false;
                        if (distanceOptionsRNMap != null) {
                            if (distanceOptionsRNMap.hasKey("accessible")) {
                                accessible = distanceOptionsRNMap.getBoolean("accessible");
                            }
                            // Only the exact string "traveltime" turns on travel-time sorting; any
                            // other sortBy value leaves it off.
                            if (distanceOptionsRNMap.hasKey("sortBy") && "traveltime".equals(distanceOptionsRNMap.getString("sortBy"))) {
                                sortByTravelTime = true;
                            }
                        }
                        context.getApi().getDistances(from, to, accessible, sortByTravelTime, new ApiCallback<DistanceResponse>() {
                            @Override
                            public void onSuccess(DistanceResponse response) {
                                Map<String, Object> rMap = new HashMap<>();
                                Map<String, Object> rFrom = new HashMap<>();
                                // The origin echoed by the response is copied field by field into
                                // a plain map, so the map utility converts it as a nested map.
                                rFrom.put("placeId", response.getFrom().getPlaceId());
                                rFrom.put("floor", response.getFrom().getFloor());
                                rFrom.put("latitude", response.getFrom().getLatitude());
                                rFrom.put("longitude", response.getFrom().getLongitude());
                                rMap.put("from", rFrom);
                                List<Map> distances = new ArrayList<>();
                                for (DirectionPointWrapperAndDistance distance : response.getDistances()) {
                                    Map<String, Object> rDistance = new HashMap<>();
                                    rDistance.put("distance", distance.getDistance());
                                    rDistance.put("travelTime", distance.getTraveltime());
                                    // An entry gets "id" when it has a place id, and gets
                                    // latitude, longitude and floor when it has a longitude; an
                                    // entry can carry both, either or neither.
                                    if (distance.getPlaceId() != null) {
                                        rDistance.put("id", distance.getPlaceId());
                                    }
                                    if (distance.getLongitude() != null) {
                                        rDistance.put("latitude", distance.getLatitude());
                                        rDistance.put("longitude", distance.getLongitude());
                                        rDistance.put("floor", distance.getFloor());
                                    }
                                    distances.add(rDistance);
                                }
                                rMap.put("distances", distances);
                                promise.resolve(context.getMapUtil().toRNMap(rMap));
                            }

                            @Override
                            public void onFailure(Throwable t) {
                                rejectPromise(promise, t);
                            }
                        });
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        rejectPromise(promise, t);
                    }
                });
            }

            @Override
            public void onFailure(Throwable t) {
                rejectPromise(promise, t);
            }
        });

    }

    /**
     * An explicit venueId overrides the context's venue; with neither, the promise is rejected.
     * After fetching the venue, it fetches that venue's layers to attach a "floors" array of
     * distinct floor numbers in ascending order.
     */
    @ReactMethod
    public void getVenue(String contextId, String venueId, final Promise promise) {
        final PellatroContext context = ensureContext(contextId);
        if (venueId == null) {
            venueId = context.getVenueId();
        }
        if (venueId == null) {
            rejectPromise(promise, new IllegalStateException("No venue specified"));
            return;
        }
        context.getApi().getVenue(venueId, new ApiCallback<Venue>() {
            @Override
            public void onSuccess(final Venue venue) {
                context.getApi().getLayers(new ApiFilter.Builder().venueId(venue.getId()).build(), new ApiCallback<List<Layer>>() {
                    @Override
                    public void onSuccess(List<Layer> layers) {
                        WritableMap map = context.getMapUtil().toRNMap(venue);
                        WritableArray floors = Arguments.createArray();
                        Double lastAdded = null;
                        List<Layer> sortedLayers = new ArrayList<>(layers);
                        // Layers with a null floor sort first. The reference test catches
                        // both-null pairs; equal values held in different Double objects reach
                        // Double.compare, which returns 0. Example: floors [2.0, null, 0.0, 2.0]
                        // sort to [null, 0.0, 2.0, 2.0].
                        Collections.sort(sortedLayers, (o1, o2) -> {
                            if (o1.getFloor() == o2.getFloor()) {
                                return 0;
                            } else if (o1.getFloor() == null) {
                                return -1;
                            } else if (o2.getFloor() == null) {
                                return 1;
                            } else {
                                return Double.compare(o1.getFloor(), o2.getFloor());
                            }
                        });
                        // Layers without a floor are skipped, and because equal floors are
                        // adjacent after sorting, comparing with the last added value removes
                        // repeats. In the example above the result is [0.0, 2.0].
                        for (Layer layer : sortedLayers) {
                            if (layer.getFloor() != null) {
                                // floor is defined, add it to unique array
                                if (lastAdded == null || !lastAdded.equals(layer.getFloor())) {
                                    lastAdded = layer.getFloor();
                                    floors.pushDouble(lastAdded);
                                }
                            }
                        }
                        map.putArray("floors", floors);

                        promise.resolve(map);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        rejectPromise(promise, t);
                    }
                });
            }

            @Override
            public void onFailure(Throwable t) {
                rejectPromise(promise, t);
            }
        });
    }

    /**
     * Uses the same venue fallback and ordering as getVenue but resolves every layer, including
     * those with a null floor, which come first.
     */
    @ReactMethod
    public void getLayers(String contextId, String venueId, final Promise promise) {
        final PellatroContext context = ensureContext(contextId);
        if (venueId == null) {
            venueId = context.getVenueId();
        }
        if (venueId == null) {
            rejectPromise(promise, new IllegalStateException("No venue specified"));
            return;
        }
        context.getApi().getLayers(new ApiFilter.Builder().venueId(venueId).build(), new ApiCallback<List<Layer>>() {
            @Override
            public void onSuccess(final List<Layer> layers) {
                List<Layer> sortedLayers = new ArrayList<>(layers);
                Collections.sort(sortedLayers, (o1, o2) -> {
                    if (o1.getFloor() == o2.getFloor()) {
                        return 0;
                    } else if (o1.getFloor() == null) {
                        return -1;
                    } else if (o2.getFloor() == null) {
                        return 1;
                    } else {
                        return Double.compare(o1.getFloor(), o2.getFloor());
                    }
                });
                promise.resolve(context.getMapUtil().toRNArray(sortedLayers));
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "Unable to get layers", t);
                rejectPromise(promise, t);
            }
        });
    }

    /**
     * Unlike the other methods, the whole body is inside try, so a stale context id, a null
     * requestParamsMap or a bad objectClass entry rejects the promise instead of throwing out of
     * the method.
     */
    @ReactMethod
    public void search(String contextId, String text, ReadableMap requestParamsMap, final Promise promise) {
        try {
            final PellatroContext context = ensureContext(contextId);

            // organizationId comes only from the request, while venueId and universeId start from
            // the context and are replaced by any request value. This is the reverse of the
            // precedence used in readApiFilter.
            String organizationId = null;
            if (requestParamsMap.hasKey("organizationId")) {
                organizationId = requestParamsMap.getString("organizationId");
            }

            String venueId = context.getVenueId();
            if (requestParamsMap.hasKey("venueId")) {
                venueId = requestParamsMap.getString("venueId");
            }

            String universeId = context.getUniverseId();
            if (requestParamsMap.hasKey("universeId")) {
                universeId = requestParamsMap.getString("universeId");
            }

            String[] objectClass = null;
            if (requestParamsMap.hasKey("objectClass")) {
                // Each objectClass entry is cast to String; a non-string entry throws
                // ClassCastException, which the outer catch turns into a rejection.
                ArrayList<Object> objectClassList = requestParamsMap.getArray("objectClass").toArrayList();
                objectClass = new String[objectClassList.size()];
                for (int i=0; i<objectClassList.size(); i++) {
                    objectClass[i] = (String)objectClassList.get(i);
                }
            }

            SearchParams.Builder searchParamsBuilder = new SearchParams.Builder();
            if (text != null) {
                searchParamsBuilder.setQuery(text);
            }
            if (objectClass != null) {
                searchParamsBuilder.setObjectClass(objectClass);
            }
            if (organizationId != null) {
                searchParamsBuilder.setOrganizationId(organizationId);
            }
            if (venueId != null) {
                searchParamsBuilder.setVenueId(venueId);
            }
            if (universeId != null) {
                searchParamsBuilder.setUniverseId(universeId);
            }

            context.getApi().search(searchParamsBuilder.build(), new ApiCallback<List<PellatroObject>>() {
                @Override
                public void onSuccess(List<PellatroObject> results) {
                    List<Place> places = new ArrayList<>();
                    List<Venue> venues = new ArrayList<>();
                    List<Placelist> placelists = new ArrayList<>();

                    // Results are split by runtime type, with Place checked first. Objects of any
                    // other type are logged and left out of the response.
                    for (PellatroObject pellatroObject : results) {
                        if (pellatroObject instanceof Place) {
                            places.add((Place) pellatroObject);
                        } else if (pellatroObject instanceof Venue) {
                            venues.add((Venue) pellatroObject);
                        } else if (pellatroObject instanceof Placelist) {
                            placelists.add((Placelist) pellatroObject);
                        } else {
                            Log.e(TAG, "Ignored search result of type " + pellatroObject.getClass().getName());
                        }
                    }

                    // All three keys are always present; a category with no matches gives an empty
                    // list.
                    Map<String, Object> out = new HashMap<>();
                    out.put("places", places);
                    out.put("venues", venues);
                    out.put("placeLists", placelists);
                    promise.resolve(context.getMapUtil().toRNMap(out));
                }

                @Override
                public void onFailure(Throwable t) {
                    rejectPromise(promise, t);
                }
            });
        } catch (Throwable t) {
            rejectPromise(promise, t);
        }
    }

    /**
     * All rejections in this class pass through here, except the one for a failed configuration
     * build, which uses its own message.
     */
    private void rejectPromise(Promise promise, Throwable t) {
        promise.reject(t);
    }

}
