/*
 * Runs the map SDK end to end under Robolectric by chaining callbacks. The test starts the local
 * API server, builds a map view inside a bare activity and registers listeners once the map is
 * ready. Entering the venue triggers an access grant, and its success moves to the UI thread to
 * change floor and universe, add a marker, fetch a place and a direction, then post the direction
 * to the map view. The shared AtomicBoolean is set only at the very end of that chain, and the
 * test method waits on it before returning.
 */
import static io.pellatro.mapwizesdk.map.PellatroViewTest.waitFor;

import android.app.Activity;

import io.pellatro.apiserver.MapsApiServer;
import io.pellatro.mapwizesdk.api.ApiCallback;
import io.pellatro.mapwizesdk.api.Direction;
import io.pellatro.mapwizesdk.api.Floor;
import io.pellatro.mapwizesdk.api.LatLngFloor;
import io.pellatro.mapwizesdk.api.Place;
import io.pellatro.mapwizesdk.api.Universe;
import io.pellatro.mapwizesdk.api.Venue;
import io.pellatro.mapwizesdk.core.PellatroConfiguration;
import io.pellatro.mapwizesdk.map.MapOptions;
import io.pellatro.mapwizesdk.map.PellatroMap;
import io.pellatro.mapwizesdk.map.PellatroView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Start of the maps SDK: an activity holding a PellatroView against the replacement API server.
 * Once the map is ready it enters a venue, opens a private universe with an access key, changes
 * floor and universe, adds a marker and shows a direction, printing what the listeners report.
 * Run: mvn -q test -Dtest=PellatroMapExample
 */
@RunWith(RobolectricTestRunner.class)
public class PellatroMapExample {

    /**
     * Wraps a result handler as an ApiCallback. Success hands the result to then, while failure
     * only prints the label and the throwable, so a failed step ends its chain without running
     * later steps and done is never set.
     */
    private static <T> ApiCallback<T> printing(String what, java.util.function.Consumer<T> then) {
        return new ApiCallback<T>() {
            @Override
            public void onSuccess(T result) {
                then.accept(result);
            }

            @Override
            public void onFailure(Throwable throwable) {
                System.out.println(what + " failed: " + throwable);
            }
        };
    }

    @Test
    public void run() throws Exception {
        MapsApiServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // API requests from this configuration go to localhost over plain HTTP.
        PellatroConfiguration configuration = new PellatroConfiguration.Builder(activity, "test-api-key")
                .serverUrl("http://localhost/").build();
        PellatroView view = new PellatroView(activity, configuration,
                new MapOptions.Builder().centerOnVenue("venue-harbour").language("en").build());
        // A loading failure is only printed; done then stays false.
        view.setLoadingFailedCallback(error -> System.out.println("loading failed: " + error));
        activity.setContentView(view);

        AtomicBoolean done = new AtomicBoolean();
        // The map object exists only inside this callback, so every listener is registered here;
        // the callback itself never sets done.
        view.getMapAsync(map -> {
            System.out.println("map ready, camera " + map.getMapboxMap().getCameraPosition());
            // Registered before the venue is entered, so the floor and universe changes made later
            // in afterAccess reach these listeners.
            listen(map);
            map.addOnVenueEnterListener(new PellatroMap.OnVenueEnterListener() {
                @Override
                public void onVenueWillEnter(Venue venue) {
                }

                @Override
                public void onVenueEnter(Venue venue) {
                    System.out.println("entered " + venue.getName() + " in " + map.getUniverse().getName());
                    // Access is requested only after the venue has been entered; if it fails,
                    // printing just logs and none of afterAccess runs.
                    map.grantAccess("staff-access", printing("access", granted -> {
                        System.out.println("access granted: " + granted + ", universes " + map.getUniverses().size());
                        // The map changes run on the activity's UI thread rather than on whatever
                        // thread delivered the access result.
                        activity.runOnUiThread(() -> afterAccess(map, done));
                    }));
                }

                @Override
                public void onVenueEnterError(Venue venue, Throwable error) {
                    System.out.println("could not enter " + venue.getName() + ": " + error);
                }
            });
        });
        // Keeps the test method from returning until the last step of the chain has set done.
        waitFor(done::get);
    }

    private static void listen(PellatroMap map) {
        map.addOnFloorChangeListener(new PellatroMap.OnFloorChangeListener() {
            @Override
            public void onFloorWillChange(Floor floor) {
                System.out.println("floor will change to " + floor.getNumber());
            }

            @Override
            public void onFloorChange(Floor floor) {
                // The floor can arrive as null, so it is printed as null instead of being
                // dereferenced.
                System.out.println("floor " + (floor != null ? floor.getNumber() : null));
            }

            @Override
            public void onFloorChangeError(Floor floor, Throwable reason) {
                System.out.println("floor change failed: " + reason);
            }
        });
        map.addOnUniverseChangeListener(new PellatroMap.OnUniverseChangeListener() {
            @Override
            public void onUniverseWillChange(Universe universe) {
            }

            @Override
            public void onUniverseChange(Universe universe) {
                System.out.println("universe " + universe.getName());
            }

            @Override
            public void onUniverseChangeError(Universe universe, Throwable reason) {
                System.out.println("universe change failed: " + reason);
            }

            @Override
            public void onUniversesChange(List<Universe> universes) {
                System.out.println("universes: " + universes.size());
            }
        });
        map.addOnMarkerClickListener(marker -> System.out.println("marker tapped at " + marker.getLatLngFloor()));
    }

    private static void afterAccess(PellatroMap map, AtomicBoolean done) {
        map.setFloor(1.0);
        // Switches to the last universe in the map's list; an empty list gives index -1, and get
        // throws.
        map.setUniverse(map.getUniverses().get(map.getUniverses().size() - 1));
        // The marker sits on floor 1.0, the floor set just above.
        map.addMarker(new LatLngFloor(45.7606, 4.8393, 1.0));
        // Each request starts only from the previous one's success: first the place, then a
        // direction from that place to a fixed point; the false flag is passed through unchanged.
        map.getPellatroApi().getPlace("p-cafe", printing("place", (Place cafe) ->
                map.getPellatroApi().getDirection(cafe, new LatLngFloor(45.7600, 4.8407, 1.0), false, printing("direction", (Direction direction) -> {
                    System.out.printf("direction: %.0f m, %.0f s, %d routes%n", direction.getDistance(), direction.getTraveltime(),
                            direction.getRoutes().size());
                    // Showing the direction is posted to the map view's queue, and done is set
                    // only after it has been shown and printed.
                    map.getMapboxMapView().post(() -> {
                        map.setDirection(direction);
                        System.out.println("direction shown, now on floor " + map.getFloorNumber() + " in " + map.getUniverse().getName());
                        done.set(true);
                    });
                }))));
    }
}
