/* Stand-in for the React Native host (not the real react-android): iterates the keys of a ReadableMap. */
package com.facebook.react.bridge;

public interface ReadableMapKeySetIterator {
    boolean hasNextKey();

    String nextKey();
}
