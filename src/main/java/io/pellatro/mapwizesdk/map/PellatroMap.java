package io.pellatro.mapwizesdk.map;

import android.graphics.Bitmap;

import com.mapbox.mapboxsdk.location.LocationComponentOptions;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import io.indoorlocation.core.IndoorLocationProvider;
import io.pellatro.mapwizesdk.api.ApiCallback;
import io.pellatro.mapwizesdk.api.Direction;
import io.pellatro.mapwizesdk.api.DirectionMode;
import io.pellatro.mapwizesdk.api.DirectionPoint;
import io.pellatro.mapwizesdk.api.Floor;
import io.pellatro.mapwizesdk.api.LatLngFloor;
import io.pellatro.mapwizesdk.api.PellatroApi;
import io.pellatro.mapwizesdk.api.Place;
import io.pellatro.mapwizesdk.api.Placelist;
import io.pellatro.mapwizesdk.api.Style;
import io.pellatro.mapwizesdk.api.Universe;
import io.pellatro.mapwizesdk.api.Venue;
import io.pellatro.mapwizesdk.core.PellatroConfiguration;

import java.util.List;
import java.util.Map;

/**
 * The PellatroMap let you interact with the map
 */
public interface PellatroMap {


    /**
     * Entering a venue reports onVenueWillEnter first, then either onVenueEnter or
     * onVenueEnterError for the same venue.
     */
    public interface OnVenueEnterListener {
        /**
         * Called when the map is about to enter a venue.
         * @param venue: The venue that the map will enter
         */
        void onVenueWillEnter(Venue venue);
        /**
         * Called when the map has entered a venue.
         * @param venue: The venue that the user just enter
         */
        void onVenueEnter(Venue venue);
        /**
         * Called if an error occurred when trying to enter the venue.
         * @param venue: The venue that the map will try to enter
         * @param error: The cause of the error
         */
        void onVenueEnterError(Venue venue, Throwable error);
    }

    public interface OnVenueExitListener {
        /**
         * Called when the user exit the venue.
         * @param venue: The venue that the user just exit
         */
        void onVenueExit(Venue venue);
    }

    public interface OnClickListener {
        /**
         * Called when the user clicks on an area of the map
         * @param clickEvent: A ClickEvent object describing the click.
         */
        void onClickEvent(ClickEvent clickEvent);
    }

    public interface OnLongClickListener {
        /**
         * Called when the user long clicks on an area of the map
         * @param clickEvent: A ClickEvent object describing the click.
         */
        void onLongClickEvent(ClickEvent clickEvent);
    }

    public interface OnFollowUserModeChangeListener {
        /**
         * Called when the follow user mode changes.
         * @param followUserMode: The new FollowUserMode
         */
        void onFollowUserModeChange(FollowUserMode followUserMode);
    }

    /**
     * For one change, onUniverseWillChange comes first, followed by either onUniverseChange or
     * onUniverseChangeError. onUniversesChange is independent of these and reports the whole set
     * of available universes.
     */
    public interface OnUniverseChangeListener {
        /**
         * Called when the universe is about to change
         * @param universe the new universe
         */
        void onUniverseWillChange(Universe universe);
        /**
         * Called when the universe has changed
         * @param universe the new universe
         */
        void onUniverseChange(Universe universe);
        /**
         * Called when an error occurred in processing the change of universe
         * @param universe: the universe which failed to load
         * @param reason: the underlying reason for the failure
         */
        void onUniverseChangeError(Universe universe, Throwable reason);

        /**
         * Called when the set of available universe changes.
         * @param universes: the currently available universes
         */
        void onUniversesChange(List<Universe> universes);
    }

    /**
     * One floor change reports onFloorWillChange, then either onFloorChange or onFloorChangeError.
     * Changes to the set of floors go to OnFloorsChangeListener instead.
     */
    public interface OnFloorChangeListener {
        /**
         * Called when the floor is about to change.
         * @param floor the new floor
         */
        void onFloorWillChange(Floor floor);
        /**
         * Called when the floor has changed
         * @param floor the new floor
         */
        void onFloorChange(Floor floor);
        /**
         * Called when the new floor could not be set for some reason.
         * @param floor the floor that could not be set
         * @param reason the cause of the failure
         */
        void onFloorChangeError(Floor floor, Throwable reason);
    }

    public interface OnFloorsChangeListener {
        /**
         * Called when the available set of floors changes
         * @param floors the available floors
         */
        void onFloorsChange(List<Floor> floors);
    }

