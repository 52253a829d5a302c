/*
 * Exposes the device SDK to React Native JavaScript as promise-based methods that turn Base64
 * strings into parsed maps and turn write requests into Base64 payloads. Parse methods decode the
 * input with fromRaw, call the matching SDK helper and copy each field into a WritableMap or
 * WritableArray, sending enums as their names. Configuration parsers also store each parsed object
 * in the module's ConfigCache and return its key as "id". The light and blind live-data parsers
 * take those ids back, so the matching configuration must first be parsed on this same module
 * instance. Payload builders pass their arguments to WriteDataHelper and return the bytes encoded
 * by toRaw, and every bridge method catches Throwable, logs it and rejects its promise.
 */
package com.daldalor.rn.quavivex;

import android.util.Base64;
import android.util.Log;

import com.quavivex.eclypsesky.advertise.AccessPoint;
import com.quavivex.eclypsesky.advertise.AdvertisingHelper;
import com.quavivex.eclypsesky.configuration.ActionConfiguration;
import com.quavivex.eclypsesky.configuration.BlindConfiguration;
import com.quavivex.eclypsesky.configuration.ConfigurationHelper;
import com.quavivex.eclypsesky.configuration.GlobalConfiguration;
import com.quavivex.eclypsesky.configuration.LightConfiguration;
import com.quavivex.eclypsesky.configuration.enums.BlindConfigurationModeKt;
import com.quavivex.eclypsesky.livedata.BlindGroupLiveData;
import com.quavivex.eclypsesky.livedata.BlindLiveData;
import com.quavivex.eclypsesky.livedata.GlobalLiveData;
import com.quavivex.eclypsesky.livedata.LightGroupLiveData;
import com.quavivex.eclypsesky.livedata.LightLiveData;
import com.quavivex.eclypsesky.livedata.LiveDataHelper;
import com.quavivex.eclypsesky.livedata.write.WriteDataHelper;
import com.quavivex.eclypsesky.services.IUuidProvider;
import com.quavivex.eclypsesky.services.UuidProviderHelper;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.List;

/**
 * The package creates a new instance for each React context, so each context gets its own
 * configuration cache.
 */
public class QuavivexSDKModule extends ReactContextBaseJavaModule {
	private static final String TAG = QuavivexSDKModule.class.getSimpleName();

	/**
	 * Holds every configuration parsed by this instance so later live-data calls can look it up by
	 * the id handed to JavaScript; nothing here clears it, so ids stay valid for the module's
	 * lifetime.
	 */
	private ConfigCache configCache;
	
	public QuavivexSDKModule(ReactApplicationContext reactContext) {
		super(reactContext);
		this.configCache = new ConfigCache();
	}

	@Override
	public String getName() {
		// JS looks the module up under this name, "QuavivexSDKModule", so renaming the class
		// changes the JS-visible name.
		return getClass().getSimpleName();
	}


	@ReactMethod
	public void getAdvertisedServiceUids(final Promise promise) {
		try {
			// Each UUID is copied into a bridge array in the SDK's order; an empty SDK array
			// resolves to an empty JavaScript array.
			String[] serviceUids = AdvertisingHelper.INSTANCE.getAdvertisedServiceUuids();
			WritableArray array = Arguments.createArray();
			for (String uid : serviceUids) {
				array.pushString(uid);
			}
			promise.resolve(array);
		} catch (Throwable throwable) {
			Log.e(TAG, "Unable to getAdvertisedServiceUids", throwable);
			// Every bridge method ends the same way: the stack trace goes to logcat, and
			// JavaScript receives a rejection built from the throwable instead of an exception
			// escaping to the bridge.
			promise.reject(throwable);
		}
	}


