/*
 * Runs PellatroView inside a Robolectric activity against the local maps server, which is started
 * once per class, and checks what an app would see. Most tests call load to build and attach a
 * view, then enter to move the camera onto a venue and wait for its places. Calls to the server
 * return asynchronously, so every check on later state goes through waitFor, which keeps draining
 * the main looper until a condition holds. Listeners added by listen write plain strings into
 * events, and tests compare those strings. Where listen is called before or after enter decides
 * which events the list holds.
 */
package io.pellatro.mapwizesdk.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.AttributeSet;

import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import io.pellatro.apiserver.MapsApiServer;
import io.pellatro.mapwizesdk.R;
import io.pellatro.mapwizesdk.api.Answer;
import io.pellatro.mapwizesdk.api.ApiCallback;
import io.pellatro.mapwizesdk.api.Floor;
import io.pellatro.mapwizesdk.api.Place;
import io.pellatro.mapwizesdk.api.Universe;
import io.pellatro.mapwizesdk.api.Venue;
import io.pellatro.mapwizesdk.core.PellatroConfiguration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** PellatroView in an activity, loading from the replacement server, used as an app would. */
@RunWith(RobolectricTestRunner.class)
public class PellatroViewTest {
    /**
     * Camera targets inside each venue: enter pairs HARBOUR with "venue-harbour" and MUSEUM with
     * "venue-museum", and centersTheCamera compares the camera latitude against MUSEUM.
     */
    static final LatLng HARBOUR = new LatLng(45.7600, 4.8400);
    static final LatLng MUSEUM = new LatLng(45.7700, 4.8600);

    /**
     * JUnit builds a new test instance for each test, so each test gets its own set-up activity
     * and an empty events list.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> events = new ArrayList<>();

    /**
     * PellatroPackageTest also starts the server, and it reuses waitFor and placeIds from this
     * class.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        MapsApiServer.start();
    }

    /** Runs the main looper until the condition holds, while the HTTP answers arrive. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is ten seconds of wall-clock time from the first call, not looper time, so
        // a condition that never holds fails with "Timed out" instead of hanging.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            // idle runs every task queued on the main looper, which delivers callbacks posted from
            // the HTTP threads; the short sleep lets those threads make progress between checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /**
     * Each map built by this class uses this configuration, so each request goes to the local
     * server on localhost with the given key.
     */
    PellatroConfiguration configuration(String apiKey) {
        return new PellatroConfiguration.Builder(activity, apiKey).serverUrl("http://localhost/").build();
    }

