/*
 * Drives a PellatroView against the test maps server and checks what the map draws by reading the
 * Mapbox style's sources and layers. Each test gets a new view built on a fresh activity, made
 * ready and entered into the harbour venue, with the map showing floor 0. Markers, place styles
 * and promoted places are checked through feature properties. Directions, the user's location and
 * navigation are checked through sources, symbols and the location component. A hand-moved
 * location provider feeds locations in the tests that need them. Waits go through waitFor, since
 * several results arrive asynchronously.
 */
package io.pellatro.mapwizesdk.map;

import static io.pellatro.mapwizesdk.map.PellatroViewTest.HARBOUR;
import static io.pellatro.mapwizesdk.map.PellatroViewTest.enter;
import static io.pellatro.mapwizesdk.map.PellatroViewTest.layer;
import static io.pellatro.mapwizesdk.map.PellatroViewTest.places;
import static io.pellatro.mapwizesdk.map.PellatroViewTest.ready;
import static io.pellatro.mapwizesdk.map.PellatroViewTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;

import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import io.indoorlocation.core.IndoorLocation;
import io.indoorlocation.core.IndoorLocationProvider;
import io.pellatro.apiserver.MapsApiServer;
import io.pellatro.mapwizesdk.api.Answer;
import io.pellatro.mapwizesdk.api.Direction;
import io.pellatro.mapwizesdk.api.LatLngFloor;
import io.pellatro.mapwizesdk.api.Place;
import io.pellatro.mapwizesdk.api.Placelist;
import io.pellatro.mapwizesdk.api.Style;
import io.pellatro.mapwizesdk.core.PellatroConfiguration;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Markers, place styles, promoted places, directions, the user's location and navigation, from a PellatroView. */
@RunWith(RobolectricTestRunner.class)
public class PellatroMapJobsTest {
    /**
     * A fresh set-up activity per test gives the view a window to be shown in.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Only the navigation listener writes here; entries are in the order the callbacks fire.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Set in enterTheHarbour, so each test starts with a map already inside the harbour venue.
     */
    private PellatroMap map;

    /** A provider the test moves by hand. */
    static class TestProvider extends IndoorLocationProvider {
        @Override
        public boolean supportsFloor() {
            return true;
        }

        @Override
        public void start() {
            dispatchOnProviderStarted();
        }

        @Override
        public void stop() {
            dispatchOnProviderStopped();
        }

        @Override
        public boolean isStarted() {
            // Always reports started, even before start is called or after stop.
            return true;
        }

        void moveTo(double latitude, double longitude, Double floor) {
            // Each move is stamped with the current time and dispatched at once to the provider's
            // listeners.
            dispatchIndoorLocationChange(new IndoorLocation("test", latitude, longitude, floor, System.currentTimeMillis()));
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // The server is started once per class, before the first view is built and entered.
        MapsApiServer.start();
    }

    @Before
    public void enterTheHarbour() throws Exception {
        PellatroView view = new PellatroView(activity,
                new PellatroConfiguration.Builder(activity, "test-api-key").serverUrl("http://localhost/").build(),
                new MapOptions.Builder().language("en").build());
        activity.setContentView(view);
        // ready and enter come from PellatroViewTest; they return the map and then wait for it to
        // show the harbour venue.
        map = ready(view);
        enter(map, HARBOUR, "venue-harbour");
    }

    private Place place(String id) throws Exception {
        // Places are fetched fresh from the server each time, so two calls for one id give two
        // separate objects.
        return Answer.of(callback -> map.getPellatroApi().getPlace(id, callback));
    }

    /** The drawn markers: uuid to icon. */
    private Map<String, String> symbols() {
        // Only layers whose ids start with "mapbox-android-symbol-layer-" are read; each feature's
        // custom_data uuid maps to its icon name, and a repeated uuid keeps the last icon read.
        Map<String, String> symbols = new HashMap<>();
        for (Layer layer : map.getMapboxMap().getStyle().getLayers()) {
            if (layer.getId().startsWith("mapbox-android-symbol-layer-")) {
                for (Feature feature : ((GeoJsonSource) map.getMapboxMap().getStyle().getSource(layer.getSourceId())).querySourceFeatures(null)) {
                    symbols.put(feature.getProperty("custom_data").getAsJsonObject().get("uuid").getAsString(), feature.getStringProperty("icon-image"));
                }
            }
        }
        return symbols;
    }