    /**
     * This listener covers markers that were added through addMarker or addMarkers.
     */
    public interface OnMarkerClickListener {
        /**
         * Called when the user clicks a marker added using addMarker or addMarkers.
         * @param marker: The marker that the user just tapped
         */
        void onMarkerClick(Marker marker);
    }

    public interface OnDirectionModesChangeListener {
        /**
         * Called when the direction mode available change
         * @param modes List<DirectionMode>: the list of DirectionMode
         */
        void onDirectionModesChange(List<DirectionMode> modes);
    }

    public interface OnLanguageChangeListener {
        /**
         * Called when the language change
         * @param language: the new language
         */
        void onLanguageChange(String language);
    }

    /**
     * Refresh various element on the map.
     * @param centerOnAvailablePlaces Center the map on the available places
     * @param listener Listener that is triggered when the model has been refreshed or and error occur
     */
    public void refresh(boolean centerOnAvailablePlaces, OnRefreshListener listener);

    /**
     * Refresh various element on the map for the given venue and universe
     * @param venue
     * @param universe
     * @param listener
     */
    public void refresh(Venue venue, Universe universe, OnRefreshListener listener);

    /**
     * Zoom on a specific place with a custom zoom.
     * @param place
     * @param zoom
     * @param duration
     */
    public void centerOnPlace(Place place, double zoom, int duration);

    /**
     * This overload takes a PlacePreview, so the full Place does not have to be fetched first.
     * zoom and the duration in milliseconds work as in the Place overload.
     */
    public void centerOnPlace(PlacePreview place, double zoom, int duration);

    /**
     * Center the map on a specific place.
     * @param place Place to center on
     * @param duration: duration of the camera transition movement in millisecond.
     */
    public void centerOnPlace(Place place, int duration);

    /**
     * This is the PlacePreview variant of centerOnPlace(Place, int), with the duration in
     * milliseconds.
     */
    public void centerOnPlace(PlacePreview place, int duration);

    /**
     * Zoom on a specific venue with a custom zoom.
     * @param venue
     * @param zoom
     * @param duration
     */
    public void centerOnVenue(Venue venue, double zoom, int duration);

    /**
     * This overload takes a VenuePreview instead of a full Venue, with the same zoom and duration
     * meaning.
     */
    public void centerOnVenue(VenuePreview venue, double zoom, int duration);

    /**
     * Center the map on a specific venue.
     * @param venue
     * @param duration
     */
    public void centerOnVenue(Venue venue, int duration);

    /**
     * This is the VenuePreview variant of centerOnVenue(Venue, int).
     */
    public void centerOnVenue(VenuePreview venue, int duration);
    /**
     * Center the map on the given coordinate with a custom zoom.
     * @param latLngFloor
     * @param zoom
     * @param duration
     */
    public void centerOnCoordinate(LatLngFloor latLngFloor, double zoom, int duration);

    /**
     * Get the current Universe.
     */
    public Universe getUniverse();

    /**
     * Set the current universe.
     * @param universe Universe
     */
    public void setUniverse(Universe universe);

    /**
     * The current list of floor of the venue.
     */
    public List<Floor> getFloors();

    /**
     * Get the current Floor selected
     */
    public Floor getFloor();

    /**
     * Set the current Floor.
     * @param floor Double
     */
    public void setFloor(Double floor);

    /**
     * Add a Marker on the map at specific coordinates
     */
    public Marker addMarker(LatLngFloor latLngFloor);

    /**
     * Add a place from a Place model on the map
     */
    public Marker addMarker(Place place);

    /**
     * Add a Place from a PlacePreview on the map
     */
    public Marker addMarker(PlacePreview place);

    /**
     * Add a Marker on the map at specific coordinates.
     * This method allow to specify a iconName which can be the default one we provided or a custom one added by the developper
     */
    public Marker addMarker(LatLngFloor latLngFloor, String iconName);

    /**
     * Add a place from a Place model on the map.
     * This method allow to specify a iconName which can be the default one we provided or a custom one added by the developper
     */
    public Marker addMarker(Place place, String iconName);

    /**
     * Add a Place from a PlacePreview on the map.
     * This method allow to specify a iconName which can be the default one we provided or a custom one added by the developper
     */
    public Marker addMarker(PlacePreview place, String iconName);


    /**
     * Permet d'ajouter les Marker d'une Placelist
     * @param placelist
     */
    public void addMarkers(Placelist placelist, OnMarkersAdded listener);

