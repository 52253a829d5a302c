import com.daldalor.rn.quavivex.QuavivexSDKPackage;
import com.facebook.react.bridge.JavaModuleWrapper;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.quavivex.eclypsesky.Samples;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Base64;

/**
 * Plays the React Native host: makes the application's React context, asks the package for its
 * native module and calls its methods as JavaScript would, printing what each promise settles
 * with. Run: mvn -q test -Dtest=ReactNativeHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReactNativeHostExample {
    private JavaModuleWrapper module;

    private Object call(String method, Object... args) throws InterruptedException {
        PromiseImpl promise = module.invoke(method, args).await(5000);
        Object result = promise.getError() != null ? "rejected: " + promise.getError() : promise.getValue();
        System.out.println(method + " -> " + result);
        return promise.getValue();
    }

    private static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    @Test
    public void run() throws Exception {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        NativeModule quavivex = new QuavivexSDKPackage(RuntimeEnvironment.getApplication()).createNativeModules(context).get(0);
        System.out.println("native module " + quavivex.getName());
        module = new JavaModuleWrapper(quavivex);

        ReadableArray advertised = (ReadableArray) call("getAdvertisedServiceUids");
        call("getServicesAndCharacteristicsUuids", advertised.getString(0));
        call("getServicesAndCharacteristicsUuids", "not-a-uuid");
        call("parseManufacturerData", base64(Samples.manufacturerData()));

        ReadableMap global = (ReadableMap) call("parseGlobalConfiguration", Samples.globalConfiguration().base64());
        ReadableArray lights = (ReadableArray) call("parseLightConfiguration", Samples.lightConfiguration().base64());
        ReadableArray blinds = (ReadableArray) call("parseBlindConfiguration", Samples.blindConfiguration().base64());
        call("parseActionConfiguration", Samples.actionConfiguration().base64());

        call("parseGlobalLiveData", base64(Samples.globalLiveData()), global.getBoolean("fanAutoSupported"), false);
        call("parseLightLiveData", base64(Samples.lightLiveData()), JavaOnlyArray.of(lights.getMap(0).getString("id")));
        call("parseBlindLiveData", base64(Samples.blindLiveData()), global.getBoolean("hasRotations"),
                JavaOnlyArray.of(blinds.getMap(0).getString("id"), blinds.getMap(1).getString("id")));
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
}
