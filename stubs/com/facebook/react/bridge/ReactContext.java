/*
 * Stand-in for the React Native host (not the real react-android): the context of a running React instance.
 * JavaScript modules are the objects the host registers for them; lifecycle listeners hear the
 * host's resume, pause and destroy, and one added while the host is resumed is resumed at once on
 * the UI thread, as React Native does.
 */
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class ReactContext extends ContextWrapper {
    private final Map<Class<?>, JavaScriptModule> jsModules = new ConcurrentHashMap<>();
    private final Set<LifecycleEventListener> lifecycleListeners = new CopyOnWriteArraySet<>();
    private volatile boolean resumed;

    public ReactContext(Context base) {
        super(base);
    }

    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        JavaScriptModule module = jsModules.get(jsInterface);
        if (module == null) {
            throw new IllegalStateException("No JavaScript module registered for " + jsInterface.getName());
        }
        return jsInterface.cast(module);
    }

    /** Host side: the JavaScript implementation that getJSModule hands out. */
    public <T extends JavaScriptModule> void registerJSModule(Class<T> jsInterface, T module) {
        jsModules.put(jsInterface, module);
    }

    public void addLifecycleEventListener(final LifecycleEventListener listener) {
        lifecycleListeners.add(listener);
        if (resumed) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (resumed && lifecycleListeners.contains(listener)) {
                    listener.onHostResume();
                }
            });
        }
    }

    public void removeLifecycleEventListener(LifecycleEventListener listener) {
        lifecycleListeners.remove(listener);
    }

    /** Host side: the activity came to the front. */
    public void onHostResume() {
        resumed = true;
        for (LifecycleEventListener listener : lifecycleListeners) {
            listener.onHostResume();
        }
    }

    /** Host side: the activity left the front. */
    public void onHostPause() {
        resumed = false;
        for (LifecycleEventListener listener : lifecycleListeners) {
            listener.onHostPause();
        }
    }

    /** Host side: the activity is gone. */
    public void onHostDestroy() {
        resumed = false;
        for (LifecycleEventListener listener : lifecycleListeners) {
            listener.onHostDestroy();
        }
    }
}
