/* Replacement for the indoor-location core library (not served by any registry): hears what a provider dispatches. */
package io.indoorlocation.core;

public interface IndoorLocationProviderListener {
    void onProviderStarted();

    void onProviderStopped();

    void onProviderError(Error error);

    void onIndoorLocationChange(IndoorLocation indoorLocation);
}
