/*
 * Hosts a Pellatro map view inside a React Native FrameLayout and bridges it to JavaScript through
 * a single "onPellatroEvent" event whose payload carries an action key. Setting a context id or
 * options calls load(), which rebuilds the map view on the UI queue. Once the map is delivered,
 * load() wires click and floor listeners, applies UI settings, replays pending requests in onReady
 * and reports "ready". Host lifecycle events are recorded and replayed to the map view through
 * syncMapviewLifecycle, so events that arrive before the view exists are applied once it does.
 * Commands from JS carry a promise id, which is answered with a PROMISERESULT action.
 */
package io.pellatro.rn;

import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import io.indoorlocation.core.IndoorLocation;
import io.pellatro.mapwizesdk.api.ApiCallback;
import io.pellatro.mapwizesdk.api.Direction;
import io.pellatro.mapwizesdk.api.Floor;
import io.pellatro.mapwizesdk.api.Place;
import io.pellatro.mapwizesdk.api.Placelist;
import io.pellatro.mapwizesdk.api.Style;
import io.pellatro.mapwizesdk.map.DirectionOptions;
import io.pellatro.mapwizesdk.map.MapOptions;
import io.pellatro.mapwizesdk.map.PellatroMap;
import io.pellatro.mapwizesdk.map.PellatroView;
import io.pellatro.mapwizesdk.map.NavigationInfo;
import io.pellatro.mapwizesdk.map.OnNavigationUpdateListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RNPellatroView extends FrameLayout {
    private static final String TAG = "PellatroView";
    /**
     * Replaced on every load(), and null until the first posted load runs; most commands post
     * their work onto this view's queue.
     */
    private PellatroView pellatroView;
    /**
     * Assigned only inside the getMapAsync callback, from the delivered PellatroMap.
     */
    private MapboxMap mapboxMap;
    /**
     * Set when the map is delivered and reset to null when load() tears down the previous view, so
     * between the two there is no map.
     */
    private PellatroMap pellatroMap;
    private PellatroContext pellatroContext;

    /**
     * An empty style that removePlaceColor applies to undo a fill color; it is static, so every
     * instance shares it.
     */
    private static Style REMOVE_COLOR_STYLE = new Style.Builder().build();
    /**
     * A do-nothing callback handed to addMarkers, because the added markers are not reported
     * anywhere.
     */
    private static final PellatroMap.OnMarkersAdded OnMarkerAdded = markers -> {
    };

    /**
     * Together with the color below, this lets setPlaceColor skip a repeated request and tells
     * removePlaceColor which place to reset.
     */
    private Place currentColorPlace;
    private String currentColorPlaceColor;
    /**
     * Kept between 0 and 60 by setOptions, and applied to the camera only when it is above 0.
     */
    private int uiInitialTilt;
    private static final String STATUS_LOADING = "loading";
    private static final String STATUS_ERROR = "error";
    private static final String STATUS_READY = "ready"; // Meaning: PellatroMap is available

    /**
     * The last status sent to JS; updateStatus compares against it, and setUserPosition uses it to
     * check that the map is ready.
     */
    private String lastStatus;

    /**
     * The steps are compared only for equality in syncMapviewLifecycle, never by their order.
     */
    private static final int LIFECYCLESTEP_NOT_STARTED = 0;
    private static final int LIFECYCLESTEP_RESUMED = 1;
    private static final int LIFECYCLESTEP_PAUSED = 2;
    private static final int LIFECYCLESTEP_DESTROYED = 3;

    /**
     * Created by the first non-null setUserPosition and then kept, so later positions and a later
     * stop reuse the same provider.
     */
    private ManualIndoorLocationProvider locationProvider;
    /**
     * A floor requested before any map view existed; onReady applies it.
     */
    private Double initialFloor = null;
    /**
     * Points requested through zoom before any map view existed; onReady replays them.
     */
    private List<LatLng> initialPoints = null;
    /**
     * Compared by reference in directions(), so only the same Direction object counts as already
     * shown.
     */
    private Direction currentDirection;
    private boolean currentDirectionIsNavigation;
    /**
     * Static, so Mapbox.getInstance runs once per process, however many views are created.
     */
    private static boolean mapboxInitialised = false;
    
    /**
     * Two counters are kept because host events can arrive before pellatroView exists. This one is
     * the host's state; the next is what has actually been delivered to pellatroView.
     */
    private int viewLifecycleStep = LIFECYCLESTEP_NOT_STARTED;
    private int mapviewLifecycleStep = LIFECYCLESTEP_NOT_STARTED;
    /**
     * Kept so that onDropViewInstance can unregister the same listener instance.
     */
    private LifecycleEventListener lifecycleEventListener;

    /**
     * Each host event records the host's new step and then syncs the map view. Before the first
     * load the view is null, so only the host step changes.
     */
    public RNPellatroView(ThemedReactContext context) {
        super(context);
        context.addLifecycleEventListener(lifecycleEventListener = new LifecycleEventListener() {
            @Override
            public void onHostResume() {
                viewLifecycleStep = LIFECYCLESTEP_RESUMED;
                mapviewLifecycleStep = syncMapviewLifecycle(pellatroView, viewLifecycleStep, mapviewLifecycleStep);
            }

            @Override
            public void onHostPause() {
                viewLifecycleStep = LIFECYCLESTEP_PAUSED;
                // Will update mapview lifecycle only if it was correctly initialized
                mapviewLifecycleStep = syncMapviewLifecycle(pellatroView, viewLifecycleStep, mapviewLifecycleStep);
            }

            @Override
            public void onHostDestroy() {
                viewLifecycleStep = LIFECYCLESTEP_DESTROYED;
                // Will update mapview lifecycle only if it was initialized
                mapviewLifecycleStep = syncMapviewLifecycle(pellatroView, viewLifecycleStep, mapviewLifecycleStep);
            }
        });
    }

    /**
     * Brings the map view from the step it last received up to the host's step, replaying only the
     * missing Android callbacks in order: start then resume going up, and pause, stop, destroy
     * going down; a map not started yet is started before it counts as paused. For example, a host
     * DESTROYED with the map at PAUSED gives only onStop and onDestroy. With no view, or a host not
     * yet started, the step is returned unchanged.
     */
    static private int syncMapviewLifecycle(PellatroView pellatroView, int viewLifecycleStep, int mapviewLifecycleStep) {
        // Returned unchanged when there is no view or the host has not started.
        int newStep  = mapviewLifecycleStep;
        // Ensure pellatroView is initialized with the onCreate event
        // and has valid RN lifecycle event
        if (pellatroView != null &&
                viewLifecycleStep != LIFECYCLESTEP_NOT_STARTED) {
            // There is no NOT_STARTED case, because the condition above already excludes it.
            switch(viewLifecycleStep) {
                case LIFECYCLESTEP_RESUMED:
                    // Was not started yet or paused
                    if (mapviewLifecycleStep == LIFECYCLESTEP_NOT_STARTED) {
                        pellatroView.onStart();
                        pellatroView.onResume();
                    } else if (mapviewLifecycleStep == LIFECYCLESTEP_PAUSED) {
                        pellatroView.onResume();
                    }
                    newStep  = LIFECYCLESTEP_RESUMED;
                    break;
                case LIFECYCLESTEP_PAUSED:
                    if (mapviewLifecycleStep == LIFECYCLESTEP_RESUMED) {
                        pellatroView.onPause();
                    } else if (mapviewLifecycleStep == LIFECYCLESTEP_NOT_STARTED) {
                        // A map never started is given onStart but not onResume, which leaves it
                        // in the state that PAUSED stands for here.
                        pellatroView.onStart();
                    }
                    newStep = LIFECYCLESTEP_PAUSED;
                    break;
                case LIFECYCLESTEP_DESTROYED:
                    if (mapviewLifecycleStep == LIFECYCLESTEP_RESUMED) {
                        pellatroView.onPause();
                        pellatroView.onStop();
                        pellatroView.onDestroy();
                    } else if (mapviewLifecycleStep == LIFECYCLESTEP_PAUSED) {
                        pellatroView.onStop();
                        pellatroView.onDestroy();
                    }
                    newStep = LIFECYCLESTEP_DESTROYED;
                    break;
            }
        }
        return newStep;
    }

    /**
     * The component is unmounted: the host's lifecycle no longer reaches this view, and its map
     * view is destroyed.
     */
    void onDropViewInstance() {
        ((ReactContext) getContext()).removeLifecycleEventListener(lifecycleEventListener);
        // DESTROYED is passed directly rather than through viewLifecycleStep, because the listener
        // was just removed and no further host events will arrive.
        mapviewLifecycleStep = syncMapviewLifecycle(pellatroView, LIFECYCLESTEP_DESTROYED, mapviewLifecycleStep);
    }

    /**
     * Sends SETSTATE only when the status changes. For example, a second load after "ready" sends
     * "loading" again, but two loads in a row before the map arrives send "loading" once.
     */
    private void updateStatus(String newStatus) {
        if (!newStatus.equals(lastStatus)) {
            lastStatus = newStatus;
            Map<String, Object> data = new HashMap<>();
            data.put("status", newStatus);
            sendToJS("SETSTATE", data);
        }
    }

    /**
     * Sends an action to the JavaScript layer through the "onPellatroEvent" event.
     *
     * @param action An action key (e.g. SETSTATE, click, ...)
     * @param data   A data object that contains action parameters, may be null.
     */
    final void sendToJS(String action, Object data) {
        WritableMap map = Arguments.createMap();
        map.putString("action", action);
        if (data != null) {
            // MapUtil converts the payload into a React value under the "data" key.
            pellatroContext.getMapUtil().append(map, "data", data);
        }
        ReactContext reactContext = (ReactContext) getContext();
        // The event is addressed to this view's React tag, so JS receives it on the matching
        // component.
        reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), PellatroViewManager.PELLATRO_EVENT, map);
    }

    /**
     * Promise results travel on the same event as other actions; promiseId and success are added
     * into the data map beside any fields from the caller.
     */
    private void sendPromiseResultToJS(int promiseId, boolean success, Map<String, Object> map) {
        WritableMap jsMap = Arguments.createMap();
        jsMap.putString("action", "PROMISERESULT");
        WritableMap data;
        if (map != null) {
            data = pellatroContext.getMapUtil().toRNMap(map);
        } else {
            data = Arguments.createMap();
        }
        data.putInt("promiseId", promiseId);
        data.putBoolean("success", success);
        jsMap.putMap("data", data);
        ReactContext reactContext = (ReactContext) getContext();
        reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), PellatroViewManager.PELLATRO_EVENT, jsMap);
    }

    public void sendPromiseSuccessToJS(int promiseId, Map<String, Object> map) {
        // A promise id of -1 means no JS promise is waiting, as when onReady replays a stored
        // zoom.
        if (promiseId == -1) {
            return;
        }
        sendPromiseResultToJS(promiseId, true, map);
    }

    /**
     * A message is wrapped under the "message" key; a null message sends only promiseId and
     * success.
     */
    public void sendPromiseErrorToJS(int promiseId, String message) {
        if (message != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("message", message);
            sendPromiseResultToJS(promiseId, false, map);
        } else {
            sendPromiseResultToJS(promiseId, false, null);
        }
    }

    /**
     * Measures the view at its current size with EXACTLY specs and then lays it out in its current
     * bounds, which forces its children to lay themselves out again.
     */
    private final Runnable measureAndLayout = () -> {
        measure(
                MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
        layout(getLeft(), getTop(), getRight(), getBottom());
    };

    /**
     * Layout all children properly
     */
    @Override
    public void requestLayout() {
        super.requestLayout();
        // This view relies on a measure + layout pass happening after it calls requestLayout().
        post(measureAndLayout);
    }

    /**
     * With no map view yet, the points are stored and the promise is resolved at once; onReady
     * replays them later with promise id -1.
     */
    public void zoom(int promiseId, List<LatLng> points) {
        if (pellatroView == null) {
            initialPoints = points;
            sendPromiseSuccessToJS(promiseId, null);
            return;
        }
        pellatroView.post(() -> {
            // A single point recenters the camera without changing the zoom. Several points fit
            // their bounding box, with zero padding.
            if (points.size() == 1) {
                mapboxMap.animateCamera(CameraUpdateFactory.newLatLng(points.get(0)));
            } else {
                LatLngBounds latLngBounds = new LatLngBounds.Builder()
                        .includes(points)
                        .build();
                mapboxMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 0));
            }
            sendPromiseSuccessToJS(promiseId, null);
        });

    }

    /**
     * Posted to the map view's queue; the promise resolves as soon as the centering call has been
     * issued.
     */
    public void gotoPlace(int promiseId, final Place place) {
        pellatroView.post(() -> {
            pellatroMap.centerOnPlace(place, 500);
            sendPromiseSuccessToJS(promiseId, null);
        });
    }

    /**
     * Only the first context id is used and later calls are ignored; the context must exist before
     * load() can build anything.
     */
    protected void setContextId(String id) {
        if (pellatroContext != null) {
            return;
        }
        pellatroContext = PellatroModule.ensureContext(id);
        load();
    }

    private boolean uiTiltEnabled = false;
    private boolean uiRotateEnabled = true;
    private boolean compassHidden = false;

    /**
     * Every key is optional, and missing keys keep their earlier values. Out-of-range tilt is
     * clamped: 75 becomes 60 and -10 becomes 0. load() rebuilds the whole map view so the options
     * take effect; it returns early when no context is set yet, and setContextId loads with them
     * later.
     */
    protected void setOptions(ReadableMap options) {
        if (options.hasKey("tiltEnabled")) {
            uiTiltEnabled = options.getBoolean("tiltEnabled");
        }
        if (options.hasKey("initialTilt")) {
            uiInitialTilt = Math.min(Math.max(0, options.getInt("initialTilt")), 60);
        }
        if (options.hasKey("rotateEnabled")) {
            uiRotateEnabled = options.getBoolean("rotateEnabled");
        }
        if (options.hasKey("compassEnabled")) {
            compassHidden = !options.getBoolean("compassEnabled");
        }
        load();
    }

    /**
     * Load MapView with attributes.
     */
    private void load() {
        if (pellatroContext == null) {
            return;
        }

        // A venue both restricts the content and centers the map on it; organization and universe
        // are added only when set, while the language is always passed.
        final MapOptions.Builder optionsBuilder = new MapOptions.Builder();
        if (pellatroContext.getVenueId() != null) {
            optionsBuilder.restrictContentToVenueId(pellatroContext.getVenueId());
            optionsBuilder.centerOnVenue(pellatroContext.getVenueId());
        }

        if (pellatroContext.getOrganizationId() != null) {
            optionsBuilder.restrictContentToOrganization(pellatroContext.getOrganizationId());
        }

        if (pellatroContext.getUniverseId() != null) {
            optionsBuilder.universe(pellatroContext.getUniverseId());
        }

        optionsBuilder.language(pellatroContext.getLanguage());

        final MapOptions mapOptions = optionsBuilder.build();

        // Teardown and creation are posted so that they run on the view's queue after the work in
        // progress.
        post(() -> {
            updateStatus(STATUS_LOADING);

            if (pellatroView != null) {
                // Detaches the old map view from this layout before its lifecycle is ended.
                removeAllViews();
                // A started map view is paused, stopped and destroyed in turn; one never started
                // is only destroyed.
                if (mapviewLifecycleStep == LIFECYCLESTEP_NOT_STARTED) {
                    pellatroView.onDestroy();
                }
                syncMapviewLifecycle(pellatroView, LIFECYCLESTEP_DESTROYED, mapviewLifecycleStep);
                pellatroView = null;
                pellatroMap = null;
            }
            // Mapbox is initialized before the first PellatroView is constructed.
            if (!mapboxInitialised) {
                Mapbox.getInstance(getContext(), "pk.pellatro");
                mapboxInitialised = true;
            }

            FrameLayout.LayoutParams params = new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            pellatroView = new PellatroView(getContext(), pellatroContext.getConfiguration(), mapOptions);
            addView(pellatroView, params);
            // An empty Bundle is passed, so the new view starts with no saved state.
            pellatroView.onCreate(new Bundle());

            // Runs once the map is delivered. It installs the listeners, applies the UI options,
            // replays pending requests and only then reports "ready".
            pellatroView.getMapAsync(pellatroMap -> {
                RNPellatroView.this.pellatroMap = pellatroMap;

                // Click types other than 0 and 1 are ignored. A failed conversion is logged rather
                // than thrown out of the map's listener.
                pellatroMap.addOnClickListener(clickEvent -> {
                    // 1: click on a place, 0: click on a position
                    if (clickEvent.getEventType() == 1) {
                        try {
                            WritableMap rnMap = pellatroContext.getMapUtil().toRNMap(clickEvent.getPlacePreview());
                            rnMap.putString("type", "place");
                            sendToJS("click", rnMap);
                        } catch (Throwable t) {
                            Log.e(TAG, "", t);
                        }
                    } else if (clickEvent.getEventType() == 0) {
                        try {
                            WritableMap rnMap = pellatroContext.getMapUtil().toRNMap(clickEvent.getLatLngFloor());
                            rnMap.putString("type", "position");
                            sendToJS("click", rnMap);
                        } catch (Throwable t) {
                            Log.e(TAG, "", t);
                        }
                    }
                });

                pellatroMap.addOnFloorChangeListener(new PellatroMap.OnFloorChangeListener() {
                    @Override
                    public void onFloorWillChange(Floor floor) {

                    }

                    @Override
                    public void onFloorChange(Floor floor) {
                        // A null floor is not reported to JS.
                        if (floor != null) {
                            Map<String, Object> data = new HashMap<>();
                            data.put("floor", floor.getNumber());
                            sendToJS("floor_changed", data);
                        }
                    }

                    @Override
                    public void onFloorChangeError(Floor floor, Throwable throwable) {
                        Log.e(TAG, "Unable to change floor ", throwable);
                    }
                });

                // JS receives only the floor numbers, in the order the map lists the floors.
                pellatroMap.addOnFloorsChangeListener(floors -> {
                    Map<String, Object> data = new HashMap<>();
                    List<Double> floorNumbers = new ArrayList<>();
                    for (Floor floor : floors) {
                        floorNumbers.add(floor.getNumber());
                    }
                    data.put("floors", floorNumbers);
                    sendToJS("floors_changed", data);
                });

                // The gesture and compass settings use the values from the latest setOptions.
                mapboxMap = pellatroMap.getMapboxMap();
                mapboxMap.getUiSettings().setTiltGesturesEnabled(uiTiltEnabled);
                mapboxMap.getUiSettings().setRotateGesturesEnabled(uiRotateEnabled);
                mapboxMap.getUiSettings().setCompassEnabled(!compassHidden);

                if (uiInitialTilt > 0) {
                    CameraPosition pos = new CameraPosition.Builder().tilt(uiInitialTilt).build();
                    mapboxMap.setCameraPosition(pos);
                }

                // Pending floor, zoom and location are applied before "ready" is sent, so JS sees
                // them in place when it receives the status.
                onReady();
                updateStatus(STATUS_READY);
            });
            // The new view has only received onCreate, so the sync starts from NOT_STARTED. For
            // example, a resumed host gives onStart and then onResume; a host not yet started
            // leaves the map at NOT_STARTED until the next host event.
            mapviewLifecycleStep = syncMapviewLifecycle(pellatroView, viewLifecycleStep, LIFECYCLESTEP_NOT_STARTED);
        });

    }

    /**
     * The stored floor and points are never cleared, so every later reload applies them again.
     */
    private void onReady() {
        if (locationProvider != null) {
            pellatroMap.setIndoorLocationProvider(locationProvider);
        }
        if (initialFloor != null) {
            pellatroMap.setFloor(initialFloor);
        }
        if (initialPoints != null) {
            zoom(-1, initialPoints);
        }
    }

    /**
     * Behaves like zoom: with no map view the floor is stored for onReady, otherwise it is set on
     * the view's queue before the promise resolves.
     */
    public void setFloor(int promiseId, double floor) {
        if (pellatroView == null) {
            initialFloor = floor;
            sendPromiseSuccessToJS(promiseId, null);
            return;
        }
        pellatroView.post(() -> {
            pellatroMap.setFloor(floor);
            sendPromiseSuccessToJS(promiseId, null);
        });
    }

    /**
     * Reads the floor straight from pellatroMap, so it relies on the map having been delivered.
     */
    public Double getFloor() {
        return pellatroMap.getFloor().getNumber();
    }

    /**
     * A null value stops the provider and detaches it from a ready map, but keeps it for later
     * calls. Otherwise the longitude, latitude and floor keys are read. The first position creates
     * the provider, and it is attached only when the map is ready; if not, onReady attaches it.
     */
    public void setUserPosition(ReadableMap data) {
        if (data == null) {
            if (locationProvider != null) {
                locationProvider.stop();
                if (pellatroMap != null && STATUS_READY.equals(lastStatus)) {
                    pellatroMap.removeIndoorLocationProvider();
                    mapboxMap.getLocationComponent().setLocationComponentEnabled(false);
                }
            }

        } else {
            double lng = data.getDouble("longitude");
            double lat = data.getDouble("latitude");
            double floor = data.getDouble("floor");
            if (locationProvider == null) {
                locationProvider = new ManualIndoorLocationProvider();
                locationProvider.setIndoorLocation(new IndoorLocation("manual", lat, lng, floor, System.currentTimeMillis()));
                if (pellatroMap != null && STATUS_READY.equals(lastStatus)) {
                    pellatroMap.setIndoorLocationProvider(locationProvider);
                }
            } else {
                locationProvider.setIndoorLocation(new IndoorLocation("manual", lat, lng, floor, System.currentTimeMillis()));
            }
        }

    }

    /**
     * Returns at once when the same Direction object is already shown in the same mode. Otherwise
     * the previous direction is torn down according to the mode it was shown in. A null direction
     * then only clears the displayed route.
     */
    public void directions(Direction direction, boolean isNavigation) throws Exception {
        if (currentDirection != null) {
            if (currentDirection != direction || currentDirectionIsNavigation != isNavigation) {
                if (currentDirectionIsNavigation) {
                    pellatroMap.stopNavigation();

                } else {
                    pellatroMap.removeDirection();
                }
                currentDirection = null;

            } else {
                // no need to continue
                return;
            }
        }

        if (direction == null) {
            pellatroMap.removeDirection();

        } else {
            currentDirection = direction;
            currentDirectionIsNavigation = isNavigation;

            if (isNavigation) {
                // Navigation heads to the direction's destination with its travel mode and centers
                // the map on the start.
                pellatroMap.startNavigation(direction.getTo(), direction.getMode(), new DirectionOptions.Builder().centerOnStart(true).build(), new OnNavigationUpdateListener() {
                    @Override
                    public void navigationWillStart() {

                    }

                    @Override
                    public void navigationDidStart() {

                    }

                    @Override
                    public boolean shouldRecomputeNavigation(NavigationInfo navigationInfo) {
                        // Compares by reference, so late updates from a navigation that has been
                        // replaced are not forwarded.
                        if (direction == currentDirection) {
                            WritableMap rnMap = pellatroContext.getMapUtil().toRNMap(navigationInfo);
                            sendToJS("direction_progress", rnMap);
                        }
                        // Returning false means this listener never asks for the route to be
                        // recomputed.
                        return false;
                    }

                    @Override
                    public void navigationDidFail(Throwable throwable) {

                    }
                });

                // An initial progress event built from the full travel time and distance is sent
                // right away, before any update from navigation arrives.
                Map<String, Object> data = new HashMap<>();
                data.put("remainingTimeSeconds", direction.getTraveltime());
                data.put("distance", direction.getDistance());
                data.put("locationDelta", 0.0);
                WritableMap rnMap = pellatroContext.getMapUtil().toRNMap(data);
                sendToJS("direction_progress", rnMap);

            } else {
                pellatroMap.setDirection(direction);
            }

        }

    }

    /**
     * The same place with the same color is skipped. Any other request first clears the previous
     * coloring, and null data only clears. The place is fetched asynchronously and styled on the
     * view's queue at full opacity.
     */
    public void setPlaceColor(ReadableMap data) {
        String placeId = null;
        String color = null;
        if (data != null) {
            placeId = data.getString("placeId");
            color = data.getString("color");
            if (currentColorPlace != null
                    && placeId.equals(currentColorPlace.getId())
                    && color.equals(currentColorPlaceColor)) {
                return;
            }
        }
        removePlaceColor();
        if (data == null) {
            return;
        }
        final String fColor = color;
        final String fPlaceId = placeId;
        getPellatroContext().getApi().getPlace(placeId, new ApiCallback<Place>() {
            @Override
            public void onSuccess(Place place) {
                final Style style = new Style.Builder().fillColor(fColor).fillOpacity(1.0).build();
                pellatroView.post(() -> {
                    pellatroMap.setPlaceStyle(place, style);
                    // The tracking fields are updated only after the style is applied, so a failed
                    // fetch leaves no place recorded as colored.
                    currentColorPlace = place;
                    currentColorPlaceColor = fColor;
                });
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "Unable get place " + fPlaceId, t);
            }
        });

    }

    /**
     * The field is cleared before the place is restyled, so no place stays recorded as colored
     * once the reset has been issued.
     */
    private void removePlaceColor() {
        if (currentColorPlace != null) {
            Place previousPlace = currentColorPlace;
            currentColorPlace = null;
            pellatroMap.setPlaceStyle(previousPlace, REMOVE_COLOR_STYLE);
        }
    }

    public PellatroContext getPellatroContext() {
        return pellatroContext;
    }

    public void removeMarkers() {
        // Errors from the map are logged and not passed on to the caller.
        pellatroView.post(() -> {
            try {
                pellatroMap.removeMarkers();
            } catch (Throwable t) {
                Log.e(TAG, "Unable to remove markers", t);
            }
        });
    }

    /**
     * The place list is fetched first, and its markers are added on the map view's queue once it
     * arrives; a failed fetch is only logged.
     */
    public void addMarkerForPlaceListId(final String placeListId) {
        pellatroContext.getApi().getPlacelist(placeListId, new ApiCallback<Placelist>() {
            @Override
            public void onSuccess(Placelist placelist) {
                pellatroView.post(() -> {
                    try {
                        pellatroMap.addMarkers(placelist, OnMarkerAdded);
                    } catch (Throwable t) {
                        Log.e(TAG, "Unable to add markers for placeListId " + placeListId, t);
                    }
                });
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "Unable to get placeList for id " + placeListId, t);
            }
        });
    }

    /**
     * Fetches one place at a time and recurses on success, which keeps the results in input order.
     * The first failure ends the chain. Null or exhausted ids succeed with what has been
     * collected; for ids [a, b] the chain is getPlace(a), then getPlace(b), then onSuccess([A,
     * B]).
     */
    private void toPlaces(List<Place> result, int index, String[] placeIds, ApiCallback<List<Place>> callback) {
        if (placeIds == null || index >= placeIds.length) {
            callback.onSuccess(result);
        } else {
            pellatroContext.getApi().getPlace(placeIds[index], new ApiCallback<Place>() {
                @Override
                public void onSuccess(Place place) {
                    result.add(place);
                    toPlaces(result, index + 1, placeIds, callback);
                }

                @Override
                public void onFailure(Throwable t) {
                    callback.onFailure(t);
                }
            });
        }
    }

    /**
     * Starts the chain at index 0 with a fresh result list.
     */
    private void toPlaces(String[] placeIds, ApiCallback<List<Place>> callback) {
        List<Place> result = new ArrayList<>();
        toPlaces(result, 0, placeIds, callback);
    }

    /**
     * Markers are added only after every place has loaded, so a single failed lookup means no
     * markers are added.
     */
    public void addMarkerForPlaceIds(String[] placeIds) {
        toPlaces(placeIds, new ApiCallback<List<Place>>() {
            @Override
            public void onSuccess(List<Place> places) {
                pellatroView.post(() -> {
                    try {
                        for (Place place : places) {
                            pellatroMap.addMarker(place);
                        }
                    } catch (Throwable t) {
                        Log.e(TAG, "Unable to add markers for places", t);
                    }
                });
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "Unable to get places for ids", t);
            }
        });
    }
}