    /**
     * A one-element array holds the result because the lambda may only capture effectively final
     * locals; the callback can run later, so waitFor drains the looper until it has fired.
     */
    static PellatroMap ready(PellatroView view) throws InterruptedException {
        PellatroMap[] map = new PellatroMap[1];
        view.getMapAsync(ready -> map[0] = ready);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    /**
     * The view is attached to the activity before waiting, as an app would attach it.
     */
    PellatroMap load(String apiKey, MapOptions options) throws InterruptedException {
        PellatroView view = new PellatroView(activity, configuration(apiKey), options);
        activity.setContentView(view);
        return ready(view);
    }

    /** Moves the camera over the venue and waits until the map is in it with its places. */
    static void enter(PellatroMap map, LatLng center, String venueId) throws InterruptedException {
        // Zoom 18 is close enough to enter, while zoom 14 leaves the venue, as
        // entersAndExitsVenuesAsTheCameraMoves shows.
        map.getMapboxMap().moveCamera(CameraUpdateFactory.newLatLngZoom(center, 18));
        // All three conditions are needed: another venue could be entered first, and the places
        // arrive only after the venue's content reply, so a non-null venue alone is too early.
        waitFor(() -> map.getVenue() != null && map.getVenue().getId().equals(venueId) && !places(map).isEmpty());
    }

    public static List<Feature> places(PellatroMap map) {
        // A null filter returns every feature in the place source; the cast expects that source to
        // be a GeoJsonSource.
        return ((GeoJsonSource) map.getMapboxMap().getStyle().getSource(PellatroConstants.PLACE_SYMBOL_SOURCE_NAME)).querySourceFeatures(null);
    }

    public static List<String> placeIds(PellatroMap map) {
        List<String> ids = new ArrayList<>();
        // Ids come from each feature's "_id" property, in the order the source returns the
        // features.
        places(map).forEach(place -> ids.add(place.getStringProperty("_id")));
        return ids;
    }

    static Layer layer(PellatroMap map, String id) {
        return map.getMapboxMap().getStyle().getLayer(id);
    }

    private static Object label(PellatroMap map, String layerId, Feature feature) {
        // The layer's text-field expression, evaluated against one feature, gives the label the
        // layer would draw for it, which is how the label language is checked.
        Expression textField = layer(map, layerId).<Expression>getProperty("text-field").getValue();
        return textField.evaluate(feature);
    }

    private static List<Double> numbers(List<Floor> floors) {
        List<Double> numbers = new ArrayList<>();
        // Floor numbers are doubles, so floors 0 and 1 read as [0.0, 1.0] here and in the "floors"
        // event string.
        floors.forEach(floor -> numbers.add(floor.getNumber()));
        return numbers;
    }

    /**
     * Each listener appends one string to events; a null floor is written as "null", for example
     * "floor null".
     */
    private void listen(PellatroMap map) {
        map.addOnVenueEnterListener(new PellatroMap.OnVenueEnterListener() {
            @Override
            public void onVenueWillEnter(Venue venue) {
            }

            @Override
            public void onVenueEnter(Venue venue) {
                events.add("enter " + venue.getId());
            }

            @Override
            public void onVenueEnterError(Venue venue, Throwable error) {
                events.add("enter error " + venue.getId());
            }
        });
        map.addOnVenueExitListener(venue -> events.add("exit " + venue.getId()));
        map.addOnFloorChangeListener(new PellatroMap.OnFloorChangeListener() {
            @Override
            public void onFloorWillChange(Floor floor) {
                events.add("floor will " + (floor != null ? floor.getNumber() : null));
            }

            @Override
            public void onFloorChange(Floor floor) {
                events.add("floor " + (floor != null ? floor.getNumber() : null));
            }

            @Override
            public void onFloorChangeError(Floor floor, Throwable reason) {
                events.add("floor error");
            }
        });
        map.addOnFloorsChangeListener(floors -> events.add("floors " + numbers(floors)));
        map.addOnUniverseChangeListener(new PellatroMap.OnUniverseChangeListener() {
            @Override
            public void onUniverseWillChange(Universe universe) {
                events.add("universe will " + universe.getId());
            }

            @Override
            public void onUniverseChange(Universe universe) {
                events.add("universe " + universe.getId());
            }

            @Override
            public void onUniverseChangeError(Universe universe, Throwable reason) {
                events.add("universe error");
            }

            @Override
            public void onUniversesChange(List<Universe> universes) {
                events.add("universes " + universes.size());
            }
        });
        map.addOnLanguageChangeListener(language -> events.add("language " + language));
        // The event type is an int, so a long click off any place or venue is recorded as "long
        // click 0".
        map.addOnClickListener(event -> events.add("click " + event.getEventType()));
        map.addOnLongClickListener(event -> events.add("long click " + event.getEventType()));
    }

    @Test
    public void loadsFromOptionsWithTheVenuesOnTheMap() throws Exception {
        // The camera is checked right after load returns, before the venue is entered.
        PellatroMap map = load("test-api-key", new MapOptions.Builder().centerOnVenue("venue-museum").build());
        CameraPosition camera = map.getMapboxMap().getCameraPosition();
        assertEquals(19, camera.zoom, 0);
        assertEquals(30, camera.bearing, 0);
        List<Feature> venues = ((GeoJsonSource) map.getMapboxMap().getStyle().getSource(PellatroConstants.VENUE_SOURCE_NAME))
                .querySourceFeatures(null);
        // Both venues are in the venue source, including the one the map is about to enter.
        assertEquals(2, venues.size());
        // The venue is entered after the map is ready, so the test waits for it.
        waitFor(() -> map.getVenue() != null);
        assertEquals("venue-museum", map.getVenue().getId());
        // The venue entered is hidden from the venue layer, so its content shows.
        assertEquals(Arrays.asList("venue-harbour"), ids(map.getMapboxMap().getStyle().getSource(PellatroConstants.VENUE_SOURCE_NAME),
                layer(map, PellatroConstants.VENUE_LAYER_NAME).getFilter()));
    }

    /**
     * The filter is applied by querySourceFeatures, so the result lists only the venues the layer
     * would still draw.
     */
    private static List<String> ids(Object source, Expression filter) {
        List<String> ids = new ArrayList<>();
        ((GeoJsonSource) source).querySourceFeatures(filter).forEach(feature -> ids.add(feature.getStringProperty("_id")));
        return ids;
    }

    @Test
    public void loadsFromXmlAttributes() throws Exception {
        // The attribute-set constructor is given no configuration, so one is started here first.
        PellatroConfiguration.start(configuration("test-api-key"));
        // The floor attribute is the string "1" and is read as floor number 1, whose places are
        // p-books and p-restroom.
        AttributeSet attributes = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.pellatro_centerOnVenueId, "venue-harbour")
                .addAttribute(R.attr.pellatro_floor, "1")
                .addAttribute(R.attr.pellatro_language, "fr")
                .build();
        PellatroView view = new PellatroView(activity, attributes);
        activity.setContentView(view);
        PellatroMap map = ready(view);
        waitFor(() -> map.getVenue() != null && !places(map).isEmpty());
        assertEquals(1, map.getFloorNumber(), 0);
        assertEquals("fr", map.getLanguage());
        assertEquals(Arrays.asList("p-books", "p-restroom"), placeIds(map));
    }

