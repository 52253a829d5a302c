/*
 * Drives an indoor map: it loads the venue list, waits until both the venue list and the view are
 * ready, then follows which venue the camera is over and loads that venue's metadata and its
 * universe and floor content into the view. Per-venue choices live in cached VenueState objects,
 * while preferredFloor, preferredUniverse and the per-venue language and universe maps hold
 * choices made before a venue has state, and prepareVenue folds them in on entry. Many network
 * replies are posted to the main looper before they change the current venue, layers or features,
 * and the changes are announced to the registered listener lists. Markers, direction routes,
 * navigation geometry, promoted places and place styles are reapplied on top of the content each
 * time floor content is applied.
 */
package io.pellatro.mapwizesdk.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponentOptions;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import io.indoorlocation.core.IndoorLocation;
import io.indoorlocation.core.IndoorLocationProvider;
import io.indoorlocation.core.IndoorLocationProviderListener;
import io.pellatro.mapwizesdk.api.ApiCallback;
import io.pellatro.mapwizesdk.api.Direction;
import io.pellatro.mapwizesdk.api.DirectionMode;
import io.pellatro.mapwizesdk.api.DirectionPoint;
import io.pellatro.mapwizesdk.api.Floor;
import io.pellatro.mapwizesdk.api.GeoJsonApiCallback;
import io.pellatro.mapwizesdk.api.LatLngFloor;
import io.pellatro.mapwizesdk.api.Layer;
import io.pellatro.mapwizesdk.api.MapDataSource;
import io.pellatro.mapwizesdk.api.PellatroApi;
import io.pellatro.mapwizesdk.api.PellatroApiFactory;
import io.pellatro.mapwizesdk.api.PellatroIcon;
import io.pellatro.mapwizesdk.api.Place;
import io.pellatro.mapwizesdk.api.Placelist;
import io.pellatro.mapwizesdk.api.Route;
import io.pellatro.mapwizesdk.api.Style;
import io.pellatro.mapwizesdk.api.Translation;
import io.pellatro.mapwizesdk.api.Universe;
import io.pellatro.mapwizesdk.api.Venue;
import io.pellatro.mapwizesdk.api.VenueContentResponse;
import io.pellatro.mapwizesdk.api.VenueMetadataResponse;
import io.pellatro.mapwizesdk.api.VenuesResponse;
import io.pellatro.mapwizesdk.core.PellatroConfiguration;
import io.pellatro.mapwizesdk.utils.GeometryUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Acts as the PellatroMap the view hands out and as the listener of an IndoorLocationProvider. Its
 * fields form one shared state that the venue-entry, floor, universe, marker, direction and
 * navigation paths below all read and write, so a change in one path usually has to keep the
 * others' assumptions, such as currentVenueState being null outside a venue.
 */
class MapController implements PellatroMap, IndoorLocationProviderListener {

    /**
     * Adapts MapTarget.load to the local ResultCallback through a method reference, so the
     * resolved target reaches applyInitialOptions unchanged.
     */
    private void loadInitialOptions(MapOptions mapOptions, PellatroApi pellatroApi, ResultCallback<MapTarget> callback) {
        MapTarget.load(mapOptions, pellatroApi, callback::onResult);
    }

    /**
     * The venue-list callback is built first but only used once the initial MapTarget is resolved,
     * because the venue request needs the venuesFilter carried by that target.
     */
    private void initVenues(final MapDataSource dataSource, final PellatroApi pellatroApi, MapOptions mapOptions, final MapTarget.Callback callbackTarget) {
        GeoJsonApiCallback<VenuesResponse> callback = new GeoJsonApiCallback<VenuesResponse>() {
            @Override
            public void onSuccess(VenuesResponse venuesResponse) {
                // These fields are written on whichever thread delivers the reply; only the work
                // that follows is moved to the main looper, by onVenuesLoaded.
                venuesFeatures = venuesResponse.getFeatureCollection();
                pellatroIcons = venuesResponse.getPellatroIcons();
                onVenuesLoaded();
            }
            @Override
            public void onFailure(Throwable throwable) {
                // On failure onVenuesLoaded is not called, so venuesLoaded stays false,
                // finishInitialization does not run and queued ready callbacks stay in
                // readyCallbacks.
                pellatroView.dispatchFailure("Error fetching venues: " + (throwable != null ? throwable.getLocalizedMessage() : "Unresolved error"));
            }
        };

        // Nothing else of the map starts until this chain runs: target options, then the venue
        // list, then onVenuesLoaded.
        loadInitialOptions(mapOptions, pellatroApi, (target -> applyInitialOptions(dataSource, callback, callbackTarget, target)));
    }

    /**
     * Stores the resolved target so refresh can reuse its venuesFilter, then turns its floor and
     * universe into one-shot preferences that prepareVenue consumes at the first venue entry.
     */
    private void applyInitialOptions(MapDataSource dataSource, GeoJsonApiCallback<VenuesResponse> callback, MapTarget.Callback callbackTarget, MapTarget options) {
        this.initialOptions = options;
        // A null language keeps whatever preferredLanguage already holds, while floor and universe
        // are copied even when null, which clears any earlier preference.
        if (options.language != null) {
            this.preferredLanguage = options.language;
        }
        this.preferredFloor = options.floor;
        this.preferredUniverse = options.universe;
        dataSource.getVenuesGeojson(options.venuesFilter, true, false, callback);
        // onLoaded fires as soon as the request is sent, before the venue list has arrived, so the
        // caller must not expect venues to be present yet.
        callbackTarget.onLoaded(options);
    }

    /**
     * Single-method callback used only to pass the loaded MapTarget from loadInitialOptions into
     * applyInitialOptions.
     */
    private interface ResultCallback<T> {
        void onResult(T result);
    }
    private Context context;
    private PellatroView pellatroView;
    private PellatroConfiguration pellatroConfiguration;
    private MapOptions mapOptions;
    private PellatroApi pellatroApi;
    private MapDataSource dataSource;
    private VenueRegistry venueRegistry;
    /**
     * Kept after startup because refresh re-reads its venuesFilter on every reload of the venue
     * list.
     */
    private MapTarget initialOptions;
    /**
     * Venue-level features drawn before any venue is entered; applyHiddenFeatures rewrites their
     * is-hidden property in place.
     */
    private FeatureCollection venuesFeatures;
    /**
     * Features of the current venue, universe and floor; the promoted-place and place-style passes
     * mutate this collection in place before it is redrawn.
     */
    private FeatureCollection placeFeatures;
    private List<Layer> layers;
    /**
     * Id of the venue most recently asked for; a content reply for any other id is turned into an
     * exit event instead of an entry.
     */
    private String pendingVenueId;
    private String preferredLanguage;
    /**
     * One-shot floor choice made while no venue state accepted it; prepareVenue clears it once a
     * venue's setFloor returns true.
     */
    private Double preferredFloor;
    /**
     * One-shot universe choice with the same lifetime rule as preferredFloor.
     */
    private Universe preferredUniverse;
    /**
     * Ids of venues whose content is shown; only the keys matter, and each entered venue's
     * footprint is hidden while its id is here.
     */
    private Map<String, Boolean> loadedVenues = new HashMap<>();
    private Map<String, Style> placeStyles = new HashMap<>();
    /**
     * Ids of promoted places whose features already come with the venue content; they only get an
     * order and a flag.
     */
    private Set<String> promotedPlaceIds = new HashSet<>();
    /**
     * Promoted places not present in the content, kept whole so buildPlaceFeatures can create
     * features for them.
     */
    private Map<String, Place> invisiblePromotedPlaces = new HashMap<>();
    /**
     * Promotion order; a place's index here becomes its custom order, so earlier promotions sort
     * first in firePlaceClick. indexOf uses the first occurrence if an id was added twice.
     */
    private List<String> promotedOrder = new ArrayList<>();
    /**
     * Languages chosen for venues without a VenueState yet; prepareVenue applies them on each
     * entry and never removes them.
     */
    private Map<String, String> languageByVenue = new HashMap<>();
    /**
     * Universes chosen for venues without a VenueState yet; prepareVenue applies an entry once and
     * then removes it.
     */
    private Map<String, Universe> universeByVenue = new HashMap<>();
    private Map<String, Venue> venuesById = new HashMap<>();
    /**
     * Cache of per-venue state by venue id, filled from metadata replies and emptied only by a
     * refresh that includes metadata.
     */
    private Map<String, VenueState> venueStates = new HashMap<>();
    /**
     * Every marker this controller knows, user markers and route connector markers alike, keyed by
     * uuid; floor changes redraw from this map.
     */
    private Map<String, Marker> markersById = new HashMap<>();
    /**
     * Start and end markers created by setDirection; they are UserMarkers but are kept out of
     * marker-click events and removeMarkers.
     */
    private List<Marker> directionMarkers = new ArrayList<>();
    private Direction direction;
    private Navigation navigation;
    private IndoorLocationProvider indoorLocationProvider;
    private PellatroIndoorLocation userLocation;

    /**
     * Null whenever the camera is outside any entered venue; most getters and reapply steps check
     * it first.
     */
    private VenueState currentVenueState;

    private OnNavigationUpdateListener navigationListener;
    private List<OnVenueEnterListener> venueEnterListeners = new ArrayList<>();
    private List<OnVenueExitListener> venueExitListeners = new ArrayList<>();
    private List<OnUniverseChangeListener> universeChangeListeners = new ArrayList<>();
    private List<OnFloorChangeListener> floorChangeListeners = new ArrayList<>();
    private List<OnFloorsChangeListener> floorsChangeListeners = new ArrayList<>();
    private List<OnClickListener> clickListeners = new ArrayList<>();
    private List<OnLongClickListener> longClickListeners = new ArrayList<>();
    private List<OnMarkerClickListener> markerClickListeners = new ArrayList<>();
    private List<OnFollowUserModeChangeListener> followUserModeListeners = new ArrayList<>();
    private List<OnLanguageChangeListener> languageChangeListeners = new ArrayList<>();
    private List<OnDirectionModesChangeListener> directionModesListeners = new ArrayList<>();
    /**
     * Last list handed to setFloors; getFloors returns this same list object.
     */
    private List<Floor> floors;
    /**
     * venuesLoaded and viewReady are the two halves of the startup rendezvous; mapReady turns true
     * only after finishInitialization.
     */
    private boolean venuesLoaded = false;
    private boolean viewReady = false;
    private boolean mapReady = false;
    /**
     * Bound to the looper of the thread that ran the constructor; the periodic venue refresh runs
     * on it.
     */
    private Handler handler;
    /**
     * The self-rescheduling venue refresh task, or null when none is scheduled; exitCurrentVenue
     * and startVenueRefresh cancel it.
     */
    private Runnable refreshRunnable = null;
    /**
     * Ready callbacks registered before mapReady; runReadyCallbacks empties the list as it runs
     * them.
     */
    private List<PellatroView.OnPellatroReadyCallback> readyCallbacks;
    private FollowUserMode followUserMode;
    private List<PellatroIcon> pellatroIcons;

    MapController(Context context, PellatroView pellatroView, PellatroConfiguration pellatroConfiguration, MapOptions mapOptions, MapTarget.Callback callback) {
        this.floors = new ArrayList<>();
        this.readyCallbacks = new ArrayList<>();
        // new Handler() without a looper takes the current thread's looper, so the constructor
        // must run on a looper thread.
        this.handler = new Handler();
        this.followUserMode = FollowUserMode.NONE;
        this.context = context;
        this.pellatroView = pellatroView;
        this.pellatroConfiguration = pellatroConfiguration;
        this.mapOptions = mapOptions;
        this.pellatroApi = PellatroApiFactory.getApi(pellatroConfiguration);
        this.dataSource = new MapDataSource(pellatroConfiguration);
        this.venueRegistry = new VenueRegistry();
        // Asynchronous loading starts here, so replies can arrive before onViewReady is called.
        initVenues(dataSource, pellatroApi, mapOptions, callback);
    }

    /**
     * Whichever of onViewReady and onVenuesLoaded comes second posts finishInitialization; for
     * example venues arriving first only set venuesLoaded, and the later onViewReady then sees it
     * and posts.
     */
    void onViewReady() {
        viewReady = true;
        if (venuesLoaded) {
            new Handler(Looper.getMainLooper()).post(this::finishInitialization);
        }
    }

    private void onVenuesLoaded() {
        venuesLoaded = true;
        if (viewReady) {
            new Handler(Looper.getMainLooper()).post(this::finishInitialization);
        }
    }


    /**
     * The order matters: the language and icons are set before features are shown, hidden flags
     * are applied to the full venue list, the camera-idle handling picks the venue under the
     * camera, and only then mapReady is set and queued callbacks run.
     */
    private void finishInitialization() {
        pellatroView.setVenuesLanguage(preferredLanguage);
        updateVenueFloors(pellatroIcons);
        applyHiddenFeatures(venuesFeatures, loadedVenues);
        // Runs the view's camera-idle handling once by hand, so the initial camera position is
        // evaluated without waiting for a camera move.
        pellatroView.cameraIdleListener.onCameraIdle();
        // Setting mapReady before notifying means any addReadyCallback from now on runs
        // immediately instead of being queued.
        mapReady = true;
        notifyPellatroReady(readyCallbacks);
    }

