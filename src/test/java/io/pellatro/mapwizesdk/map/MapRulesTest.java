/*
 * Runs the map's rule classes against the test maps server, which is started once for the class. A
 * venue registry reports which venue lies under the camera, and a map target loads what the
 * options ask for. Snapping moves the user onto a two-route direction and counts the distance
 * walked. A venue state tracks universe, floor, language and direction modes. Each server call
 * goes through Answer.of, and its result is used as a plain value.
 */
package io.pellatro.mapwizesdk.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;

import io.indoorlocation.core.IndoorLocation;

import io.pellatro.apiserver.MapsApiServer;
import io.pellatro.mapwizesdk.api.Answer;
import io.pellatro.mapwizesdk.api.Direction;
import io.pellatro.mapwizesdk.api.LatLngFloor;
import io.pellatro.mapwizesdk.api.MapDataSource;
import io.pellatro.mapwizesdk.api.PellatroApi;
import io.pellatro.mapwizesdk.api.PellatroApiFactory;
import io.pellatro.mapwizesdk.api.Place;
import io.pellatro.mapwizesdk.api.Route;
import io.pellatro.mapwizesdk.api.VenueMetadataResponse;
import io.pellatro.mapwizesdk.api.VenuesResponse;
import io.pellatro.mapwizesdk.core.PellatroConfiguration;
import io.pellatro.mapwizesdk.utils.GeometryUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the map view rests on, with the server's data. */
@RunWith(RobolectricTestRunner.class)
public class MapRulesTest {
    /**
     * Every request from the API and the data source below goes to the local server under the key
     * "rules-key".
     */
    private final PellatroConfiguration configuration =
            new PellatroConfiguration.Builder(RuntimeEnvironment.getApplication(), "rules-key").serverUrl("http://localhost/").build();
    private final PellatroApi api = PellatroApiFactory.getApi(configuration);
    private final MapDataSource dataSource = new MapDataSource(configuration);

    @BeforeClass
    public static void startServer() throws Exception {
        // The server is started before any instance is built, so the fields' API and data source
        // have something to answer them.
        MapsApiServer.start();
    }

    @Test
    public void venueRegistryTellsTheVenueUnderTheCameraOnlyWhenItChanges() throws Exception {
        // Every venue feature the registry is given comes from this one collection.
        FeatureCollection venues = Answer.<VenuesResponse>of(callback -> dataSource.getVenuesGeojson(null, true, false, callback))
                .getFeatureCollection();
        VenueRegistry registry = new VenueRegistry();
        List<String> told = new ArrayList<>();
        LatLngFloor inHarbour = new LatLngFloor(45.7600, 4.8400, null);
        // The first call already reports null: at zoom 15 the harbour point is not yet inside a
        // venue.
        registry.findVenueInBounds(venues, null, inHarbour, 15, told::add);
        registry.findVenueInBounds(venues, null, inHarbour, 16, told::add);
        // Zooming from 16 to 18 over the same venue reports nothing, since the venue has not
        // changed.
        registry.findVenueInBounds(venues, null, inHarbour, 18, told::add);
        // Zoom 16 enters the harbour but not the museum, whose entering zoom is 17.
        registry.findVenueInBounds(venues, null, new LatLngFloor(45.7700, 4.8600, null), 16, told::add);
        registry.findVenueInBounds(venues, null, new LatLngFloor(45.7700, 4.8600, null), 17, told::add);
        // This point lies in neither venue, so null is reported after the museum.
        registry.findVenueInBounds(venues, null, new LatLngFloor(45.7650, 4.8500, null), 18, told::add);
        registry.clear();
        // After clear the same null is reported again, so clear resets what the registry last
        // told; the list ends with six entries.
        registry.findVenueInBounds(venues, null, new LatLngFloor(45.7650, 4.8500, null), 18, told::add);
        assertEquals(Arrays.asList(null, "venue-harbour", null, "venue-museum", null, null), told);
    }

    @Test
    public void mapTargetAnswersEvenWhenAFetchFails() throws Exception {
        MapOptions options = new MapOptions.Builder().universe("u-nowhere").centerOnPlace("p-cafe").language("fr").floor(1.0)
                .restrictContentToVenueIds(Arrays.asList("venue-museum")).build();
        // The target is handed over through the load callback even though the "u-nowhere" universe
        // cannot be fetched.
        MapTarget target = Answer.<MapTarget>of(answer -> MapTarget.load(options, api, answer::onSuccess));
        // The missing universe leaves the field null instead of stopping the load.
        assertNull(target.universe);
        assertEquals("Harbour Cafe", target.place.getName());
        assertEquals("fr", target.language);
        assertEquals(1, target.floor, 0);
        // The target's venue filter limits the venue query to the ids the options allowed, here
        // only the museum.
        VenuesResponse venues = Answer.of(callback -> dataSource.getVenuesGeojson(target.venuesFilter, true, false, callback));
        assertEquals(1, venues.getFeatureCollection().features().size());
        assertEquals("venue-museum", venues.getFeatureCollection().features().get(0).getStringProperty("_id"));
    }