	@ReactMethod
	public void getServicesAndCharacteristicsUuids(final String advertisedName, final Promise promise) {
		try {
			// The provider is chosen by the advertised name, and its getters are flattened into
			// one map of strings; a failed lookup or a null provider lands in the catch block and
			// rejects the promise.
			IUuidProvider uuidProvider = UuidProviderHelper.INSTANCE.getServiceAndCharacteristicUuids(advertisedName);
			WritableMap result = Arguments.createMap();
			result.putString("writeServiceUuid", uuidProvider.getWriteServiceUuid());
			result.putString("writeServiceCharacteristicUuid", uuidProvider.getWriteServiceCharacteristicUuid());
			result.putString("configServiceUuid", uuidProvider.getConfigServiceUuid());
			result.putString("configServiceGlobalCharacteristicUuid", uuidProvider.getConfigServiceGlobalCharacteristicUuid());
			result.putString("configServiceLightsCharacteristicUuid", uuidProvider.getConfigServiceLightsCharacteristicUuid());
			result.putString("configServiceBlindsCharacteristicUuid", uuidProvider.getConfigServiceBlindsCharacteristicUuid());
			result.putString("configServiceActionsCharacteristicUuid", uuidProvider.getConfigServiceActionsCharacteristicUuid());

			result.putString("liveServiceUuid", uuidProvider.getLiveServiceUuid());
			result.putString("liveServiceGlobalCharacteristicUuid", uuidProvider.getLiveServiceGlobalCharacteristicUuid());
			result.putString("liveServiceLightsCharacteristicUuid", uuidProvider.getLiveServiceLightsCharacteristicUuid());
			result.putString("liveServiceBlindsCharacteristicUuid", uuidProvider.getLiveServiceBlindsCharacteristicUuid());
			result.putString("liveServiceActionsCharacteristicUuid", uuidProvider.getLiveServiceActionsCharacteristicUuid());

			promise.resolve(result);
		} catch (Throwable throwable) {
			Log.e(TAG, "Unable to getServicesAndCharacteristicsUuids from "+advertisedName, throwable);
			promise.reject(throwable);
		}
	}

	@ReactMethod
	public void parseManufacturerData(final String raw, final Promise promise) {
		try {
			// Malformed Base64 makes the decoder throw IllegalArgumentException, which the catch
			// turns into a rejection, so bad input never reaches the SDK parser.
			byte[] data = fromRaw(raw);

			AccessPoint accessPoint = AdvertisingHelper.INSTANCE.parseManufacturerData(data);

			WritableMap result = Arguments.createMap();
			result.putBoolean("supportAction", accessPoint.getSupportAction());
			result.putBoolean("supportBlind", accessPoint.getSupportBlind());
			result.putBoolean("supportLight", accessPoint.getSupportLight());
			result.putBoolean("supportFan", accessPoint.getSupportFan());
			result.putBoolean("supportScene", accessPoint.getSupportScene());
			result.putBoolean("supportTemperature", accessPoint.getSupportTemperature());
			// The revision is a long, and the bridge map has no long type while JavaScript numbers
			// are doubles, so it is sent as a decimal string to keep every digit.
			result.putString("revision", Long.toString(accessPoint.getRevision()));

			promise.resolve(result);
		} catch (Throwable throwable) {
			Log.e(TAG, "Unable to parseManufacturerData with "+raw, throwable);
			promise.reject(throwable);
		}
	}

