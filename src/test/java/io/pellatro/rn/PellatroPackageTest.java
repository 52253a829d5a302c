/*
 * Drives the React Native package as its host would: the module's methods are called by name
 * through JavaModuleWrapper and their promises awaited, and the view manager creates, updates and
 * commands RNPellatroView. Events the native side emits go through a registered RCTEventEmitter
 * into events, where data picks them by their action. The promise of a view command is settled as
 * a PROMISERESULT event carrying the command's promise id. Before each test a harbour context is
 * created, and only the newest context can be used, so creating another one makes earlier ids
 * stale. waitFor and placeIds come from PellatroViewTest.
 */
package io.pellatro.rn;

import static io.pellatro.mapwizesdk.map.PellatroViewTest.placeIds;
import static io.pellatro.mapwizesdk.map.PellatroViewTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.facebook.react.bridge.JavaModuleWrapper;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;

import io.pellatro.apiserver.MapsApiServer;
import io.pellatro.mapwizesdk.map.PellatroMap;
import io.pellatro.mapwizesdk.map.PellatroView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** PellatroPackage's module and map component as the React Native host runs them, over HTTPS to the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class PellatroPackageTest {
    /**
     * Each test has its own activity, context, package and event list, since JUnit builds a new
     * instance per test.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final ReactApplicationContext reactContext = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    private final PellatroPackage pellatroPackage = new PellatroPackage(RuntimeEnvironment.getApplication());
    /**
     * Only the first native module is wrapped, so invoke reaches its methods by name as the bridge
     * would.
     */
    private final JavaModuleWrapper module = new JavaModuleWrapper(pellatroPackage.createNativeModules(reactContext).get(0));
    /**
     * The cast expects the first view manager to be a PellatroViewManager.
     */
    private final PellatroViewManager viewManager = (PellatroViewManager) pellatroPackage.createViewManagers(reactContext).get(0);
    private final List<ReadableMap> events = new ArrayList<>();
    private String context;

    @BeforeClass
    public static void startServer() throws Exception {
        MapsApiServer.start();
    }

    @Before
    public void openContext() throws Exception {
        // The emitter is registered before any view is mounted, so every event map is kept,
        // whatever its tag or name.
        reactContext.registerJSModule(RCTEventEmitter.class, (tag, name, event) -> events.add(event));
        // The returned id is the handle every later module call and view property refers to.
        context = (String) call("createPellatroContext", harbour());
    }

    private static JavaOnlyMap harbour() {
        // JavaOnlyMap.of takes alternating keys and values.
        return JavaOnlyMap.of("apiKey", "test-api-key", "serverHost", "localhost", "venueId", "venue-harbour", "language", "en");
    }

    private Object call(String method, Object... args) throws Exception {
        // Each call waits up to ten seconds for the promise; a rejection becomes an AssertionError
        // with the error as its cause.
        PromiseImpl promise = module.invoke(method, args).await(10_000);
        if (promise.getError() != null) {
            throw new AssertionError(method + " rejected", promise.getError());
        }
        return promise.getValue();
    }

    private Throwable rejection(String method, Object... args) throws Exception {
        PromiseImpl promise = module.invoke(method, args).await(10_000);
        // Waiting 200 ms after settlement and then checking a settle count of one shows a rejected
        // promise is not settled a second time.
        Thread.sleep(200);
        assertEquals(1, promise.getSettleCount());
        return promise.getError();
    }

    /**
     * Reads one string field from each map in the array, keeping the array's order.
     */
    private static List<String> strings(ReadableArray array, String key) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            values.add(array.getMap(i).getString(key));
        }
        return values;
    }

    @Test
    public void createsOneContextPerSetOfOptions() throws Exception {
        assertTrue(context.startsWith("context_"));
        // The same options give back the same context id, while a different venue gives a new one.
        assertEquals(context, call("createPellatroContext", harbour()));
        String museum = (String) call("createPellatroContext", JavaOnlyMap.of("apiKey", "test-api-key", "serverHost", "localhost",
                "venueId", "venue-museum"));
        assertNotEquals(context, museum);
        // A context cannot be made without an apiKey.
        assertEquals("Unable to create context with missing ApiKey",
                rejection("createPellatroContext", JavaOnlyMap.of("venueId", "venue-museum")).getMessage());
    }

    @Test
    public void fetchesPlacesListsVenuesAndLayers() throws Exception {
        ReadableArray places = (ReadableArray) call("getPlacesForIds", context, JavaOnlyArray.of("p-books", "p-cafe"));
        // Places come back in the order of the ids asked for.
        assertEquals(Arrays.asList("Bookshop", "Harbour Cafe"), strings(places, "name"));
        assertEquals("Coffee and pastries", places.getMap(1).getString("subtitle"));
        // An empty id list gives an empty array.
        assertEquals(0, ((ReadableArray) call("getPlacesForIds", context, JavaOnlyArray.of())).size());
        ReadableArray firstFloor = (ReadableArray) call("getPlaces", context, JavaOnlyMap.of("floor", 1.0));
        // The floor filter alone selects places, so p-staff is listed along with the public
        // places.
        assertEquals(Arrays.asList("p-books", "p-restroom", "p-staff"), strings(firstFloor, "id"));
        // With a null second argument, the lists of the context's venue are returned.
        ReadableArray lists = (ReadableArray) call("getPlaceLists", context, null);
        assertEquals(Arrays.asList("p-pharmacy", "p-books"), lists.getMap(1).getArray("placeIds").toArrayList());
        // A null venue id falls back to the context's venue, the harbour.
        ReadableMap venue = (ReadableMap) call("getVenue", context, null);
        assertEquals("Harbour Mall", venue.getString("name"));
        assertEquals(Arrays.asList(0.0, 1.0), venue.getArray("floors").toArrayList());
        // The museum's mezzanine, half a floor up, comes first from the server.
        assertEquals(Arrays.asList(0.0, 0.5), ((ReadableMap) call("getVenue", context, "venue-museum")).getArray("floors").toArrayList());
        ReadableArray layers = (ReadableArray) call("getLayers", context, "venue-museum");
        assertEquals(Arrays.asList("Gallery level", "Mezzanine"), strings(layers, "name"));
    }

    @Test
    public void searchesByTextAndObjectClass() throws Exception {
        // The objectClass list picks which result arrays are filled: places and placeLists here,
        // venues below.
        ReadableMap shops = (ReadableMap) call("search", context, "shop", JavaOnlyMap.of("objectClass", JavaOnlyArray.of("place", "placelist")));
        assertEquals(Arrays.asList("p-books"), strings(shops.getArray("places"), "id"));
        assertEquals(Arrays.asList("pl-shops"), strings(shops.getArray("placeLists"), "id"));
        // The accented query finds the museum when the search is limited to its venue.
        ReadableMap venues = (ReadableMap) call("search", context, "musée", JavaOnlyMap.of("venueId", "venue-museum", "objectClass", JavaOnlyArray.of("venue")));
        assertEquals(Arrays.asList("venue-museum"), strings(venues.getArray("venues"), "id"));
    }

    @Test
    public void computesDirectionsAndDistancesSortedByTravelTime() throws Exception {
        // The origin is a place and the destination a position on floor 1; the last argument, the
        // options, is null.
        ReadableMap direction = (ReadableMap) call("getDirections", context, JavaOnlyMap.of("placeId", "p-cafe"),
                JavaOnlyArray.of(JavaOnlyMap.of("latitude", 45.7600, "longitude", 4.8407, "floor", 1.0)), null);
        // The "direction_" id is what the map component later uses to show this direction.
        assertTrue(direction.getString("id").startsWith("direction_"));
        assertEquals("p-cafe", direction.getMap("from").getString("id"));
        assertTrue(direction.getDouble("distance") > 100 && direction.getDouble("travelTime") > 100);
        ReadableMap distances = (ReadableMap) call("getDistances", context, JavaOnlyMap.of("placeId", "p-entrance"),
                JavaOnlyArray.of(JavaOnlyMap.of("placeId", "p-pharmacy"), JavaOnlyMap.of("placeId", "p-cafe")), JavaOnlyMap.of("sortBy", "traveltime"));
        assertEquals("p-entrance", distances.getMap("from").getString("placeId"));
        assertEquals(Arrays.asList("p-cafe", "p-pharmacy"), strings(distances.getArray("distances"), "id"));
    }

    @Test
    public void rejectsOnceWithoutAVenue() throws Exception {
        // A context made without venueId rejects calls that need a venue, and rejection checks
        // each is rejected once.
        String noVenue = (String) call("createPellatroContext", JavaOnlyMap.of("apiKey", "test-api-key", "serverHost", "localhost"));
        assertEquals("No venue specified", rejection("getVenue", noVenue, null).getMessage());
        assertEquals("No venue specified", rejection("getLayers", noVenue, null).getMessage());
        assertEquals("Unable to calculate distance between venues", rejection("getDistances", noVenue, JavaOnlyMap.of("placeId", "p-cafe"),
                JavaOnlyArray.of(JavaOnlyMap.of("placeId", "p-books")), null).getMessage());
        // Only the newest context can be used.
        assertThrows(IllegalStateException.class, () -> module.invoke("getVenue", context, null));
    }

    @Test
    public void convertsJsonAndListsForJavaScript() throws Exception {
        RNMapUtil util = new RNMapUtil("en", true);
        // The value 1700000000000 is beyond int range and comes back as a double.
        ReadableMap converted = util.toRNMap(new JSONObject("{\"open\": true, \"updated\": 1700000000000, \"flags\": [false, 2, 3000000000]}"));
        assertTrue(converted.getBoolean("open"));
        assertEquals(1700000000000.0, converted.getDouble("updated"), 0);
        // Within the array, 2 stays an int while 3000000000, larger than 2147483647, becomes a
        // double.
        assertEquals(Arrays.asList(false, 2, 3000000000.0), converted.getArray("flags").toArrayList());
        // An element of no known type is left out, as in maps.
        assertEquals(Arrays.asList("a"), util.toRNArray(Arrays.asList(5L, "a")).toArrayList());
    }

    private List<ReadableMap> data(String action) {
        List<ReadableMap> data = new ArrayList<>();
        // Iterating a copy keeps the loop safe if an event is appended while it runs.
        for (ReadableMap event : new ArrayList<>(events)) {
            if (action.equals(event.getString("action"))) {
                data.add(event.getMap("data"));
            }
        }
        return data;
    }

    private ReadableMap result(int promiseId) throws InterruptedException {
        // Command results come back as PROMISERESULT events, not return values, so the test waits
        // for the one with this promise id.
        waitFor(() -> data("PROMISERESULT").stream().anyMatch(result -> result.getInt("promiseId") == promiseId));
        return data("PROMISERESULT").stream().filter(result -> result.getInt("promiseId") == promiseId).findFirst().get();
    }

    private void command(RNPellatroView view, String name, Object... args) {
        // Command names map to numeric ids through getCommandsMap, and the first argument given is
        // the promise id that result looks for.
        viewManager.receiveCommand(view, viewManager.getCommandsMap().get(name), JavaOnlyArray.of(args));
    }

    private RNPellatroView mount(String contextId) throws InterruptedException {
        // The view's tag is 41; the host is resumed after the view is attached to the activity.
        RNPellatroView view = viewManager.createView(41, new ThemedReactContext(reactContext, activity));
        activity.setContentView(view);
        reactContext.onHostResume();
        viewManager.updateProperties(view, JavaOnlyMap.of("contextId", contextId,
                "options", JavaOnlyMap.of("tiltEnabled", true, "initialTilt", 80, "compassEnabled", false)));
        // Mounting is done once two SETSTATE events (loading, then ready) and the first
        // floors_changed event have arrived.
        waitFor(() -> data("SETSTATE").size() == 2 && !data("floors_changed").isEmpty());
        return view;
    }

    private static PellatroMap map(RNPellatroView view) {
        PellatroMap[] map = new PellatroMap[1];
        ((PellatroView) view.getChildAt(0)).getMapAsync(ready -> map[0] = ready);
        return map[0];
    }

    @Test
    public void mountsTheMapAndAnswersCommands() throws Exception {
        RNPellatroView view = mount(context);
        assertEquals(Arrays.asList("loading", "ready"), Arrays.asList(data("SETSTATE").get(0).getString("status"), data("SETSTATE").get(1).getString("status")));
        assertEquals(41, view.getId());
        PellatroMap map = map(view);
        assertTrue(map.getMapboxMap().getUiSettings().isTiltGesturesEnabled());
        assertFalse(map.getMapboxMap().getUiSettings().isCompassEnabled());
        // The initialTilt of 80 given in the options ends as a tilt of 60.
        assertEquals(60, map.getMapboxMap().getCameraPosition().tilt, 0);
        assertEquals(Arrays.asList(0.0, 1.0), data("floors_changed").get(0).getArray("floors").toArrayList());

        // Arguments after the command name are the promise id, then the floor.
        command(view, "floor", 1, 1.0);
        assertTrue(result(1).getBoolean("success"));
        waitFor(() -> data("floor_changed").stream().anyMatch(floor -> floor.getDouble("floor") == 1.0));
        command(view, "getFloor", 2);
        assertEquals(1.0, result(2).getDouble("floor"), 0);
        // "zoom" takes a list of positions; the floor 0 position moves the map to floor 0.
        command(view, "zoom", 3, JavaOnlyArray.of(JavaOnlyMap.of("latitude", 45.7600, "longitude", 4.8391, "floor", 0.0)));
        assertTrue(result(3).getBoolean("success"));
        // Each floor's places are drawn when its content reply arrives, after the floor number changes.
        waitFor(() -> map.getFloorNumber() == 0.0 && placeIds(map).contains("p-cafe"));
        assertEquals(4.8391, map.getMapboxMap().getCameraPosition().target.getLongitude(), 1e-9);
        command(view, "gotoPlace", 4, "p-books");
        assertTrue(result(4).getBoolean("success"));
        waitFor(() -> map.getFloorNumber() == 1.0 && placeIds(map).contains("p-books"));
        // An unknown command id throws instead of settling a promise.
        assertThrows(IllegalArgumentException.class, () -> viewManager.receiveCommand(view, 99, JavaOnlyArray.of(5)));

        // Taps come back as click events, on a place and on a position.
        map.getMapboxMap().performClick(new LatLng(45.7600, 4.8409));
        map.getMapboxMap().performClick(new LatLng(45.7596, 4.8398));
        waitFor(() -> data("click").size() == 2);
        assertEquals("place", data("click").get(0).getString("type"));
        assertEquals("p-books", data("click").get(0).getString("id"));
        assertEquals("position", data("click").get(1).getString("type"));
        assertEquals(1.0, data("click").get(1).getDouble("floor"), 0);

        // Unmounted, the component's map view is destroyed.
        PellatroView pellatroView = (PellatroView) view.getChildAt(0);
        // The loop keeps the last MapView child found among the PellatroView's children.
        MapView mapView = null;
        for (int i = 0; i < pellatroView.getChildCount(); i++) {
            if (pellatroView.getChildAt(i) instanceof MapView) {
                mapView = (MapView) pellatroView.getChildAt(i);
            }
        }
        viewManager.onDropViewInstance(view);
        assertTrue(mapView.isDestroyed());

        // A stale context id is refused.
        call("createPellatroContext", JavaOnlyMap.of("apiKey", "test-api-key", "serverHost", "localhost"));
        RNPellatroView stale = viewManager.createView(42, new ThemedReactContext(reactContext, activity));
        assertThrows(IllegalStateException.class, () -> viewManager.updateProperties(stale, JavaOnlyMap.of("contextId", context)));
    }

    /**
     * Counts features in every style layer whose id starts with "mapbox-android-symbol-layer-",
     * which is how the markers are counted.
     */
    private int symbols(PellatroMap map) {
        int count = 0;
        for (com.mapbox.mapboxsdk.style.layers.Layer layer : map.getMapboxMap().getStyle().getLayers()) {
            if (layer.getId().startsWith("mapbox-android-symbol-layer-")) {
                count += ((com.mapbox.mapboxsdk.style.sources.GeoJsonSource) map.getMapboxMap().getStyle().getSource(layer.getSourceId()))
                        .querySourceFeatures(null).size();
            }
        }
        return count;
    }

    @Test
    public void addsMarkersColoursPlacesAndFollowsTheUser() throws Exception {
        RNPellatroView view = mount(context);
        PellatroMap map = map(view);
        command(view, "addMarkers", 1, JavaOnlyMap.of("placeIds", JavaOnlyArray.of("p-cafe", "p-pharmacy")));
        assertTrue(result(1).getBoolean("success"));
        waitFor(() -> symbols(map) == 2);
        command(view, "replaceMarkers", 2, JavaOnlyMap.of("placeListId", "pl-food"));
        // Replacing with the list pl-food leaves one marker, and removing leaves none.
        waitFor(() -> symbols(map) == 1);
        command(view, "removeMarkers", 3);
        waitFor(() -> symbols(map) == 0);

        // The colour is written onto the place's feature as custom_fill-color.
        viewManager.updateProperties(view, JavaOnlyMap.of("placeColor", JavaOnlyMap.of("placeId", "p-cafe", "color", "#00FF00")));
        waitFor(() -> io.pellatro.mapwizesdk.map.PellatroViewTest.places(map).stream()
                .anyMatch(place -> "#00FF00".equals(place.getStringProperty("custom_fill-color"))));
        viewManager.updateProperties(view, JavaOnlyMap.of("placeColor", null));
        // Checked with no wait, so clearing the colour takes effect at once.
        assertTrue(io.pellatro.mapwizesdk.map.PellatroViewTest.places(map).stream().noneMatch(place -> place.hasNonNullValueForProperty("custom_fill-color")));

        viewManager.updateProperties(view, JavaOnlyMap.of("userPosition", JavaOnlyMap.of("latitude", 45.7600, "longitude", 4.8394, "floor", 0.0)));
        // The userPosition property sets the user location at once; the setUserPosition command
        // does the same and also settles its promise.
        assertEquals(4.8394, map.getUserLocation().getLongitude(), 1e-9);
        command(view, "setUserPosition", 4, JavaOnlyMap.of("userPosition", JavaOnlyMap.of("latitude", 45.7601, "longitude", 4.8395, "floor", 0.0)));
        assertTrue(result(4).getBoolean("success"));
        assertEquals(45.7601, map.getUserLocation().getLatitude(), 1e-9);
        viewManager.updateProperties(view, JavaOnlyMap.of("userPosition", null));
        // A null userPosition turns the location component off.
        assertFalse(map.getMapboxMap().getLocationComponent().isLocationComponentEnabled());
    }

    @Test
    public void showsDirectionsAndNavigates() throws Exception {
        RNPellatroView view = mount(context);
        PellatroMap map = map(view);
        String direction = ((ReadableMap) call("getDirections", context, JavaOnlyMap.of("placeId", "p-cafe"),
                JavaOnlyArray.of(JavaOnlyMap.of("placeId", "p-books")), null)).getString("id");
        viewManager.updateProperties(view, JavaOnlyMap.of("directions", JavaOnlyMap.of("directionId", direction)));
        // The map shows the same direction the module keeps under that id.
        assertEquals(PellatroModule.getDirection(direction), map.getDirection());
        // An unknown direction clears the one shown.
        viewManager.updateProperties(view, JavaOnlyMap.of("directions", JavaOnlyMap.of("directionId", "direction_unknown")));
        assertNull(map.getDirection());

        // The user position is set first, so navigation has a start point.
        viewManager.updateProperties(view, JavaOnlyMap.of("userPosition", JavaOnlyMap.of("latitude", 45.7600, "longitude", 4.8394, "floor", 0.0)));
        viewManager.updateProperties(view, JavaOnlyMap.of("directions", JavaOnlyMap.of("directionId", direction, "isNavigation", true)));
        // One progress event is sent at once when navigation starts and a second follows later.
        assertEquals(1, data("direction_progress").size());
        waitFor(() -> data("direction_progress").size() == 2);
        WritableMap progress = (WritableMap) data("direction_progress").get(1);
        assertTrue(progress.getDouble("distance") > 100);
        // Right after the start, the user is within half a unit of the route.
        assertEquals(0, progress.getDouble("locationDelta"), 0.5);
        viewManager.updateProperties(view, JavaOnlyMap.of("userPosition", JavaOnlyMap.of("latitude", 45.76001, "longitude", 4.8398, "floor", 0.0)));
        waitFor(() -> data("direction_progress").size() == 3);
        // Moving the user along lowers the remaining distance by more than 20.
        assertTrue(data("direction_progress").get(2).getDouble("distance") < progress.getDouble("distance") - 20);
    }
}