    @Test
    public void reportsALoadFailure() throws Exception {
        // The key "not-a-key" makes the venue request fail.
        PellatroView view = new PellatroView(activity, configuration("not-a-key"), new MapOptions.Builder().build());
        List<String> failures = new ArrayList<>();
        // The callback is set before the view is attached, so a failure reported during attachment
        // is still recorded.
        view.setLoadingFailedCallback(failures::add);
        activity.setContentView(view);
        waitFor(() -> !failures.isEmpty());
        assertTrue(failures.get(0).startsWith("Error fetching venues"));
    }

    @Test
    public void entersAndExitsVenuesAsTheCameraMoves() throws Exception {
        PellatroMap map = load("test-api-key", new MapOptions.Builder().build());
        assertNull(map.getVenue());
        // Listening starts before entering, so the venue, universe and floor events of entering
        // are all recorded.
        listen(map);
        enter(map, HARBOUR, "venue-harbour");
        // containsAll checks membership only, since the order of these events is not asserted;
        // "floor 0.0" shows floor 0 is the one chosen on entry.
        assertTrue(events.containsAll(Arrays.asList("enter venue-harbour", "universes 1", "universe u-public", "floors [0.0, 1.0]", "floor 0.0")));
        assertEquals(Arrays.asList(0.0, 1.0), numbers(map.getFloors()));
        assertEquals(Arrays.asList("p-entrance", "p-cafe", "p-pharmacy"), placeIds(map));
        // Entering floor 0 adds a style layer for that floor's map layer, which changesFloors
        // checks is removed on leaving that floor.
        assertTrue(map.getMapboxMap().getStyle().getLayer("pellatro-layer-l-harbour-0") != null);

        // Below the venue's entering zoom, the venue is left.
        map.getMapboxMap().moveCamera(CameraUpdateFactory.newLatLngZoom(HARBOUR, 14));
        waitFor(() -> map.getVenue() == null);
        assertTrue(events.contains("exit venue-harbour"));
        // Left again before its content arrives, the venue is not entered by the late reply.
        events.clear();
        map.getMapboxMap().moveCamera(CameraUpdateFactory.newLatLngZoom(HARBOUR, 18));
        // One idle pass handles the camera move and sends the content request, then the camera
        // leaves before any reply is handled.
        shadowOf(Looper.getMainLooper()).idle();
        map.getMapboxMap().moveCamera(CameraUpdateFactory.newLatLngZoom(HARBOUR, 14));
        // Waiting for either outcome lets the test end in both cases; the assertion that follows
        // then fails if the late reply entered the venue.
        waitFor(() -> events.contains("exit venue-harbour") || map.getVenue() != null);
        assertNull(map.getVenue());
        enter(map, MUSEUM, "venue-museum");
        // The language reported after entering the museum is "fr".
        assertEquals("fr", map.getLanguage());
    }

    @Test
    public void changesFloors() throws Exception {
        PellatroMap map = load("test-api-key", new MapOptions.Builder().build());
        enter(map, HARBOUR, "venue-harbour");
        // Listening starts after entering, so the first two events are those of this floor change.
        listen(map);
        map.setFloor(1.0);
        // The floor's places arrive in a later reply, so the test waits for them before comparing
        // events.
        waitFor(() -> placeIds(map).contains("p-books"));
        assertEquals(Arrays.asList("floor will 1.0", "floor 1.0"), events.subList(0, 2));
        assertEquals(Arrays.asList("p-books", "p-restroom"), placeIds(map));
        // Moving to floor 1 adds that floor's layer and removes the floor 0 layer.
        assertTrue(map.getMapboxMap().getStyle().getLayer("pellatro-layer-l-harbour-1") != null);
        assertNull(map.getMapboxMap().getStyle().getLayer("pellatro-layer-l-harbour-0"));

        // A floor the universe lacks changes nothing; a venue's floor applies to it.
        events.clear();
        map.setFloor(7.0);
        // Checked at once, with no looper run, so no event was even queued for floor 7.
        assertTrue(events.isEmpty());
        // setFloorForVenue with the current venue changes the shown floor at once, and its places
        // follow.
        map.setFloorForVenue(0.0, map.getVenue());
        waitFor(() -> placeIds(map).contains("p-cafe"));
        assertEquals(0, map.getFloorNumber(), 0);

        // Without a floor its content fails and the map is emptied; the venue's refresh goes on.
        map.setFloor(null);
        // A null floor makes the content request fail, which fires onFloorChangeError and empties
        // the place source.
        waitFor(() -> events.contains("floor error"));
        assertTrue(places(map).isEmpty());
        // Advancing the looper clock by thirty seconds runs the timed refresh, whose content
        // request also fails, which brings the logged failures to two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor(() -> ShadowLog.getLogsForTag("io.pellatro.map").stream().filter(log -> log.msg.startsWith("Error retrieving venue content")).count() == 2);
    }