    private List<Feature> placeFeatures(String id) {
        List<Feature> features = new ArrayList<>();
        // The symbol source is read before the polygon source, so for a place with both, index 0
        // is its marker and index 1 its shape.
        for (String source : Arrays.asList(PellatroConstants.PLACE_SYMBOL_SOURCE_NAME, PellatroConstants.PLACE_POLYGON_SOURCE_NAME)) {
            for (Feature feature : ((GeoJsonSource) map.getMapboxMap().getStyle().getSource(source)).querySourceFeatures(null)) {
                if (id.equals(feature.getStringProperty("_id"))) {
                    features.add(feature);
                }
            }
        }
        return features;
    }

    private int lines(String source) {
        // Counts every feature in the named GeoJSON source, the number of lines drawn for a route
        // or navigation source.
        return ((GeoJsonSource) map.getMapboxMap().getStyle().getSource(source)).querySourceFeatures(null).size();
    }

    @Test
    public void addsTapsAndRemovesMarkers() throws Exception {
        List<Marker> tapped = new ArrayList<>();
        map.addOnMarkerClickListener(tapped::add);
        // Markers at a position, at a place and at a place preview are added; each gets its own
        // uuid, the key that symbols uses.
        Marker atPosition = map.addMarker(new LatLngFloor(45.7595, 4.8395, 0.0));
        Marker atCafe = map.addMarker(place("p-cafe"), PellatroConstants.DEFAULT_DIRECTION_END_MARKER_NAME);
        Marker atBooks = map.addMarker(new PlacePreview(place("p-books"), "en", map.getPellatroApi()));
        // Only two of the three are drawn, since the map shows floor 0.
        waitFor(() -> symbols().size() == 2);
        assertEquals(PellatroConstants.DEFAULT_MARKER_NAME, symbols().get(atPosition.getUuid()));
        assertEquals(PellatroConstants.DEFAULT_DIRECTION_END_MARKER_NAME, symbols().get(atCafe.getUuid()));
        // The marker at the cafe takes the place's coordinates, longitude 4.8391.
        assertEquals(4.8391, atCafe.getLatLngFloor().getLongitude(), 1e-9);
        // The bookshop's marker is on the first floor, so it is drawn only there.
        assertFalse(symbols().containsKey(atBooks.getUuid()));

        List<Marker> shops = new ArrayList<>();
        // The place list's markers arrive through the callback: two come back, yet the symbol
        // count grows only by one.
        map.addMarkers(Answer.<Placelist>of(callback -> map.getPellatroApi().getPlacelist("pl-shops", callback)), shops::addAll);
        waitFor(() -> shops.size() == 2);
        waitFor(() -> symbols().size() == 3);

        // Tapping the exact spot of the first marker hands that same object to the click listener.
        map.getMapboxMap().performClick(new LatLng(45.7595, 4.8395));
        waitFor(() -> !tapped.isEmpty());
        assertSame(atPosition, tapped.get(0));
        map.removeMarker(atPosition);
        // Removing a marker takes its symbol away at once, without waiting.
        assertFalse(symbols().containsKey(atPosition.getUuid()));

        Place cafe = place("p-cafe");
        Place pharmacy = place("p-pharmacy");
        map.setDirection(Answer.of(callback -> map.getPellatroApi().getDirection(cafe, pharmacy, false, callback)));
        // After the removal two markers are left, so showing the direction adds two more symbols,
        // making four.
        waitFor(() -> symbols().size() == 4);
        map.removeMarkers();
        // Two symbols stay after removeMarkers, as many as setDirection added, and one of them
        // uses the default marker icon.
        assertEquals(2, symbols().size());
        assertTrue(symbols().containsValue(PellatroConstants.DEFAULT_MARKER_NAME));
    }

