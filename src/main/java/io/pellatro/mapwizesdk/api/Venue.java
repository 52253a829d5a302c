/*
 * A venue as read from the API, adding to PellatroObject its languages, default camera, outline,
 * universes and flags for deployed QR codes and iBeacons. Fields are package-private and set by
 * code in this package, and the getters return them unchanged.
 */
package io.pellatro.mapwizesdk.api;

import com.mapbox.mapboxsdk.geometry.LatLng;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Venue extends PellatroObject {
    String defaultLanguage;
    /**
     * Both lists start empty, so they read as empty rather than null until filled. Their getters
     * return the lists themselves, so a caller's changes reach the venue.
     */
    List<String> supportedLanguages = new ArrayList<>();
    String iconBase64;
    LatLng markerCoordinate;
    LatLngFloor defaultCenter;
    /**
     * Zoom is boxed and may be null when unset, while bearing and pitch are primitives that
     * default to 0.
     */
    Double defaultZoom;
    double defaultBearing;
    double defaultPitch;
    String geometryAsString;
    List<Universe> universes = new ArrayList<>();
    boolean areQrcodesDeployed;
    boolean areIbeaconsDeployed;
    Date updated;
    JSONArray indoorLocationProviders;

    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    public List<String> getSupportedLanguages() {
        return supportedLanguages;
    }

    /** The icon's url, as getIconUrl. */
    public String getIcon() {
        // Reads iconUrl, a field inherited from PellatroObject.
        return iconUrl;
    }

    public String getIconBase64() {
        return iconBase64;
    }

    public LatLng getMarkerCoordinate() {
        return markerCoordinate;
    }

    public LatLngFloor getDefaultCenter() {
        return defaultCenter;
    }

    public Double getDefaultZoom() {
        return defaultZoom;
    }

    public double getDefaultBearing() {
        return defaultBearing;
    }

    public double getDefaultPitch() {
        return defaultPitch;
    }

    public String getGeometryAsString() {
        return geometryAsString;
    }

    public List<Universe> getUniverses() {
        return universes;
    }

    public boolean getAreQrcodesDeployed() {
        return areQrcodesDeployed;
    }

    public boolean getAreIbeaconsDeployed() {
        return areIbeaconsDeployed;
    }

    public Date getUpdated() {
        return updated;
    }

    public JSONArray getIndoorLocationProviders() {
        return indoorLocationProviders;
    }
}