	@ReactMethod
	public void parseGlobalConfiguration(final String raw, final Promise promise) {
		try {
			byte[] data = fromRaw(raw);
			GlobalConfiguration config = ConfigurationHelper.INSTANCE.parseGlobalConfiguration(data);

			WritableMap result = Arguments.createMap();
			// Enums cross the bridge as their name() strings, so renaming an SDK enum constant
			// changes the value JavaScript receives.
			result.putString("temperatureUnit", config.getTemperatureUnit().name());
			result.putDouble("temperatureDisplayPrecision", config.getTemperatureDisplayPrecision());
			result.putDouble("temperatureMinimumSetpoint", config.getTemperatureMinimumSetpoint());
			result.putDouble("temperatureMaximumSetpoint", config.getTemperatureMaximumSetpoint());
			result.putString("temperatureSetpointMode", config.getTemperatureSetpointMode().name());
			result.putDouble("temperatureSetpointStep", config.getTemperatureSetpointStep());
			result.putBoolean("hasAmbientTemperature", config.getHasAmbientTemperature());
			result.putBoolean("hasCO2", config.getHasCO2());
			result.putBoolean("hasEcoVue", config.getHasEcoVue());
			result.putBoolean("hasGlobalLightControls", config.getHasGlobalLightControls());
			result.putBoolean("hasHumidity", config.getHasHumidity());
			result.putBoolean("fanAutoSupported", config.getFanAutoSupported());
			result.putInt("fanStepCount", config.getFanStepCount());
			result.putString("blindConfiguration", config.getBlindConfiguration().name());
			// This flag is derived from the blind mode rather than read from the configuration;
			// parseBlindLiveData takes the same kind of flag as a separate argument.
			result.putBoolean("hasRotations", BlindConfigurationModeKt.hasRotations(config.getBlindConfiguration()));
			// Saving comes after every getter has succeeded, so a failure part way through leaves
			// no cache entry; each call stores a new entry, so parsing the same bytes twice yields
			// two different ids.
			result.putString("id", this.configCache.saveConfig(config));

			promise.resolve(result);
		} catch (Throwable throwable) {
			Log.e(TAG, "Unable to parseGlobalConfiguration with "+raw, throwable);
			promise.reject(throwable);
		}
	}

	@ReactMethod
	public void parseBlindConfiguration(final String raw, final Promise promise) {
		try {
			byte[] data = fromRaw(raw);
			// Each parsed group becomes one map in list order with its own cache id; an empty list
			// resolves to an empty array and stores nothing, and if a later group fails, the
			// groups already saved stay cached though the promise is rejected.
			List<BlindConfiguration> configs = ConfigurationHelper.INSTANCE.parseBlindConfiguration(data);

			WritableArray array = Arguments.createArray();
			for (BlindConfiguration config : configs) {
				WritableMap map = Arguments.createMap();

				map.putString("groupName", config.getGroupName());
				map.putInt("groupIndex", config.getGroupIndex());
				map.putBoolean("isAutoSupported", config.isAutoSupported());
				map.putBoolean("isEnabled", config.isEnabled());
				map.putString("blindConfiguration", config.getBlindConfiguration().name());
				map.putBoolean("hasRotations", BlindConfigurationModeKt.hasRotations(config.getBlindConfiguration()));
				map.putString("id", this.configCache.saveConfig(config));

				array.pushMap(map);
			}
			promise.resolve(array);
		} catch (Throwable throwable) {
			Log.e(TAG, "Unable to parseBlindConfiguration with "+raw, throwable);
			promise.reject(throwable);
		}
	}

	@ReactMethod
	public void parseLightConfiguration(final String raw, final Promise promise) {
		try {
			byte[] data = fromRaw(raw);
			// The ids returned here are the only ones parseLightLiveData accepts, since its lookup
			// requires a LightConfiguration.
			List<LightConfiguration> lightConfigurations = ConfigurationHelper.INSTANCE.parseLightConfiguration(data);

			WritableArray array = Arguments.createArray();
			for (LightConfiguration config : lightConfigurations) {
				WritableMap map = Arguments.createMap();

				map.putString("groupName", config.getGroupName());
				map.putInt("groupIndex", config.getGroupIndex());
				map.putBoolean("isAutoSupported", config.isAutoSupported());
				map.putBoolean("isEnabled", config.isEnabled());
				map.putBoolean("isDimmable", config.isDimmable());
				map.putBoolean("isColorTunable", config.isColorTunable());
				map.putBoolean("isWhiteTunable", config.isWhiteTunable());
				map.putString("id", this.configCache.saveConfig(config));

				array.pushMap(map);
			}
			promise.resolve(array);
		} catch (Throwable throwable) {
			Log.e(TAG, "Unable to parseLightConfiguration with "+raw, throwable);
			promise.reject(throwable);
		}
	}