    /**
     * The registry resolves the venue under the camera from the venue features, the bounds,
     * position and zoom, and reports an id, or null for none, to selectVenueLater.
     */
    void moveToVenueBounds(LatLngFloor position, double zoom, LatLngBounds bounds) {

        venueRegistry.findVenueInBounds(venuesFeatures, bounds, position, zoom, this::selectVenueLater);

    }

    /**
     * The registry's answer may arrive off the main thread, so selection is posted to the main
     * looper.
     */
    private void selectVenueLater(String id) {
        new Handler(Looper.getMainLooper()).post(() -> selectVenue(id));
    }

    private void selectVenue(String id) {
        selectVenueById(id);
    }

    /**
     * A null id means the camera is over no venue: no venue is pending any more, and the current
     * venue is exited only if there is one.
     */
    private void selectVenueById(String id) {
        if (id == null) {
            pendingVenueId = null;
            if (currentVenueState != null) {
                exitCurrentVenue();
            }
        } else {
            enterVenueById(id);
        }
    }

    /**
     * Cancels the periodic metadata refresh before clearing, so no refresh is scheduled for a
     * venue that is no longer current.
     */
    private void exitCurrentVenue() {
        if (currentVenueState == null) {
            return;
        }
        if (refreshRunnable != null) {
            handler.removeCallbacks(refreshRunnable);
            refreshRunnable = null;
        }
        // clearVenue dereferences currentVenueState, which the guard above has checked.
        clearVenue();
    }

    /**
     * Two routes into a venue: a cached VenueState goes straight to content loading, otherwise
     * metadata is fetched first and showVenue continues with the new state; both pass the state
     * through prepareVenue before content is requested.
     */
    private void enterVenueById(final String id) {
        // Set before any request so the content reply can check whether this venue is still the
        // one wanted.
        pendingVenueId = id;
        VenueState venueState = getVenueState(id);

        if (venueState == null) {
            loadVenueMetadata(id, s -> showVenue(s));
        } else {
            // onVenueWillEnter is posted, while the content request below starts at once.
            new Handler(Looper.getMainLooper()).post(() -> notifyVenueWillEnter(venueState));
            refreshVenueContent(prepareVenue(venueState));
        }
    }

    private void notifyVenueWillEnter(VenueState venueState) {
        notifyVenueWillEnterListeners(venueState.getVenue());
    }

    /**
     * On success the venue's icons are added on the main thread and the state is taken from the
     * cache or created, then handed to venueCallback; on failure only a log line is written and
     * venueCallback is not called, so pendingVenueId keeps the id.
     */
    private void loadVenueMetadata(String venueId, VenueCallback venueCallback) {
        dataSource.getVenueMetadata(venueId, true, false, new GeoJsonApiCallback<VenueMetadataResponse>() {
            @Override
            public void onSuccess(final VenueMetadataResponse venueMetadataResponse) {
                new Handler(Looper.getMainLooper()).post(() -> showIcons(venueMetadataResponse));

                // An existing VenueState is returned as is, so the fresh metadata of this reply is
                // not copied into it here.
                VenueState venueState = getOrCreateVenueState(venueMetadataResponse);
                venueCallback.onVenue(venueState);
            }
            @Override
            public void onFailure(Throwable throwable) {
                Log.e("io.pellatro.map", "Error retrieving venue metadata :" + (throwable != null ? throwable.getLocalizedMessage() : "Unresolved error"));
            }

            private void showIcons(VenueMetadataResponse venueMetadataResponse) {
                pellatroView.addIcons(venueMetadataResponse.getPellatroIcons());
            }
        });
    }

    /**
     * Same sequence as the cached branch of enterVenueById, used once metadata has produced the
     * state.
     */
    private void showVenue(final VenueState venueState) {
        new Handler(Looper.getMainLooper()).post(() -> enterVenueState(venueState));
        refreshVenueContent(prepareVenue(venueState));
    }

    /**
     * Applies choices in order of precedence, later steps winning: global then per-venue universe,
     * global then per-venue language, preferred floor, then the user's floor while following.
     * Example: preferredFloor 2, FOLLOW_USER and a user on floor 0 gives floor 0, and
     * preferredFloor is cleared only if the venue accepted 2.
     */
    private VenueState prepareVenue(VenueState venueState) {
        // The global universe is cleared only when this venue accepts it, so a universe a venue
        // rejects stays pending for the next venue.
        if (this.preferredUniverse != null) {
            if (venueState.setUniverse(this.preferredUniverse)) {
                this.preferredUniverse = null;
            }
        }
        // A universe chosen for this specific venue overrides the global one and is consumed.
        if (universeByVenue.containsKey(venueState.getVenue().getId())) {
            venueState.setUniverse(universeByVenue.get(venueState.getVenue().getId()));
            universeByVenue.remove(venueState.getVenue().getId());
        }

        if (this.preferredLanguage != null) {
            venueState.setLanguage(this.preferredLanguage);
        }
        // The per-venue language is not removed, so it is applied again on every entry to this
        // venue.
        if (languageByVenue.containsKey(venueState.getVenue().getId())){
            venueState.setLanguage(languageByVenue.get(venueState.getVenue().getId()));
        }

        if (this.preferredFloor != null) {
            if (venueState.setFloor(this.preferredFloor)) {
                this.preferredFloor = null;
            }
        }

        // While following the user, the user's known floor replaces any floor chosen above.
        if (this.followUserMode != FollowUserMode.NONE) {
            if (userLocation != null && userLocation.getFloor() != null) {
                venueState.setFloor(userLocation.getFloor());
            }
        }

        return venueState;
    }

    private void showRoutes(List<Route> routes) {
        pellatroView.displayRoutes(routes);
    }

    /**
     * Reloads content after a universe change; it reads getFloor().getNumber(), so the state must
     * hold a floor. Unlike a floor reload it clears the drawn layers first and re-announces
     * universe, direction modes and floors.
     */
    private void loadUniverseContent(final VenueState venueState) {
        String venueId = venueState.getVenue().getId();
        String universeId = venueState.getUniverse().getId();
        Double floor = venueState.getFloor().getNumber();

        dataSource.getVenueContent(venueId, universeId, floor, true, false, new GeoJsonApiCallback<VenueContentResponse>() {
            @Override
            public void onSuccess(final VenueContentResponse venueContentResponse) {
                // A null response is dropped without any listener call.
                if (venueContentResponse == null) {
                    return;
                }
                new Handler(Looper.getMainLooper()).post(() -> applyContent(venueState, venueContentResponse));
            }
            @Override
            public void onFailure(final Throwable throwable) {
                Log.e("io.pellatro.map", "Error retrieving venue content : " + (throwable != null ? throwable.getLocalizedMessage() : "Unresolved error"));
                new Handler(Looper.getMainLooper()).post(() -> applyFailure(venueState, throwable));
            }

            private void applyFailure(VenueState venueState, Throwable throwable) {
                // After the error the listeners are still told the current universe, modes and
                // floors, then the floor is announced and set to null and empty content is
                // displayed.
                notifyUniverseChangeError(venueState.getUniverse(), throwable == null ? new Throwable("Unresolved error") : throwable);
                notifyUniverseChange(currentVenueState.getUniverse());
                notifyDirectionModesChange(venueState.getDirectionModes());
                setFloors(venueState.getFloors());
                notifyFloorChange(null);
                currentVenueState.setFloor(null);
                applyLayersAndFeatures(new ArrayList<>(), FeatureCollection.fromFeatures(new ArrayList<>()));
            }

            // Makes this state current and redraws from scratch. notifyFloorChangeFor already ends
            // in an onFloorChange, and the last line sends onFloorChange again.
            private void applyContent(VenueState venueState, VenueContentResponse venueContentResponse) {
                currentVenueState = venueState;
                resetFeatureLayers();
                layers = new ArrayList<>();
                for (Layer layer : venueContentResponse.getLayers()) {
                    // Only layers of type GeoJSON get a style sheet, looked up on the venue state
                    // by the layer's style sheet id; other layers pass through unchanged.
                    if (layer.getType().equals("GeoJSON")) {
                        layer.setStyleSheet(currentVenueState.getStyleSheet(layer.getStyleSheetId()));
                    }
                    layers.add(layer);
                }
                placeFeatures = venueContentResponse.getFeatureCollection();
                notifyFloorChangeFor(currentVenueState.getFloor(), layers, placeFeatures);
                notifyUniverseChange(currentVenueState.getUniverse());
                notifyDirectionModesChange(venueState.getDirectionModes());
                setFloors(venueState.getFloors());
                notifyFloorChange(venueState.getFloor());
            }
        });
    }

    /**
     * Reloads content after a floor change within the current universe; the floor may be null
     * here, the drawn layers are not cleared first, and only floor events follow.
     */
    private void loadFloorContent(final VenueState venueState) {
        String venueId = venueState.getVenue().getId();
        String universeId = venueState.getUniverse().getId();
        Double floor = venueState.getFloor() != null ? venueState.getFloor().getNumber() : null;

        dataSource.getVenueContent(venueId, universeId, floor, true, false, new GeoJsonApiCallback<VenueContentResponse>() {
            @Override
            public void onSuccess(final VenueContentResponse venueContentResponse) {
                if (venueContentResponse == null) {
                    return;
                }
                new Handler(Looper.getMainLooper()).post(() -> applyContent(venueState, venueContentResponse));
            }
            @Override
            public void onFailure(final Throwable throwable) {
                Log.e("io.pellatro.map", "Error retrieving venue content : " + (throwable != null ? throwable.getLocalizedMessage() : "Unresolved error"));
                new Handler(Looper.getMainLooper()).post(() -> applyFailure(venueState, throwable));
            }

            private void applyContent(VenueState venueState, VenueContentResponse venueContentResponse) {
                currentVenueState = venueState;
                layers = new ArrayList<>();
                for (Layer layer : venueContentResponse.getLayers()) {
                    if (layer.getType().equals("GeoJSON")) {
                        layer.setStyleSheet(currentVenueState.getStyleSheet(layer.getStyleSheetId()));
                    }
                    layers.add(layer);
                }
                placeFeatures = venueContentResponse.getFeatureCollection();
                notifyFloorChangeFor(currentVenueState.getFloor(), layers, placeFeatures);
                notifyFloorChange(venueState.getFloor());
            }

            private void applyFailure(VenueState venueState, Throwable throwable) {
                // On failure the floor error is reported, the venue's floor is set to null and
                // empty layers and features are displayed.
                notifyFloorChangeError(venueState.getFloor(), throwable == null ? new Throwable("Unresolved error") : throwable);
                venueState.setFloor(null);
                applyLayersAndFeatures(new ArrayList<>(), FeatureCollection.fromFeatures(new ArrayList<>()));
            }
        });
    }

