package io.pellatro.mapwizesdk.map;

import io.indoorlocation.core.IndoorLocation;

/**
 * The user's location as the map keeps it: a copy of the provider's last fix.
 */
public class PellatroIndoorLocation extends IndoorLocation {
    public PellatroIndoorLocation(IndoorLocation location) {
        super(location, location.getFloor());
    }
}
