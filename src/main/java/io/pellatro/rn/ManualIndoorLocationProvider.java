package io.pellatro.rn;

import io.indoorlocation.core.IndoorLocation;
import io.indoorlocation.core.IndoorLocationProvider;

/**
 * The user's position as JavaScript sets it: each position given is dispatched, starting the
 * provider if it was stopped.
 */
class ManualIndoorLocationProvider extends IndoorLocationProvider {
    private boolean started;

    @Override
    public boolean supportsFloor() {
        return true;
    }

    @Override
    public void start() {
        started = true;
        dispatchOnProviderStarted();
    }

    @Override
    public void stop() {
        started = false;
        dispatchOnProviderStopped();
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    void setIndoorLocation(IndoorLocation location) {
        if (!started) {
            start();
        }
        dispatchIndoorLocationChange(location);
    }
}