    /**
     * Cancels any earlier refresh task, schedules a task that refreshes and reposts itself every
     * getRefreshInterval milliseconds, and also refreshes once right away. Example: an interval of
     * 30000 gives fetches now, at 30 s, at 60 s and so on until exitCurrentVenue cancels it.
     */
    private void startVenueRefresh(final Venue venue) {
        if (handler != null && refreshRunnable != null) {
            handler.removeCallbacks(refreshRunnable);
            refreshRunnable = null;
        }
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                refreshVenueMetadata(venue);
                handler.postDelayed(this, pellatroConfiguration.getRefreshInterval());
            }
        };
        handler.postDelayed(refreshRunnable, pellatroConfiguration.getRefreshInterval());
        refreshVenueMetadata(venue);
    }

    /**
     * Background metadata reload for the venue that the refresh task was started for; the reply is
     * applied on the main thread.
     */
    private void refreshVenueMetadata(Venue venue) {
        dataSource.getVenueMetadata(venue.getId(), false, true, new GeoJsonApiCallback<VenueMetadataResponse>() {
            @Override
            public void onSuccess(final VenueMetadataResponse venueMetadataResponse) {
                new Handler(Looper.getMainLooper()).post(() -> applyMetadata(venueMetadataResponse));
            }
            @Override
            public void onFailure(Throwable throwable) {
                Log.e("io.pellatro.map", "Error updating venue " + (throwable != null ? throwable.getLocalizedMessage() : "Unresolved error"));
            }

            private void applyMetadata(VenueMetadataResponse venueMetadataResponse) {
                // If the venue was exited while the request ran, the reply is ignored.
                if (currentVenueState == null) {
                    return;
                }
                if (venueMetadataResponse != null)
                    updateVenueMetadata(currentVenueState, venueMetadataResponse);
                // The reply is applied to whatever venue is current when it lands, then that
                // venue's layers are reloaded for its current universe and floor.
                loadVenueLayers(currentVenueState);
            }
        });
    }

    /**
     * Final step of venue entry: loads the content of the prepared universe and floor, and on the
     * main thread either commits the venue as current, reports an exit when another venue was
     * requested meanwhile, or commits it with an entry error.
     */
    private void refreshVenueContent(final VenueState venueState) {
        String venueId = venueState.getVenue().getId();
        String universeId = venueState.getUniverse().getId();
        Double floor = venueState.getFloor() != null ? venueState.getFloor().getNumber() : null;
        dataSource.getVenueContent(venueId, universeId, floor, true, false, new GeoJsonApiCallback<VenueContentResponse>() {
            @Override
            public void onSuccess(final VenueContentResponse venueContentResponse) {
                new Handler(Looper.getMainLooper()).post(() -> applyContent(venueContentResponse, venueState));
            }
            @Override
            public void onFailure(final Throwable throwable) {
                Log.e("io.pellatro.map", "Error retrieving venue content : " + (throwable != null ? throwable.getLocalizedMessage() : "Unresolved error"));
                new Handler(Looper.getMainLooper()).post(() -> applyFailure(venueState, throwable));
            }

            // Even on failure the venue becomes current and its footprint is hidden, but no
            // refresh task is started and the floor is cleared after the error is reported.
            private void applyFailure(VenueState venueState, Throwable throwable) {
                currentVenueState = venueState;
                // Marking the venue as loaded is what makes applyHiddenFeatures hide its footprint
                // on the next line.
                loadedVenues.put(currentVenueState.getVenue().getId(), true);
                pellatroView.setPlacesLanguage(venueState.getLanguage());
                applyHiddenFeatures(venuesFeatures, loadedVenues);

                notifyVenueEnterError(venueState.getVenue(), throwable != null ? throwable : new Throwable("Unresolved error"));
                notifyUniversesChange(venueState.getUniverses());
                notifyUniverseChange(venueState.getUniverse());
                notifyDirectionModesChange(venueState.getDirectionModes());
                setFloors(venueState.getFloors());
                notifyFloorChange(null);
                venueState.setFloor(null);
                notifyLanguageChange(venueState.getLanguage());
            }

            // A null response returns before the pending check, so neither entry nor exit is
            // announced for it.
            private void applyContent(VenueContentResponse venueContentResponse, VenueState venueState) {
                if (venueContentResponse == null) {
                    return;
                }

                if (pendingVenueId != null && pendingVenueId.equals(venueState.getVenue().getId())) {
                    // The venue being entered is still the requested one
                    pendingVenueId = null;
                    // Example: entering A and then panning to B sets pendingVenueId to B, so A's
                    // late reply falls to the else branch below and A never becomes current.
                    currentVenueState = venueState;
                    layers = new ArrayList<>();
                    for (Layer layer : venueContentResponse.getLayers()) {
                        if (layer.getType().equals("GeoJSON")) {
                            layer.setStyleSheet(currentVenueState.getStyleSheet(layer.getStyleSheetId()));
                        }
                        layers.add(layer);
                    }
                    placeFeatures = venueContentResponse.getFeatureCollection();
                    // Done before applyHiddenFeatures so this venue's footprint is hidden as its
                    // content appears.
                    loadedVenues.put(currentVenueState.getVenue().getId(), true);
                    pellatroView.setPlacesLanguage(venueState.getLanguage());
                    applyHiddenFeatures(venuesFeatures, loadedVenues);

                    notifyFloorChangeFor(currentVenueState.getFloor(), layers, placeFeatures);

                    // The refresh task starts before onVenueEnter listeners run, and the events
                    // after it follow a fixed order: enter, universes, universe, direction modes,
                    // floors, floor, language.
                    startVenueRefresh(currentVenueState.getVenue());
                    notifyVenueEnter(venueState.getVenue());
                    notifyUniversesChange(venueState.getUniverses());
                    notifyUniverseChange(venueState.getUniverse());
                    notifyDirectionModesChange(venueState.getDirectionModes());
                    setFloors(venueState.getFloors());
                    notifyFloorChange(venueState.getFloor());
                    notifyLanguageChange(venueState.getLanguage());

                } else {
                    // The reply is for a venue no longer requested; listeners get onVenueExit for
                    // it although it was never made current.
                    notifyVenueExit(venueState.getVenue());
                }
            }
        });
    }

    private void notifyVenueEnter(Venue venue) {
        for (OnVenueEnterListener listener : venueEnterListeners) {
            listener.onVenueEnter(venue);
        }
    }

    /**
     * Requires a current venue. It nulls currentVenueState first so getters called from listeners
     * already report no venue, unhides the venue's footprint, clears layers and places, announces
     * a null floor, no floors and no universes, and sends onVenueExit last.
     */
    private void clearVenue() {
        VenueState venueState = currentVenueState;
        currentVenueState = null;
        placeFeatures = null;
        layers = null;
        // Removing the id is what lets applyHiddenFeatures show the venue footprint again.
        loadedVenues.remove(venueState.getVenue().getId());
        applyHiddenFeatures(venuesFeatures, loadedVenues);
        resetFeatureLayers();
        notifyFloorChange(null);
        setFloors(new ArrayList<>());
        notifyUniversesChange(new ArrayList<>());
        notifyVenueExit(venueState.getVenue());
    }

    private void notifyVenueExit(Venue venue) {
        for (OnVenueExitListener listener : venueExitListeners) {
            listener.onVenueExit(venue);
        }
    }

    private void enterVenueState(VenueState venueState) {
        notifyVenueWillEnterListeners(venueState.getVenue());
    }

    private void notifyVenueEnterError(Venue venue, Throwable throwable) {
        for (OnVenueEnterListener listener : venueEnterListeners) {
            listener.onVenueEnterError(venue, throwable);
        }
    }

    private VenueState getVenueState(String id) {
        return venueStates.get(id);
    }

    /**
     * Type 0 is the value this class uses for clicks that carry no preview; delivery is posted to
     * the main looper.
     */
    void fireClickAt(LatLngFloor position, boolean longClick) {
        ClickEvent.Builder eventBuilder = new ClickEvent.Builder();
        ClickEvent clickEvent = eventBuilder.setLatLngFloor(position)
                .setEventType(0)
                .build();
        new Handler(Looper.getMainLooper()).post(() -> notifyClick(longClick, clickEvent));

    }

    private void notifyClick(boolean longClick, ClickEvent clickEvent) {
        if (longClick) {
            for (OnLongClickListener listener : longClickListeners) {
                listener.onLongClickEvent(clickEvent);
            }
        } else {
            for (OnClickListener listener : clickListeners) {
                listener.onClickEvent(clickEvent);
            }
        }
    }

    /**
     * Builds a venue preview from the clicked venue feature and delivers it on the calling thread.
     * The feature must carry default-center, default-zoom, default-floor, default-bearing and
     * default-pitch, since each is read without a null check.
     */
    void fireVenueClick(LatLngFloor position, Feature feature, boolean longClick) {
        String id = feature.getStringProperty("_id");
        // getLanguage returns the current venue's language or, outside a venue, the preferred one;
        // if no title exists in that language the plain title is used.
        String title = feature.getStringProperty("title_" + getLanguage());
        if (title == null) {
            title = feature.getStringProperty("title");
        }
        String iconUrl = feature.getStringProperty("icon-url");
        JsonObject defaultCenterJson = feature.getProperty("default-center").getAsJsonObject();
        LatLng defaultCenter = new LatLng(defaultCenterJson.get("latitude").getAsDouble(), defaultCenterJson.get("longitude").getAsDouble());
        Double defaultZoom = feature.getNumberProperty("default-zoom").doubleValue();
        Double defaultFloor = feature.getNumberProperty("default-floor").doubleValue();
        Double defaultBearing = feature.getNumberProperty("default-bearing").doubleValue();
        Double defaultPitch = feature.getNumberProperty("default-pitch").doubleValue();

        ClickEvent.Builder eventBuilder = new ClickEvent.Builder();
        ClickEvent clickEvent = eventBuilder.setLatLngFloor(position)
                .setEventType(2)
                .setVenuePreview(new VenuePreview(id, title, iconUrl, defaultCenter, defaultZoom, defaultBearing, defaultFloor, defaultPitch, pellatroApi))
                .build();
        // Unlike fireClickAt, listeners are called directly on the calling thread.
        if (longClick) {
            for (OnLongClickListener listener : longClickListeners) {
                listener.onLongClickEvent(clickEvent);
            }
        } else {
            for (OnClickListener listener : clickListeners) {
                listener.onClickEvent(clickEvent);
            }
        }
    }

    /**
     * Sorts the caller's list in place and reports only the first feature, so the list must not be
     * empty.
     */
    void firePlaceClick(LatLngFloor position, List<Feature> features, boolean longClick) {
        // Custom order first, then the place order; features without any order come last
        Collections.sort(features, (a, b) -> {
            Integer aOrder = a.hasNonNullValueForProperty(PellatroConstants.customName("order")) ?
                    a.getNumberProperty(PellatroConstants.customName("order")).intValue() :
                    null;
            if (aOrder == null) {
                aOrder = a.hasNonNullValueForProperty("order") ?
                        a.getNumberProperty("order").intValue() :
                        null;
            }

            Integer bOrder = b.hasNonNullValueForProperty(PellatroConstants.customName("order")) ?
                    b.getNumberProperty(PellatroConstants.customName("order")).intValue() :
                    null;
            if (bOrder == null) {
                bOrder = b.hasNonNullValueForProperty("order") ?
                        b.getNumberProperty("order").intValue() :
                        null;
            }
            // Features with no order sort as 1000. Example: custom order 2, plain order 5 and no
            // order give keys 2, 5 and 1000, so the first is reported; promoted places get their
            // promotion index as custom order and so usually win.
            aOrder = aOrder != null ? aOrder : 1000;
            bOrder = bOrder != null ? bOrder : 1000;

            // Subtraction gives the usual ascending comparator; equal keys keep their input order
            // because Collections.sort is stable.
            return aOrder - bOrder;
        });
        Feature featureToUse = features.get(0);
        String id = featureToUse.getStringProperty("_id");
        String title = featureToUse.getStringProperty("title_" + getLanguage());
        if (title == null) {
            title = featureToUse.getStringProperty("title");
        }
        String subtitle = featureToUse.getStringProperty("subtitle_" + getLanguage());
        if (subtitle == null) {
            subtitle = featureToUse.getStringProperty("subtitle");
        }
        // The preview center comes from default-center and the feature's floor property, which may
        // be null.
        String iconUrl = featureToUse.getStringProperty("icon-url");
        Double centerLat = featureToUse.getProperty("default-center").getAsJsonObject().get("latitude").getAsDouble();
        Double centerLng = featureToUse.getProperty("default-center").getAsJsonObject().get("longitude").getAsDouble();
        Double centerFloor = featureToUse.hasNonNullValueForProperty("floor") ?
                featureToUse.getNumberProperty("floor").doubleValue() :
                null;
        LatLngFloor center = new LatLngFloor(centerLat, centerLng, centerFloor);

        ClickEvent.Builder eventBuilder = new ClickEvent.Builder();
        // Type 1 marks a place click; the preview uses a fixed zoom of 18.
        ClickEvent clickEvent = eventBuilder.setLatLngFloor(position)
                .setEventType(1)
                .setPlacePreview(new PlacePreview(id, title, subtitle, iconUrl, center, 18., pellatroApi))
                .build();
        if (longClick) {
            for (OnLongClickListener listener : longClickListeners) {
                listener.onLongClickEvent(clickEvent);
            }
        } else {
            for (OnClickListener listener : clickListeners) {
                listener.onClickEvent(clickEvent);
            }
        }
    }

    /**
     * Unknown ids are ignored. Direction start and end markers raise no marker-click event, and a
     * route connector marker switches the map to the floor it points to, which also turns follow
     * mode off.
     */
    void onMarkerTapped(String id) {
        Marker marker = markersById.get(id);
        if (marker == null) {
            return;
        }
        if (marker instanceof UserMarker && !directionMarkers.contains(marker)) {
            new Handler(Looper.getMainLooper()).post(() -> notifyMarkerClick(marker));
        }

        if (marker instanceof RouteMarker) {
            setFloorInternal(((RouteMarker) marker).getTargetFloor(), true);
        }
    }

    private void notifyMarkerClick(Marker marker) {
        for (OnMarkerClickListener listener : markerClickListeners) {
            listener.onMarkerClick(marker);
        }
    }

    /**
     * Outside a venue a new empty list is returned, never null.
     */
    @Override
    public List<DirectionMode> getDirectionModes() {
        if (currentVenueState != null) {
            return currentVenueState.getDirectionModes();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Each addMarker overload registers the marker first and draws it only if it has no floor or
     * is on the current floor; a marker for another floor stays registered and appears when
     * notifyFloorChanged redraws markers.
     */
    @Override
    public Marker addMarker(LatLngFloor latLng) {
        UserMarker.Builder userMarkerBuilder = new UserMarker.Builder();
        Marker marker = userMarkerBuilder.setLatLngFloor(latLng).build();
        markersById.put(marker.getUuid(), marker);
        showMarkerOnFloor(marker);
        return marker;
    }

    @Override
    public Marker addMarker(LatLngFloor latLng, String iconName) {
        Marker marker = new UserMarker.Builder().setLatLngFloor(latLng).setIconName(iconName).build();
        markersById.put(marker.getUuid(), marker);
        showMarkerOnFloor(marker);
        return marker;
    }

    @Override
    public Marker addMarker(Place place) {
        // The place is turned into a preview in the current language at the moment of the call.
        Marker marker = new UserMarker.Builder().setPlacePreview(new PlacePreview(place, getLanguage(), pellatroApi)).build();
        markersById.put(marker.getUuid(), marker);
        showMarkerOnFloor(marker);
        return marker;
    }

    @Override
    public Marker addMarker(Place place, String iconName) {
        Marker marker = new UserMarker.Builder().setIconName(iconName).setPlacePreview(new PlacePreview(place, getLanguage(), pellatroApi)).build();
        markersById.put(marker.getUuid(), marker);
        showMarkerOnFloor(marker);
        return marker;
    }

    /**
     * A floorless marker is shown on every floor.
     */
    private void showMarkerOnFloor(Marker marker) {
        if (marker.getLatLngFloor().getFloor() == null || Floor.areSameFloor(marker.getLatLngFloor().getFloor(), getFloor())) {
            pellatroView.addMarker(marker);
        }
    }

    @Override
    public Marker addMarker(PlacePreview place) {
        Marker marker = new UserMarker.Builder().setPlacePreview(place).build();
        markersById.put(marker.getUuid(), marker);
        showMarkerOnFloor(marker);
        return marker;
    }

    @Override
    public Marker addMarker(PlacePreview place, String iconName) {
        Marker marker = new UserMarker.Builder().setIconName(iconName).setPlacePreview(place).build();
        markersById.put(marker.getUuid(), marker);
        showMarkerOnFloor(marker);
        return marker;
    }

    /**
     * Markers are created on the main thread, one per place, and the callback receives them; if
     * the places cannot be fetched the callback still fires, with an empty list.
     */
    @Override
    public void addMarkers(Placelist placelist, final PellatroMap.OnMarkersAdded callback) {
        final List<Marker> markers = new ArrayList<>();
        pellatroApi.getPlacesForPlacelist(placelist.getId(), new ApiCallback<List<Place>>() {
            @Override
            public void onSuccess(final List<Place> places) {
                new Handler(Looper.getMainLooper()).post(() -> addMarkersFrom(places, markers, callback));
            }
            @Override
            public void onFailure(Throwable throwable) {
                new Handler(Looper.getMainLooper()).post(() -> notifyAdded(callback, markers));
            }

            private void addMarkersFrom(List<Place> places, List<Marker> markers, PellatroMap.OnMarkersAdded callback) {
                for (Place place : places) {
                    markers.add(addMarker(place));
                }
                callback.getMarkersAsync(markers);
            }

            private void notifyAdded(PellatroMap.OnMarkersAdded callback, List<Marker> markers) {
                callback.getMarkersAsync(markers);
            }
        });
    }

    /**
     * Same flow as addMarkers, with the icon name given to each marker.
     */
    @Override
    public void addMarker(Placelist placelist, String iconName, final PellatroMap.OnMarkersAdded callback) {
        final List<Marker> markers = new ArrayList<>();
        pellatroApi.getPlacesForPlacelist(placelist.getId(), new ApiCallback<List<Place>>() {
            @Override
            public void onSuccess(final List<Place> places) {
                new Handler(Looper.getMainLooper()).post(() -> addMarkersFrom(places, markers, iconName, callback));
            }
            @Override
            public void onFailure(Throwable throwable) {
                new Handler(Looper.getMainLooper()).post(() -> notifyAdded(callback, markers));
            }

            private void addMarkersFrom(List<Place> places, List<Marker> markers, String iconName, PellatroMap.OnMarkersAdded callback) {
                for (Place place : places) {
                    markers.add(addMarker(place, iconName));
                }
                callback.getMarkersAsync(markers);
            }

            private void notifyAdded(PellatroMap.OnMarkersAdded callback, List<Marker> markers) {
                callback.getMarkersAsync(markers);
            }
        });
    }

    @Override
    public List<Universe> getUniverses() {
        if (currentVenueState != null) {
            return currentVenueState.getUniverses();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Returns the stored list itself, as last passed to setFloors.
     */
    @Override
    public List<Floor> getFloors() {
        return this.floors;
    }

    @Override
    public void setFloor(Double floor) {
        setFloorInternal(floor, true);
    }

    /**
     * Inside a venue the new floor is loaded only when the venue state reports true from setFloor;
     * outside a venue the value becomes preferredFloor for the next entry. User-driven calls pass
     * true to stop following, location-driven calls pass false so following continues.
     */
    private void setFloorInternal(Double floor, boolean resetFollowMode) {
        if (currentVenueState != null) {
            if (currentVenueState.setFloor(floor)) {
                notifyFloorWillChange(currentVenueState.getFloor());
                loadFloorContent(currentVenueState);
            }
        } else {
            preferredFloor = floor;
        }
        // setFollowUserMode returns at once without a user location, so follow mode is then left
        // as it was.
        if (resetFollowMode) {
            setFollowUserMode(FollowUserMode.NONE);
        }
    }

    /**
     * Does nothing, not even notify, while no user location is known. The follow modes also move
     * the map to the user's floor when it is known and differs, passing false so that step does
     * not reset the mode just set; listeners are notified even if the mode was already set.
     */
    @Override
    public void setFollowUserMode(FollowUserMode followUserMode) {
        if (userLocation == null) {
            return;
        }
        this.followUserMode = followUserMode;

        switch (followUserMode) {
            case NONE:
                // NONE calls the view's followUserLocation method as it stands.
                pellatroView.followUserLocation();
                break;
            case FOLLOW_USER:
                pellatroView.followUserNorth();
                if (!Floor.areSameFloor(userLocation.getFloor(), getFloor()) && userLocation.getFloor() != null) {
                    setFloorInternal(userLocation.getFloor(), false);
                }
                break;
            case FOLLOW_USER_AND_HEADING:
                pellatroView.followUserCompass();
                if (!Floor.areSameFloor(userLocation.getFloor(), getFloor()) && userLocation.getFloor() != null) {
                    setFloorInternal(userLocation.getFloor(), false);
                }
                break;
            default:
                break;
        }
        for(OnFollowUserModeChangeListener listener : followUserModeListeners) {
            listener.onFollowUserModeChange(followUserMode);
        }
    }

    /**
     * Displays content first, then redraws everything that depends on the floor on top of it.
     */
    private void notifyFloorChangeFor(Floor floor, List<Layer> layers, FeatureCollection placeFeatures) {
        applyLayersAndFeatures(layers, placeFeatures);
        notifyFloorChanged(floor);
    }

    /**
     * Used when only promotion changed: both passes mutate the collection in place, then only the
     * features are replaced in the view.
     */
    private void applyFeatures(FeatureCollection placeFeatures) {
        applyPromotedPlaces(placeFeatures, invisiblePromotedPlaces, promotedPlaceIds);
        applyPlaceStyles(placeFeatures, placeStyles);
        pellatroView.replaceFeatures(placeFeatures);
    }

    /**
     * Same passes as applyFeatures, but the view redraws the layers too; used on content loads and
     * style changes. Promotion runs first so styles also reach the features it builds.
     */
    private void applyLayersAndFeatures(List<Layer> layers, FeatureCollection placeFeatures) {
        applyPromotedPlaces(placeFeatures, invisiblePromotedPlaces, promotedPlaceIds);
        applyPlaceStyles(placeFeatures, placeStyles);
        pellatroView.displayLayers(layers, placeFeatures);
    }

    /**
     * Redraws markers for the current floor, restyles the user location against it, filters
     * direction routes and navigation geometry to the given floor, then fires onFloorChange.
     */
    private void notifyFloorChanged(Floor floor) {
        List<Marker> markers = new ArrayList<>(markersById.values());
        replaceMarkers(markers);
        updateLocationFloor(userLocation, getFloor() != null ? getFloor().getNumber() : null);
        showDirectionForFloor(direction, floor != null ? floor.getNumber() : null);
        showNavigationForFloor(navigation, floor != null ? floor.getNumber() : null);
        notifyFloorChange(floor);
    }

    /**
     * Clearing first removes markers of the previous floor before the current floor's markers are
     * added back.
     */
    private void replaceMarkers(List<Marker> markers) {
        pellatroView.clearMarkers();
        updateMarkers(markers);
    }

    /**
     * Keeps markers with no floor or on the current floor; Floor.areSameFloor is compared against
     * getFloor, which is null outside a venue.
     */
    private void updateMarkers(List<Marker> markers) {
        List<Marker> toShow = new ArrayList<>();
        for (Marker marker : markers) {
            if (marker.getLatLngFloor().getFloor() == null || Floor.areSameFloor(marker.getLatLngFloor().getFloor(), getFloor())) {
                toShow.add(marker);
            }
        }
        pellatroView.addMarkers(toShow);
    }


    /**
     * No copy is made, so listeners receive the venue state's own list.
     */
    private void notifyDirectionModesChange(List<DirectionMode> modes) {
        for (OnDirectionModesChangeListener listener : directionModesListeners)
            listener.onDirectionModesChange(modes);
    }

    /**
     * Does nothing without an active direction.
     */
    private void showDirectionForFloor(Direction direction, Double floor) {
        if (direction == null) {
            return;
        }
        showDirectionRoutesForFloor(direction, floor);
    }

    /**
     * A route with no floor is shown on every floor; others need an exact Double match. Example:
     * routes on floors 0, 1 and none with floor 1 shows the second and third; a null floor shows
     * only floorless routes.
     */
    private void showDirectionRoutesForFloor(Direction direction, Double floor) {
        List<Route> routes = new ArrayList<>();
        for (Route route : direction.getRoutes()) {
            if (route.getFloor() == null || route.getFloor().equals(floor)) {
                routes.add(route);
            }
        }
        showRoutes(routes);
    }

    /**
     * Navigation geometry uses the same floor rule as direction routes, applied to the
     * navigation's route-to-feature map.
     */
    private void showNavigationForFloor(Navigation navigation, Double floor) {
        if (navigation == null) {
            return;
        }
        List<Feature> features = new ArrayList<>();
        for (Map.Entry<Route, Feature> e : navigation.routeFeatures.entrySet()) {
            if (e.getKey().getFloor() == null || e.getKey().getFloor().equals(floor)) {
                features.add(e.getValue());
            }
        }
        pellatroView.displayGeometry(features);
    }

    /**
     * Outside a venue the universe is kept as preferredUniverse for the next entry.
     */
    @Override
    public void setUniverse(Universe universe) {
        if (currentVenueState != null) {
            setUniverseForVenue(universe, currentVenueState.getVenue());
        } else {
            preferredUniverse = universe;
        }
    }

    @Override
    public Universe getUniverse() {
        return currentVenueState != null ? currentVenueState.getUniverse() : null;
    }

    /**
     * Null both outside a venue and when the venue has no floor selected.
     */
    @Override
    public Double getFloorNumber() {
        Floor floor = getFloor();
        if (floor == null) {
            return null;
        }
        return floor.getNumber();
    }

    /**
     * With metadata, the current venue is exited and all venue caches are emptied, so the next
     * entry refetches metadata. Without metadata, after the venue list returns every cached
     * venue's metadata is reloaded and refreshSuccess fires once all replies, failed ones
     * included, are counted.
     */
    @Override
    public void refresh(boolean includeMetadata, final OnRefreshListener refreshListener) {
        if (includeMetadata) {
            if (currentVenueState != null) {
                exitCurrentVenue();
            }
            venueRegistry.clear();
            venuesById.clear();
            venueStates.clear();
        }
        // Dereferences initialOptions, which applyInitialOptions sets once the initial target is
        // loaded.
        dataSource.getVenuesGeojson(initialOptions.venuesFilter, includeMetadata, true, new GeoJsonApiCallback<VenuesResponse>() {
            @Override
            public void onSuccess(final VenuesResponse venuesResponse) {
                new Handler(Looper.getMainLooper()).post(() -> applyVenues(venuesResponse));

                // The success listener does not wait for applyVenues, which is only posted above.
                if (!includeMetadata) {
                    AtomicInteger replies = new AtomicInteger(0);
                    // Snapshot of the number of cached venues at reply time; replies are counted
                    // against it. Example: 3 venues, one failing, still reach 3 replies and one
                    // refreshSuccess.
                    int total = venueStates.values().size();
                    // With no cached venues the loop is empty, so success is reported here.
                    if (total == 0) {
                        refreshListener.refreshSuccess();
                    }

                    for (final VenueState venueState : venueStates.values()) {
                        dataSource.getVenueMetadata(venueState.getVenue().getId(), false, true, new GeoJsonApiCallback<VenueMetadataResponse>() {
                            @Override
                            public void onSuccess(final VenueMetadataResponse venueMetadataResponse) {
                                new Handler(Looper.getMainLooper()).post(() -> applyMetadata(venueMetadataResponse, venueState, replies, total, refreshListener));
                            }
                            @Override
                            public void onFailure(Throwable throwable) {
                                Log.e("io.pellatro.map", "Error fetching venue metadat : " + (throwable != null ? throwable.getLocalizedMessage() : "Unresolved error"));
                                // Failures are counted on the reply thread and success replies on
                                // the main thread, so the counter is an AtomicInteger;
                                // refreshSuccess may be called on either thread.
                                if (replies.incrementAndGet() == total) {
                                    refreshListener.refreshSuccess();
                                }
                            }
                            private void applyMetadata(VenueMetadataResponse venueMetadataResponse, VenueState venueState, AtomicInteger replies, int total, OnRefreshListener refreshListener) {
                                if (venueMetadataResponse != null) {
                                    updateVenueMetadata(venueState, venueMetadataResponse);
                                }
                                if (replies.incrementAndGet() == total) {
                                    refreshListener.refreshSuccess();
                                }
                            }
                        });

                    }
                } else {
                    // With metadata the venues were already exited and cleared, so there is
                    // nothing left to wait for.
                    refreshListener.refreshSuccess();
                }
            }
            @Override
            public void onFailure(Throwable throwable) {
                refreshListener.refreshFailure(throwable);
            }

            // Swaps in the new venue list and icons, reapplies hidden flags to it and reruns
            // camera-idle handling so the venue under the camera is chosen again.
            private void applyVenues(VenuesResponse venuesResponse) {
                if (venuesResponse != null) {
                    venuesFeatures = venuesResponse.getFeatureCollection();
                    pellatroIcons = venuesResponse.getPellatroIcons();
                    updateVenueFloors(pellatroIcons);
                    applyHiddenFeatures(venuesFeatures, loadedVenues);
                    pellatroView.cameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    /**
     * Acts only when the venue and universe match the current ones, and then does a full refresh
     * with metadata; otherwise the listener is not called.
     */
    @Override
    public void refresh(Venue venue, Universe universe, OnRefreshListener refreshListener) {
       if (currentVenueState != null && currentVenueState.getVenue().getId().equals(venue.getId()) && currentVenueState.getUniverse().equals(universe)) {
           refresh(true, refreshListener);
       }
    }

    @Override
    public void setDirection(Direction direction) {
        setDirection(direction, new DirectionOptions.Builder().build());
    }

    /**
     * Replaces any previous direction, optionally centers on the start at zoom 18 over 500 ms,
     * adds start, end and connector markers, and draws routes at once only when no floor change
     * will draw them. The direction must have at least one route, and the first and last routes
     * need non-empty paths.
     */
    @Override
    public void setDirection(Direction direction, DirectionOptions directionOptions) {
        if (this.direction != null) {
            removeDirection();
        }
        this.direction = direction;
        Route firstRoute = direction.getRoutes().get(0);

        Double firstRouteFloor = firstRoute.getFloor();
        LatLngFloor firstRouteLatLngFloor = new LatLngFloor(firstRoute.getPath().get(0), firstRouteFloor);

        // Becomes true when no floor switch happens here, meaning the routes will not be redrawn
        // by notifyFloorChanged and must be drawn below.
        boolean floorUnchanged = false;
        if (directionOptions.isCenterOnStart()) {
            // Switching floors also turns follow mode off, since setFloorInternal receives true.
            pellatroView.moveCamera(firstRouteLatLngFloor, 18.0, 500);
            if (!Floor.areSameFloor(firstRouteFloor, getFloor())) {
                setFloorInternal(firstRouteFloor, true);
            } else {
                floorUnchanged = true;
            }
        } else {
            floorUnchanged = true;
        }

        if (directionOptions.isDisplayEndMarker()) {
            Route lastRoute = direction.getRoutes().get(direction.getRoutes().size() - 1);
            LatLng lastLatLng = lastRoute.getPath().get(lastRoute.getPath().size() - 1);
            LatLngFloor endLatLngFloor = new LatLngFloor(lastLatLng, lastRoute.getFloor());
            // Start and end markers are ordinary user markers tracked in directionMarkers so
            // removeDirection can delete them.
            directionMarkers.add(addMarker(endLatLngFloor, directionOptions.getEndMarkerIconName()));
        }

        if (directionOptions.isDisplayStartMarker()) {
            directionMarkers.add(addMarker(firstRouteLatLngFloor, directionOptions.getStartMarkerIconName()));
        }

        // Adds connector markers at floor transitions of every route.
        showDirectionRoutes(direction);

        // Example: first route on floor 1 while the map shows floor 0 with centering on: the floor
        // switch loads floor 1 and notifyFloorChanged draws the routes, so this is skipped.
        // Without centering and on floor 0, routes wait for the next floor change.
        if (firstRouteFloor == null || (Floor.areSameFloor(firstRouteFloor, getFloor()) && floorUnchanged)) {
            showDirectionForFloor(direction, getFloor() == null ? null : getFloor().getNumber());
        }
    }


    /**
     * Runs showRouteMarkers for each route, which adds connector markers only at floor
     * transitions.
     */
    private void showDirectionRoutes(Direction direction) {
        for (Route route : direction.getRoutes()) {
            showRouteMarkers(route);
        }
    }

    /**
     * A route with a different fromFloor gets a marker at its first point leading back, and one
     * with a different toFloor gets a marker at its last point leading onward, unless the route's
     * start or end flag is set. Example: route on 1.0 from 0.0 with connector type X gives icon
     * name "false-0.0-true-X" and a marker that switches to floor 0.0 when tapped.
     */
    private void showRouteMarkers(Route route) {
        // Marker at the start of the route, leading back to the previous floor
        if (route.getFromFloor() != null && !route.getFromFloor().equals(route.getFloor()) && !route.getStart()) {
            if (route.getFromFloor() == null || route.getFloor() == null) {
                return;
            }
            LatLngFloor latLngFloor = new LatLngFloor(route.getPath().get(0), route.getFloor());
            // True when the connector leads upward; it picks the icon variant.
            boolean isTopRoute = route.getFromFloor() < route.getFloor();
            // The icon name includes every input of the drawn bitmap, so connectors that look the
            // same share one style image name.
            String iconName = "false-" + route.getFromFloor() + "-" + isTopRoute + "-" + route.getConnectorTypeFrom();
            Bitmap routeIcon = RouteIcons.createConnectorIcon(context, false, route.getFromFloor(), isTopRoute, route.getConnectorTypeFrom());
            addDirectionMarker(latLngFloor, iconName, routeIcon, route.getFromFloor());
        }

        // Marker at the end of the route, leading to the next floor
        if (route.getToFloor() != null && !route.getToFloor().equals(route.getFloor()) && !route.getEnd()) {
            if (route.getToFloor() == null || route.getFloor() == null) {
                return;
            }
            LatLngFloor latLngFloor = new LatLngFloor(route.getPath().get(route.getPath().size() - 1), route.getFloor());
            boolean isTopRoute = route.getFloor() < route.getToFloor();
            String iconName = "true-" + route.getToFloor() + "-" + isTopRoute + "-" + route.getConnectorTypeTo();
            Bitmap routeIcon = RouteIcons.createConnectorIcon(context, true, route.getToFloor(), isTopRoute, route.getConnectorTypeTo());
            addDirectionMarker(latLngFloor, iconName, routeIcon, route.getToFloor());
        }
    }

    /**
     * The marker is registered right away, so a floor change can draw it, while the bitmap is
     * added to the style on the main thread before the marker is shown there.
     */
    private Marker addDirectionMarker(LatLngFloor latLngFloor, String iconName, Bitmap iconBitmap, Double floor) {
        Marker marker = new RouteMarker.Builder().setLatLngFloor(latLngFloor).setIconName(iconName).setTargetFloor(floor).build();
        markersById.put(marker.getUuid(), marker);
        new Handler(Looper.getMainLooper()).post(() -> showDirectionMarkerView(iconName, iconBitmap, marker));
        return marker;
    }

    private void showDirectionMarkerView(String iconName, Bitmap iconBitmap, Marker marker) {
        pellatroView.addStyleImage(iconName, iconBitmap);
        showMarkerOnFloor(marker);
    }

    /**
     * Removes the direction's start and end markers, then every route connector marker, then the
     * drawn routes; navigation geometry is left for stopNavigation.
     */
    @Override
    public void removeDirection() {
        for (Marker marker : directionMarkers) {
            removeMarker(marker);
        }
        directionMarkers.clear();
        // Connector markers are not kept in directionMarkers, so they are found by type in
        // markersById.
        removeDirectionMarkers();
        pellatroView.clearRoutes();
        direction = null;
    }

    /**
     * Markers are collected first because removeMarker removes from markersById, which cannot
     * change while its entries are iterated.
     */
    private void removeDirectionMarkers() {
        List<Marker> markers = new ArrayList<>();
        for (Map.Entry<String, Marker> entry : markersById.entrySet()) {
            if (entry.getValue() instanceof RouteMarker) {
                markers.add(entry.getValue());
            }
        }
        for (Marker marker : markers) {
            removeMarker(marker);
        }
    }

    /**
     * Throws synchronously unless the user's floor is known. Any running navigation is stopped
     * before the request. The navigation is stored with its listener and drawn on the main thread.
     */
    @Override
    public void startNavigation(DirectionPoint destination, DirectionMode mode, DirectionOptions options, OnNavigationUpdateListener listener) throws NavigationException {
        if (userLocation == null || userLocation.getFloor() == null) {
            throw new NavigationException();
        }

        if (navigation != null) {
            this.stopNavigation();
        }

        // navigationWillStart runs synchronously before the direction request is sent.
        listener.navigationWillStart();
        LatLngFloor latLngFloor = new LatLngFloor(userLocation.getLatitude(), userLocation.getLongitude(),  userLocation.getFloor());
        // The direction is computed from the user's last known position and floor; the reply is
        // handed to the main thread by startNavigationUpdates.
        PellatroApiFactory.getApi(pellatroConfiguration).getDirection(latLngFloor, destination, mode, new ApiCallback<Direction>() {
            @Override
            public void onSuccess(Direction direction) {
                MapController.this.startNavigationUpdates(new Navigation(direction, destination, options, mode), listener);
            }
            @Override
            public void onFailure(Throwable throwable) {
                listener.navigationDidFail(throwable);
            }
        });
    }

    /**
     * Same flow as the mode-based overload, but the navigation keeps the mode reported by the
     * returned direction, which a later recompute reuses.
     */
    @Override
    public void startNavigation(DirectionPoint destination, boolean accessible, DirectionOptions options, OnNavigationUpdateListener listener) throws NavigationException {
        if (userLocation == null || userLocation.getFloor() == null) {
            throw new NavigationException();
        }

        if (navigation != null) {
            this.stopNavigation();
        }

        listener.navigationWillStart();
        LatLngFloor latLngFloor = new LatLngFloor(userLocation.getLatitude(), userLocation.getLongitude(),  userLocation.getFloor());
        PellatroApiFactory.getApi(pellatroConfiguration).getDirection(latLngFloor, destination, accessible, new ApiCallback<Direction>() {
            @Override
            public void onSuccess(Direction direction) {
                MapController.this.startNavigationUpdates(new Navigation(direction, destination, options, direction.getMode()), listener);
            }
            @Override
            public void onFailure(Throwable throwable) {
                listener.navigationDidFail(throwable);
            }
        });
    }

    /**
     * Direction replies can arrive off the main thread, so starting the navigation is posted to
     * the main looper.
     */
    private void startNavigationUpdates(Navigation navigation, OnNavigationUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> onNavigationStarted(listener, navigation));
    }

    /**
     * Stores the navigation and listener before drawing, so the replayed location below is snapped
     * to the new route and measured by the new listener before navigationDidStart.
     */
    private void onNavigationStarted(OnNavigationUpdateListener listener, Navigation navigation) {
        this.navigation = navigation;
        navigationListener = listener;
        setDirection(navigation.direction, navigation.options);
        // Replays the last user location to produce the first snapped position and NavigationInfo
        // without waiting for the provider.
        onIndoorLocationChange(userLocation);
        listener.navigationDidStart();
    }

    /**
     * Clears the navigation first so later location updates are pushed raw, then replaces the
     * snapped marker with the raw location and removes the direction and its geometry.
     */
    @Override
    public void stopNavigation() {
        this.navigation = null;
        this.navigationListener = null;
        resetNavigationMarkers();
        this.removeDirection();
        pellatroView.clearNavigationGeometry();
    }

    /**
     * Pushes the raw last location to the view, replacing a position that had been snapped to the
     * route.
     */
    private void resetNavigationMarkers() {
        if (userLocation != null) {
            pellatroView.pushLocation(userLocation);
        }
    }

    /**
     * Remaining distance is the direction's total distance minus the traveled distance, duration
     * is that remainder divided by 1.3, and location delta is the distance between raw and snapped
     * positions. Example: total 250 and traveled 120 give 130 remaining and a duration of 100.
     */
    private NavigationInfo computeNavigationInfo(Navigation navigation, IndoorLocation userLocation, IndoorLocation snappedLocation) {
        double progress = navigation.getTraveledDistance();

        NavigationInfo navigationInfo = new NavigationInfo();
        navigationInfo.setDistance(navigation.direction.getDistance() - progress);
        navigationInfo.setDuration(navigationInfo.getDistance() / 1.3d);
        navigationInfo.setLocationDelta(GeometryUtils.getDistance(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()), new LatLng(snappedLocation.getLatitude(), snappedLocation.getLongitude())));

        // Stays true unless some route lies on the user's floor; a user with no floor never
        // matches.
        boolean isFloorRouteMissingFromDirection = true;
        for (Route route : navigation.direction.getRoutes()) {
            if (userLocation.getFloor() != null && route.getFloor() != null && route.getFloor().equals(userLocation.getFloor())) {
                isFloorRouteMissingFromDirection = false;
            }
        }
        // A user on a floor the direction never visits gets the largest possible delta, so a
        // threshold check in shouldRecomputeNavigation can treat the user as off route.
        if (isFloorRouteMissingFromDirection) {
            navigationInfo.setLocationDelta(Double.MAX_VALUE);
        }
        return navigationInfo;
    }

    /**
     * Visible places only need their ids, since their features arrive with venue content;
     * invisible ones are stored whole so features can be built for them. Outside a venue nothing
     * is redrawn now; the next content load applies the promotion.
     */
    @Override
    public void addPromotedPlaces(List<Place> places) {
        for (Place place : places) {
            if (place.getVisible()) {
                promotedPlaceIds.add(place.getId());
            } else {
                invisiblePromotedPlaces.put(place.getId(), place);
            }
            // Appending gives later promotions a higher order value, so they sort after earlier
            // ones.
            promotedOrder.add(place.getId());
        }
        if (currentVenueState != null) {
            applyFeatures(placeFeatures);
        }
    }

    /**
     * Places are promoted on the main thread and passed to the callback; if the placelist cannot
     * be fetched the callback gets an empty list and nothing is promoted.
     */
    @Override
    public void addPromotedPlaces(Placelist placelist, final OnPlacesPromoted callback) {
        pellatroApi.getPlacesForPlacelist(placelist.getId(), new ApiCallback<List<Place>>() {
            @Override
            public void onSuccess(final List<Place> places) {
                new Handler(Looper.getMainLooper()).post(() -> notifyPromoted(places, callback));
            }
            @Override
            public void onFailure(Throwable throwable) {
                new Handler(Looper.getMainLooper()).post(() -> notifyEmpty(callback));
            }

            private void notifyPromoted(List<Place> places, OnPlacesPromoted onPlacesPromoted) {
                addPromotedPlaces(places);
                onPlacesPromoted.getPlacesAsync(places);
            }

            private void notifyEmpty(OnPlacesPromoted onPlacesPromoted) {
                onPlacesPromoted.getPlacesAsync(new ArrayList<>());
            }
        });
    }

    @Override
    public void removePromotedPlaces(List<Place> places) {
        for (Place place : places) {
            if (place.getVisible()) {
                promotedPlaceIds.remove(place.getId());
            } else {
                invisiblePromotedPlaces.remove(place.getId());
            }
            promotedOrder.remove(place.getId());
        }
        if (currentVenueState != null) {
            applyFeatures(placeFeatures);
        }
    }

    /**
     * Only ids are known here, so each id is removed from both the visible and invisible
     * collections.
     */
    @Override
    public void removePromotedPlaces(Placelist placelist) {
        for (String placeId : placelist.getPlaceIds()) {
            promotedPlaceIds.remove(placeId);
            invisiblePromotedPlaces.remove(placeId);
            promotedOrder.remove(placeId);
        }
        if (currentVenueState != null) {
            applyFeatures(placeFeatures);
        }
    }

    @Override
    public void removePromotedPlaces() {
        promotedPlaceIds.clear();
        invisiblePromotedPlaces.clear();
        promotedOrder.clear();
        if (currentVenueState != null) {
            applyFeatures(placeFeatures);
        }
    }

    @Override
    public void addPromotedPlace(Place place) {
        if (place.getVisible()) {
            promotedPlaceIds.add(place.getId());
        } else {
            invisiblePromotedPlaces.put(place.getId(), place);
        }
        promotedOrder.add(place.getId());

        if (currentVenueState != null) {
            applyFeatures(placeFeatures);
        }
    }

    /**
     * A preview carries no visibility flag, so it is always promoted as a visible place whose
     * feature must come from the content.
     */
    @Override
    public void addPromotedPlace(PlacePreview place) {
        promotedPlaceIds.add(place.getId());
        promotedOrder.add(place.getId());

        if (currentVenueState != null) {
            applyFeatures(placeFeatures);
        }
    }

    @Override
    public void removePromotedPlace(Place place) {
        if (place.getVisible()) {
            promotedPlaceIds.remove(place.getId());
        } else {
            invisiblePromotedPlaces.remove(place.getId());
        }
        promotedOrder.remove(place.getId());
        if (currentVenueState != null) {
            applyFeatures(placeFeatures);
        }
    }

    @Override
    public void removePromotedPlace(PlacePreview place) {
        promotedPlaceIds.remove(place.getId());
        promotedOrder.remove(place.getId());

        if (currentVenueState != null) {
            applyFeatures(placeFeatures);
        }
    }

    /**
     * Style changes redraw layers and features, since removeStyleFromFeature strips the custom
     * properties on the next pass.
     */
    @Override
    public void removePlaceStyles() {
        placeStyles.clear();
        if (currentVenueState != null) {
            applyLayersAndFeatures(layers, placeFeatures);
        }
    }

    /**
     * A null style removes the place's entry, and the next pass strips its custom properties.
     */
    @Override
    public void setPlaceStyle(Place place, Style placeStyle) {
        if (placeStyle == null) {
            placeStyles.remove(place.getId());
        } else {
            placeStyles.put(place.getId(), placeStyle);
        }
        if (currentVenueState != null) {
            applyLayersAndFeatures(layers, placeFeatures);
        }
    }

    /**
     * Adds or replaces styles for the given places and leaves other places' styles as they are.
     */
    @Override
    public void setPlaceStyles(Map<Place, Style> styles) {
        for (Place place : styles.keySet()) {
            placeStyles.put(place.getId(), styles.get(place));
        }
        if (currentVenueState != null) {
            applyLayersAndFeatures(layers, placeFeatures);
        }
    }

    /**
     * Removes only user markers outside directionMarkers; direction start and end markers and
     * route connector markers stay until removeDirection.
     */
    @Override
    public void removeMarkers() {
        List<Marker> markersToRemove = new ArrayList<>();
        for (Map.Entry<String, Marker> entry : markersById.entrySet()) {
            if (entry.getValue() instanceof UserMarker) {
                markersToRemove.add(entry.getValue());
            }
        }

        for (Marker marker : markersToRemove) {
            // directionMarkers is checked per marker so a running direction keeps its start and
            // end markers.
            if (!directionMarkers.contains(marker)) {
                removeMarker(marker);
            }
        }
    }

    /**
     * Unregisters the marker so later floor changes do not draw it again, then removes it from the
     * view.
     */
    @Override
    public void removeMarker(Marker marker) {
        markersById.remove(marker.getUuid());
        pellatroView.removeMarker(marker);
    }

    /**
     * Reads the provider's last location, restyles it against the current floor and keeps it as
     * userLocation; without a provider or location it returns null and leaves userLocation as it
     * was.
     */
    IndoorLocation updateLastLocation() {
        if (indoorLocationProvider == null || indoorLocationProvider.getLastLocation() == null) {
            return null;
        }
        updateLocationFloor(indoorLocationProvider.getLastLocation(), getFloor() != null ? getFloor().getNumber() : null);
        this.userLocation = new PellatroIndoorLocation(indoorLocationProvider.getLastLocation());
        return userLocation;
    }

    /**
     * Registers this controller for location events and sets up the view's location style.
     */
    @Override
    public void setIndoorLocationProvider(IndoorLocationProvider provider) {
        this.indoorLocationProvider = provider;
        this.indoorLocationProvider.addListener(this);
        pellatroView.setupLocationStyle();
    }

    /**
     * Same as the single-argument overload, but the view's location component is activated with
     * dark and light options and the given visibility before listening starts.
     */
    @Override
    public void setIndoorLocationProvider(IndoorLocationProvider provider, LocationComponentOptions locationComponentOptionsDark, LocationComponentOptions locationComponentOptionsLight, boolean visibility) {
        this.indoorLocationProvider = provider;
        pellatroView.activateLocation(locationComponentOptionsDark, locationComponentOptionsLight, visibility);
        this.indoorLocationProvider.addListener(this);
    }

    /**
     * Needs a provider to have been set, since the provider is dereferenced to remove this
     * listener.
     */
    @Override
    public void removeIndoorLocationProvider() {
        this.indoorLocationProvider.removeListener(this);
        this.indoorLocationProvider = null;
        this.pellatroView.stopLocationUpdates();
    }

    /**
     * Null locations are ignored. A location is restyled against the shown floor, stored, then
     * either pushed as is or run through navigation snapping, and in a follow mode the map moves
     * to the location's floor without turning following off.
     */
    @Override
    public void onIndoorLocationChange(IndoorLocation location) {
        if (location != null) {
            updateLocationFloor(location, getFloor() != null ? getFloor().getNumber() : null);
            userLocation = new PellatroIndoorLocation(location);
            // Without navigation the raw location is shown; with navigation,
            // updateNavigationWithLocation decides what to show.
            if (navigation == null) {
                pellatroView.pushLocation(location);
            } else {
                updateNavigationWithLocation(location);
            }
            if (followUserMode == FollowUserMode.FOLLOW_USER || followUserMode == FollowUserMode.FOLLOW_USER_AND_HEADING) {
                setFloorInternal(location.getFloor(), false);
            }
        }
    }

    /**
     * Snaps the location to the route and asks the listener whether to recompute. If not,
     * navigation geometry is redrawn for the shown floor and the snapped position is pushed; if
     * so, the raw position is shown and navigation restarts to the same destination with the same
     * mode and options.
     */
    private void updateNavigationWithLocation(IndoorLocation userLocation) {
        IndoorLocation location = NavigationHelper.snapToRoute(navigation, userLocation);
        NavigationInfo navigationInfo = computeNavigationInfo(navigation, userLocation, location);

        if (!navigationListener.shouldRecomputeNavigation(navigationInfo)) {
            showNavigationForFloor(navigation, getFloor() != null ? getFloor().getNumber() : null);
            pellatroView.pushLocation(location);
        } else {
            resetNavigationMarkers();
            try {
                // startNavigation stops this navigation first; if the user's floor is unknown it
                // throws, and the error goes to the listener.
                startNavigation(navigation.destination, navigation.mode, navigation.options, navigationListener);
            } catch (NavigationException e) {
                navigationListener.navigationDidFail(e);
            }
        }
    }

    /**
     * Chooses the stale style only when both floors are known and differ. Example: user on floor 1
     * while floor 0 is shown is stale; a null floor on either side uses the normal style.
     */
    private void updateLocationFloor(IndoorLocation indoorLocation, Double currentFloor) {
        if (indoorLocation == null) {
            return;
        }
        if (indoorLocation.getFloor() != null && currentFloor != null && !currentFloor.equals(indoorLocation.getFloor())) {
            pellatroView.applyStaleLocationStyle();
        } else {
            pellatroView.applyLocationStyle();
        }

    }

    /**
     * Inside a venue its own language wins over the preferred one.
     */
    @Override
    public String getLanguage() {
        if (currentVenueState != null) {
            return currentVenueState.getLanguage();
        } else {
            return preferredLanguage;
        }
    }

    /**
     * Relabels venue footprints and reshows them, but leaves the current venue's place language as
     * it is.
     */
    @Override
    public void setPreferredLanguage(String preferredLanguage) {
        this.preferredLanguage = preferredLanguage;
        pellatroView.setVenuesLanguage(this.preferredLanguage);
        applyHiddenFeatures(venuesFeatures, loadedVenues);
    }

    @Override
    public String getPreferredLanguage() {
        return preferredLanguage;
    }

    /**
     * The int-zoom overloads switch floor first, which turns follow mode off; the overloads taking
     * a duration only move the camera.
     */
    @Override
    public void centerOnPlace(Place place, int zoom) {
        if (!Floor.areSameFloor(place.getFloor(), getFloor())) {
            setFloorInternal(place.getFloor(), true);
        }
        pellatroView.moveToPlace(place, zoom);
    }

    @Override
    public void centerOnPlace(Place place, double zoom, int duration) {
        pellatroView.moveToPlaceAt(place, zoom, duration);
    }

    @Override
    public void centerOnPlace(PlacePreview placePreview, int zoom) {
        if (!Floor.areSameFloor(placePreview.getDefaultCenter().getFloor(), getFloor())) {
            setFloorInternal(placePreview.getDefaultCenter().getFloor(), true);
        }
        pellatroView.moveToPlacePreview(placePreview, zoom);
    }

    @Override
    public void centerOnPlace(PlacePreview placePreview, double zoom, int duration) {
        pellatroView.moveToPlacePreviewAt(placePreview, zoom, duration);
    }

    /**
     * After startup the callback runs synchronously on the calling thread; before it, the callback
     * waits in readyCallbacks.
     */
    void addReadyCallback(PellatroView.OnPellatroReadyCallback content) {
        if (mapReady) {
            content.onPellatroReady(this);
        } else {
            readyCallbacks.add(content);
        }
    }

    private void notifyPellatroReady(List<PellatroView.OnPellatroReadyCallback> readyCallbacks) {
        new Handler(Looper.getMainLooper()).post(() -> runReadyCallbacks(readyCallbacks));
    }

    /**
     * Removing each entry as it runs means a callback runs only once even if this method runs
     * again.
     */
    private void runReadyCallbacks(List<PellatroView.OnPellatroReadyCallback> readyCallbacks) {
        Iterator<PellatroView.OnPellatroReadyCallback> iterator = readyCallbacks.iterator();
        while (iterator.hasNext()) {
            PellatroView.OnPellatroReadyCallback callback = iterator.next();
            if (callback != null) {
                callback.onPellatroReady(this);
            }
            iterator.remove();
        }
    }

    /**
     * The floor switch happens before the camera move and turns follow mode off.
     */
    @Override
    public void centerOnCoordinate(LatLngFloor position, double zoom, int duration) {
        if (!Floor.areSameFloor(position.getFloor(), getFloor())) {
            setFloorInternal(position.getFloor(), true);
        }
        pellatroView.moveCamera(position, zoom, duration);
    }

    @Override
    public void centerOnVenue(VenuePreview venuePreview, int zoom) {
        pellatroView.moveToVenuePreview(venuePreview, zoom);
    }

    @Override
    public void centerOnVenue(Venue venue, int zoom) {
        pellatroView.moveToVenue(venue, zoom);
    }

    @Override
    public void centerOnVenue(VenuePreview venuePreview, double zoom, int duration) {
        pellatroView.moveToVenuePreviewAt(venuePreview, zoom, duration);
    }

    @Override
    public void centerOnVenue(Venue venue, double zoom, int duration) {
        pellatroView.moveToVenueAt(venue, zoom, duration);
    }

    /**
     * A venue without state stores the floor as the global preferredFloor, which applies to
     * whichever venue is prepared next; the current venue switches at once; another cached venue
     * keeps the floor for its next entry.
     */
    @Override
    public void setFloorForVenue(Double floor, Venue venue) {
        VenueState venueState = getVenueState(venue.getId());
        if (venueState == null) {
            this.preferredFloor = floor;
        } else if (venueState == currentVenueState) {
            setFloorInternal(floor, true);
        } else {
            venueState.setFloor(floor);
        }
    }

    /**
     * Same three cases as setFloorForVenue, except a venue without state keeps the universe in a
     * per-venue map; the current venue reloads content only when its setUniverse reports true.
     */
    @Override
    public void setUniverseForVenue(Universe universe, Venue venue) {
        VenueState venueState = getVenueState(venue.getId());
        if (venueState == null) {
            universeByVenue.put(venue.getId(), universe);
        } else if (venueState == this.currentVenueState) {
            if (currentVenueState.setUniverse(universe)) {
                notifyUniverseWillChange(universe);
                loadUniverseContent(currentVenueState);
            }
        } else {
            venueState.setUniverse(universe);
        }
    }

    /**
     * For the current venue the language must be non-null and different from the venue's own
     * before places are relabeled and listeners notified.
     */
    @Override
    public void setLanguageForVenue(String language, Venue venue) {
        VenueState venueState = getVenueState(venue.getId());
        if (venueState == null) {
            languageByVenue.put(venue.getId(), language);
        } else if (venueState == this.currentVenueState) {
            if (!language.equals(currentVenueState.getLanguage())) {
                venueState.setLanguage(language);
                pellatroView.setPlacesLanguage(language);
                notifyLanguageChange(currentVenueState.getLanguage());
            }
        } else {
            venueState.setLanguage(language);
        }
    }

    /**
     * Falls back to the language stored for a venue that has no state yet, which may be null.
     */
    @Override
    public String getLanguageForVenue(Venue venue) {
        VenueState venueState = getVenueState(venue.getId());
        if (venueState != null) {
            return venueState.getLanguage();
        } else {
            return languageByVenue.get(venue.getId());
        }
    }

    /**
     * Falls back to the universe stored for a venue without state, which may be null.
     */
    @Override
    public Universe getUniverseForVenue(Venue venue) {
        VenueState venueState = getVenueState(venue.getId());
        if (venueState != null) {
            return venueState.getUniverse();
        } else {
            return universeByVenue.get(venue.getId());
        }
    }

    @Override
    public Venue getVenue() {
        return currentVenueState == null ? null : currentVenueState.getVenue();
    }

    @Override
    public Floor getFloor() {
        return currentVenueState == null ? null : currentVenueState.getFloor();
    }

    @Override
    public Direction getDirection() {
        return direction;
    }

    @Override
    public void addOnVenueEnterListener(PellatroMap.OnVenueEnterListener onVenueEnterListener) {
        this.venueEnterListeners.add(onVenueEnterListener);
    }

    @Override
    public void removeOnVenueEnterListener(PellatroMap.OnVenueEnterListener onVenueEnterListener) {
        this.venueEnterListeners.remove(onVenueEnterListener);
    }

    @Override
    public void addOnVenueExitListener(PellatroMap.OnVenueExitListener onVenueExitListener) {
        this.venueExitListeners.add(onVenueExitListener);
    }

    @Override
    public void removeOnVenueExitListener(OnVenueExitListener onVenueExitListener) {
        this.venueExitListeners.remove(onVenueExitListener);
    }

    @Override
    public void addOnUniverseChangeListener(PellatroMap.OnUniverseChangeListener onUniverseChangeListener) {
        this.universeChangeListeners.add(onUniverseChangeListener);
    }

    @Override
    public void removeOnUniverseChangeListener(PellatroMap.OnUniverseChangeListener onUniverseChangeListener) {
        this.universeChangeListeners.remove(onUniverseChangeListener);
    }

    @Override
    public void addOnFloorChangeListener(PellatroMap.OnFloorChangeListener onFloorChangeListener) {
        this.floorChangeListeners.add(onFloorChangeListener);
    }

    @Override
    public void removeOnFloorChangeListener(PellatroMap.OnFloorChangeListener onFloorChangeListener) {
        this.floorChangeListeners.remove(onFloorChangeListener);
    }

    @Override
    public void addOnFloorsChangeListener(PellatroMap.OnFloorsChangeListener listener) {
        this.floorsChangeListeners.add(listener);
    }

    @Override
    public void removeOnFloorsChangeListener(PellatroMap.OnFloorsChangeListener listener) {
        this.floorsChangeListeners.remove(listener);
    }

    @Override
    public void addOnClickListener(OnClickListener onClickListener) {
        this.clickListeners.add(onClickListener);
    }

    @Override
    public void removeOnClickListener(OnClickListener onClickListener) {
        this.clickListeners.remove(onClickListener);
    }

    @Override
    public void addOnLongClickListener(OnLongClickListener onLongClickListener) {
        this.longClickListeners.add(onLongClickListener);
    }

    @Override
    public void removeOnLongClickListener(OnLongClickListener onLongClickListener) {
        this.longClickListeners.remove(onLongClickListener);
    }

    @Override
    public void addOnMarkerClickListener(OnMarkerClickListener listener) {
        this.markerClickListeners.add(listener);
    }

    @Override
    public void removeOnMarkerClickListener(OnMarkerClickListener listener) {
        this.markerClickListeners.remove(listener);
    }

    @Override
    public void addOnFollowUserModeChangeListener(OnFollowUserModeChangeListener listener) {
        this.followUserModeListeners.add(listener);
    }

    @Override
    public void removeOnFollowUserModeChangeListener(OnFollowUserModeChangeListener listener) {
        this.followUserModeListeners.remove(listener);
    }

    @Override
    public void addOnLanguageChangeListener(OnLanguageChangeListener listener) {
        this.languageChangeListeners.add(listener);
    }

    @Override
    public void removeOnLanguageChangeListener(OnLanguageChangeListener listener) {
        this.languageChangeListeners.remove(listener);
    }

    @Override
    public void addOnDirectionModesChangeListener(OnDirectionModesChangeListener listener) {
        this.directionModesListeners.add(listener);
    }
    @Override
    public void removeOnDirectionModesChangeListener(OnDirectionModesChangeListener listener) {
        this.directionModesListeners.remove(listener);
    }

    @Override
    public FollowUserMode getFollowUserMode() {
        return followUserMode;
    }

    @Override
    public PellatroConfiguration getPellatroConfiguration() {
        return pellatroConfiguration;
    }

    @Override
    public PellatroApi getPellatroApi() {
        return pellatroApi;
    }

    /**
     * After access is granted, a refresh without metadata reloads the venue list and each cached
     * venue's metadata; the caller then gets true whatever Boolean the access call returned.
     */
    @Override
    public void grantAccess(String password, final ApiCallback<Boolean> callback) {
        pellatroApi.getAccess(password, new ApiCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                refresh(false, new OnRefreshListener() {
                    @Override
                    public void refreshSuccess() {
                        callback.onSuccess(true);
                    }
                    @Override
                    public void refreshFailure(Throwable t) {
                        callback.onFailure(t);
                    }
                });
            }
            @Override
            public void onFailure(Throwable t) {
                callback.onFailure(t);
            }
        });
    }

    /**
     * Provider start and stop only turn the view's location component on and off.
     */
    @Override
    public void onProviderStarted() {
        pellatroView.enableLocationComponent();
    }

    @Override
    public void onProviderStopped() {
        pellatroView.disableLocationComponent();
    }

    @Override
    public void onProviderError(Error error) {

    }

    /**
     * Adds the icons, then for the current venue compares counts before overwriting the state, so
     * only count changes notify. Example: 3 universes becoming 4 accessible fires
     * onUniversesChange, while swapping one universe for another does not. The floor map must
     * contain the current universe's id.
     */
    private void updateVenueMetadata(VenueState venueState, VenueMetadataResponse venueMetadataResponse) {
        updateVenueFloors(venueMetadataResponse.getPellatroIcons());
        if (currentVenueState == venueState) {
            if (venueState.getUniverses().size() != venueMetadataResponse.getAccessibleUniverses().size()) {
                notifyUniversesChange(venueMetadataResponse.getAccessibleUniverses());
            }
            if (venueMetadataResponse.getFloorsByUniverseId().get(currentVenueState.getUniverse().getId()).size() != currentVenueState.getFloors().size()) {
                setFloors(venueMetadataResponse.getFloorsByUniverseId().get(currentVenueState.getUniverse().getId()));
            }
        }
        // The venue state is overwritten after the comparisons, which need its old values.
        venueState.setUniverses(venueMetadataResponse.getAccessibleUniverses());
        venueState.setFloorsByUniverse(venueMetadataResponse.getFloorsByUniverseId());
        venueState.setModesByUniverse(venueMetadataResponse.getModesByUniverseId());
        // Direction modes are announced for any venue passed in, current or not.
        notifyDirectionModesChange(venueState.getDirectionModes());

    }

    private void updateVenueFloors(List<PellatroIcon> pellatroIcons) {
        pellatroView.addIcons(pellatroIcons);
    }

    /**
     * Universe events go to the same listeners: list changes, will-change, change and error each
     * have their own method.
     */
    private void notifyUniversesChange(List<Universe> universes) {
        for (OnUniverseChangeListener listener : universeChangeListeners) {
            listener.onUniversesChange(universes);
        }
    }

    private void notifyUniverseWillChange(Universe universe) {
        for (OnUniverseChangeListener listener : universeChangeListeners) {
            listener.onUniverseWillChange(universe);
        }
    }

    private void notifyUniverseChange(final Universe universe) {
        for (OnUniverseChangeListener listener : universeChangeListeners) {
            listener.onUniverseChange(universe);
        }
    }

    private void notifyUniverseChangeError(Universe universe, final Throwable throwable) {
        for (OnUniverseChangeListener listener : universeChangeListeners) {
            listener.onUniverseChangeError(universe, throwable);
        }
    }

    /**
     * Replaces the stored list before listeners run, so getFloors inside a listener already
     * returns the new list.
     */
    private void setFloors(final List<Floor> floors) {
        this.floors = floors;
        for (OnFloorsChangeListener listener : floorsChangeListeners) {
            listener.onFloorsChange(floors);
        }
    }

    private void notifyFloorWillChange(Floor floor) {
        for (OnFloorChangeListener listener : floorChangeListeners) {
            listener.onFloorWillChange(floor);
        }
    }

    private void notifyFloorChange(final Floor floor) {
        for (OnFloorChangeListener listener : floorChangeListeners) {
            listener.onFloorChange(floor);
        }
    }

    private void notifyFloorChangeError(Floor floor, final Throwable throwable) {
        for (OnFloorChangeListener listener : floorChangeListeners) {
            listener.onFloorChangeError(floor, throwable);
        }
    }

    private void notifyVenueWillEnterListeners(Venue venue) {
        for (OnVenueEnterListener listener : venueEnterListeners) {
            listener.onVenueWillEnter(venue);
        }
    }

    /**
     * Stays silent when the language equals the preferred one, and the language must be non-null.
     * Example: preferred en and venue fr notifies; venue en does not.
     */
    private void notifyLanguageChange(final String language) {
        if (!language.equals(preferredLanguage)) {
            for (OnLanguageChangeListener listener : languageChangeListeners) {
                listener.onLanguageChange(language);
            }
        }
    }



    /**
     * Clears drawn layers and hides places; loadUniverseContent and clearVenue call it.
     */
    private void resetFeatureLayers() {
        pellatroView.clearLayers();
        pellatroView.hidePlaces();
    }

    interface VenueCallback {
        void onVenue(VenueState venueState);
    }

    /**
     * Background reload of layers and features after a metadata refresh, with different request
     * flags than entry; it redraws floor-dependent items and fires only onFloorChange.
     */
    private void loadVenueLayers(final VenueState venueState) {
        String venueId = venueState.getVenue().getId();
        String universeId = venueState.getUniverse().getId();
        Double floor = venueState.getFloor() != null ? venueState.getFloor().getNumber() : null;

        dataSource.getVenueContent(venueId, universeId, floor, false, true, new GeoJsonApiCallback<VenueContentResponse>() {
            @Override
            public void onSuccess(final VenueContentResponse venueContentResponse) {
                if (venueContentResponse == null) {
                    return;
                }
                new Handler(Looper.getMainLooper()).post(() -> applyContent(venueState, venueContentResponse));
            }
            @Override
            public void onFailure(Throwable throwable) {
                Log.e("io.pellatro.map", "Error retrieving venue content : " + (throwable != null ? throwable.getLocalizedMessage() : "Unresolved error"));
            }

            private void applyContent(VenueState venueState, VenueContentResponse venueContentResponse) {
                currentVenueState = venueState;
                layers = new ArrayList<>();
                for (Layer layer : venueContentResponse.getLayers()) {
                    if (layer.getType().equals("GeoJSON")) {
                        layer.setStyleSheet(currentVenueState.getStyleSheet(layer.getStyleSheetId()));
                    }
                    layers.add(layer);
                }
                placeFeatures = venueContentResponse.getFeatureCollection();
                notifyFloorChangeFor(currentVenueState.getFloor(), layers, placeFeatures);
            }
        });
    }

    /**
     * Marks each venue feature is-hidden when its id is in loadedVenues and then shows them, so an
     * entered venue's footprint gives way to its content. Example: loadedVenues holding A makes A
     * hidden and B visible. A collection without a feature list is skipped.
     */
    private void applyHiddenFeatures(FeatureCollection features, Map<String, Boolean> loadedVenues) {
        if (features.features() == null) {
            return;
        }


        for (int i = 0; i < features.features().size(); i++) {
            Feature feature = features.features().get(i);
            feature.addBooleanProperty("is-hidden", loadedVenues.containsKey(feature.getStringProperty("_id")));
        }
        pellatroView.showFeatures(features);
    }

    /**
     * Three cases per feature: a visible promoted place gets its promotion index as custom order
     * and the isPromoted flag; a feature of an invisible promoted place is noted; any other loses
     * promotion properties, and one built earlier, marked was-invisible, is dropped. Invisible
     * promoted places not yet present then get built features appended.
     */
    private void applyPromotedPlaces(FeatureCollection features, Map<String, Place> invisiblePromotedPlaces, Set<String> promotedPlaceIds) {
        if (features.features() == null) {
            return;
        }

        List<String> alreadyHandled = new ArrayList<>();
        List<Feature> invalidFeatures = new ArrayList<>();
        for (int i = 0; i < features.features().size(); i++) {
            Feature feature = features.features().get(i);

            String featureId = feature.getStringProperty("_id");

            if (promotedPlaceIds.contains(featureId)) {
                feature.addNumberProperty(PellatroConstants.customName("order"), promotedOrder.indexOf(featureId));
                feature.addBooleanProperty("isPromoted", true);
            } else if (invisiblePromotedPlaces.containsKey(featureId)) {
                alreadyHandled.add(featureId);
            } else {
                // A was-invisible feature that is no longer promoted was built by
                // buildPlaceFeatures and does not belong to the content, so it is removed.
                if (feature.getProperty("was-invisible") != null) {
                    invalidFeatures.add(feature);
                }
                feature.removeProperty(PellatroConstants.customName("order"));
                feature.removeProperty("isPromoted");
            }
        }

        // Removal waits until the indexed loop is done, so indices are not shifted while
        // iterating.
        for (Feature feature : invalidFeatures) {
            features.features().remove(feature);
        }
        // Example: promotedOrder [P, Q] with Q invisible: the first pass appends Q's point, plus
        // its polygon if it has one, with order 1; later passes find it in alreadyHandled; once Q
        // is unpromoted the next pass drops those features.
        for (String placeId : invisiblePromotedPlaces.keySet()) {
            if (alreadyHandled.contains(placeId)) {
                continue;
            }
            List<Feature> placeFeatures = buildPlaceFeatures(invisiblePromotedPlaces.get(placeId));
            features.features().addAll(placeFeatures);
        }

    }

    /**
     * A null place yields no features. Builds a point at the marker coordinate and, for polygon
     * geometry, a polygon feature, both sharing one properties object.
     */
    private List<Feature> buildPlaceFeatures(Place place) {
        if (place == null) {
            return new ArrayList<>();
        }
        List<Feature> result = new ArrayList<>();
        JsonObject jsonObjectProperties = new JsonObject();
        // Each translation adds a title_ and subtitle_ property suffixed with its language, the
        // keys the click handlers read.
        for (Translation translation : place.getTranslations()) {
            jsonObjectProperties.addProperty("title_" + translation.getLanguage(), translation.getTitle());
            jsonObjectProperties.addProperty("subtitle_" + translation.getLanguage(), translation.getSubtitle());
        }
        jsonObjectProperties.addProperty("_id", place.getId());
        jsonObjectProperties.addProperty("icon-url", place.getIconUrl());
        jsonObjectProperties.addProperty("is-clickable", place.getClickable());
        // Built features carry the promotion index in the plain order property, since
        // applyPromotedPlaces does not give them a custom order.
        jsonObjectProperties.addProperty("order", promotedOrder.indexOf(place.getId()));
        jsonObjectProperties.addProperty("fill-color", place.getFillColor());
        jsonObjectProperties.addProperty("fill-opacity", place.getFillOpacity());
        jsonObjectProperties.addProperty("stroke-color", place.getStrokeColor());
        jsonObjectProperties.addProperty("stroke-opacity", place.getStrokeOpacity());
        jsonObjectProperties.addProperty("stroke-width", place.getStrokeWidth());
        // This marker is how applyPromotedPlaces tells built features from content features.
        jsonObjectProperties.addProperty("was-invisible", true);
        jsonObjectProperties.addProperty("isPromoted", true);
        jsonObjectProperties.addProperty("object-class", "place");
        jsonObjectProperties.addProperty("marker-display", place.getMarkerDisplay());
        jsonObjectProperties.addProperty("polygon-display", true);
        result.add(Feature.fromGeometry(Point.fromLngLat(place.getMarkerCoordinate().getLongitude(), place.getMarkerCoordinate().getLatitude()), jsonObjectProperties));
        if (place.getGeometry() instanceof Polygon) {
            result.add(Feature.fromGeometry(place.getGeometry(), jsonObjectProperties));
        }
        return result;
    }

    /**
     * Features with an entry in placeStyles get custom-named style properties; all others have
     * them stripped, so styles removed since the last pass disappear. A collection without a
     * feature list is skipped.
     */
    private void applyPlaceStyles(FeatureCollection features, Map<String, Style> placeStyles) {
        if (features.features() == null) {
            return;
        }

        for (int i = 0; i < features.features().size(); i++) {
            Feature feature = features.features().get(i);
            String featureId = feature.getStringProperty("_id");
            Style placeStyle = placeStyles.get(featureId);
            if (placeStyle != null) {
                applyStyleToFeature(feature, placeStyle);
            } else {
                removeStyleFromFeature(feature);
            }
        }
    }

    /**
     * Custom-named properties are written beside the feature's own values, which stay untouched.
     */
    private void applyStyleToFeature(Feature feature, Style placeStyle) {
        feature.addStringProperty(PellatroConstants.customName("icon-url"), placeStyle.getIconName());
        feature.addStringProperty(PellatroConstants.customName("fill-color"), placeStyle.getFillColor());
        feature.addNumberProperty(PellatroConstants.customName("fill-opacity"), placeStyle.getFillOpacity());
        feature.addNumberProperty(PellatroConstants.customName("stroke-opacity"), placeStyle.getStrokeOpacity());
        feature.addNumberProperty(PellatroConstants.customName("stroke-width"), placeStyle.getStrokeWidth());
        feature.addStringProperty(PellatroConstants.customName("stroke-color"), placeStyle.getStrokeColor());
        feature.addBooleanProperty(PellatroConstants.customName("marker-display"), placeStyle.getMarkerDisplay());
        feature.addBooleanProperty(PellatroConstants.customName("polygon-display"), placeStyle.getShapeDisplay());
        feature.addStringProperty(PellatroConstants.customName("title_"), placeStyle.getTitle());
    }

    /**
     * Removes the same nine custom properties that applyStyleToFeature writes; both lists must
     * stay in step.
     */
    private void removeStyleFromFeature(Feature feature) {
        feature.removeProperty(PellatroConstants.customName("icon-url"));
        feature.removeProperty(PellatroConstants.customName("fill-color"));
        feature.removeProperty(PellatroConstants.customName("fill-opacity"));
        feature.removeProperty(PellatroConstants.customName("marker-display"));
        feature.removeProperty(PellatroConstants.customName("polygon-display"));
        feature.removeProperty(PellatroConstants.customName("stroke-opacity"));
        feature.removeProperty(PellatroConstants.customName("stroke-width"));
        feature.removeProperty(PellatroConstants.customName("stroke-color"));
        feature.removeProperty(PellatroConstants.customName("title_"));
    }

    /**
     * Creates and caches a VenueState from the metadata only when none exists for the venue id.
     */
    private VenueState getOrCreateVenueState(VenueMetadataResponse venueMetadataResponse) {
        VenueState venueState = venueStates.get(venueMetadataResponse.getVenue().getId());
        if (venueState == null) {
            venueState = new VenueState(venueMetadataResponse.getVenue(), venueMetadataResponse.getAccessibleUniverses(), venueMetadataResponse.getFloorsByUniverseId(), venueMetadataResponse.getStyleSheets(), venueMetadataResponse.getModesByUniverseId());
            venueStates.put(venueMetadataResponse.getVenue().getId(), venueState);
        }
        return venueState;
    }

    @Override
    public void addImageToMap(String iconName, Bitmap iconBitmap) {
        pellatroView.addStyleImage(iconName, iconBitmap);
    }

    @Override
    public MapView getMapboxMapView() {
        return this.pellatroView.mapView;
    }

    @Override
    public MapOptions getMapOptions() {
        return mapOptions;
    }

    @Override
    public MapboxMap getMapboxMap() {
        return pellatroView.mapboxMap;
    }

    /**
     * Null when the map is not ready or its location component has no compass engine.
     */
    @Override
    public Float getUserHeading() {
        if (pellatroView.mapboxMap == null || pellatroView.mapboxMap.getLocationComponent().getCompassEngine() == null) {
            return null;
        }
        return pellatroView.mapboxMap.getLocationComponent().getCompassEngine().getLastHeading();
    }

    @Override
    public PellatroIndoorLocation getUserLocation() {
        return userLocation;
    }

}
