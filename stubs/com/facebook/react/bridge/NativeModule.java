/* Stand-in for the React Native host (not the real react-android): a module that JavaScript calls by its name. */
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
