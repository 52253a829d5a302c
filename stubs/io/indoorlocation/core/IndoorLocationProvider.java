/*
 * Replacement for the indoor-location core library (not served by any registry): a source of indoor locations. Subclasses start and
 * stop it and dispatch what happens; every listener hears each dispatch, and the last location is
 * kept.
 */
package io.indoorlocation.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class IndoorLocationProvider {
    private final List<IndoorLocationProviderListener> listeners = new CopyOnWriteArrayList<>();
    private IndoorLocation lastLocation;

    public abstract boolean supportsFloor();

    public abstract void start();

    public abstract void stop();

    public abstract boolean isStarted();

    public void addListener(IndoorLocationProviderListener listener) {
        listeners.add(listener);
    }

    public void removeListener(IndoorLocationProviderListener listener) {
        listeners.remove(listener);
    }

    public IndoorLocation getLastLocation() {
        return lastLocation;
    }

    public void dispatchIndoorLocationChange(IndoorLocation location) {
        lastLocation = location;
        for (IndoorLocationProviderListener listener : listeners) {
            listener.onIndoorLocationChange(location);
        }
    }

    public void dispatchOnProviderStarted() {
        for (IndoorLocationProviderListener listener : listeners) {
            listener.onProviderStarted();
        }
    }

    public void dispatchOnProviderStopped() {
        for (IndoorLocationProviderListener listener : listeners) {
            listener.onProviderStopped();
        }
    }

    public void dispatchOnProviderError(Error error) {
        for (IndoorLocationProviderListener listener : listeners) {
            listener.onProviderError(error);
        }
    }
}
