/* Stand-in for the React Native host (not the real react-android): host activity lifecycle callbacks. */
package com.facebook.react.bridge;

public interface LifecycleEventListener {
    void onHostResume();

    void onHostPause();

    void onHostDestroy();
}
