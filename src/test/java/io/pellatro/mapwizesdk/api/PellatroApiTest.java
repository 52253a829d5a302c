/*
 * Exercises the PellatroApi client that PellatroApiFactory builds from a configuration, against
 * the local MapsApiServer started once for the class. Answer.of turns each asynchronous call into
 * a blocking result. The failure and errorCode helpers turn an expected onFailure into its
 * throwable or its PellatroApiError code. The tests cover lookups by id, alias, name and filter,
 * private universes opened by access keys, sign-in, URL parsing, multi-floor directions, distance
 * sorting, search and error reporting. They also check how the path, scheme and port of the server
 * URL are kept.
 */
package io.pellatro.mapwizesdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mapbox.geojson.Polygon;
import com.sun.net.httpserver.HttpServer;

import io.pellatro.apiserver.MapsApiServer;
import io.pellatro.mapwizesdk.core.PellatroConfiguration;

import org.json.JSONException;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** The API client as PellatroApiFactory hands it out, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class PellatroApiTest {

    @BeforeClass
    public static void startServer() throws Exception {
        MapsApiServer.start();
    }

    /**
     * Builds a fresh client for each server URL and API key, so tests can compare how the server
     * treats different keys and mounts.
     */
    static PellatroApi api(String serverUrl, String apiKey) {
        return PellatroApiFactory.getApi(new PellatroConfiguration.Builder(RuntimeEnvironment.getApplication(), apiKey)
                .serverUrl(serverUrl).build());
    }

    /**
     * The default client, for tests that need no special key or URL.
     */
    private final PellatroApi api = api("http://localhost/", "test-api-key");

    /** What the call fails with; raw, as a failing call has no result type to infer. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    static Throwable failure(Consumer<Answer> call) throws Exception {
        // The cast fits the raw Answer to the typed Consumer that Answer.of takes. A failure
        // completes the future exceptionally, and get then wraps it in an ExecutionException.
        try {
            Answer.of((Answer<Object> answer) -> call.accept(answer));
        } catch (ExecutionException e) {
            // The cause is the throwable that was handed to onFailure.
            return e.getCause();
        }
        // Reached only when the call answered through onSuccess. A call that never answers ends in
        // a TimeoutException from Answer.of, which is not caught here.
        throw new AssertionError("The call succeeded");
    }

    @SuppressWarnings("rawtypes")
    static int errorCode(Consumer<Answer> call) throws Exception {
        // A failure that is not a PellatroApiError makes this cast throw ClassCastException, which
        // fails the test.
        return ((PellatroApiError) failure(call)).getCode();
    }

    private static List<String> ids(List<? extends PellatroObject> objects) {
        // Keeps the objects' order, so assertions on the list also check the order the server
        // answered in.
        List<String> ids = new ArrayList<>();
        objects.forEach(object -> ids.add(object.getId()));
        return ids;
    }

    @Test
    public void findsVenuesPlacesAndPlaceListsByIdAliasNameAndFilter() throws Exception {
        Venue harbour = Answer.of(callback -> api.getVenue("venue-harbour", callback));
        assertEquals("Harbour Mall", harbour.getName());
        assertEquals(18, harbour.getDefaultZoom(), 0);
        assertEquals(0, harbour.getDefaultCenter().getFloor(), 0);
        assertEquals("Public", harbour.getUniverses().get(0).getName());
        // Alias and name lookups are expected to resolve to the same objects as a lookup by id.
        assertEquals("venue-museum", Answer.<Venue>of(callback -> api.getVenueWithAlias("city-museum", callback)).getId());
        assertEquals("venue-harbour", Answer.<Venue>of(callback -> api.getVenueWithName("Harbour Mall", callback)).getId());
        List<Venue> museums = Answer.of(callback -> api.getVenues(new ApiFilter.Builder().organizationId("org-museum").build(), callback));
        assertEquals(Arrays.asList("venue-museum"), ids(museums));

        Place cafe = Answer.of(callback -> api.getPlace("p-cafe", callback));
        assertEquals("Café du Port", cafe.getTranslation("fr").getTitle());
        assertEquals("Coffee and pastries", cafe.getTranslation("en").getSubtitle());
        assertEquals(0, cafe.getFloor(), 0);
        assertTrue(cafe.getGeometry() instanceof Polygon);
        assertEquals(45.76, cafe.getMarkerCoordinate().getLatitude(), 1e-9);
        assertEquals("p-pharmacy", Answer.<Place>of(callback -> api.getPlaceWithAlias("pharmacy", harbour, callback)).getId());
        assertEquals("p-books", Answer.<Place>of(callback -> api.getPlaceWithName("Bookshop", harbour, callback)).getId());
        List<Place> firstFloor = Answer.of(callback -> api.getPlaces(new ApiFilter.Builder().venueId("venue-harbour").floor(1.0).build(), callback));
        // Filtering by venue and floor 1 includes p-staff. Filtering by universe u-public on the
        // same floor drops it, so the universe filter excludes places outside that universe.
        assertEquals(Arrays.asList("p-books", "p-restroom", "p-staff"), ids(firstFloor));
        List<Place> public1 = Answer.of(callback -> api.getPlaces(new ApiFilter.Builder().universeId("u-public").floor(1.0).build(), callback));
        assertEquals(Arrays.asList("p-books", "p-restroom"), ids(public1));

        Placelist shops = Answer.of(callback -> api.getPlacelist("pl-shops", callback));
        // Place ids keep the list's own order, pharmacy before books, not a sorted one;
        // getPlacesForPlacelist below returns the places in that same order.
        assertEquals(Arrays.asList("p-pharmacy", "p-books"), shops.getPlaceIds());
        assertEquals("pl-food", Answer.<Placelist>of(callback -> api.getPlacelistWithAlias("food", harbour, callback)).getId());
        assertEquals("pl-highlights", Answer.<Placelist>of(callback -> api.getPlacelistWithName("Highlights", museums.get(0), callback)).getId());
        List<Placelist> harbourLists = Answer.of(callback -> api.getPlacelists(new ApiFilter.Builder().venueId("venue-harbour").build(), callback));
        assertEquals(Arrays.asList("pl-food", "pl-shops"), ids(harbourLists));
        List<Place> shopPlaces = Answer.of(callback -> api.getPlacesForPlacelist("pl-shops", callback));
        assertEquals(Arrays.asList("p-pharmacy", "p-books"), ids(shopPlaces));
    }

    @Test
    public void findsLayersUniversesAndMainObjects() throws Exception {
        Venue harbour = Answer.of(callback -> api.getVenue("venue-harbour", callback));
        Layer firstFloor = Answer.of(callback -> api.getLayer("l-harbour-1", callback));
        assertEquals(1, firstFloor.getFloor(), 0);
        assertEquals("GeoJSON", firstFloor.getType());
        assertEquals("ss-building", firstFloor.getStyleSheetId());
        assertEquals("l-harbour-aerial", Answer.<Layer>of(callback -> api.getLayerWithAlias("aerial", harbour, callback)).getId());
        // The aerial layer has no floor, so getFloor must return a boxed null, not a primitive.
        assertNull(Answer.<Layer>of(callback -> api.getLayerWithName("Aerial view", harbour, callback)).getFloor());
        List<Layer> publicLayers = Answer.of(callback -> api.getLayers(new ApiFilter.Builder().venueId("venue-harbour").universeId("u-public").build(), callback));
        assertEquals(3, publicLayers.size());

        assertEquals("Museum", Answer.<Universe>of(callback -> api.getUniverse("u-museum", callback)).getName());
        List<Universe> universes = Answer.of(callback -> api.getUniverses(new ApiFilter.Builder().venueId("venue-harbour").build(), callback));
        // With the default key only one universe of the harbour venue is listed; the staff test
        // below sees two once an access key has been applied.
        assertEquals(1, universes.size());
        List<Universe> accessible = Answer.of(callback -> api.getAccessibleUniversesForVenue("venue-museum", callback));
        assertEquals("u-museum", accessible.get(0).getId());

        List<Place> froms = Answer.of(callback -> api.getMainFromsForVenue("venue-harbour", callback));
        assertEquals(Arrays.asList("p-entrance"), ids(froms));
        List<PellatroObject> searches = Answer.of(callback -> api.getMainSearchesForVenue("venue-harbour", callback));
        assertTrue(searches.get(0) instanceof Place);
        assertTrue(searches.get(1) instanceof Placelist);
    }

    @Test
    public void accessKeysOpenPrivateUniverses() throws Exception {
        PellatroApi staff = api("http://localhost/", "white-label-key");
        // Order matters here: u-staff is refused with 404 before the access key is applied, and is
        // readable after it on the same client.
        assertEquals(404, errorCode(callback -> staff.getUniverse("u-staff", callback)));
        assertEquals(404, errorCode(callback -> staff.getAccess("not-a-key", callback)));
        assertTrue(Answer.of(callback -> staff.getAccess("staff-access", callback)));
        List<Universe> universes = Answer.of(callback -> staff.getAccessibleUniversesForVenue("venue-harbour", callback));
        assertEquals(2, universes.size());
        assertEquals("Staff", Answer.<Universe>of(callback -> staff.getUniverse("u-staff", callback)).getName());
    }

    @Test
    public void signsInAndOutAndReadsTheUserConfigAndUrls() throws Exception {
        assertTrue(Answer.of(callback -> api.signin("token-ada", callback)));
        // An unknown token is refused with 401 through onFailure.
        assertEquals(401, errorCode(callback -> api.signin("token-nobody", callback)));
        assertTrue(Answer.of(callback -> api.signout(callback)));
        assertEquals("ada@harbour.example", Answer.<UserInfo>of(callback -> api.getUserInfo(callback)).getEmail());
        assertFalse(Answer.<SDKConfig>of(callback -> api.getSDKConfig(callback)).isWhiteLabel());
        // White-label status differs between the default key and the white-label key at the same
        // URL.
        assertTrue(Answer.<SDKConfig>of(callback -> api("http://localhost/", "white-label-key").getSDKConfig(callback)).isWhiteLabel());

        // The URL's path slugs are resolved to object ids: the venue and place here, and a
        // placelist below.
        ParsedUrlObject place = Answer.of(callback -> api.getParsedUrlObject("https://maps.example/harbour-mall/place/cafe", callback));
        assertEquals("venue-harbour", place.getVenueId());
        assertEquals("p-cafe", place.getPlaceId());
        ParsedUrlObject list = Answer.of(callback -> api.getParsedUrlObject("https://maps.example/city-museum/placelist/highlights", callback));
        assertEquals("pl-highlights", list.getPlaceListId());
    }

    @Test
    public void directsFromAPlaceToAPointOnAnotherFloor() throws Exception {
        Place cafe = Answer.of(callback -> api.getPlace("p-cafe", callback));
        // The arguments are latitude, longitude and floor; the destination is on floor 1, while
        // the café is on floor 0.
        LatLngFloor nearBooks = new LatLngFloor(45.7600, 4.8407, 1.0);
        Direction walk = Answer.of(callback -> api.getDirection(cafe, nearBooks, false, callback));
        assertEquals("walk", walk.getMode().getId());
        List<Route> routes = walk.getRoutes();
        // A journey over two floors comes back as one route per floor. The ground route starts the
        // journey and ends at a connector, and the first-floor route begins there and ends the
        // journey.
        assertEquals(2, routes.size());
        Route ground = routes.get(0);
        Route first = routes.get(1);
        assertTrue(ground.getStart() && first.getEnd());
        assertEquals(0, ground.getFloor(), 0);
        // The opening route has no floor it came from, so getFromFloor is null, while getToFloor
        // names floor 1.
        assertNull(ground.getFromFloor());
        assertEquals(1, ground.getToFloor(), 0);
        assertEquals("stairs", ground.getConnectorTypeTo());
        assertEquals("stairs", first.getConnectorTypeFrom());
        assertEquals(0, first.getFromFloor(), 0);
        assertEquals(45.7600, ground.getPath().get(0).getLatitude(), 1e-9);
        assertEquals(4.8394, ground.getPath().get(0).getLongitude(), 1e-9);
        // Travel time is expected to equal distance divided by 1.3; a distance of 130 would give
        // 100.
        assertEquals(walk.getDistance() / 1.3, walk.getTraveltime(), 1e-6);
        // The first route's time to end equals the whole journey's travel time, since that route
        // starts the journey.
        assertEquals(walk.getTraveltime(), ground.getTimeToEnd(), 1e-6);
        assertTrue(walk.getDistance() > ground.getDistance() + first.getDistance());

        Direction accessible = Answer.of(callback -> api.getDirection(cafe, nearBooks, true, callback));
        assertEquals("elevator", accessible.getRoutes().get(0).getConnectorTypeTo());
        // The accessible route changes floors by elevator and is expected to take longer than the
        // walk by stairs.
        assertTrue(accessible.getTraveltime() > walk.getTraveltime());
        // To several destinations, the direction goes to the nearest one.
        Direction nearest = Answer.of(callback -> api.getDirection(cafe, Arrays.asList(nearBooks, new LatLngFloor(45.7602, 4.8394, 0.0)), false, callback));
        // The ground-floor destination is the one reached, in a single route.
        assertEquals(1, nearest.getRoutes().size());
        assertEquals(0, nearest.getTo().getFloor(), 0);
    }

    @Test
    public void sortsDistancesByTravelTimeOnlyWhenAsked() throws Exception {
        Place entrance = Answer.of(callback -> api.getPlace("p-entrance", callback));
        List<Place> to = new ArrayList<>();
        for (String id : Arrays.asList("p-books", "p-pharmacy", "p-cafe")) {
            // id is a fresh variable on each iteration, so the lambda can capture it.
            to.add(Answer.of(callback -> api.getPlace(id, callback)));
        }
        // The last argument asks for sorting by travel time; the from point keeps the origin's
        // place id.
        DistanceResponse sorted = Answer.of(callback -> api.getDistances(entrance, to, false, true, callback));
        assertEquals("p-entrance", sorted.getFrom().getPlaceId());
        List<String> order = new ArrayList<>();
        // Starting at 0 also checks that no travel time is negative; each later one must be no
        // smaller than the one before it.
        double last = 0;
        for (DirectionPointWrapperAndDistance distance : sorted.getDistances()) {
            assertTrue(distance.getTraveltime() >= last);
            last = distance.getTraveltime();
            order.add(distance.getPlaceId());
        }
        assertEquals(Arrays.asList("p-cafe", "p-books", "p-pharmacy"), order);
        DistanceResponse asAsked = Answer.of(callback -> api.getDistances(entrance, to, false, false, callback));
        // Without sorting, the first distance is the first place given, p-books, with its floor 1.
        assertEquals("p-books", asAsked.getDistances().get(0).getPlaceId());
        assertEquals(1, asAsked.getDistances().get(0).getFloor(), 0);
    }

    @Test
    public void searchesNamesAndTranslationsByObjectClass() throws Exception {
        // The lower-case query matches the French title Librairie, so search is expected to cover
        // translations and ignore case.
        List<PellatroObject> books = Answer.of(callback -> api.search(new SearchParams.Builder().setQuery("librairie").build(), callback));
        assertEquals(Arrays.asList("p-books"), ids(books));
        // objectClass limits results to places and placelists, and the venue id limits them to the
        // harbour venue; places come before placelists here.
        List<PellatroObject> shops = Answer.of(callback -> api.search(new SearchParams.Builder().setQuery("shop")
                .setObjectClass(new String[] {"place", "placelist"}).setVenueId("venue-harbour").build(), callback));
        assertEquals(Arrays.asList("p-books", "pl-shops"), ids(shops));
        // An upper-case query with an accented letter finds exactly one venue.
        List<PellatroObject> venues = Answer.of(callback -> api.search(new SearchParams.Builder().setQuery("MUSÉE")
                .setObjectClass(new String[] {"venue"}).build(), callback));
        assertTrue(venues.get(0) instanceof Venue);
        assertEquals(1, venues.size());
    }

    @Test
    public void reportsErrorsThroughTheCallback() throws Exception {
        // An empty id fails before any request, within the call itself.
        List<Throwable> failures = new ArrayList<>();
        // No future is needed here: the assertion right after the call reads the list, which works
        // only because onFailure has already run by then.
        api.getPlace("", new ApiCallback<Place>() {
            @Override
            public void onSuccess(Place object) {
            }

            @Override
            public void onFailure(Throwable throwable) {
                failures.add(throwable);
            }
        });
        assertTrue(failures.get(0) instanceof IllegalArgumentException);
        assertEquals(404, errorCode(callback -> api.getPlace("p-nowhere", callback)));
        assertEquals(404, errorCode(callback -> api.getVenueWithAlias("nowhere", callback)));
        // A key the server does not know makes even a valid venue id fail with 401.
        assertEquals(401, errorCode(callback -> api("http://localhost/", "wrong-key").getVenue("venue-harbour", callback)));

        // A body that is not JSON fails through onFailure.
        Response html = new Response.Builder().request(new Request.Builder().url("http://localhost/").build())
                .protocol(Protocol.HTTP_1_1).code(200).message("OK").body(ResponseBody.create(null, "<html></html>")).build();
        // ResponseCallback is driven directly, outside the client, with a 200 reply whose body is
        // HTML and with null as the call. Parsing it with Parser::parseVenue is expected to reach
        // onFailure as a JSONException.
        assertTrue(failure(callback -> new ResponseCallback<>(callback, Parser::parseVenue).onResponse(null, html)) instanceof JSONException);
    }

    @Test
    public void keepsTheServerPathInOrderAndSpeaksHttps() throws Exception {
        // A server URL with a path prefix still reaches the venue, so request paths are expected
        // to be added after the prefix, not to replace it.
        Venue mounted = Answer.of(callback -> api("http://localhost/maps/eu/", "test-api-key").getVenue("venue-museum", callback));
        assertEquals("City Museum", mounted.getName());
        Venue secure = Answer.of(callback -> api("https://localhost/", "test-api-key").getVenue("venue-museum", callback));
        assertEquals(30, secure.getDefaultBearing(), 0);
        // A port named in the url is kept: only this listener answers 418.
        HttpServer teapot = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every request gets status 418 with no body, since the length is -1.
        teapot.createContext("/", exchange -> exchange.sendResponseHeaders(418, -1));
        teapot.start();
        try {
            // A 418 can only come from this listener, which proves that the port named in the URL
            // was used.
            assertEquals(418, errorCode(callback -> api("http://localhost:" + teapot.getAddress().getPort() + "/", "test-api-key")
                    .getVenue("venue-museum", callback)));
        } finally {
            // Stopped with no delay inside finally, so the port is released even when the
            // assertion fails.
            teapot.stop(0);
        }
        // A scheme and a host given alone are kept.
        PellatroConfiguration hostOnly = new PellatroConfiguration.Builder(RuntimeEnvironment.getApplication(), "test-api-key")
                .serverUrl("https", "localhost").build();
        // The scheme and host are stored separately and read back unchanged.
        assertEquals("https localhost", hostOnly.getServerScheme() + " " + hostOnly.getServerHost());
    }
}
