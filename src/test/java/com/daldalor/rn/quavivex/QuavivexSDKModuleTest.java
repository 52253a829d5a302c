/*
 * Drives the native module through JavaModuleWrapper, calling methods by name with
 * JavaScript-style arguments and reading back the settled promise. Each test gets a new module
 * from createModule. The configuration parsers report ids of cached configurations, and the
 * live-data parsers take arrays of those ids, so the live-data test parses configurations first.
 * The write tests compare against six-byte payloads built by payload(). The rejection tests check
 * either the error itself or its cause, depending on where the failure is raised.
 */
package com.daldalor.rn.quavivex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.JavaModuleWrapper;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.quavivex.eclypsesky.Samples;
import com.quavivex.eclypsesky.TagPayload;
import com.quavivex.eclypsesky.exceptions.ParsingException;
import com.quavivex.eclypsesky.services.UnitouchV1UuidProvider;
import com.quavivex.eclypsesky.services.UnitouchV2UuidProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Base64;

/** QuavivexSDKModule as the host gets it from QuavivexSDKPackage and calls it from JavaScript. */
@RunWith(RobolectricTestRunner.class)
public class QuavivexSDKModuleTest {
    private JavaModuleWrapper module;

    @Before
    public void createModule() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // Wraps the first native module the package creates; the tests reach it only by method
        // name.
        module = new JavaModuleWrapper(new QuavivexSDKPackage(RuntimeEnvironment.getApplication()).createNativeModules(context).get(0));
    }

    private PromiseImpl call(String method, Object... args) throws InterruptedException {
        // Waits on the promise of the invocation, with a limit of 1000, before the caller inspects
        // it.
        return module.invoke(method, args).await(1000);
    }

    private <T> T resolved(String method, Object... args) throws InterruptedException {
        PromiseImpl promise = call(method, args);
        assertNull(promise.getError());
        // The cast is unchecked, so a wrong expected type fails with ClassCastException where the
        // caller assigns the result.
        @SuppressWarnings("unchecked") T value = (T) promise.getValue();
        return value;
    }

    private Throwable rejected(String method, Object... args) throws InterruptedException {
        PromiseImpl promise = call(method, args);
        // A rejected promise must carry no value; the error is returned so the caller can check
        // its type.
        assertNull(promise.getValue());
        return promise.getError();
    }

    @Test
    public void discoversServicesFromTheAdvertisedUuid() throws Exception {
        // Index 0 is the V1 config service and index 1 the V2 one, so the order of the returned
        // array is checked.
        ReadableArray advertised = resolved("getAdvertisedServiceUids");
        assertEquals(UnitouchV1UuidProvider.INSTANCE.getConfigServiceUuid(), advertised.getString(0));
        assertEquals(UnitouchV2UuidProvider.INSTANCE.getConfigServiceUuid(), advertised.getString(1));

        // The V2 uuid is passed in upper case and still resolves, so this lookup does not depend
        // on letter case.
        ReadableMap uuids = resolved("getServicesAndCharacteristicsUuids", advertised.getString(1).toUpperCase());
        assertEquals(UnitouchV2UuidProvider.INSTANCE.getWriteServiceCharacteristicUuid(), uuids.getString("writeServiceCharacteristicUuid"));
        assertEquals(UnitouchV2UuidProvider.INSTANCE.getLiveServiceActionsCharacteristicUuid(), uuids.getString("liveServiceActionsCharacteristicUuid"));

        // A uuid that matches no provider is rejected with IllegalArgumentException rather than
        // resolving.
        assertTrue(rejected("getServicesAndCharacteristicsUuids", "00000000-0000-0000-0000-000000000000") instanceof IllegalArgumentException);
    }

    @Test
    public void parsesManufacturerData() throws Exception {
        // The bytes go in as standard Base64 text, the form every parser here takes.
        ReadableMap accessPoint = resolved("parseManufacturerData", Base64.getEncoder().encodeToString(Samples.manufacturerData()));
        assertTrue(accessPoint.getBoolean("supportLight"));
        assertFalse(accessPoint.getBoolean("supportBlind"));
        assertTrue(accessPoint.getBoolean("supportFan"));
        assertFalse(accessPoint.getBoolean("supportTemperature"));
        assertFalse(accessPoint.getBoolean("supportScene"));
        assertTrue(accessPoint.getBoolean("supportAction"));
        // The revision comes back as the string "3000000000", a value past the int maximum of
        // 2147483647.
        assertEquals("3000000000", accessPoint.getString("revision"));
    }

    @Test
    public void parsesConfigurationsAndCachesThem() throws Exception {
        ReadableMap global = resolved("parseGlobalConfiguration", Samples.globalConfiguration().base64());
        assertEquals("Fahrenheit", global.getString("temperatureUnit"));
        // A delta of 0 demands exact equality; it holds because 16.5, 28, 0.5 and 0.25 are exact
        // in binary floating point.
        assertEquals(16.5, global.getDouble("temperatureMinimumSetpoint"), 0);
        assertEquals(28, global.getDouble("temperatureMaximumSetpoint"), 0);
        assertEquals(0.5, global.getDouble("temperatureSetpointStep"), 0);
        assertEquals(0.25, global.getDouble("temperatureDisplayPrecision"), 0);
        assertEquals("Relative", global.getString("temperatureSetpointMode"));
        assertEquals(300, global.getInt("fanStepCount"));
        assertTrue(global.getBoolean("fanAutoSupported") && global.getBoolean("hasRotations") && global.getBoolean("hasEcoVue"));
        assertEquals("WithRotations", global.getString("blindConfiguration"));
        // Each parsed configuration is cached and reported by id. The ids count up in the order of
        // saving in this test: global KEY_0, lights KEY_1 and KEY_2, blinds KEY_3 and KEY_4,
        // actions KEY_5 and KEY_6. Reordering these parse calls changes the expected ids.
        assertEquals("KEY_0", global.getString("id"));

        ReadableArray lights = resolved("parseLightConfiguration", Samples.lightConfiguration().base64());
        assertEquals(2, lights.size());
        ReadableMap lobby = lights.getMap(0);
        assertEquals("Lobby", lobby.getString("groupName"));
        assertTrue(lobby.getBoolean("isDimmable") && lobby.getBoolean("isColorTunable") && lobby.getBoolean("isAutoSupported"));
        assertFalse(lobby.getBoolean("isWhiteTunable"));
        ReadableMap hall = lights.getMap(1);
        assertEquals(1, hall.getInt("groupIndex"));
        assertTrue(hall.getBoolean("isWhiteTunable") && hall.getBoolean("isEnabled"));
        assertFalse(hall.getBoolean("isDimmable") || hall.getBoolean("isAutoSupported"));
        assertEquals("KEY_2", hall.getString("id"));

        ReadableArray blinds = resolved("parseBlindConfiguration", Samples.blindConfiguration().base64());
        assertEquals("Shade", blinds.getMap(0).getString("groupName"));
        assertTrue(blinds.getMap(0).getBoolean("hasRotations") && blinds.getMap(0).getBoolean("isAutoSupported"));
        assertEquals("NoRotations", blinds.getMap(1).getString("blindConfiguration"));
        assertEquals("KEY_4", blinds.getMap(1).getString("id"));

        ReadableArray actions = resolved("parseActionConfiguration", Samples.actionConfiguration().base64());
        assertEquals("Movie", actions.getMap(0).getString("actionName"));
        assertTrue(actions.getMap(0).getBoolean("isEnabled"));
        assertEquals(1, actions.getMap(1).getInt("actionIndex"));
        assertFalse(actions.getMap(1).getBoolean("isEnabled"));
        assertEquals("KEY_6", actions.getMap(1).getString("id"));
    }

    @Test
    public void parsesLiveDataWithCachedConfigurations() throws Exception {
        // The flags true, false are the same pair that shiftsSteppedFanSpeedsBothWays uses for its
        // stepped case.
        ReadableMap global = resolved("parseGlobalLiveData", Base64.getEncoder().encodeToString(Samples.globalLiveData()), true, false);
        assertEquals("Yellow", global.getString("ecoVue"));
        assertEquals(21.5, global.getDouble("ambientTemperature"), 0);
        assertEquals(22, global.getDouble("temperatureSetPoint"), 0);
        assertEquals("Heating", global.getString("hvacStatus"));
        assertEquals(45, global.getInt("humidity"));
        assertEquals(850, global.getInt("co2"));
        assertEquals(3, global.getInt("fanSpeed"));
        assertEquals("Manual", global.getString("fanSpeedAutoMode"));

        // Parsed here only to obtain ids, because parseLightLiveData takes the ids of cached
        // configurations, not the configurations themselves.
        ReadableArray lightConfigs = resolved("parseLightConfiguration", Samples.lightConfiguration().base64());
        // Only the first light's id is passed, and the result has that group at index 0.
        ReadableMap lights = resolved("parseLightLiveData", Base64.getEncoder().encodeToString(Samples.lightLiveData()),
                JavaOnlyArray.of(lightConfigs.getMap(0).getString("id")));
        assertEquals(40, lights.getInt("globalLightIntensity"));
        assertEquals("Full", lights.getString("globalLightAutoMode"));
        ReadableMap lobby = lights.getArray("groups").getMap(0);
        assertEquals(75, lobby.getInt("intensity"));
        assertEquals("Manual", lobby.getString("automode"));

        ReadableArray blindConfigs = resolved("parseBlindConfiguration", Samples.blindConfiguration().base64());
        // Both blind ids are passed, and the groups come back in the same order, the second
        // reporting groupIndex 1.
        ReadableMap blinds = resolved("parseBlindLiveData", Base64.getEncoder().encodeToString(Samples.blindLiveData()), true,
                JavaOnlyArray.of(blindConfigs.getMap(0).getString("id"), blindConfigs.getMap(1).getString("id")));
        assertEquals(50, blinds.getInt("globalBlindLevel"));
        assertEquals("NotSupported", blinds.getString("globalBlindLevelAutoMode"));
        ReadableArray groups = blinds.getArray("groups");
        assertEquals(30, groups.getMap(0).getInt("level"));
        assertEquals("Full", groups.getMap(0).getString("levelAutoMode"));
        assertEquals(5, groups.getMap(0).getInt("rotation"));
        assertEquals("Manual", groups.getMap(0).getString("rotationAutoMode"));
        assertEquals(80, groups.getMap(1).getInt("level"));
        assertEquals(1, groups.getMap(1).getInt("groupIndex"));

        // An id that was never saved is rejected with IllegalArgumentException.
        assertTrue(rejected("parseBlindLiveData", Base64.getEncoder().encodeToString(Samples.blindLiveData()), true,
                JavaOnlyArray.of("KEY_99")) instanceof IllegalArgumentException);
        // So is an id whose cached configuration is of the wrong kind: a blind configuration
        // handed to the light parser.
        assertTrue(rejected("parseLightLiveData", Base64.getEncoder().encodeToString(Samples.lightLiveData()),
                JavaOnlyArray.of(blindConfigs.getMap(0).getString("id"))) instanceof IllegalArgumentException);
        // A cached configuration is found by any type it is an instance of.
        ConfigCache cache = new ConfigCache();
        // saveConfig returns the key that getConfig takes; a saved String is read back when asked
        // for as CharSequence.
        assertEquals("Lobby", cache.getConfig(cache.saveConfig("Lobby"), CharSequence.class));
    }

    private static byte[] payload(int command, int target, float value) {
        // The expected write payload is a command byte, a target byte, then the value as a
        // little-endian four-byte float, six bytes in all.
        return ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN).put((byte) command).put((byte) target).putFloat(value).array();
    }

    private byte[] written(String method, Object... args) throws InterruptedException {
        // The write methods resolve to Base64 text; decoding it lets the bytes be compared whole.
        return Base64.getDecoder().decode((String) resolved(method, args));
    }

    @Test
    public void buildsWritePayloads() throws Exception {
        // Here the target byte is the second argument: intensity 80 with target 2 gives command 1,
        // target 2, value 80.
        assertArrayEquals(payload(1, 2, 80f), written("createPayloadForSetLightIntensity", 80, 2));
        // Setting a rotation to auto writes NaN as the value.
        assertArrayEquals(payload(3, 1, Float.NaN), written("createPayloadForSetBlindRotationToAuto", 1));
        // Setters that take no target argument write target 0xFF.
        assertArrayEquals(payload(2, 0xFF, 35f), written("createPayloadForSetGlobalBlindLevel", 35));
        // With the flag false the speed is written unshifted: 2 stays 2.
        assertArrayEquals(payload(4, 0xFF, 2f), written("createPayloadForSetFanSpeed", 2, false));
        assertArrayEquals(payload(5, 0xFF, 21.5f), written("createPayloadForSetTempSetPoint", 21.5));
    }

    @Test
    public void shiftsSteppedFanSpeedsBothWays() throws Exception {
        // Written: 0 stays off, speed n becomes n + 2 and auto is 1.
        assertArrayEquals(payload(4, 0xFF, 0f), written("createPayloadForSetFanSpeed", 0, true));
        // Worked case: speed 2 is written as 4.
        assertArrayEquals(payload(4, 0xFF, 4f), written("createPayloadForSetFanSpeed", 2, true));
        assertArrayEquals(payload(4, 0xFF, 1f), written("createPayloadForSetFanToAuto", true));
        // With the flag false, auto is written as NaN instead of 1.
        assertArrayEquals(payload(4, 0xFF, Float.NaN), written("createPayloadForSetFanToAuto", false));

        // Read: a commanded 1 is auto, reported from the feedback shifted down.
        byte[] auto = TagPayload.liveData(0, 20f, 21f, 0, 40, 0, 0, 1f, 5f);
        ReadableMap stepped = resolved("parseGlobalLiveData", Base64.getEncoder().encodeToString(auto), true, false);
        assertEquals("Full", stepped.getString("fanSpeedAutoMode"));
        // The reported speed 3 is the feedback 5 shifted down by the 2 that writing adds.
        assertEquals(3, stepped.getInt("fanSpeed"));
        // An analog fan in auto is NaN, its feedback unshifted.
        byte[] analog = TagPayload.liveData(0, 20f, 21f, 0, 40, 0, 0, Float.NaN, 5f);
        ReadableMap analogAuto = resolved("parseGlobalLiveData", Base64.getEncoder().encodeToString(analog), true, true);
        assertEquals("Full", analogAuto.getString("fanSpeedAutoMode"));
        // Here the feedback 5 is reported as it is.
        assertEquals(5, analogAuto.getInt("fanSpeed"));
        // Without the fan flags the fan is not read.
        ReadableMap noFan = resolved("parseGlobalLiveData", Base64.getEncoder().encodeToString(analog), null, null);
        assertEquals("NotSupported", noFan.getString("fanSpeedAutoMode"));
        // With both flags null the mode is NotSupported and the speed is 0.
        assertEquals(0, noFan.getInt("fanSpeed"));
    }

    @Test
    public void decodesVariableWidthSignedAndFloatValues() throws Exception {
        // Two-byte zigzag varints and floats, with an unknown tag (7) skipped alone.
        String payload = new TagPayload().flag(7).signed(69, -200).signed(13, 0).floatValue(22, -4.75f).base64();
        ReadableMap global = resolved("parseGlobalConfiguration", payload);
        // The varint -200 comes back whole, so the sign survives zigzag decoding.
        assertEquals(-200, global.getInt("fanStepCount"));
        // Tag 13 with value 0 reads as Celsius; the value 5 on the same tag is rejected in
        // rejectsMalformedPayloads.
        assertEquals("Celsius", global.getString("temperatureUnit"));
        assertEquals(-4.75, global.getDouble("temperatureMinimumSetpoint"), 0);
        // A capability whose tag is absent reads as false.
        assertFalse(global.getBoolean("hasCO2"));
    }

    @Test
    public void rejectsMalformedPayloads() throws Exception {
        // Text that is not Base64 is rejected directly with IllegalArgumentException.
        assertTrue(rejected("parseManufacturerData", "not*base64!") instanceof IllegalArgumentException);

        byte[] truncated = new byte[10];
        // Ten bytes are too few for blind live data; the index error arrives as the rejection's
        // cause, not as the rejection itself.
        assertTrue(rejected("parseBlindLiveData", Base64.getEncoder().encodeToString(truncated), false, new JavaOnlyArray())
                .getCause() instanceof IndexOutOfBoundsException);
        String cutFloat = Base64.getEncoder().encodeToString(new byte[] {22, 0, 0});
        // Tag 22 carries a float, as in the varint test, but only two bytes follow it, so the
        // parser raises ParsingException itself.
        assertTrue(rejected("parseGlobalConfiguration", cutFloat) instanceof ParsingException);
        String unknownUnit = new TagPayload().signed(13, 5).base64();
        // An unknown unit surfaces as the cause, wrapped like the truncated read.
        assertTrue(rejected("parseGlobalConfiguration", unknownUnit).getCause() instanceof IllegalArgumentException);
        String noCapabilities = Base64.getEncoder().encodeToString(new TagPayload().raw(0, 0).unsigned(0x0C, 1).bytes());
        // The noCapabilities payload is rejected with ParsingException itself, not as a cause.
        assertTrue(rejected("parseManufacturerData", noCapabilities) instanceof ParsingException);
    }
}
