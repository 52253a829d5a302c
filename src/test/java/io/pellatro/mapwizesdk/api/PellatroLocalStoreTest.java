/*
 * Checks the offline store on the Robolectric application's database: a layer saved under a venue
 * is read back by its alias. Then a search over venues, place lists and places is checked for how
 * many results it returns and that no place is among them.
 */
package io.pellatro.mapwizesdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The offline store on the device's SQLite, as an offline venue fills it. */
@RunWith(RobolectricTestRunner.class)
public class PellatroLocalStoreTest {

    @Test
    public void findsLayersByAliasAndCapsSearchesAtTwenty() throws Exception {
        PellatroLocalStore store = new PellatroLocalStore();
        // The store is opened on the test application before anything is saved or read.
        store.open(RuntimeEnvironment.getApplication());
        store.saveLayer("v-0", "u", new JSONObject().put("_id", "l-aerial").put("name", "Aerial view").put("alias", "aerial").put("type", "tiles"));
        // The alias lookup also takes the venue id, "v-0", that the layer was saved under.
        assertEquals("l-aerial", store.getLayerByAlias("aerial", "v-0").getId());

        // Twenty venues and a place list fill the twenty results, so no place is searched.
        for (int i = 0; i < 20; i++) {
            // Every venue carries the same "search" text, "harbour", so each one matches the query
            // below.
            store.saveVenue(new JSONObject().put("_id", "v-" + i).put("name", "Harbour " + i).put("alias", "harbour-" + i).put("owner", "org")
                    .put("search", "harbour"));
        }
        store.savePlacelist("v-0", "u", new JSONObject().put("_id", "pl-shops").put("alias", "shops").put("name", "Harbour shops")
                .put("search", "harbour").put("isSearchable", true));
        // The cafe is visible, searchable and matches "harbour" as well, so it is left out only
        // because of how many results came before it.
        store.savePlace("v-0", "u", new JSONObject().put("_id", "p-cafe").put("alias", "cafe").put("name", "Harbour Cafe")
                .put("isVisible", true).put("search", "harbour").put("isSearchable", true));
        List<PellatroObject> found = store.search(new SearchParams.Builder().setQuery("harbour")
                .setObjectClass(new String[]{"venue", "placelist", "place"}).build());
        // The 21 results are the twenty venues plus the one place list.
        assertEquals(21, found.size());
        assertTrue(found.stream().noneMatch(object -> object instanceof Place));
    }
}
