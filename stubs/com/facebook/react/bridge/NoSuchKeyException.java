/* Stand-in for the React Native host (not the real react-android): thrown when a primitive is read from a missing or null entry. */
package com.facebook.react.bridge;

public class NoSuchKeyException extends RuntimeException {
    public NoSuchKeyException(String key) {
        super(key);
    }
}
