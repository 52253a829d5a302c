/*
 * Stands in for a React Native host. Each test builds a ReactApplicationContext on the Robolectric
 * application, takes the first native module a package creates and wraps it so that methods can be
 * invoked by name through call. The first test feeds sample BLE payloads to the parse and
 * payload-building methods, reusing fields of earlier results as arguments to later calls. The
 * second test drives the maps module, then mounts the package's view manager with an event emitter
 * that records each event's action, and uses those recorded actions to pace commands and prop
 * updates.
 */
import static io.pellatro.mapwizesdk.map.PellatroViewTest.placeIds;
import static io.pellatro.mapwizesdk.map.PellatroViewTest.waitFor;

import android.app.Activity;
import android.app.Application;

import com.daldalor.rn.quavivex.QuavivexSDKPackage;
import com.facebook.react.bridge.JavaModuleWrapper;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.quavivex.eclypsesky.Samples;

import io.pellatro.apiserver.MapsApiServer;
import io.pellatro.mapwizesdk.map.PellatroMap;
import io.pellatro.mapwizesdk.map.PellatroView;
import io.pellatro.rn.PellatroPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Plays the React Native host: makes the application's React context, asks each package for its
 * native module and calls its methods as JavaScript would, printing what each promise settles
 * with; then mounts the maps package's map component, sends it props and commands and prints the
 * events it sends to JavaScript. The maps part talks HTTPS to the replacement API server.
 * Run: mvn -q test -Dtest=ReactNativeHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReactNativeHostExample {
    /**
     * The wrapped module that call invokes; each test assigns it before its first call.
     */
    private JavaModuleWrapper module;

    private Object call(String method, Object... args) throws InterruptedException {
        // Invokes the method by name and waits on its promise, with 5000 passed as the limit.
        PromiseImpl promise = module.invoke(method, args).await(5000);
        Object result = promise.getError() != null ? "rejected: " + promise.getError() : promise.getValue();
        System.out.println(method + " -> " + result);
        // The printed text separates rejections from values, but the returned value is getValue()
        // in both cases, so callers that cast it rely on the call having resolved.
        return promise.getValue();
    }

    /**
     * Binary samples cross the bridge as standard Base64 strings.
     */
    private static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    @Test
    public void run() throws Exception {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // Takes the first module the package creates.
        NativeModule quavivex = new QuavivexSDKPackage(RuntimeEnvironment.getApplication()).createNativeModules(context).get(0);
        System.out.println("native module " + quavivex.getName());
        module = new JavaModuleWrapper(quavivex);

        // The first advertised service id is passed back in the next call, and a malformed UUID
        // follows to show how a bad argument settles.
        ReadableArray advertised = (ReadableArray) call("getAdvertisedServiceUids");
        call("getServicesAndCharacteristicsUuids", advertised.getString(0));
        call("getServicesAndCharacteristicsUuids", "not-a-uuid");
        call("parseManufacturerData", base64(Samples.manufacturerData()));

        // These parsed results feed later calls: fanAutoSupported and hasRotations from the global
        // map, and group ids from the light and blind arrays.
        ReadableMap global = (ReadableMap) call("parseGlobalConfiguration", Samples.globalConfiguration().base64());
        ReadableArray lights = (ReadableArray) call("parseLightConfiguration", Samples.lightConfiguration().base64());
        ReadableArray blinds = (ReadableArray) call("parseBlindConfiguration", Samples.blindConfiguration().base64());
        call("parseActionConfiguration", Samples.actionConfiguration().base64());

        call("parseGlobalLiveData", base64(Samples.globalLiveData()), global.getBoolean("fanAutoSupported"), false);
        call("parseLightLiveData", base64(Samples.lightLiveData()), JavaOnlyArray.of(lights.getMap(0).getString("id")));
        // Reads two blind ids, so the sample blind configuration must hold at least two groups.
        call("parseBlindLiveData", base64(Samples.blindLiveData()), global.getBoolean("hasRotations"),
                JavaOnlyArray.of(blinds.getMap(0).getString("id"), blinds.getMap(1).getString("id")));
        // An id not taken from the configuration, with the rotations flag forced to true.
        call("parseBlindLiveData", base64(Samples.blindLiveData()), true, JavaOnlyArray.of("KEY_42"));

        call("createPayloadForSetLightIntensity", 80, 0);
        call("createPayloadForSetLightIntensityToAuto", 0);
        call("createPayloadForSetGlobalLightIntensity", 60);
        call("createPayloadForSetGlobalLightIntensityToAuto");
        call("createPayloadForSetGlobalBlindLevelToAuto");
        call("createPayloadForSetGlobalBlindRotationToAuto");
        call("createPayloadForSetGlobalBlindLevel", 40);
        call("createPayloadForSetGlobalBlindRotation", 15);
        call("createPayloadForSetBlindLevelToAuto", 1);
        call("createPayloadForSetBlindRotationToAuto", 0);
        call("createPayloadForSetBlindLevel", 70, 1);
        call("createPayloadForSetBlindRotation", 30, 0);
        call("createPayloadForSetFanSpeed", 2, global.getBoolean("fanAutoSupported"));
        call("createPayloadForSetFanToAuto", global.getBoolean("fanAutoSupported"));
        call("createPayloadForSetTempSetPoint", 21.5);
    }

    @Test
    public void pellatroPackage() throws Exception {
        MapsApiServer.start();
        Application application = RuntimeEnvironment.getApplication();
        ReactApplicationContext context = new ReactApplicationContext(application);
        List<String> events = new ArrayList<>();
        // Every event sent to a view is printed, and its action string is appended to events,
        // which the waits below poll.
        context.registerJSModule(RCTEventEmitter.class, (tag, name, event) -> {
            System.out.println("event to view " + tag + ": " + event);
            events.add(event.getString("action"));
        });
        PellatroPackage pellatro = new PellatroPackage(application);
        NativeModule pellatroModule = pellatro.createNativeModules(context).get(0);
        System.out.println("native module " + pellatroModule.getName());
        module = new JavaModuleWrapper(pellatroModule);

        // The returned context id is the first argument of every later module call and the
        // contextId prop of the view.
        String contextId = (String) call("createPellatroContext", JavaOnlyMap.of("apiKey", "test-api-key", "serverHost", "localhost",
                "venueId", "venue-harbour", "language", "en"));
        call("getPlacesForIds", contextId, JavaOnlyArray.of("p-cafe", "p-books"));
        call("getPlaces", contextId, JavaOnlyMap.of("floor", 1.0));
        // Null is passed for the options argument.
        call("getPlaceLists", contextId, null);
        call("getVenue", contextId, null);
        call("getLayers", contextId, null);
        call("search", contextId, "shop", JavaOnlyMap.of("objectClass", JavaOnlyArray.of("place", "placelist")));
        // The direction result is kept; its id is sent as a prop further down.
        ReadableMap direction = (ReadableMap) call("getDirections", contextId, JavaOnlyMap.of("placeId", "p-cafe"),
                JavaOnlyArray.of(JavaOnlyMap.of("placeId", "p-books")), JavaOnlyMap.of("accessible", true));
        call("getDistances", contextId, JavaOnlyMap.of("placeId", "p-entrance"),
                JavaOnlyArray.of(JavaOnlyMap.of("placeId", "p-books"), JavaOnlyMap.of("placeId", "p-cafe")), JavaOnlyMap.of("sortBy", "traveltime"));

        @SuppressWarnings("unchecked")
        ViewManager<io.pellatro.rn.RNPellatroView> manager = pellatro.createViewManagers(context).get(0);
        System.out.println("view manager " + manager.getName() + ", commands " + manager.getCommandsMap()
                + ", events " + manager.getExportedCustomDirectEventTypeConstants());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The view is created with tag 7, the tag that event printing then shows.
        io.pellatro.rn.RNPellatroView view = manager.createView(7, new ThemedReactContext(context, activity));
        activity.setContentView(view);
        context.onHostResume();
        manager.updateProperties(view, JavaOnlyMap.of("contextId", contextId, "options", JavaOnlyMap.of("compassEnabled", false)));
        // Commands are sent only after the view has reported a floors_changed event.
        waitFor(() -> events.contains("floors_changed"));

        // Each command is sent once the previous one has answered.
        Object[][] commands = {
                {"floor", 1.0},
                {"getFloor"},
                {"zoom", JavaOnlyArray.of(JavaOnlyMap.of("latitude", 45.7600, "longitude", 4.8391, "floor", 0.0))},
                {"gotoPlace", "p-pharmacy"},
                {"addMarkers", JavaOnlyMap.of("placeIds", JavaOnlyArray.of("p-cafe"))},
                {"replaceMarkers", JavaOnlyMap.of("placeListId", "pl-shops")},
                {"removeMarkers"},
                {"setUserPosition", JavaOnlyMap.of("userPosition", JavaOnlyMap.of("latitude", 45.7600, "longitude", 4.8394, "floor", 0.0))}};
        for (int i = 0; i < commands.length; i++) {
            // Builds each command's arguments: slot 0 becomes a request number from 1 upward, and
            // the rest is copied from index 1 of the entry. For example, the third entry, zoom,
            // gives [3, array of one point], and getFloor gives just [2].
            Object[] args = new Object[commands[i].length];
            args[0] = i + 1;
            System.arraycopy(commands[i], 1, args, 1, commands[i].length - 1);
            // Counts the answers before sending, so the wait below ends only when a new
            // PROMISERESULT event arrives.
            long answered = events.stream().filter("PROMISERESULT"::equals).count();
            manager.receiveCommand(view, manager.getCommandsMap().get((String) commands[i][0]), JavaOnlyArray.of(args));
            waitFor(() -> events.stream().filter("PROMISERESULT"::equals).count() > answered);
        }

        manager.updateProperties(view, JavaOnlyMap.of("placeColor", JavaOnlyMap.of("placeId", "p-cafe", "color", "#00AA00")));
        manager.updateProperties(view, JavaOnlyMap.of("userPosition", JavaOnlyMap.of("latitude", 45.7600, "longitude", 4.8395, "floor", 0.0)));
        manager.updateProperties(view, JavaOnlyMap.of("directions", JavaOnlyMap.of("directionId", direction.getString("id"), "isNavigation", true)));
        // Waits until exactly two direction progress events have been recorded.
        waitFor(() -> events.stream().filter("direction_progress"::equals).count() == 2);
        // A tap on the pharmacy's shape, away from any marker, once the shape is drawn.
        PellatroMap[] map = new PellatroMap[1];
        ((PellatroView) view.getChildAt(0)).getMapAsync(ready -> map[0] = ready);
        waitFor(() -> placeIds(map[0]).contains("p-pharmacy"));
        // Clicks the given coordinate on the underlying map once the pharmacy shape is present.
        map[0].getMapboxMap().performClick(new LatLng(45.7607, 4.8411));
        waitFor(() -> events.contains("click"));
    }
}
