/*
 * Stand-in for the React Native host (not the real react-android): base class of view managers.
 * The host creates a view with createView, which gives it its tag as id, sets props through the
 * @ReactProp setters with updateProperties, sends commands to receiveCommand, and unmounts it with
 * onDropViewInstance.
 */
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.JavaModuleWrapper;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public abstract class ViewManager<T extends View> {
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    public Map<String, Integer> getCommandsMap() {
        return null;
    }

    public void receiveCommand(T view, int commandId, ReadableArray args) {
    }

    public Map getExportedCustomDirectEventTypeConstants() {
        return null;
    }

    /** Called by the host when the view is unmounted. */
    public void onDropViewInstance(T view) {
    }

    /** Host side: makes the view for the given tag. */
    public T createView(int reactTag, ThemedReactContext reactContext) {
        T view = createViewInstance(reactContext);
        view.setId(reactTag);
        return view;
    }

    /** Host side: passes each prop to its setter; a null value is a removed prop. */
    public void updateProperties(T view, JavaOnlyMap props) {
        for (Map.Entry<String, Object> prop : props.toHashMap().entrySet()) {
            for (Method method : getClass().getMethods()) {
                ReactProp reactProp = method.getAnnotation(ReactProp.class);
                if (reactProp != null && reactProp.name().equals(prop.getKey())) {
                    try {
                        method.invoke(this, view, JavaModuleWrapper.toJava(prop.getValue(), method.getParameterTypes()[1]));
                    } catch (InvocationTargetException e) {
                        throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }
}