    @Test
    public void stylesPlaces() throws Exception {
        Place cafe = place("p-cafe");
        // The cafe's marker is hidden and its shape shown, with a red fill at half opacity, the
        // icon "cup" and the title "Coffee!".
        map.setPlaceStyle(cafe, new Style.Builder().fillColor("#FF0000").fillOpacity(0.5).iconName("cup").title("Coffee!")
                .markerDisplay(false).shapeDisplay(true).build());
        Feature cafeShape = placeFeatures("p-cafe").get(1);
        // The fill colour comes from the fill layer's expression evaluated on the cafe's shape
        // feature, which carries the style in "custom_" properties.
        assertEquals("#FF0000", layer(map, PellatroConstants.PLACE_FILL_LAYER_NAME).<Expression>getProperty("fill-color").getValue().evaluate(cafeShape));
        assertTrue(cafeShape.getBooleanProperty("custom_polygon-display"));
        assertFalse(cafeShape.getBooleanProperty("custom_marker-display"));
        assertEquals("Coffee!", cafeShape.getStringProperty("custom_title_"));
        // The marker is hidden, the shape shown.
        assertFalse(layer(map, PellatroConstants.PLACE_SYMBOL_LAYER_NAME).getFilter().matches(placeFeatures("p-cafe").get(0)));
        assertTrue(layer(map, PellatroConstants.PLACE_FILL_LAYER_NAME).getFilter().matches(cafeShape));

        Map<Place, Style> styles = new HashMap<>();
        styles.put(place("p-pharmacy"), new Style.Builder().iconName("pill").build());
        // Setting the pharmacy's style keeps the cafe's, as the "cup" icon still on the cafe
        // shows.
        map.setPlaceStyles(styles);
        assertEquals("pill", placeFeatures("p-pharmacy").get(0).getStringProperty("custom_icon-url"));
        assertEquals("cup", placeFeatures("p-cafe").get(0).getStringProperty("custom_icon-url"));
        // removePlaceStyles clears the icon property from both places.
        map.removePlaceStyles();
        assertFalse(placeFeatures("p-cafe").get(0).hasNonNullValueForProperty("custom_icon-url"));
        assertFalse(placeFeatures("p-pharmacy").get(0).hasNonNullValueForProperty("custom_icon-url"));
    }

    private Integer promotedOrder(String id) {
        Feature feature = placeFeatures(id).get(0);
        // A place counts as promoted only while its marker feature has "isPromoted"; its rank is
        // then read from "custom_order".
        return feature.hasNonNullValueForProperty("isPromoted") ? feature.getNumberProperty("custom_order").intValue() : null;
    }

    @Test
    public void promotesPlacesInOrder() throws Exception {
        map.addPromotedPlace(place("p-pharmacy"));
        map.addPromotedPlace(new PlacePreview(place("p-cafe"), "en", map.getPellatroApi()));
        map.addPromotedPlaces(Collections.singletonList(place("p-entrance")));
        // Ranks follow the order of adding, whether a place, a preview or a list is added.
        assertEquals(Arrays.asList(0, 1, 2), Arrays.asList(promotedOrder("p-pharmacy"), promotedOrder("p-cafe"), promotedOrder("p-entrance")));
        map.removePromotedPlace(place("p-pharmacy"));
        // Removing the first promoted place moves the others down: the cafe goes from 1 to 0 and
        // the entrance from 2 to 1.
        assertEquals(Arrays.asList(null, 0, 1), Arrays.asList(promotedOrder("p-pharmacy"), promotedOrder("p-cafe"), promotedOrder("p-entrance")));
        // A preview of the cafe removes it just as the place would, even though it is a different
        // object.
        map.removePromotedPlace(new PlacePreview(place("p-cafe"), "en", map.getPellatroApi()));
        map.removePromotedPlaces(Collections.singletonList(place("p-entrance")));
        assertNull(promotedOrder("p-entrance"));

        Placelist shops = Answer.of(callback -> map.getPellatroApi().getPlacelist("pl-shops", callback));
        List<Place> promoted = new ArrayList<>();
        // The place list's places arrive through the callback; the pharmacy gets rank 0 because
        // nothing else is promoted at that point.
        map.addPromotedPlaces(shops, promoted::addAll);
        waitFor(() -> promoted.size() == 2);
        assertEquals(0, (int) promotedOrder("p-pharmacy"));
        map.removePromotedPlaces(shops);
        assertNull(promotedOrder("p-pharmacy"));
        map.addPromotedPlace(place("p-cafe"));
        // The call with no arguments clears every promoted place, including the cafe added just
        // before.
        map.removePromotedPlaces();
        assertNull(promotedOrder("p-cafe"));
    }

