package io.pellatro.rn;

import android.app.Application;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.List;

/**
 * What the maps SDK's bridge hands the React Native host: the PellatroModule native module and
 * the PellatroView component.
 */
public class PellatroPackage implements ReactPackage {

	private final Application application;

	public PellatroPackage(Application application) {
		this.application = application;
	}

	@Override
	public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
		return Arrays.asList(new NativeModule[]{new PellatroModule(reactContext, application)});
	}

	@Override
	public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
		return Arrays.asList(new ViewManager[]{new PellatroViewManager()});
	}
}