	@ReactMethod
	public void parseActionConfiguration(final String raw, final Promise promise) {
		try {
			byte[] data = fromRaw(raw);
			// Each action becomes one map in list order, with a cache id saved the same way as in
			// the other configuration parsers.
			List<ActionConfiguration> actionConfigurations = ConfigurationHelper.INSTANCE.parseActionConfiguration(data);

			WritableArray array = Arguments.createArray();
			for (ActionConfiguration config : actionConfigurations) {
				WritableMap map = Arguments.createMap();

				map.putInt("actionIndex", config.getActionIndex());
				map.putString("actionName", config.getActionName());
				map.putBoolean("isEnabled", config.isEnabled());
				map.putString("id", this.configCache.saveConfig(config));

				array.pushMap(map);
			}
			promise.resolve(array);
		} catch (Throwable throwable) {
			Log.e(TAG, "Unable to parseActionConfiguration with "+raw, throwable);
			promise.reject(throwable);
		}
	}

	@ReactMethod
	public void parseGlobalLiveData(final String raw, final Boolean fanAutoSupported, final Boolean isFanAnalog, final Promise promise) {
		try {
			byte[] data = fromRaw(raw);
			// This parser uses no cached configuration, so it can run before any configuration
			// call; the two flags are forwarded to the SDK unchanged.
			GlobalLiveData live = LiveDataHelper.INSTANCE.parseGlobalLiveData(data, fanAutoSupported, isFanAnalog);

			WritableMap result = Arguments.createMap();
			result.putString("ecoVue", live.getEcoVue().name());
			result.putDouble("ambientTemperature", live.getAmbientTemperature());
			result.putDouble("temperatureSetPoint", live.getTemperatureSetpoint());
			result.putString("hvacStatus", live.getHvacStatus().name());
			result.putInt("humidity", live.getHumidity());
			result.putInt("co2", live.getCo2());
			result.putInt("fanSpeed", live.getFanSpeed());
			result.putString("fanSpeedAutoMode", live.getFanSpeedAutoMode().name());

			promise.resolve(result);
		} catch (Throwable throwable) {
			Log.e(TAG, "Unable to parseGlobalLiveData with "+raw, throwable);
			promise.reject(throwable);
		}
	}

	@ReactMethod
	public void parseLightLiveData(final String raw, final ReadableArray lightConfigIds, final Promise promise) {
		try {
			byte[] data = fromRaw(raw);
			List<LightConfiguration> lightConfigurations = new ArrayList<>();
			// The configuration list is rebuilt in the order of the ids JavaScript sends: ids
			// ["KEY_1","KEY_3"] give a two-element list in that order. An unknown id, or an id
			// whose object is not a LightConfiguration, makes getConfig throw and rejects the
			// promise before any live data is parsed; a null array fails the same way.
			for (int i=0; i<lightConfigIds.size(); i++) {
				String lightConfigId = lightConfigIds.getString(i);
				lightConfigurations.add(this.configCache.getConfig(lightConfigId, LightConfiguration.class));
			}
			LightLiveData live = LiveDataHelper.INSTANCE.parseLightLiveData(data, lightConfigurations);

			WritableMap result = Arguments.createMap();
			result.putInt("globalLightIntensity", live.getGlobalLightIntensity());
			result.putString("globalLightAutoMode", live.getGlobalLightAutoMode().name());

			WritableArray groups = Arguments.createArray();
			// One map per group the SDK returns, each carrying its groupIndex, the same field the
			// configuration parsers report.
			for (LightGroupLiveData group : live.getGroups()) {
				WritableMap groupMap = Arguments.createMap();

				groupMap.putInt("intensity", group.getIntensity());
				groupMap.putString("automode", group.getAutoMode().name());
				groupMap.putInt("groupIndex", group.getGroupIndex());

				groups.pushMap(groupMap);
			}
			result.putArray("groups", groups);

			promise.resolve(result);
		} catch (Throwable throwable) {
			Log.e(TAG, "Unable to parseLightLiveData with "+raw, throwable);
			promise.reject(throwable);
		}
	}