    /**
     * Permet d'ajouter les Marker d'une Placelist avec un nom custom
     * @param placelist
     */
    public void addMarker(Placelist placelist, String iconName, OnMarkersAdded listener);

    /**
     * Supprime un Marker de la carte
     */
    public void removeMarker(Marker marker);

    /**
     * Supprime plusieurs Marker de la carte
     */
    public void removeMarkers();

    /**
     * Permet de modifier un style custom pour une place d'un lieu
     * @param place
     * @param style
     */
    public void setPlaceStyle(Place place, Style style);

    /**
     * Permet de modifier un liste de style custom pour une liste de place
     * @param styles
     */
    public void setPlaceStyles(Map<Place, Style> styles);

    /**
     * Permet de retirer une liste de places custom
     */
    public void removePlaceStyles();

    /**
     * Allow to set the preferred language
     * @param language ISO 639-1 representation. For instance "en" or "fr"
     */
    public void setPreferredLanguage(String language);

    /**
     * Set the language for the given venue.
     * @param language
     * @param venue
     */
    public void setLanguageForVenue(String language, Venue venue);

    /**
     * Get the preferred language previously set
     * @return language ISO 639-1 representation. For instance "en" or "fr"
     */
    public String getPreferredLanguage();

    /**
     * Get the current language
     * @return ISO 639-1 representation. For instance ("en" or "fr")
     */
    public String getLanguage();

    /**
     * Get the current language given for the specific venue
     * @param venue
     */
    public String getLanguageForVenue(Venue venue);

    /**
     * Get the MapOptions.
     */
    public MapOptions getMapOptions();

    /**
     * Return the Pellatro configuration defined by the client
     */
    public PellatroConfiguration getPellatroConfiguration();

    /**
     * This gives direct access to the underlying Mapbox MapView.
     */
    public MapView getMapboxMapView();

    /**
     * Permet d'ajouter une Image custom en fonction des styles qu'on met en place
     * @param name
     * @param bitmap
     */
    public void addImageToMap(String name, Bitmap bitmap);


    /**
     * Each add method has a matching remove method. Pass the same listener instance to remove it.
     */
    public void addOnMarkerClickListener(OnMarkerClickListener onMarkerClickListener);

    public void removeOnMarkerClickListener(OnMarkerClickListener onMarkerClickListener);

    /**
     * Add a listener for clicks on the map
     * @param onClickListener: the listener to add
     */
    public void addOnClickListener(OnClickListener onClickListener);

    public void removeOnClickListener(OnClickListener onClickListener);

    /**
     * Add a listener for long clicks on the map
     * @param onLongClickListener: the listener to add
     */
    public void addOnLongClickListener(OnLongClickListener onLongClickListener);

    public void removeOnLongClickListener(OnLongClickListener onLongClickListener);

    public void addOnFollowUserModeChangeListener(OnFollowUserModeChangeListener onFollowUserModeChangeListener);

    public void removeOnFollowUserModeChangeListener(OnFollowUserModeChangeListener onFollowUserModeChangeListener);

    public void addOnVenueExitListener(OnVenueExitListener onVenueExitListener);

    public void removeOnVenueExitListener(OnVenueExitListener onVenueExitListener);

    public void addOnVenueEnterListener(OnVenueEnterListener onVenueEnterListener);

    public void removeOnVenueEnterListener(OnVenueEnterListener onVenueEnterListener);

    public void addOnUniverseChangeListener(OnUniverseChangeListener onUniverseChangeListener);

    public void removeOnUniverseChangeListener(OnUniverseChangeListener onUniverseChangeListener);

    public void addOnFloorChangeListener(OnFloorChangeListener onFloorChangeListener);

    public void removeOnFloorChangeListener(OnFloorChangeListener onFloorChangeListener);

    public void addOnFloorsChangeListener(OnFloorsChangeListener onFloorsChangeListener);

    public void removeOnFloorsChangeListener(OnFloorsChangeListener onFloorsChangeListener);

    public void addOnDirectionModesChangeListener(OnDirectionModesChangeListener onDirectionModesChangeListener);

    public void removeOnDirectionModesChangeListener(OnDirectionModesChangeListener onDirectionModesChangeListener);

    public void addOnLanguageChangeListener(OnLanguageChangeListener onLanguageChangeListener);

    public void removeOnLanguageChangeListener(OnLanguageChangeListener onLanguageChangeListener);


    /**
     * This returns the API client used by this map.
     */
    public PellatroApi getPellatroApi();

