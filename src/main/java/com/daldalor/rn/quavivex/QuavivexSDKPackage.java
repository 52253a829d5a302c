/*
 * Registers the SDK bridge with React Native as exactly one native module and no view managers.
 */
package com.daldalor.rn.quavivex;

import android.app.Application;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class QuavivexSDKPackage implements ReactPackage {

	private Application application;

	public QuavivexSDKPackage(Application application) {
		this.application = application;
	}

	@Override
	public List<NativeModule> createNativeModules(
			ReactApplicationContext reactContext) {
		// Each call builds a new module, so each React context gets its own configuration cache
		// and its own ids.
		return Arrays.asList(new QuavivexSDKModule(reactContext));
	}

	@Override
	public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
		return Collections.emptyList();
	}
}