	@ReactMethod
	public void parseBlindLiveData(final String raw, final boolean hasRotations, final ReadableArray blindConfigIds, final Promise promise) {
		try {
			// This decodes with Base64.DEFAULT directly instead of going through fromRaw;
			// Android's decoder only reacts to the URL_SAFE flag, so it accepts the same input as
			// fromRaw.
			byte[] data = Base64.decode(raw, Base64.DEFAULT);
			List<BlindConfiguration> blindConfigurations = new ArrayList<>();
			// Same lookup as the light parser but typed to BlindConfiguration, so passing a light
			// configuration's id rejects the promise.
			for (int i=0; i<blindConfigIds.size(); i++) {
				String blindConfigId = blindConfigIds.getString(i);
				blindConfigurations.add(this.configCache.getConfig(blindConfigId, BlindConfiguration.class));
			}
			// The rotation flag comes from the caller, not from the cached configurations; the
			// blind and global configuration parsers report the matching value as hasRotations.
			BlindLiveData live = LiveDataHelper.INSTANCE.parseBlindLiveData(data, hasRotations, blindConfigurations);

			WritableMap result = Arguments.createMap();
			result.putInt("globalBlindLevel", live.getGlobalBlindLevel());
			result.putString("globalBlindLevelAutoMode", live.getGlobalBlindLevelAutoMode().name());
			result.putInt("globalBlindRotation", live.getGlobalBlindRotation());
			result.putString("globalBlindRotationAutoMode", live.getGlobalBlindRotationAutoMode().name());

			WritableArray groups = Arguments.createArray();
			for (BlindGroupLiveData group : live.getGroups()) {
				WritableMap groupMap = Arguments.createMap();

				groupMap.putInt("level", group.getLevel());
				groupMap.putString("levelAutoMode", group.getLevelAutoMode().name());
				groupMap.putInt("rotation", group.getRotation());
				groupMap.putString("rotationAutoMode", group.getRotationAutoMode().name());
				groupMap.putInt("groupIndex", group.getGroupIndex());

				groups.pushMap(groupMap);
			}

			result.putArray("groups", groups);

			promise.resolve(result);
		} catch (Throwable throwable) {
			Log.e(TAG, "Unable to parseBlindLiveData with "+raw, throwable);
			promise.reject(throwable);
		}
	}


	@ReactMethod
	public void createPayloadForSetLightIntensity(final int intensity, final int groupIndex, final Promise promise) {
		try {
			// Payload builders only produce bytes and send nothing to a device; JavaScript
			// receives the Base64 string that toRaw has already checked.
			byte[] data = WriteDataHelper.INSTANCE.createSetGroupLightIntensityPayload(intensity, groupIndex);
			promise.resolve(toRaw(data));
		} catch (Throwable throwable) {
			Log.e(TAG, "Unable to createPayloadForSetLightIntensity with "+intensity + " for group "+groupIndex, throwable);
			promise.reject(throwable);
		}
	}

	@ReactMethod
	public void createPayloadForSetLightIntensityToAuto(final int groupIndex, final Promise promise) {
		try {
			byte[] data = WriteDataHelper.INSTANCE.createSetGroupLightIntensityToAutoPayload(groupIndex);
			promise.resolve(toRaw(data));
		} catch (Throwable throwable) {
			Log.e(TAG, "Unable to createPayloadForSetLightIntensityToAuto for group "+groupIndex, throwable);
			promise.reject(throwable);
		}
	}