    @Test
    public void snappingCountsTheWayWalkedAcrossFloors() throws Exception {
        Place cafe = Answer.of(callback -> api.getPlace("p-cafe", callback));
        // The direction runs from the cafe to a point on floor 1 and has at least two routes; the
        // second route's path is read up to index 3.
        Direction direction = Answer.of(callback -> api.getDirection(cafe, new LatLngFloor(45.7600, 4.8407, 1.0), false, callback));
        Navigation navigation = new Navigation(direction, cafe, new DirectionOptions.Builder().build(), direction.getMode());
        Route first = direction.getRoutes().get(0);
        Route second = direction.getRoutes().get(1);
        LatLng hall = second.getPath().get(1);

        // The location is placed 0.00001 degrees of latitude, about 1.1 m, north of the hall point
        // on floor 1, and snapping pulls it back onto the hall's latitude.
        IndoorLocation snapped = NavigationHelper.snapToRoute(navigation, new IndoorLocation("test", hall.getLatitude() + 0.00001, hall.getLongitude(), 1.0, 0));
        assertEquals(hall.getLatitude(), snapped.getLatitude(), 1e-7);
        // What is left is the walk from the hall to path point 2 and on to point 3, so the
        // distance travelled is the direction's total minus that.
        double toEnd = GeometryUtils.getDistance(hall, second.getPath().get(2)) + GeometryUtils.getDistance(second.getPath().get(2), second.getPath().get(3));
        assertEquals(direction.getDistance() - toEnd, navigation.getTraveledDistance(), 0.01);
        // The first route, already walked, has no feature left, and the second route's feature now
        // runs only from the hall to its last point.
        assertFalse(navigation.routeFeatures.containsKey(first));
        List<Point> rest = ((LineString) navigation.routeFeatures.get(second).geometry()).coordinates();
        assertEquals(hall.getLongitude(), rest.get(0).longitude(), 1e-7);
        assertEquals(second.getPath().get(3).getLongitude(), rest.get(rest.size() - 1).longitude(), 1e-9);

        // A floor the direction does not cross leaves the location and the progress as they are.
        IndoorLocation elsewhere = new IndoorLocation("test", 45.76, 4.84, 3.0, 0);
        // The same object comes back, not a copy.
        assertSame(elsewhere, NavigationHelper.snapToRoute(navigation, elsewhere));
        assertEquals(direction.getDistance() - toEnd, navigation.getTraveledDistance(), 0.01);
    }

    @Test
    public void venueStateKeepsFloorsAndUniversesOfTheVenue() throws Exception {
        // Access is asked for with "staff-access" before the metadata is fetched, and the
        // metadata's second accessible universe is the staff one.
        assertTrue(Answer.of(callback -> api.getAccess("staff-access", callback)));
        VenueMetadataResponse metadata = Answer.of(callback -> dataSource.getVenueMetadata("venue-harbour", true, false, callback));
        VenueState state = new VenueState(metadata.getVenue(), metadata.getAccessibleUniverses(), metadata.getFloorsByUniverseId(),
                metadata.getStyleSheets(), metadata.getModesByUniverseId());
        // A fresh state starts on the "u-public" universe, floor 0, language "en" and two
        // direction modes.
        assertEquals("u-public", state.getUniverse().getId());
        assertEquals(0, state.getFloor().getNumber(), 0);
        assertEquals("en", state.getLanguage());
        assertEquals(2, state.getDirectionModes().size());

        // Setting the floor already shown, or one the universe lacks such as 5, returns false; a
        // real change returns true.
        assertFalse(state.setFloor(0.0));
        assertFalse(state.setFloor(5.0));
        assertTrue(state.setFloor(1.0));
        assertTrue(state.setFloor(0.0));
        // The staff universe has only the first floor, so the floor moves there.
        assertTrue(state.setUniverse(metadata.getAccessibleUniverses().get(1)));
        // The state was on floor 0, which the staff universe does not have, so switching universes
        // moved it to floor 1 and left "walk" as its only mode.
        assertEquals(1, state.getFloor().getNumber(), 0);
        assertEquals(Arrays.asList("walk"), Arrays.asList(state.getDirectionModes().get(0).getId()));
        // Choosing the universe already in use is reported as no change.
        assertFalse(state.setUniverse(metadata.getAccessibleUniverses().get(1)));
        assertFalse(state.setFloor(0.0));
        assertEquals("ss-staff", state.getStyleSheet("ss-staff").getId());
        // A null floor is accepted as a change and leaves the state with no floor.
        assertTrue(state.setFloor(null));
        assertNull(state.getFloor());
    }
}
