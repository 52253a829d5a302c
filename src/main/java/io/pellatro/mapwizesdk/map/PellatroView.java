/*
 * Hosts a Mapbox MapView inside a FrameLayout and serves as the map-side partner of a
 * MapController. Construction creates the MapView and the controller. Once the controller reports
 * a MapTarget, the view waits for the map, moves the camera to the target venue or place and loads
 * the style; after the style loads it registers icons, layers and listeners, then calls
 * onViewReady. From then on the controller drives the package-private methods that draw markers,
 * routes, places and geometry and move the camera, while map clicks, long clicks and camera idle
 * events flow back to it. A custom LocationEngine carries indoor locations from pushLocation into
 * the Mapbox location component.
 */
package io.pellatro.mapwizesdk.map;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonObject;
import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineCallback;
import com.mapbox.android.core.location.LocationEngineRequest;
import com.mapbox.android.core.location.LocationEngineResult;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions;
import com.mapbox.mapboxsdk.location.LocationComponentOptions;
import com.mapbox.mapboxsdk.location.OnCameraTrackingChangedListener;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.plugins.annotation.Symbol;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.utils.BitmapUtils;

import io.indoorlocation.core.IndoorLocation;
import io.pellatro.mapwizesdk.R;
import io.pellatro.mapwizesdk.api.ApiCallback;
import io.pellatro.mapwizesdk.api.LatLngFloor;
import io.pellatro.mapwizesdk.api.PellatroIcon;
import io.pellatro.mapwizesdk.api.Place;
import io.pellatro.mapwizesdk.api.Route;
import io.pellatro.mapwizesdk.api.SDKConfig;
import io.pellatro.mapwizesdk.api.Venue;
import io.pellatro.mapwizesdk.core.PellatroConfiguration;
import io.pellatro.mapwizesdk.utils.CameraUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The PellatroView is the view holding the PellatroMap.
 * You can configure the PellatroView initial content using mapOptions in the xml or in code.
 * Then to use the PellatroView you have to call the {@link #getMapAsync(OnPellatroReadyCallback callback)}
 * method. You will then adapt your UI in the {@link OnPellatroReadyCallback#onPellatroReady(PellatroMap pellatroMap) onPellatroReady}
 * callback using the pellatroMap method.  See {@link PellatroMap} for more details on
 * the document.
 *
 * <p>
 * Add a PellatroView to a Activity using XML
 *<pre><code>
 *     {@code
 * <RelativeLayout xmlns:android="http://schemas.android.com/apk/res/android"
 *     xmlns:tools="http://schemas.android.com/tools"
 *     xmlns:pellatro="http://schemas.android.com/apk/res-auto"
 *     android:layout_width="match_parent"
 *     android:layout_height="match_parent">
 *     <io.pellatro.mapwizesdk.map.PellatroView
 *          android:id="@+id/pellatroView"
 *          android:layout_width="match_parent"
 *          android:layout_height="match_parent"
 *          pellatro:pellatro_centerOnVenueId="[YOUR_VENUE_ID]"/>
 * </RelativeLayout>
 * }
 * </code></pre>
 * Add a PellatroView to a Activity using code
 * <pre><code>
 *     {@code
 * relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
 * MapOptions options = new MapOptions.Builder().centerOnPlace("[YOUR_PLACE_ID]").build();
 * PellatroView pellatroView = new PellatroView(this, options);
 * pellatroView.getMapAsync(new OnPellatroReadyCallback() {
 *     {@literal @}Override
 *     public void onPellatroReady(PellatroMap pellatroMap) {
 *      // use pellatroMap
 *     }
 * });
 * relativeLayout.addView(pellatroView);
 * }
 * </code></pre>
 *
 * <p>
 * There is several attributes you can set in the XML to load your centered content on a particular place or venue.
 * <ul>
 * <li> <b>pellatro:pellatro_centerOnVenueId="[YOUR_VENUE_ID]"</b>: to load and center the map on the venue having the given id</li>
 * <li> <b>pellatro:pellatro_centerOnPlaceId="[YOUR_PLACE_ID]"</b>: to load and center the map on the given place id</li>
 * <li> <b>pellatro:pellatro_language="[YOUR_LANGUAGE]"</b>: to define the language you want to initialize the PellatroView with</li>
 * <li> <b>pellatro:pellatro_floor="[YOUR_FLOOR]"</b>: to define since which floor you want to initialize the PellatroView</li>
 * <li> <b>pellatro:pellatro_universeId="[YOUR_UNIVERSE_ID]"</b>: to define since which universe you want to initialize the PellatroView </li>
 * <li> <b>pellatro:pellatro_restrictContentToVenueId="[YOUR_VENUE_ID]"</b>: to restrict the access of the map for a particular single venue </li>
 * <li> <b>pellatro:pellatro_restrictContentToVenueIds="[YOUR_VENUE_ID_1,YOUR_VENUE_ID_2,YOUR_VENUE_ID_3]"</b>: to restrict the access of the map for a particular collection of venues </li>
 * <li> <b>pellatro:pellatro_restrictContentToOrganizationId="[YOUR_ORGANISATION_ID]"</b>: to restrict the access of the map for a particular organization </li>
 * </ul>
 * </p>
 *
 */
public class PellatroView extends FrameLayout {

    /**
     * The interface to implement to use the map on your activity.
     *
     */
    public interface OnPellatroReadyCallback {
        /**
         * Triggered when the map is ready to be used. We recommend you to add all your listener inside this callback.
         * @param map a {@link PellatroMap PellatroMap} instance.
         */
        void onPellatroReady(PellatroMap map);
    }

    /**
     * Receives error text passed to dispatchFailure; within this view the only message sent is the
     * one raised when the SDK config request fails.
     */
    public interface OnPellatroLoadingFailedCallback {
        /**
         * May be called on whatever thread the API client uses for its failure callback, because
         * dispatchFailure does not switch threads.
         */
        void onPellatroLoadingFailed(String error);
    }

    // Variables
    private OnPellatroLoadingFailedCallback loadingFailedCallback;
    /**
     * Created once in initialize and never replaced; it gets every click, camera idle and tracking
     * event and supplies the floor, last location and API client.
     */
    private MapController pellatroController;
    /**
     * Created in initialize and added as the first child, so the attribution layout added later
     * sits above it.
     */
    MapView mapView;
    /**
     * Stays null until onMapReady assigns it, so anything that touches it before then depends on
     * the availability guards used by most methods.
     */
    MapboxMap mapboxMap;
    /**
     * Built in setupLayers after the style loads; showing, hiding, language and feature updates
     * for places and venues all go through it.
     */
    private PlaceLayers placeLayers;
    private FeatureLayers featureLayers;
    /**
     * Also built in setupLayers; every marker symbol is created and deleted through this manager.
     */
    private SymbolManager symbolManager;
    /**
     * Maps a marker uuid to its live Symbol so removeMarker can find it and addMarker can skip a
     * uuid that is already drawn; clearMarkers empties it together with the manager.
     */
    private Map<String, Symbol> symbolsByUuid = new HashMap<>();
    /**
     * Id of the layer that holds the marker symbols, found by comparing style layers before and
     * after the SymbolManager is created; marker hit tests query only this layer.
     */
    private String symbolLayerId;
    private LocationComponent locationComponent;
    /**
     * Stored by activateLocation so applyLocationStyle can restore the normal look after
     * applyStaleLocationStyle has swapped in the grey one.
     */
    private LocationComponentOptions locationOptions;
    private LocationComponentOptions staleLocationOptions;
    /**
     * Set when the location component requests updates from locationEngine and cleared when it
     * removes them; pushLocation delivers nothing while either this or locationLooper is null.
     */
    private LocationEngineCallback<LocationEngineResult> locationCallback;
    /**
     * Looper chosen by the location component; results are posted onto it so the callback runs on
     * the thread the component expects.
     */
    private Looper locationLooper;

    // Listeners
    MapboxMap.OnCameraIdleListener cameraIdleListener = new MapboxMap.OnCameraIdleListener() {

        /**
         * Called when the camera stops moving
         */
        @Override
        public void onCameraIdle() {
            // Wraps only the camera target; the floor is whatever the single-argument LatLngFloor
            // constructor supplies.
            final LatLngFloor latLngFloor = new LatLngFloor(mapboxMap.getCameraPosition().target);
            // The visible bounds go to the controller together with centre and zoom, so it can
            // judge which venue the user is looking at.
            LatLngBounds latLngBounds = mapboxMap.getProjection().getVisibleRegion().latLngBounds;

            // Runs after every pan, zoom or animation ends, including camera moves made by this
            // class.
            pellatroController.moveToVenueBounds(latLngFloor, mapboxMap.getCameraPosition().zoom, latLngBounds);
        }
    };

    // Private
    private Feature queryVenueFeature(LatLng latLng) {
        // Rendered-feature queries work in screen pixels, so the geographic point is projected
        // onto the screen first.
        PointF px = mapboxMap.getProjection().toScreenLocation(latLng);
        // Only the layer named venue-layer is searched; when features overlap, the first one
        // returned counts as the clicked venue.
        List<Feature> features = mapboxMap.queryRenderedFeatures(px, "venue-layer");
        // An empty result turns into null, which the click handlers read as no venue at this
        // point.
        if(features.size() > 0) {
            return features.get(0);
        } else {
            return null;
        }
    }

    /**
     * Registers the pin and the route start and end images under fixed names that markers can use
     * as icon names.
     */
    private void addDefaultMarkerIcons() {
        // addStyleImage skips a name the style already has, so calling this again after a reload
        // leaves the first bitmap in place.
        addStyleImage("pellatro_default_marker_icon", BitmapUtils.getBitmapFromDrawable(getContext().getDrawable(R.drawable.pellatro_default_pin)));
        addStyleImage("pellatro_default_direction_start_marker_icon", BitmapUtils.getBitmapFromDrawable(getContext().getDrawable(R.drawable.pellatro_direction_start_white)));
        addStyleImage("pellatro_default_direction_end_marker_icon", BitmapUtils.getBitmapFromDrawable(getContext().getDrawable(R.drawable.pellatro_direction_end_white)));
    }

    /**
     * Builds the attribution logo in the bottom-start corner; it is called only from
     * loadSdkConfig, on the main thread.
     */
    private void addAttributionLogo() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the layout parameters built below are the ones that apply
        // when it is added.
        LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.logo_attribution_layout, null);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Pins the logo to the bottom start corner over the map.
        params.gravity = Gravity.BOTTOM | Gravity.START;
        PellatroView.this.addView(layout, params);
        // The lookup runs on this view after the layout has been added, so it finds the logo
        // inside the newly inflated layout.
        ImageView logoImageView = (ImageView) PellatroView.this.findViewById(R.id.pellatro_logo);
        // Tapping the logo passes the map context to AttributionHelper.onLogoClick.
        logoImageView.setOnClickListener(this::onLogoClicked);
    }

    /**
     * Called from onMapReady only when the style URL matches the outdoor host; it decides whether
     * the logo is added.
     */
    private void loadSdkConfig() {
        // The API callbacks may arrive off the main thread, which is why success posts back to the
        // main looper before touching views.
        pellatroController.getPellatroApi().getSDKConfig(new ApiCallback<SDKConfig>() {
            @Override
            public void onSuccess(SDKConfig sdkConfig) {
                // A white-label configuration gets no logo at all; otherwise the logo is added
                // once per successful response.
                if (!sdkConfig.isWhiteLabel()) {
                    // Adding views must happen on the UI thread, so the logo work is posted to the
                    // main looper.
                    new Handler(Looper.getMainLooper()).post(() -> addLogo());
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // Any failure to fetch the SDK config is reported to the loading-failed callback
                // with this fixed message, whatever the Throwable was.
                PellatroView.this.dispatchFailure("Invalid api key");
            }

            private void addLogo() {
                addAttributionLogo();
            }
        });
    }

    /**
     * Batch form of addMarker; each marker becomes one Symbol tagged with its uuid.
     */
    void addMarkers(List<? extends Marker> markers) {
        if (MapStateChecker.isUnavailable(mapView, mapboxMap)) return;

        for (Marker marker : markers) {
            JsonObject data = new JsonObject();
            // The uuid is stored in the symbol data so getMarkerUuidAt can read it back from a
            // rendered feature when the user taps.
            data.addProperty("uuid", marker.getUuid());

            // The icon name must already be registered in the style, for example through addIcons
            // or the defaults, for the symbol to show an image.
            SymbolOptions symbolOptions = new SymbolOptions()
                .withData(data)
                .withIconImage(marker.getMarkerIconName())
                .withLatLng(marker.getLatLngFloor());
            // A uuid already present is skipped, so calling this twice with the same marker draws
            // one symbol, and a changed icon or position for that uuid is not applied.
            if (!symbolsByUuid.containsKey(marker.getUuid())) {
                symbolsByUuid.put(marker.getUuid(), symbolManager.create(symbolOptions));
            }
        }
    }

    void displayRoutes(List<Route> routes) {
        if (MapStateChecker.isUnavailable(mapView, mapboxMap)) return;

        featureLayers.displayRoutes(routes);
    }

    /**
     * Does nothing when no failure callback has been set, so errors raised before
     * setLoadingFailedCallback are lost.
     */
    protected void dispatchFailure(String error) {
        if (this.loadingFailedCallback != null) {
            this.loadingFailedCallback.onPellatroLoadingFailed(error);
        }
    }

    /**
     * Has no effect until activateLocation has stored a location component.
     */
    void enableLocationComponent() {
        if (locationComponent != null) {
            locationComponent.setLocationComponentEnabled(true);
        }
    }

    /**
     * Unlike enableLocationComponent, this also checks map availability before touching the
     * component.
     */
    void disableLocationComponent() {
        if (locationComponent != null && !MapStateChecker.isUnavailable(mapView, mapboxMap)) {
            locationComponent.setLocationComponentEnabled(false);
        }
    }

    /**
     * Hands the callback to the controller, which decides when onPellatroReady fires; the view
     * itself calls onViewReady only after the style has loaded.
     */
    public void getMapAsync(OnPellatroReadyCallback callback) {
        pellatroController.addReadyCallback(callback);
    }

    /**
     * Deletes every symbol and empties the uuid map together so the two never disagree about which
     * markers exist.
     */
    void clearMarkers() {
        if (MapStateChecker.isUnavailable(mapView, mapboxMap)) return;

        symbolManager.deleteAll();
        symbolsByUuid.clear();
    }

    void clearRoutes() {
        if (MapStateChecker.isUnavailable(mapView, mapboxMap)) return;

        featureLayers.clearRoutes();
    }

    /**
     * Expects activateLocation to have run, since it uses locationComponent without a null check.
     */
    void stopLocationUpdates() {
        // Clears the stored callback and looper inside locationEngine, so later pushLocation calls
        // are dropped.
        locationEngine.removeLocationUpdates(locationCallback);
        locationComponent.setLocationComponentEnabled(false);
    }

    void showPlaces() {
        if (MapStateChecker.isUnavailable(mapView, mapboxMap)) return;

        placeLayers.show();
    }

    void hidePlaces() {
        if (MapStateChecker.isUnavailable(mapView, mapboxMap)) return;

        placeLayers.hide();
    }

    void hideRoutes() {
        if (MapStateChecker.isUnavailable(mapView, mapboxMap)) return;

        featureLayers.hideRoutes();
    }

    /**
     * Builds two looks for the user puck, a tinted one for live positions and a grey one for stale
     * positions, then activates location with the live one.
     */
    void setupLocationStyle() {
        LocationComponentOptions locationOptions = LocationComponentOptions.builder(mapView.getContext())
            .elevation(5)
            .accuracyAlpha(0)
            .accuracyColor(ContextCompat.getColor(mapView.getContext(), R.color.pellatro_main_color))
            .foregroundTintColor(ContextCompat.getColor(mapView.getContext(), R.color.pellatro_main_color))
            .bearingTintColor(ContextCompat.getColor(mapView.getContext(), R.color.pellatro_main_color))
            .foregroundStaleTintColor(ContextCompat.getColor(mapView.getContext(), R.color.pellatro_main_color))
            .trackingGesturesManagement(true)
            .trackingAnimationDurationMultiplier(0.5f)
            .trackingInitialMoveThreshold(100)
            .trackingMultiFingerMoveThreshold(100).build();

        // The stale style shows a faint grey accuracy circle with alpha 0.3, where the live style
        // hides the circle with alpha 0.
        LocationComponentOptions staleLocationStyle = LocationComponentOptions.builder(mapView.getContext())
            .elevation(5)
            .accuracyAlpha(0.3f)
            .accuracyColor(Color.GRAY)
            .foregroundTintColor(Color.GRAY)
            .bearingTintColor(Color.GRAY)
            .foregroundStaleTintColor(Color.GRAY)
            .trackingAnimationDurationMultiplier(0.5f)
            .trackingInitialMoveThreshold(100)
            .trackingMultiFingerMoveThreshold(100).build();

        // Passing true selects the compass render mode in activateLocation; both option sets are
        // stored there for later style switches.
        activateLocation(locationOptions, staleLocationStyle, true);
    }

    /**
     * Must be called when activity onCreate is triggered
     * @see Activity#onCreate(Bundle)
     * @param savedInstanceState
     */
    public void onCreate(Bundle savedInstanceState) {
        // The MapView needs every lifecycle call forwarded to it, and this one must come before
        // the map is requested.
        mapView.onCreate(savedInstanceState);
    }

    /**
     * Must be called when activity onDestroy is triggered
     * @see Activity#onDestroy()
     */
    public void onDestroy() {
        // After this the MapView can no longer be used, and most other methods of this class
        // return early through their availability guard.
        mapView.onDestroy();
    }

    /**
     * Must be called when activity onLowMemory is triggered
     * @see Activity#onLowMemory()
     */
    public void onLowMemory() {
        mapView.onLowMemory();
    }

    /**
     * Must be called when activity onPause is triggered
     * @see Activity#onPause()
     */
    public void onPause() {
        mapView.onPause();
    }

    /**
     * Must be called when activity onResume is triggered
     * @see Activity#onResume()
     */
    public void onResume() {
        mapView.onResume();
    }

    /**
     * Must be called when activity onSaveInstanceState is triggered
     * @see Activity#onSaveInstanceState(Bundle)
     * @param outState
     */
    public void onSaveInstanceState(Bundle outState) {
        mapView.onSaveInstanceState(outState);
    }

    /**
     * Must be called when activity onStart is triggered
     * @see Activity#onStart()
     */
    public void onStart() {
        mapView.onStart();
    }

    /**
     * Must be called when activity onStop is triggered
     * @see Activity#onStop()
     */
    public void onStop() {
        mapView.onStop();
    }

    /**
     * Can be set after construction; a failure dispatched before this call is not replayed.
     */
    public void setLoadingFailedCallback(OnPellatroLoadingFailedCallback loadingFailedCallback) {
        this.loadingFailedCallback = loadingFailedCallback;
    }

    /**
     * Language changes apply only once placeLayers exists, meaning after the style has loaded.
     */
    void setPlacesLanguage(String language) {
        if (MapStateChecker.isUnavailable(mapView, mapboxMap)) return;
        placeLayers.setPlacesLanguage(language);
    }

    void setVenuesLanguage(String language) {
        if (MapStateChecker.isUnavailable(mapView, mapboxMap)) return;
        placeLayers.setVenuesLanguage(language);
    }

    // Location engine fed with indoor locations pushed through pushLocation
    @SuppressLint("MissingPermission")
    private LocationEngine locationEngine = new LocationEngine() {

        // Does not answer through the callback it receives; the controller's last location, if
        // any, is sent through pushLocation to the callback stored by requestLocationUpdates.
        @Override
        public void getLastLocation(@NonNull LocationEngineCallback<LocationEngineResult> callback) throws SecurityException {
            // Asks the controller for its latest indoor location; null means none is known yet and
            // nothing is sent.
            IndoorLocation lastLocation = pellatroController.updateLastLocation();
            if (lastLocation != null) {
                pushLocation(lastLocation);
            }
        }

        // The PendingIntent form of requesting updates is left empty; the location component uses
        // the callback form below.
        @Override
        public void requestLocationUpdates(@NonNull LocationEngineRequest request, @NonNull PendingIntent pendingIntent) throws SecurityException {
        }

        // Registration only stores the callback and looper; the request's intervals are not used,
        // because locations arrive only when pushLocation is called.
        @Override
        public void requestLocationUpdates(@NonNull LocationEngineRequest request, @NonNull LocationEngineCallback<LocationEngineResult> callback, @Nullable Looper looper) throws SecurityException {
            locationCallback = callback;
            locationLooper = looper;
        }

        // Clearing both fields stops delivery; deliverLocationResult rechecks the callback because
        // a result may already have been posted.
        @Override
        public void removeLocationUpdates(@NonNull LocationEngineCallback<LocationEngineResult> callback) {
            locationCallback = null;
            locationLooper = null;
        }

        // Empty like the PendingIntent request method it pairs with.
        @Override
        public void removeLocationUpdates(@NonNull PendingIntent pendingIntent) {
        }
    };

    /**
     * mapView.getMapAsync calls back on the main thread once the map is ready, carrying the target
     * and config along to onMapReady.
     */
    private void initMapAsync(MapTarget mapTarget, PellatroConfiguration config) {
        mapView.getMapAsync(map -> onMapReady(mapTarget, config, map));
    }

    /**
     * Same priority as onMapClick, venue then place then plain point, but with no marker check and
     * the long-press flag set to true.
     */
    private boolean onMapLongClick(@NonNull LatLng point) {
        // The floor comes from the controller's current floor; with no floor selected the point is
        // reported without one.
        LatLngFloor latLngFloor = new LatLngFloor(point.getLatitude(), point.getLongitude(),
            pellatroController.getFloor() != null ? pellatroController.getFloor().getNumber() : null);

        // Both queries run before the choice is made, even though a venue hit makes the place
        // result unused.
        Feature venueFeature = queryVenueFeature(point);
        List<Feature> placeFeatures = queryPlaceFeatures(point);
        if (venueFeature != null) {
            pellatroController.fireVenueClick(latLngFloor, venueFeature, true);
        } else if (placeFeatures.size() > 0) {
            pellatroController.firePlaceClick(latLngFloor, placeFeatures, true);
        } else {
            pellatroController.fireClickAt(latLngFloor, true);
        }
        // Returning false leaves the long click unconsumed, so other long-click listeners on the
        // map still receive it.
        return false;
    }

    /**
     * Turns the pellatro_ XML attributes into MapOptions; attributes that are absent or read as
     * null leave the builder defaults in place.
     */
    private MapOptions parseAttributes(Context context, AttributeSet attrs) {
        // The typed array must be recycled after use, which the finally block does even if a
        // builder call throws.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PellatroView, 0, 0);
        MapOptions.Builder optionsBuilder = new MapOptions.Builder();
        try {
            // The Float.MIN_VALUE fallback is never used, since hasValue has already confirmed the
            // attribute is present.
            if (typedArray.hasValue(R.styleable.PellatroView_pellatro_floor)) {
                // The float is widened to double; for example 2 in XML becomes 2.0 in the options.
                optionsBuilder.floor((double)typedArray.getFloat(R.styleable.PellatroView_pellatro_floor,Float.MIN_VALUE));
            }
            if (typedArray.hasValue(R.styleable.PellatroView_pellatro_language)) {
                String value = typedArray.getString(R.styleable.PellatroView_pellatro_language);
                if (value != null) {
                    optionsBuilder.language(value);
                }
            }
            if (typedArray.hasValue(R.styleable.PellatroView_pellatro_universeId)) {
                String value = typedArray.getString(R.styleable.PellatroView_pellatro_universeId);
                if (value != null) {
                    optionsBuilder.universe(value);
                }
            }
            if (typedArray.hasValue(R.styleable.PellatroView_pellatro_centerOnVenueId)) {
                String value = typedArray.getString(R.styleable.PellatroView_pellatro_centerOnVenueId);
                if (value != null) {
                    optionsBuilder.centerOnVenue(value);
                }
            }
            if (typedArray.hasValue(R.styleable.PellatroView_pellatro_centerOnPlaceId)) {
                String value = typedArray.getString(R.styleable.PellatroView_pellatro_centerOnPlaceId);
                if (value != null) {
                    optionsBuilder.centerOnPlace(value);
                }
            }
            if (typedArray.hasValue(R.styleable.PellatroView_pellatro_restrictContentToVenueId)) {
                String value = typedArray.getString(R.styleable.PellatroView_pellatro_restrictContentToVenueId);
                if (value != null) {
                    optionsBuilder.restrictContentToVenueId(value);
                }
            }
            if (typedArray.hasValue(R.styleable.PellatroView_pellatro_restrictContentToVenueIds)) {
                String value = typedArray.getString(R.styleable.PellatroView_pellatro_restrictContentToVenueIds);
                if (value != null) {
                    // The comma-separated value is split with no trimming, so "a,b" gives two ids
                    // while "a, b" gives "a" and " b".
                    optionsBuilder.restrictContentToVenueIds(Arrays.asList(value.split(",")));
                }
            }
            if (typedArray.hasValue(R.styleable.PellatroView_pellatro_restrictContentToOrganizationId)) {
                String value = typedArray.getString(R.styleable.PellatroView_pellatro_restrictContentToOrganizationId);
                if (value != null) {
                    optionsBuilder.restrictContentToOrganization(value);
                }
            }
        } finally {
            // Recycling in finally returns the typed array even when a builder call throws.
            typedArray.recycle();
        }
        return optionsBuilder.build();
    }

    /**
     * Returns the clickable place features at a point, preferring the symbol layer over the fill
     * layer, or an empty list when neither has a hit.
     */
    private List<Feature> queryPlaceFeatures(LatLng latLng) {
        PointF pixel = mapboxMap.getProjection().toScreenLocation(latLng);
        // Only features whose is-clickable property coerces to true are returned, so non-clickable
        // places cannot produce a place click.
        List<Feature> symbolFeatures = mapboxMap.queryRenderedFeatures(
            pixel,
            Expression.eq(Expression.toBool(Expression.get("is-clickable")), true),
            "place-symbol-layer"
        );
        // A symbol hit wins: when a place label overlaps another place's area, the label is what
        // gets reported.
        if (symbolFeatures.size() > 0) {
            return symbolFeatures;
        }

        // The fill layer is checked only when no clickable symbol was found under the tap.
        List<Feature> fillFeatures = mapboxMap.queryRenderedFeatures(
            pixel,
            Expression.eq(Expression.toBool(Expression.get("is-clickable")), true),
            "place-fill-layer"
        );
        if (fillFeatures.size() > 0) {
            return fillFeatures;
        }

        // A new empty list rather than null, so callers can check size() without a null test.
        return new ArrayList<>();
    }

    /**
     * Sets the location component's camera mode to NONE, which leaves the camera untouched as the
     * user moves.
     */
    void followUserLocation() {
        if (MapStateChecker.isUnavailable(mapView, mapboxMap)) return;

        if (locationComponent != null) {
            locationComponent.setCameraMode(CameraMode.NONE);
        }
    }

    /**
     * Finds the tapped marker by querying only the SymbolManager's layer and returns its uuid, or
     * null when no marker is under the point.
     */
    private String getMarkerUuidAt(LatLng latLng) {
        PointF px = mapboxMap.getProjection().toScreenLocation(latLng);
        // Uses symbolLayerId, which setupLayers fills, so this depends on the style having loaded.
        List<Feature> features = mapboxMap.queryRenderedFeatures(px, symbolLayerId);
        String uuid = null;
        if (features.size() > 0) {
            // The data passed to SymbolOptions in addMarker appears on the rendered feature under
            // custom_data, and its uuid property is read back here; the first feature wins when
            // markers overlap.
            uuid = features.get(0).getProperty("custom_data").getAsJsonObject().get("uuid").getAsString();
        }
        return uuid;
    }

    /**
     * Removing a uuid that was never added, or was already removed, is a silent no-op.
     */
    void removeMarker(Marker marker) {
        if (MapStateChecker.isUnavailable(mapView, mapboxMap)) return;

        // Lookup is by uuid only, so any Marker object carrying the same uuid removes the drawn
        // symbol.
        Symbol symbol = symbolsByUuid.get(marker.getUuid());
        if (symbol == null) {
            return;
        }
        // The symbol is deleted from the manager before its map entry is dropped, keeping the map
        // and the drawn symbols in step.
        symbolManager.delete(symbol);
        symbolsByUuid.remove(marker.getUuid());
    }

    /**
     * Zooms in to at least 18 if needed, then switches the location component to plain tracking.
     */
    void followUserNorth() {
        if (MapStateChecker.isUnavailable(mapView, mapboxMap)) return;

        if (locationComponent != null) {
            // Only raises the zoom: at 15 the camera goes to 18, while at 19 it is left alone.
            if (mapboxMap.getCameraPosition().zoom < 18) {
                CameraPosition cameraPosition = new CameraPosition.Builder()
                    .zoom(18).build();
                mapboxMap.setCameraPosition(cameraPosition);
            }
            // TRACKING follows the position without rotating the map to the device heading;
            // followUserCompass uses TRACKING_COMPASS for that.
            locationComponent.setCameraMode(CameraMode.TRACKING);
        }
    }

    void showFeatures(FeatureCollection featureCollection) {
        if (MapStateChecker.isUnavailable(mapView, mapboxMap)) return;

        placeLayers.showFeatures(featureCollection);
    }

    /**
     * Same zoom floor of 18 as followUserNorth, but the camera also turns with the compass
     * heading.
     */
    void followUserCompass() {
        if (MapStateChecker.isUnavailable(mapView, mapboxMap)) return;

        if (locationComponent != null) {
            if (mapboxMap.getCameraPosition().zoom < 18) {
                CameraPosition cameraPosition = new CameraPosition.Builder()
                    .zoom(18).build();
                mapboxMap.setCameraPosition(cameraPosition);
            }
            // When the user pans during tracking, the listener set in activateLocation resets the
            // controller's follow mode to NONE.
            locationComponent.setCameraMode(CameraMode.TRACKING_COMPASS);
        }
    }

    void displayGeometry(List<Feature> features) {
        if (MapStateChecker.isUnavailable(mapView, mapboxMap)) return;

        featureLayers.displayGeometry(features);
    }

    void clearNavigationGeometry() {
        if (MapStateChecker.isUnavailable(mapView, mapboxMap)) return;

        featureLayers.clearGeometry();
    }

    /**
     * Clears place layers by giving an empty layer list rather than hiding them, so displayLayers
     * must be called again to bring any back.
     */
    void clearLayers() {
        if (MapStateChecker.isUnavailable(mapView, mapboxMap)) return;

        // A fresh list is passed each time, so placeLayers never shares a list with a caller.
        placeLayers.setLayers(new ArrayList<>());
    }

    /**
     * Swaps in the grey puck style stored by activateLocation; applyLocationStyle switches back.
     */
    void applyStaleLocationStyle() {
        if (MapStateChecker.isUnavailable(mapView, mapboxMap)) return;

        if (locationComponent != null) {
            // If activateLocation has not run, the component is null and nothing happens.
            locationComponent.applyStyle(staleLocationOptions);
        }
    }

    /**
     * Called by every constructor: it creates and adds the MapView, then the controller whose
     * config-ready callback starts the map load.
     */
    private void initialize(@NonNull Context context, PellatroConfiguration config, MapOptions options) {
        // The MapView uses the same context as this view, and fills the frame through match-parent
        // layout parameters.
        mapView = new MapView(context);
        mapView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Added before any other child, so the logo added later draws over the map.
        this.addView(mapView);
        // The lambda is the only route into map loading; until the controller calls it, no map or
        // style is requested.
        pellatroController = new MapController(
            context,
            this,
            config,
            options,
            (MapTarget mapTarget) -> onConfigReady(config, mapTarget)
        );
    }

    /**
     * The controller may report readiness from any thread, so the map load is posted to the main
     * looper, where MapView calls belong.
     */
    private void onConfigReady(PellatroConfiguration config, MapTarget mapTarget) {
        // A new Handler on the main looper is created for each call; the runnable runs on the UI
        // thread after the current message.
        new Handler(Looper.getMainLooper()).post(
            () -> startMapLoad(mapTarget, config)
        );
    }

    private void startMapLoad(MapTarget mapTarget, PellatroConfiguration config) {
        initMapAsync(mapTarget, config);
    }

    /**
     * The camera is moved to the target before the style loads, so the first frame can already
     * show the chosen venue or place.
     */
    private void onMapReady(MapTarget mapTarget, PellatroConfiguration config, MapboxMap map) {
        this.mapboxMap = map;
        // If both a place and a venue are in the target, the venue's camera is used.
        moveCameraToTarget(mapboxMap, mapTarget);

        // The style URL decides both which style loads and whether the attribution handling below
        // applies.
        String styleUrl = config.getStyleUrl();
        // Only for this outdoor style host, the Mapbox logo and attribution are hidden. The SDK
        // config then decides whether the Pellatro logo is added.
        if (styleUrl.contains("outdoor.pellatro.io")) {
            // Starts the SDK config request before the style load; its result arrives later
            // through the API callback.
            loadSdkConfig();
            mapboxMap.getUiSettings().setAttributionEnabled(false);
            mapboxMap.getUiSettings().setLogoEnabled(false);
        }

        // Style loading is asynchronous; everything that needs the style waits for onStyleLoaded.
        mapboxMap.setStyle(styleUrl, this::onStyleLoaded);
    }

    /**
     * Runs once the style is loaded and gets the map ready for use in a fixed order before telling
     * the controller it can proceed.
     */
    private void onStyleLoaded(@NonNull Style style) {
        // Icons are registered first so markers that reference the default names can render as
        // soon as they are added.
        addDefaultMarkerIcons();
        // Creates the place and feature layers and the SymbolManager; these must exist before any
        // listener can query them.
        setupLayers(mapView, mapboxMap, style);
        // Listeners are attached only after the layers exist, since the click handlers query those
        // layers and symbolLayerId.
        registerMapListeners(mapboxMap);

        // Called last, so by the time the controller reacts, every layer, manager and listener is
        // in place.
        pellatroController.onViewReady();
    }

    private void onLogoClicked(View v) {
        AttributionHelper.onLogoClick(mapView.getContext());
    }

    /**
     * Picks a camera for the initial target and moves to it without animation; a target with
     * neither place nor venue leaves the camera where it is.
     */
    private void moveCameraToTarget(MapboxMap mapboxMap, MapTarget mapTarget) {
        CameraPosition cameraPosition = null;

        Place place = mapTarget.place;
        if (place != null) {
            cameraPosition = CameraUtils.getCamera(place);
        }

        Venue venue = mapTarget.venue;
        // Checked after the place, so a venue overrides any camera taken from a place.
        if(venue != null) {
            cameraPosition = CameraUtils.getCamera(venue);
        }

        // Null means the target had neither a place nor a venue.
        if (cameraPosition == null) {
            return;
        }

        mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Registered once per style load; clicks go to onMapClick and long clicks to onMapLongClick.
     */
    private void registerMapListeners(MapboxMap mapboxMap) {
        mapboxMap.addOnCameraIdleListener(cameraIdleListener);
        mapboxMap.addOnMapClickListener(this::onMapClick);
        mapboxMap.addOnMapLongClickListener(this::onMapLongClick);
    }

    /**
     * Resolves a tap to one event in priority order: marker, then venue, then clickable place,
     * then the bare point.
     */
    private boolean onMapClick(@NonNull LatLng point) {
        LatLngFloor latLngFloor = new LatLngFloor(point.getLatitude(), point.getLongitude(),
            pellatroController.getFloor() != null ? pellatroController.getFloor().getNumber() : null);

        // Markers are checked first because they are drawn above the map content, and a marker hit
        // skips the venue and place queries entirely.
        String markerUuid = getMarkerUuidAt(point);

        // A marker tap is reported by uuid only, without the LatLngFloor built above.
        if (markerUuid != null) {
            pellatroController.onMarkerTapped(markerUuid);
        } else {
            // A venue found here takes precedence over any place features at the same point.
            Feature venueFeature = queryVenueFeature(point);
            List<Feature> placeFeatures = queryPlaceFeatures(point);

            if (venueFeature != null) {
                pellatroController.fireVenueClick(latLngFloor, venueFeature, false);
            } else if (placeFeatures.size() > 0) {
                pellatroController.firePlaceClick(latLngFloor, placeFeatures, false);
            } else {
                pellatroController.fireClickAt(latLngFloor, false);
            }
        }
        // False keeps the click unconsumed so any other map click listeners still run.
        return false;
    }

    /**
     * Creates the helpers that draw places, features and markers, then finds the symbol layer the
     * new SymbolManager added to the style.
     */
    private void setupLayers(MapView mapView, MapboxMap mapboxMap, Style style) {
        List<String> layerIds = new ArrayList<>();
        List<String> symbolLayers = new ArrayList<>();

        // Records every auto-named symbol layer that exists before the SymbolManager is created.
        for (Layer layer : mapboxMap.getStyle().getLayers()) {
            if (layer.getId().contains("mapbox-android-symbol-layer-")) {
                layerIds.add(layer.getId());

            }
        }

        placeLayers = new PlaceLayers(mapView, mapboxMap);
        featureLayers = new FeatureLayers(mapView, mapboxMap);

        // Creating the manager adds its own symbol layer to the style, which the second loop picks
        // up.
        symbolManager = new SymbolManager(mapView, mapboxMap, style);
        // Overlap and ignore-placement flags make every marker draw, even when icons or labels
        // collide.
        symbolManager.setIconAllowOverlap(true);
        symbolManager.setTextAllowOverlap(true);
        symbolManager.setIconIgnorePlacement(true);
        symbolManager.setTextIgnorePlacement(true);

        // The symbol layer added by the SymbolManager is the one that was not there before
        for (Layer layer : mapboxMap.getStyle().getLayers()) {
            if (layer.getId().contains("mapbox-android-symbol-layer-")) {
                symbolLayers.add(layer.getId());
            }
        }

        // Removing the ids seen before leaves only layers added by the SymbolManager.
        symbolLayers.removeAll(layerIds);
        // The first remaining id is taken as the marker layer for later tap queries.
        symbolLayerId = symbolLayers.get(0);
    }

    /**
     * Adds a named image to the style unless that name is already registered, in which case the
     * old image stays.
     */
    void addStyleImage (String name, Bitmap bitmap) {
        if (MapStateChecker.isUnavailable(mapView, mapboxMap)) return;

        // The existence check means repeated calls cannot replace an image; a new bitmap needs a
        // new name.
        if (mapboxMap.getStyle().getImage(name) == null) {
            mapboxMap.getStyle().addImage(name, bitmap);
        }
    }

    /**
     * Registers each icon under its key so markers can reference it by that name; keys already in
     * the style are skipped.
     */
    void addIcons(List<PellatroIcon> icons) {
        if (MapStateChecker.isUnavailable(mapView, mapboxMap)) return;

        for (PellatroIcon icon : icons) {
            // Duplicate keys in one list keep the first bitmap, because the first add makes the
            // later checks return a non-null image.
            if (mapboxMap.getStyle().getImage(icon.getIconKey()) == null) {
                mapboxMap.getStyle().addImage(icon.getIconKey(), icon.getBitmap());
            }
        }
    }

    /**
     * Adds one marker as a non-draggable symbol carrying its uuid; a uuid already on the map is
     * ignored.
     */
    void addMarker(final Marker marker) {
        if (MapStateChecker.isUnavailable(mapView, mapboxMap)) return;

        JsonObject data = new JsonObject();
        data.addProperty("uuid", marker.getUuid());

        SymbolOptions symbolOptions = new SymbolOptions()
            .withData(data)
            .withIconImage(marker.getMarkerIconName())
            .withDraggable(false)
            .withLatLng(marker.getLatLngFloor());
        // A second call with the same uuid keeps the existing symbol, so moving a marker needs
        // removeMarker first.
        if (!symbolsByUuid.containsKey(marker.getUuid())) {
            symbolsByUuid.put(marker.getUuid(), symbolManager.create(symbolOptions));
        }
    }

    /**
     * Replaces the place layer definitions, then their features, in that order so the new features
     * are applied after the new layers are set.
     */
    void displayLayers(List<io.pellatro.mapwizesdk.api.Layer> layers, FeatureCollection featureCollection) {
        if (MapStateChecker.isUnavailable(mapView, mapboxMap)) return;
        // This call replaces the previous layer list rather than adding to it.
        placeLayers.setLayers(layers);
        placeLayers.replaceFeatures(featureCollection);
    }

    void replaceFeatures(FeatureCollection featureCollection) {
        if (MapStateChecker.isUnavailable(mapView, mapboxMap)) return;

        placeLayers.replaceFeatures(featureCollection);
    }

    /**
     * Centres the camera on a point at a given zoom, keeping the current bearing and tilt.
     */
    void moveCamera(final LatLngFloor latLngFloor, final double zoom, final int duration) {
        if (MapStateChecker.isUnavailable(mapView, mapboxMap)) return;

        // A duration below 1 ms means an instant jump, so 0 or a negative value jumps and 300
        // animates over 300 ms.
        if (duration < 1) {
            CameraPosition cameraPosition = new CameraPosition.Builder().target(latLngFloor).zoom(zoom).build();
            mapboxMap.setCameraPosition(cameraPosition);
        } else {
            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(latLngFloor, zoom);
            mapboxMap.animateCamera(cu, duration);
        }
    }

    /**
     * Falls back to zoom 16 when the venue defines no default zoom.
     */
    void moveToVenue(Venue venue, int duration) {
        // For example, a venue with default zoom 17.5 opens at 17.5, and one without a value opens
        // at 16.
        double defaultZoom = venue.getDefaultZoom() != null ? venue.getDefaultZoom() : 16;
        moveToVenueAt(venue, defaultZoom, duration);
    }

    /**
     * Uses the venue's default centre, bearing and pitch, with the zoom given by the caller.
     */
    void moveToVenueAt(Venue venue, double zoom, int duration) {
        if (MapStateChecker.isUnavailable(mapView, mapboxMap)) return;

        // Same rule as moveCamera: under 1 ms jumps, anything else animates for that many
        // milliseconds.
        if (duration < 1) {
            CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(venue.getDefaultCenter())
                .bearing(venue.getDefaultBearing())
                .tilt(venue.getDefaultPitch())
                .zoom(zoom)
                .build();
            mapboxMap.setCameraPosition(cameraPosition);
        } else {
            CameraUpdate cu = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                .target(venue.getDefaultCenter())
                .bearing(venue.getDefaultBearing())
                .tilt(venue.getDefaultPitch())
                .zoom(zoom)
                .build());
            mapboxMap.animateCamera(cu, duration);
        }
    }

    /**
     * Uses the preview's default zoom when set and 16 otherwise, matching moveToVenue.
     */
    void moveToVenuePreview(VenuePreview venuePreview, int duration) {
        double defaultZoom = venuePreview.getDefaultZoom() != null ? venuePreview.getDefaultZoom() : 16;
        moveToVenuePreviewAt(venuePreview, defaultZoom, duration);
    }

    /**
     * Mirrors moveToVenueAt but reads centre, bearing and pitch from a VenuePreview.
     */
    void moveToVenuePreviewAt(VenuePreview venuePreview, double zoom, int duration) {
        if (duration < 1) {
            CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(venuePreview.getDefaultCenter())
                .bearing(venuePreview.getDefaultBearing())
                .tilt(venuePreview.getDefaultPitch())
                .zoom(zoom)
                .build();
            mapboxMap.setCameraPosition(cameraPosition);
        } else {
            CameraUpdate cu = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                .target(venuePreview.getDefaultCenter())
                .bearing(venuePreview.getDefaultBearing())
                .tilt(venuePreview.getDefaultPitch())
                .zoom(zoom)
                .build());
            mapboxMap.animateCamera(cu, duration);
        }
    }

    /**
     * Places always use zoom 18 here, whatever zoom the place itself might carry.
     */
    void moveToPlace(Place place, int duration) {
        moveToPlaceAt(place, 18, duration);
    }

    /**
     * Targets the place's marker coordinate and keeps the current bearing and tilt.
     */
    void moveToPlaceAt(Place place, double zoom, int duration) {
        if (MapStateChecker.isUnavailable(mapView, mapboxMap)) return;

        if (duration < 1) {
            CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(place.getMarkerCoordinate())
                .zoom(zoom)
                .build();
            mapboxMap.setCameraPosition(cameraPosition);
        } else {
            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(place.getMarkerCoordinate(), zoom);
            mapboxMap.animateCamera(cu, duration);
        }
    }

    /**
     * Falls back to 18 like moveToPlace when the preview has no default zoom.
     */
    void moveToPlacePreview(PlacePreview placePreview, int duration) {
        double defaultZoom = placePreview.getDefaultZoom() != null ? placePreview.getDefaultZoom() : 18;
        moveToPlacePreviewAt(placePreview, defaultZoom, duration);
    }

    /**
     * Centres on the preview's default centre; the jump-versus-animate choice follows the same
     * rule as moveCamera.
     */
    void moveToPlacePreviewAt(PlacePreview placePreview, double zoom, int duration) {
        if (MapStateChecker.isUnavailable(mapView, mapboxMap)) return;

        if (duration < 1) {
            CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(placePreview.getDefaultCenter())
                .zoom(zoom)
                .build();
            mapboxMap.setCameraPosition(cameraPosition);
        } else {
            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(placePreview.getDefaultCenter(), zoom);
            mapboxMap.animateCamera(cu, duration);
        }
    }

    /**
     * Wires the map's location component to the custom locationEngine and the given styles;
     * goToLocationOnUpdate only picks the render mode here.
     */
    void activateLocation(LocationComponentOptions locationOptions, LocationComponentOptions staleLocationOptions, final boolean goToLocationOnUpdate) {
        if (MapStateChecker.isUnavailable(mapView, mapboxMap)) return;

        // Location activation needs a loaded style, so a call before onStyleLoaded fails with an
        // exception instead of returning quietly.
        Style style = mapboxMap.getStyle();
        if (style == null) {
            throw new IllegalStateException("setIndoorLocationProvider should not be called before pellatro is fully loaded");
        }

        // Both option sets are kept so applyLocationStyle and applyStaleLocationStyle can switch
        // between them later.
        this.locationOptions = locationOptions;
        this.staleLocationOptions = staleLocationOptions;

        // The component is obtained from the map; it is stored so the follow and style methods can
        // reach it.
        locationComponent = mapboxMap.getLocationComponent();

        // Reports lost tracking to the controller so its follow mode matches the camera after the
        // user pans away.
        locationComponent.addOnCameraTrackingChangedListener(new OnCameraTrackingChangedListener() {
            @Override
            public void onCameraTrackingDismissed() {
                // Tracking ends when the user moves the camera by gesture, so the controller's
                // follow state is reset to NONE.
                pellatroController.setFollowUserMode(FollowUserMode.NONE);
            }

            @Override
            public void onCameraTrackingChanged(int currentMode) {
            }

        });

        // Interval 100 and fastest interval 10 are only passed to the component; locationEngine
        // ignores the request, and delivery rate depends on pushLocation calls.
        LocationEngineRequest request = new LocationEngineRequest.Builder(100).setFastestInterval(10).build();

        // Supplying locationEngine makes the component take positions only from this class instead
        // of the device location services.
        LocationComponentActivationOptions locationComponentActivationOptions = LocationComponentActivationOptions
            .builder(mapView.getContext(), style)
            .locationComponentOptions(locationOptions)
            .locationEngine(locationEngine)
            .locationEngineRequest(request)
            .build();
        locationComponent.activateLocationComponent(locationComponentActivationOptions);
        // Enabling after activation makes the component call requestLocationUpdates, which stores
        // the callback and looper that pushLocation needs.
        locationComponent.setLocationComponentEnabled(true);
        // True gives the compass render mode, which also draws the heading; false draws the plain
        // puck.
        if (goToLocationOnUpdate) {
            locationComponent.setRenderMode(RenderMode.COMPASS);
        } else {
            locationComponent.setRenderMode(RenderMode.NORMAL);
        }
    }

    /**
     * Entry point for indoor positions; nothing is delivered until the location component has
     * requested updates.
     */
    void pushLocation(IndoorLocation indoorLocation) {
        // Both fields must be set, meaning the component has registered and not yet removed its
        // callback.
        if (locationLooper != null && locationCallback != null) {
            final LocationEngineResult result = LocationEngineResult.create(indoorLocation);
            // Delivery is posted onto the looper the component gave, so the component receives
            // results on its own thread.
            new Handler(locationLooper).post(() -> deliverLocationResult(result));
        }
    }

    /**
     * The callback is rechecked at run time because removeLocationUpdates may have cleared it
     * after the post.
     */
    private void deliverLocationResult(final LocationEngineResult result) {
        // A result posted before removal is dropped rather than delivered to a callback that has
        // been removed.
        if (locationCallback != null) {
            locationCallback.onSuccess(result);
        }
    }

    /**
     * Restores the live puck style stored by activateLocation, for example after
     * applyStaleLocationStyle.
     */
    void applyLocationStyle() {
        if (MapStateChecker.isUnavailable(mapView, mapboxMap)) return;

        if (locationComponent != null) {
            // Does nothing if location was never activated, since the component is still null.
            locationComponent.applyStyle(locationOptions);
        }
    }

    /**
     * Code-created view with default MapOptions and the shared configuration instance.
     */
    public PellatroView(@NonNull Context context) {
        super(context);
        // Everything after construction starts here, including the controller's configuration
        // work.
        initialize(context, PellatroConfiguration.getInstance(), new MapOptions.Builder().build());
    }

    /**
     * XML-inflated views take their options from the pellatro_ attributes and use the shared
     * configuration instance.
     */
    public PellatroView(@NonNull Context context, AttributeSet attrs) {
        // The attributes are parsed before initialize, so the XML options are set when the
        // controller is created.
        super(context, attrs);
        initialize(context, PellatroConfiguration.getInstance(), parseAttributes(context, attrs));
    }

    public PellatroView(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context, PellatroConfiguration.getInstance(), parseAttributes(context, attrs));
    }

    /**
     * For views built in code with explicit options but the shared configuration.
     */
    public PellatroView(@NonNull Context context, MapOptions options) {
        super(context);
        initialize(context, PellatroConfiguration.getInstance(), options);
    }

    /**
     * Lets callers pass their own configuration; its style URL is the one onMapReady will load.
     */
    public PellatroView(@NonNull Context context, PellatroConfiguration config, MapOptions options) {
        super(context);
        initialize(context, config, options);
    }
}