	@ReactMethod
	public void createPayloadForSetGlobalLightIntensity(final int intensity, final Promise promise) {
		try {
			byte[] data = WriteDataHelper.INSTANCE.createSetGlobalLightIntensityPayload(intensity);
			promise.resolve(toRaw(data));
		} catch (Throwable throwable) {
			Log.e(TAG, "Unable to createPayloadForSetGlobalLightIntensity with "+intensity, throwable);
			promise.reject(throwable);
		}
	}

	@ReactMethod
	public void createPayloadForSetGlobalLightIntensityToAuto(final Promise promise) {
		try {
			byte[] data = WriteDataHelper.INSTANCE.createSetGlobalLightIntensityToAutoPayload();
			promise.resolve(toRaw(data));
		} catch (Throwable throwable) {
			Log.e(TAG, "Unable to createPayloadForSetGlobalLightIntensityToAuto", throwable);
			promise.reject(throwable);
		}
	}



	// Encodes the payload and checks that decoding it gives back the same bytes
	private String toRaw(byte[] dataAsBytes) {
		// NO_WRAP keeps the output on a single line with no trailing newline; fromRaw then decodes
		// it again for the comparison below.
		String dataAsString = Base64.encodeToString(dataAsBytes, Base64.NO_WRAP);
		byte[] check = fromRaw(dataAsString);
		if (check.length != dataAsBytes.length) {
			// A mismatch throws IllegalStateException, which the calling method's catch turns into
			// a rejected promise instead of resolving a corrupt payload. For example, 3 bytes
			// encode to a 4-character string, which must decode back to the same 3 bytes in the
			// same order.
			throw new IllegalStateException("==> length: "+check.length+" should be "+dataAsBytes.length);
		}
		for (int i=0; i<check.length; i++) {
			if (check[i] != dataAsBytes[i]) {
				throw new IllegalStateException("==> char["+i+"]: "+check[i]+" should be "+dataAsBytes[i]);
			}
		}
		return dataAsString;
	}

	private byte[] fromRaw(String raw) {
		// Shared decoder for the parse methods; null or malformed input throws, and the caller's
		// catch rejects the promise.
		return Base64.decode(raw, Base64.NO_WRAP);
	}

	@ReactMethod
	public void createPayloadForSetGlobalBlindLevelToAuto(final Promise promise) {
		try {
			byte[] data = WriteDataHelper.INSTANCE.createSetGlobalBlindLevelToAutoPayload();
			promise.resolve(toRaw(data));
		} catch (Throwable throwable) {
			Log.e(TAG, "Unable to createPayloadForSetGlobalBlindLevelToAuto", throwable);
			promise.reject(throwable);
		}
	}

	@ReactMethod
	public void createPayloadForSetGlobalBlindRotationToAuto(final Promise promise) {
		try {
			byte[] data = WriteDataHelper.INSTANCE.createSetGlobalBlindRotationToAutoPayload();
			promise.resolve(toRaw(data));
		} catch (Throwable throwable) {
			Log.e(TAG, "Unable to createPayloadForSetGlobalBlindRotationToAuto", throwable);
			promise.reject(throwable);
		}
	}

	@ReactMethod
	public void createPayloadForSetGlobalBlindLevel(final int level, final Promise promise) {
		try {
			byte[] data = WriteDataHelper.INSTANCE.createSetGlobalBlindLevelPayload(level);
			promise.resolve(toRaw(data));
		} catch (Throwable throwable) {
			Log.e(TAG, "Unable to createPayloadForSetGlobalBlindLevel", throwable);
			promise.reject(throwable);
		}
	}