    @Test
    public void showsDirectionsFloorByFloor() throws Exception {
        assertEquals("walk", map.getDirectionModes().get(0).getId());
        Place cafe = place("p-cafe");
        // The direction goes from the cafe on floor 0 to a point on floor 1, with its first route
        // ending at the stairs.
        Direction direction = Answer.of(callback -> map.getPellatroApi().getDirection(cafe, new LatLngFloor(45.7600, 4.8407, 1.0), false, callback));
        map.setDirection(direction);
        assertSame(direction, map.getDirection());
        // Only the floor 0 part of the route is drawn, so the route source holds one line.
        assertEquals(1, lines(FeatureLayers.ROUTE_SOURCE_NAME));
        // Start marker, and the stairs' connector marker on this floor; the end marker waits for floor 1.
        waitFor(() -> symbols().size() == 2);
        assertTrue(symbols().containsValue("true-1.0-true-stairs"));
        // The connector's icon is also registered as an image in the style, under the same name.
        assertTrue(map.getMapboxMap().getStyle().getImage("true-1.0-true-stairs") != null);

        LatLng stairs = direction.getRoutes().get(0).getPath().get(direction.getRoutes().get(0).getPath().size() - 1);
        // Tapping the last point of the first route, the stairs, switches the map to floor 1.
        map.getMapboxMap().performClick(stairs);
        waitFor(() -> symbols().containsValue("false-0.0-true-stairs"));
        // On floor 1 a connector symbol named "false-0.0-true-stairs" and the default marker show;
        // the floor 0 connector is gone, and there is still one route line.
        assertEquals(1, map.getFloorNumber(), 0);
        assertTrue(symbols().containsValue(PellatroConstants.DEFAULT_MARKER_NAME));
        assertFalse(symbols().containsValue("true-1.0-true-stairs"));
        assertEquals(1, lines(FeatureLayers.ROUTE_SOURCE_NAME));

        map.removeDirection();
        assertNull(map.getDirection());
        // Removing the direction empties the route source and takes every symbol away, markers
        // included.
        assertEquals(0, lines(FeatureLayers.ROUTE_SOURCE_NAME));
        assertTrue(symbols().isEmpty());

        // Without centring on the start nor a start marker, the map stays on the floor it shows.
        map.setDirection(direction, new DirectionOptions.Builder().centerOnStart(false).displayStartMarker(false).build());
        waitFor(() -> symbols().size() == 2);
        // The map was left on floor 1 by the stairs tap and stays there.
        assertEquals(1, map.getFloorNumber(), 0);
    }

    @Test
    public void showsTheUsersLocationAndFollowsIt() throws Exception {
        TestProvider provider = new TestProvider();
        // Setting a provider turns on the Mapbox location component.
        map.setIndoorLocationProvider(provider);
        LocationComponent component = map.getMapboxMap().getLocationComponent();
        assertTrue(component.isLocationComponentEnabled());
        // With the compass engine replaced by one that always reads 42, the heading the map
        // reports is that value.
        component.setCompassEngine(() -> 42f);
        assertEquals(42f, map.getUserHeading(), 0);

        provider.moveTo(45.7600, 4.8395, 1.0);
        // The user's floor is known as soon as the provider moves, while the component's location
        // may arrive later, hence the wait.
        assertEquals(1, map.getUserLocation().getFloor(), 0);
        waitFor(() -> component.getLastKnownLocation() != null);
        assertEquals(4.8395, component.getLastKnownLocation().getLongitude(), 1e-9);
        // With the user on floor 1 and the map on floor 0, the location is tinted gray; back on
        // floor 0 it takes the SDK's main colour.
        assertEquals(Color.GRAY, (int) component.getLocationComponentOptions().foregroundTintColor());
        provider.moveTo(45.7601, 4.8396, 0.0);
        assertEquals(activity.getColor(io.pellatro.mapwizesdk.R.color.pellatro_main_color),
                (int) component.getLocationComponentOptions().foregroundTintColor());

        List<FollowUserMode> modes = new ArrayList<>();
        map.addOnFollowUserModeChangeListener(modes::add);
        map.setFollowUserMode(FollowUserMode.FOLLOW_USER);
        assertEquals(FollowUserMode.FOLLOW_USER, map.getFollowUserMode());
        // Following the user puts the component's camera into tracking mode.
        assertEquals(CameraMode.TRACKING, component.getCameraMode());
        provider.moveTo(45.7606, 4.8393, 1.0);
        // A move to floor 1 while following switches the map to floor 1.
        waitFor(() -> map.getFloorNumber() == 1.0);
        // The mode listener heard FOLLOW_USER only once, so the floor change did not end the
        // following.
        assertEquals(Arrays.asList(FollowUserMode.FOLLOW_USER), modes);

        map.removeIndoorLocationProvider();
        // Removing the provider turns the location component off again.
        assertFalse(component.isLocationComponentEnabled());
    }

