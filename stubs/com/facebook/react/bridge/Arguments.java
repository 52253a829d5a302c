/* Stand-in for the React Native host (not the real react-android): makes the maps and arrays that go to JavaScript. */
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }
}
