/* Stand-in for the React Native host (not the real react-android): the native side of a JavaScript promise. */
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(Throwable throwable);

    void reject(String code, Throwable throwable);
}
