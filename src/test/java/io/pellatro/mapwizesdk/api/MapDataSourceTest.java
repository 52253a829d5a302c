/*
 * Checks MapDataSource's GeoJSON answers for venues, venue metadata and venue content against the
 * local MapsApiServer, blocking on each callback through Answer. Venue features are expected to
 * carry their id, translated titles, polygon geometry and camera defaults as properties. Their
 * icons come back decoded alongside the features, keyed by each feature's icon-url. The tests also
 * cover filtering by organization, the per-universe floors and modes in metadata, and one floor's
 * layers and place features.
 */
package io.pellatro.mapwizesdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;

import io.pellatro.apiserver.MapsApiServer;
import io.pellatro.mapwizesdk.core.PellatroConfiguration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The map view's documents, as MapController asks MapDataSource for them, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class MapDataSourceTest {
    /**
     * One configuration per test instance, pointed at localhost, where the server started below is
     * expected to answer.
     */
    private final MapDataSource dataSource = new MapDataSource(
            new PellatroConfiguration.Builder(RuntimeEnvironment.getApplication(), "test-api-key").serverUrl("http://localhost/").build());

    /**
     * Runs once before the class's tests, so each of them finds the server listening.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        MapsApiServer.start();
    }

    @Test
    public void loadsVenuesAsFeaturesWithIconsAndAnswersNullWhileUnchanged() throws Exception {
        // A null filter asks for every venue; two are expected, with the harbour venue first.
        VenuesResponse venues = Answer.of(callback -> dataSource.getVenuesGeojson(null, true, false, callback));
        List<Feature> features = venues.getFeatureCollection().features();
        assertEquals(2, features.size());
        Feature harbour = features.get(0);
        assertEquals("venue-harbour", harbour.getStringProperty("_id"));
        assertEquals("Centre du Port", harbour.getStringProperty("title_fr"));
        assertEquals("Harbour Mall", harbour.getStringProperty("title"));
        assertTrue(harbour.geometry() instanceof Polygon);
        // default-center is stored as a JSON object property, so it is read through
        // getAsJsonObject and not as a Point geometry.
        assertEquals(45.76, harbour.getProperty("default-center").getAsJsonObject().get("latitude").getAsDouble(), 1e-9);
        assertEquals(18, harbour.getNumberProperty("default-zoom").intValue());
        assertEquals(0, harbour.getNumberProperty("default-floor").intValue());
        assertEquals(16, harbour.getNumberProperty("entering-zoom").intValue());
        assertEquals(30, features.get(1).getNumberProperty("default-bearing").intValue());
        List<String> iconKeys = new ArrayList<>();
        for (PellatroIcon icon : venues.getPellatroIcons()) {
            iconKeys.add(icon.getIconKey());
            // Each icon is expected as a decoded bitmap 16 pixels wide.
            assertEquals(16, icon.getBitmap().getWidth());
        }
        // The feature's icon-url property is the key its icon is returned under, which is how a
        // feature is matched to its bitmap.
        assertTrue(iconKeys.contains(harbour.getStringProperty("icon-url")));

        ApiFilter museums = new ApiFilter.Builder().organizationId("org-museum").build();
        VenuesResponse filtered = Answer.of(callback -> dataSource.getVenuesGeojson(museums, true, false, callback));
        assertEquals("venue-museum", filtered.getFeatureCollection().features().get(0).getStringProperty("_id"));
        // With the same museum filter, passing false and then true in the two flag positions is
        // expected to answer null instead of a response, the unchanged case in the test name; with
        // true and true a response comes back again.
        assertNull(Answer.<VenuesResponse>of(callback -> dataSource.getVenuesGeojson(museums, false, true, callback)));
        assertNotNull(Answer.<VenuesResponse>of(callback -> dataSource.getVenuesGeojson(museums, true, true, callback)));
    }

    @Test
    public void loadsAVenuesMetadataPerUniverse() throws Exception {
        VenueMetadataResponse metadata = Answer.of(callback -> dataSource.getVenueMetadata("venue-harbour", true, false, callback));
        assertEquals("Harbour Mall", metadata.getVenue().getName());
        assertEquals(1, metadata.getAccessibleUniverses().size());
        List<Double> floors = new ArrayList<>();
        // Floors are grouped by universe id and their numbers are doubles, hence the comparison
        // with 0.0 and 1.0.
        metadata.getFloorsByUniverseId().get("u-public").forEach(floor -> floors.add(floor.getNumber()));
        assertEquals(Arrays.asList(0.0, 1.0), floors);
        assertEquals("wheelchair", metadata.getModesByUniverseId().get("u-public").get(1).getId());
        assertEquals("ss-staff", metadata.getStyleSheets().get(1).getId());
        assertEquals(3, metadata.getPellatroIcons().size());
    }

    @Test
    public void loadsAFloorsLayersAndPlaceFeatures() throws Exception {
        // 1.0 is the floor number asked for, matching the floor property 1 read from the first
        // feature below.
        VenueContentResponse content = Answer.of(callback -> dataSource.getVenueContent("venue-harbour", "u-public", 1.0, true, false, callback));
        List<String> layers = new ArrayList<>();
        content.getLayers().forEach(layer -> layers.add(layer.getId()));
        assertEquals(Arrays.asList("l-harbour-1", "l-harbour-aerial"), layers);
        List<Feature> features = content.getFeatureCollection().features();
        // Places come back with mixed geometries: the first a Point, the second a Polygon.
        assertEquals(3, features.size());
        Feature books = features.get(0);
        assertTrue(books.geometry() instanceof Point);
        assertTrue(features.get(1).geometry() instanceof Polygon);
        assertEquals("p-books", books.getStringProperty("_id"));
        assertEquals("Librairie", books.getStringProperty("title_fr"));
        assertEquals("Livres et cartes", books.getStringProperty("subtitle_fr"));
        assertEquals(1, books.getNumberProperty("floor").intValue());
        assertTrue(books.getBooleanProperty("is-clickable"));
        assertEquals("https://icons.maps.example/shop.png", books.getStringProperty("icon-url"));
        assertEquals(4.8409, books.getProperty("default-center").getAsJsonObject().get("longitude").getAsDouble(), 1e-9);
        assertEquals("p-restroom", features.get(2).getStringProperty("_id"));
        // Removing from the returned list shrinks the collection's own feature list, so features()
        // is expected to hand out the live list, not a copy.
        features.remove(0);
        assertEquals(2, content.getFeatureCollection().features().size());
    }
}