    @Test
    public void grantsAccessAndChangesUniverses() throws Exception {
        // "guest-key" sees one universe until staff access is granted.
        PellatroMap map = load("guest-key", new MapOptions.Builder().build());
        enter(map, HARBOUR, "venue-harbour");
        map.setFloor(1.0);
        waitFor(() -> placeIds(map).contains("p-books"));
        assertEquals(1, map.getUniverses().size());
        listen(map);
        List<Boolean> granted = new ArrayList<>();
        // onFailure records false, so a failed grant ends the wait and the assertion fails instead
        // of the wait timing out.
        map.grantAccess("staff-access", new ApiCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                granted.add(result);
            }

            @Override
            public void onFailure(Throwable throwable) {
                granted.add(false);
            }
        });
        // Both must hold: the callback reply and the updated universe list can arrive at different
        // times.
        waitFor(() -> !granted.isEmpty() && map.getUniverses().size() == 2);
        assertTrue(granted.get(0));
        assertTrue(events.contains("universes 2"));

        // Index 1 is the universe added by the grant, reported as u-staff in the events.
        Universe staff = map.getUniverses().get(1);
        map.setUniverse(staff);
        waitFor(() -> placeIds(map).contains("p-staff"));
        assertTrue(events.containsAll(Arrays.asList("universe will u-staff", "universe u-staff")));
        // The floor stays at 1 across the universe change.
        assertEquals(1, map.getFloorNumber(), 0);
        assertEquals(Property.VISIBLE, layer(map, PellatroConstants.PLACE_SYMBOL_LAYER_NAME).getVisibility().getValue());
        // Index 0 is the public universe; setting it for the current venue removes the staff place
        // again.
        map.setUniverseForVenue(map.getUniverses().get(0), map.getVenue());
        waitFor(() -> !placeIds(map).contains("p-staff"));
        assertEquals("u-public", map.getUniverse().getId());
        assertEquals(Arrays.asList("p-books", "p-restroom"), placeIds(map));
        List<String> refreshed = new ArrayList<>();
        // The callback shows the refresh completes.
        map.refresh(false, () -> refreshed.add("done"));
        waitFor(() -> !refreshed.isEmpty());
    }

    @Test
    public void showsLabelsInTheLanguageChosen() throws Exception {
        PellatroMap map = load("test-api-key", new MapOptions.Builder().build());
        // The preferred language is set before any venue is entered, yet it already applies to the
        // venue labels.
        map.setPreferredLanguage("fr");
        assertEquals("fr", map.getPreferredLanguage());
        Feature harbourVenue = ((GeoJsonSource) map.getMapboxMap().getStyle().getSource(PellatroConstants.VENUE_SOURCE_NAME))
                .querySourceFeatures(null).get(0);
        assertEquals("Centre du Port", label(map, PellatroConstants.VENUE_LAYER_NAME, harbourVenue));
        enter(map, HARBOUR, "venue-harbour");
        assertEquals("fr", map.getLanguage());
        listen(map);
        // Listening started after entering, so this call alone produced the single recorded event.
        map.setLanguageForVenue("en", map.getVenue());
        assertEquals(Arrays.asList("language en"), events);
        assertEquals("en", map.getLanguageForVenue(map.getVenue()));
        // Index 1 is the cafe, matching the order p-entrance, p-cafe, p-pharmacy seen on floor 0.
        Feature cafe = places(map).get(1);
        assertEquals("Harbour Cafe", label(map, PellatroConstants.PLACE_SYMBOL_LAYER_NAME, cafe));
    }

    @Test
    public void centersTheCamera() throws Exception {
        PellatroMap map = load("test-api-key", new MapOptions.Builder().build());
        // Answer.of turns the callback-based API call into a returned value, so the venue is at
        // hand before the camera moves.
        Venue museum = Answer.of(callback -> map.getPellatroApi().getVenue("venue-museum", callback));
        // The camera values are read at once, so centering on a venue moves the camera without
        // waiting.
        map.centerOnVenue(museum, 0);
        CameraPosition camera = map.getMapboxMap().getCameraPosition();
        assertEquals(MUSEUM.getLatitude(), camera.target.getLatitude(), 1e-9);
        assertEquals(19, camera.zoom, 0);
        assertEquals(20, camera.tilt, 0);

        enter(map, HARBOUR, "venue-harbour");
        Place books = Answer.of(callback -> map.getPellatroApi().getPlace("p-books", callback));
        // Centering on a place on floor 1 also switches the map to floor 1, whose places then
        // load.
        map.centerOnPlace(books, 0);
        waitFor(() -> placeIds(map).contains("p-books"));
        assertEquals(1, map.getFloorNumber(), 0);
        assertEquals(4.8409, map.getMapboxMap().getCameraPosition().target.getLongitude(), 1e-9);
        assertEquals(18, map.getMapboxMap().getCameraPosition().zoom, 0);

        PlacePreview restroom = new PlacePreview(Answer.of(callback -> map.getPellatroApi().getPlace("p-restroom", callback)), "en",
                map.getPellatroApi());
        // The explicit zoom of 19.5 is used in place of the zoom chosen for p-books, which was 18.
        map.centerOnPlace(restroom, 19.5, 0);
        assertEquals(19.5, map.getMapboxMap().getCameraPosition().zoom, 0);
        assertEquals(4.8392, map.getMapboxMap().getCameraPosition().target.getLongitude(), 1e-9);

        // A position that carries floor 0 moves the map back to floor 0, so the floor 0 places
        // load again.
        map.centerOnCoordinate(new io.pellatro.mapwizesdk.api.LatLngFloor(45.7601, 4.8401, 0.0), 20, 0);
        assertEquals(20, map.getMapboxMap().getCameraPosition().zoom, 0);
        waitFor(() -> placeIds(map).contains("p-cafe"));
        assertEquals(0, map.getFloorNumber(), 0);
    }

    @Test
    public void reportsTapsOnPlacesVenuesAndPositions() throws Exception {
        PellatroMap map = load("test-api-key", new MapOptions.Builder().build());
        enter(map, HARBOUR, "venue-harbour");
        listen(map);
        List<ClickEvent> clicks = new ArrayList<>();
        map.addOnClickListener(clicks::add);
        MapboxMap mapboxMap = map.getMapboxMap();

        // A tap on the cafe's point gives event type 1, a place, with its preview.
        mapboxMap.performClick(new LatLng(45.7600, 4.8391));
        PlacePreview cafe = clicks.get(0).getPlacePreview();
        assertEquals(1, clicks.get(0).getEventType());
        assertEquals("p-cafe", cafe.getId());
        assertEquals("Harbour Cafe", cafe.getTitle());
        List<Place> full = new ArrayList<>();
        // The preview holds the id and title; the full Place comes from a separate request.
        cafe.getFullObjectAsync(new PreviewCallback<Place>() {
            @Override
            public void getObjectAsync(Place place) {
                full.add(place);
            }

            @Override
            public void error(Throwable throwable) {
            }
        });
        waitFor(() -> !full.isEmpty());
        assertEquals("Harbour Cafe", full.get(0).getName());

        // A tap on floor 0 away from any place gives event type 0, a position, whose floor is the
        // current one.
        mapboxMap.performClick(new LatLng(45.7594, 4.8390));
        waitFor(() -> clicks.size() == 2);
        assertEquals(0, clicks.get(1).getEventType());
        assertEquals(0, clicks.get(1).getLatLngFloor().getFloor(), 0);

        // Zooming out between the venues leaves the harbour, so a later tap can hit a venue
        // outline.
        mapboxMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45.7650, 4.8500), 14));
        waitFor(() -> map.getVenue() == null);
        LatLng museumCorner = new LatLng(45.7696, 4.8592);
        mapboxMap.performClick(museumCorner);
        // Event type 2 is a venue; its preview carries the venue id.
        assertEquals(2, clicks.get(2).getEventType());
        assertEquals("venue-museum", clicks.get(2).getVenuePreview().getId());
        mapboxMap.performLongClick(new LatLng(45.7650, 4.8500));
        // listen also receives long clicks, recorded as "long click 0" for a position.
        waitFor(() -> events.contains("long click 0"));
    }
}