	@ReactMethod
	public void createPayloadForSetGlobalBlindRotation(final int rotation, final Promise promise) {
		try {
			byte[] data = WriteDataHelper.INSTANCE.createSetGlobalBlindRotationPayload(rotation);
			promise.resolve(toRaw(data));
		} catch (Throwable throwable) {
			Log.e(TAG, "Unable to createPayloadForSetGlobalBlindRotation", throwable);
			promise.reject(throwable);
		}
	}

	@ReactMethod
	public void createPayloadForSetBlindLevelToAuto(final int blindIndex, final Promise promise) {
		try {
			// blindIndex is passed as the group index argument of the SDK builder.
			byte[] data = WriteDataHelper.INSTANCE.createSetGroupBlindLevelToAutoPayload(blindIndex);
			promise.resolve(toRaw(data));
		} catch (Throwable throwable) {
			Log.e(TAG, "Unable to createPayloadForSetBlindLevelToAuto", throwable);
			promise.reject(throwable);
		}
	}

	@ReactMethod
	public void createPayloadForSetBlindRotationToAuto(final int blindIndex, final Promise promise) {
		try {
			byte[] data = WriteDataHelper.INSTANCE.createSetGroupBlindRotationToAutoPayload(blindIndex);
			promise.resolve(toRaw(data));
		} catch (Throwable throwable) {
			Log.e(TAG, "Unable to createPayloadForSetBlindRotationToAuto", throwable);
			promise.reject(throwable);
		}
	}

	@ReactMethod
	public void createPayloadForSetBlindLevel(final int level, final int blindIndex, final Promise promise) {
		try {
			byte[] data = WriteDataHelper.INSTANCE.createSetGroupBlindLevelPayload(level, blindIndex);
			promise.resolve(toRaw(data));
		} catch (Throwable throwable) {
			Log.e(TAG, "Unable to createPayloadForSetBlindLevel", throwable);
			promise.reject(throwable);
		}
	}

	@ReactMethod
	public void createPayloadForSetBlindRotation(final int rotation, final int blindIndex, final Promise promise) {
		try {
			byte[] data = WriteDataHelper.INSTANCE.createSetGroupBlindRotationPayload(rotation, blindIndex);
			promise.resolve(toRaw(data));
		} catch (Throwable throwable) {
			Log.e(TAG, "Unable to createPayloadForSetBlindRotation", throwable);
			promise.reject(throwable);
		}
	}

	@ReactMethod
	public void createPayloadForSetFanSpeed(final int fanSpeed, final boolean hasAutoMode, final Promise promise) {
		try {
			// hasAutoMode is forwarded unchanged; parseGlobalConfiguration reports the device's
			// fanAutoSupported flag.
			byte[] data = WriteDataHelper.INSTANCE.createSetFanSpeedPayload(fanSpeed, hasAutoMode);
			promise.resolve(toRaw(data));
		} catch (Throwable throwable) {
			Log.e(TAG, "Unable to createPayloadForSetFanSpeed", throwable);
			promise.reject(throwable);
		}
	}

	@ReactMethod
	public void createPayloadForSetFanToAuto(final boolean hasAutoMode, final Promise promise) {
		try {
			byte[] data = WriteDataHelper.INSTANCE.createSetFanSpeedToAutoPayload(hasAutoMode);
			promise.resolve(toRaw(data));
		} catch (Throwable throwable) {
			Log.e(TAG, "Unable to createPayloadForSetFanToAuto", throwable);
			promise.reject(throwable);
		}
	}

	@ReactMethod
	public void createPayloadForSetTempSetPoint(final float setPoint, final Promise promise) {
		try {
			// The set point arrives as a float, so a double sent from JavaScript is narrowed to
			// float precision before it reaches the SDK.
			byte[] data = WriteDataHelper.INSTANCE.createSetTemperatureSetpointPayload(setPoint);
			promise.resolve(toRaw(data));
		} catch (Throwable throwable) {
			Log.e(TAG, "Unable to createPayloadForSetTempSetPoint", throwable);
			promise.reject(throwable);
		}
	}
}
