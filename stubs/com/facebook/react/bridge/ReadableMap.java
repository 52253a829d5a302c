/*
 * Stand-in for the React Native host (not the real react-android): a JavaScript object passed to native code.
 * getString, getMap and getArray give null for a missing key; getDouble, getInt and getBoolean
 * throw NoSuchKeyException for a missing or null one.
 */
package com.facebook.react.bridge;

public interface ReadableMap {
    boolean hasKey(String name);

    String getString(String name);

    double getDouble(String name);

    int getInt(String name);

    boolean getBoolean(String name);

    ReadableMap getMap(String name);

    ReadableArray getArray(String name);

    ReadableType getType(String name);

    ReadableMapKeySetIterator keySetIterator();
}