    /**
     * This gives direct access to the underlying MapboxMap.
     */
    public MapboxMap getMapboxMap();


    /**
     * Permet d'afficher une list de Place sur la carte
     * @param placelist
     */
    public void addPromotedPlaces(Placelist placelist, OnPlacesPromoted listener);

    /**
     * Permet de retirer une list de Place sur la carte
     * @param placelist
     */
    public void removePromotedPlaces(Placelist placelist);

    /**
     * These are single-place variants of addPromotedPlaces and removePromotedPlaces. The
     * PlacePreview overloads do not need the full Place.
     */
    public void addPromotedPlace(Place place);

    public void addPromotedPlace(PlacePreview place);

    public void removePromotedPlace(Place place);

    public void removePromotedPlace(PlacePreview place);

    /**
     * Permet d'afficher une list de Place sur la carte
     * @param places
     */
    public void addPromotedPlaces(List<Place> places);

    /**
     * Permet de retirer une list de Place sur la carte
     * @param places
     */
    public void removePromotedPlaces(List<Place> places);

    /**
     * Permet de retirer toutes les places promouvoit de la carte
     */
    public void removePromotedPlaces();

    /**
     * Permet de setter un itinéraire sur la carte
     * @param direction
     */
    public void setDirection(Direction direction);

    /**
     * Permet de setter un itinéraire sur la carte
     * @param direction
     * @param directionOptions
     */
    public void setDirection(Direction direction, DirectionOptions directionOptions);

    /**
     * Permet de retirer l'itinéraire de la carte
     */
    public void removeDirection();

    public void setIndoorLocationProvider(IndoorLocationProvider indoorLocationProvider);

    /**
     * This takes primary and secondary LocationComponentOptions, and whether the heading is
     * normalized.
     */
    public void setIndoorLocationProvider(IndoorLocationProvider indoorLocationProvider, LocationComponentOptions options, LocationComponentOptions secondaryOptions, boolean normalizeHeading);

    public void removeIndoorLocationProvider();

    public Float getUserHeading();

    public PellatroIndoorLocation getUserLocation();

    public Direction getDirection();

    /**
     * The callback receives the Boolean result of granting the access key.
     */
    public void grantAccess(String accessKey, ApiCallback<Boolean> callback);

    /**
     * Both startNavigation overloads declare the checked NavigationException, so callers must
     * handle it. The listener then reports the start, any failure and each recompute decision.
     */
    public void startNavigation(DirectionPoint destination, DirectionMode mode, DirectionOptions directionOptions, OnNavigationUpdateListener listener) throws NavigationException;

    /**
     * This overload takes an accessible flag instead of an explicit DirectionMode.
     */
    public void startNavigation(DirectionPoint destination, boolean accessible, DirectionOptions directionOptions, OnNavigationUpdateListener listener) throws NavigationException;

    public void stopNavigation();

    public Venue getVenue();

    /**
     * The universe here is kept per venue, unlike getUniverse and setUniverse, which work on the
     * current one.
     */
    public Universe getUniverseForVenue(Venue venue);

    public void setUniverseForVenue(Universe universe, Venue venue);

    public List<Universe> getUniverses();

    /**
     * The floor is given by its number, as in setFloor.
     */
    public void setFloorForVenue(Double floor, Venue venue);

    /**
     * This returns the current floor's number, while getFloor returns the Floor object.
     */
    public Double getFloorNumber();

    public List<DirectionMode> getDirectionModes();

    /**
     * Changes to the mode are reported through OnFollowUserModeChangeListener.
     */
    public void setFollowUserMode(FollowUserMode followUserMode);

    public FollowUserMode getFollowUserMode();

    /**
     * This receives the resolved places, because addPromotedPlaces(Placelist, ...) completes
     * asynchronously.
     */
    public interface OnPlacesPromoted {
        public void getPlacesAsync(List<Place> places);
    }

    /**
     * This receives the created markers, because adding markers from a Placelist completes
     * asynchronously.
     */
    public interface OnMarkersAdded {
        public void getMarkersAsync(List<Marker> markers);
    }

    /**
     * refreshFailure has an empty default body. An implementation that overrides only
     * refreshSuccess silently ignores failures.
     */
    public interface OnRefreshListener {
        /**
         * Called when a request failed
         * @param throwable
         */
        default void refreshFailure(Throwable throwable) {}
        /**
         * The request for refreshing model has succeeded and models has been refreshed
         */
        void refreshSuccess();
    }
}
