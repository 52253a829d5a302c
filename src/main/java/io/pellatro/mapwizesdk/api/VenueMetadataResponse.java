package io.pellatro.mapwizesdk.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the map needs to enter a venue: its universes, and per universe its floors and direction
 * modes, its style sheets and the icons of its places.
 */
public class VenueMetadataResponse {
    Venue venue;
    List<Universe> accessibleUniverses = new ArrayList<>();
    Map<String, List<Floor>> floorsByUniverseId = new HashMap<>();
    Map<String, List<DirectionMode>> modesByUniverseId = new HashMap<>();
    List<StyleSheet> styleSheets = new ArrayList<>();
    List<PellatroIcon> pellatroIcons = new ArrayList<>();

    public Venue getVenue() {
        return venue;
    }

    public List<Universe> getAccessibleUniverses() {
        return accessibleUniverses;
    }

    public Map<String, List<Floor>> getFloorsByUniverseId() {
        return floorsByUniverseId;
    }

    public Map<String, List<DirectionMode>> getModesByUniverseId() {
        return modesByUniverseId;
    }

    public List<StyleSheet> getStyleSheets() {
        return styleSheets;
    }

    public List<PellatroIcon> getPellatroIcons() {
        return pellatroIcons;
    }
}