    @Test
    public void navigatesAndRecomputesOffTheRoute() throws Exception {
        OnNavigationUpdateListener listener = new OnNavigationUpdateListener() {
            @Override
            public void navigationWillStart() {
                events.add("will start");
            }

            @Override
            public void navigationDidStart() {
                events.add("started");
            }

            @Override
            public void navigationDidFail(Throwable throwable) {
                events.add("failed");
            }

            @Override
            public boolean shouldRecomputeNavigation(NavigationInfo info) {
                // Each check records the distance and time left and how far off the route the user
                // is, rounded; the offset is capped at 9999 so a huge value still prints briefly.
                events.add(String.format("%.0f m %.0f s %.0f off", info.getDistance(), info.getDuration(),
                        Math.min(info.getLocationDelta(), 9999)));
                // A recompute is asked for only when the user is more than 20 m off the route.
                return info.getLocationDelta() > 20;
            }
        };
        Place books = place("p-books");
        try {
            // Without any user location, starting fails at once with a NavigationException, before
            // any listener callback.
            map.startNavigation(books, map.getDirectionModes().get(0), new DirectionOptions.Builder().build(), listener);
            fail("A navigation without the user's location");
        } catch (NavigationException expected) {
            assertTrue(events.isEmpty());
        }
        TestProvider provider = new TestProvider();
        map.setIndoorLocationProvider(provider);
        provider.moveTo(45.7600, 4.8394, 0.0);
        map.startNavigation(books, map.getDirectionModes().get(0), new DirectionOptions.Builder().build(), listener);
        // A location that comes between the direction's reply and the start is shown as it is.
        shadowOf(Looper.getMainLooper()).idle();
        // The loop waits until work is queued on the main looper, or gives up after 2000 sleeps of
        // 5 ms, about ten seconds.
        for (int i = 0; i < 2000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(5);
        }
        // The same position is sent again in that gap, between the reply and the start.
        provider.moveTo(45.7600, 4.8394, 0.0);
        waitFor(() -> events.contains("started"));
        // The user's position is reported once the direction is shown, before the start.
        assertEquals("will start", events.get(0));
        // The first report comes right after "will start" and puts the user on the route, 0 m off.
        assertTrue(events.get(1).endsWith(" 0 off"));
        Direction direction = map.getDirection();
        assertEquals(1, lines(FeatureLayers.NAVIGATION_SOURCE_NAME));

        // Halfway to the hall, a metre off the route: the rest of the way is what is left.
        provider.moveTo(45.76001, 4.8397, 0.0);
        String progress = events.get(events.size() - 1);
        double left = Double.parseDouble(progress.split(" ")[0]);
        // The distance left falls between 20 and 30 m short of the whole direction's distance.
        assertTrue(left < direction.getDistance() - 20 && left > direction.getDistance() - 30);
        assertTrue(progress.endsWith(" 1 off"));

        // Far off the route without a floor, the navigation cannot be computed again.
        provider.moveTo(45.7607, 4.8412, null);
        assertEquals("failed", events.get(events.size() - 1));

        // Far off the route, the navigation is computed again from there.
        provider.moveTo(45.7607, 4.8412, 0.0);
        // The same spot on floor 0 is more than 20 m off, so the navigation starts again, with a
        // second "will start" and "started".
        waitFor(() -> Collections.frequency(events, "started") == 2);
        assertEquals(2, Collections.frequency(events, "will start"));

        map.stopNavigation();
        // Stopping clears the navigation line and the map's direction.
        assertEquals(0, lines(FeatureLayers.NAVIGATION_SOURCE_NAME));
        assertNull(map.getDirection());

        // Passing true in place of a mode gives a direction in the "wheelchair" mode, whose first
        // route ends at an elevator rather than stairs.
        map.startNavigation(books, true, new DirectionOptions.Builder().build(), listener);
        waitFor(() -> map.getDirection() != null);
        assertEquals("elevator", map.getDirection().getRoutes().get(0).getConnectorTypeTo());
        assertEquals("wheelchair", map.getDirection().getMode().getId());
    }
}
