/* Stand-in for the React Native host (not the real react-android): marks an interface whose calls go to JavaScript. */
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
