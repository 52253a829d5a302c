/* Stand-in for the React Native host (not the real react-android): the application-wide React context that modules receive. */
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {
    public ReactApplicationContext(Context base) {
        super(base);
    }
}
