package io.pellatro.mapwizesdk.map;

import io.pellatro.mapwizesdk.api.DirectionMode;
import io.pellatro.mapwizesdk.api.Floor;
import io.pellatro.mapwizesdk.api.StyleSheet;
import io.pellatro.mapwizesdk.api.Universe;
import io.pellatro.mapwizesdk.api.Venue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * What the map shows of one venue: its universe, floor and language, with the venue's metadata.
 * A new state starts in the first universe, on the venue's default floor (or the universe's
 * first) and in the venue's default language.
 */
class VenueState {
    private final Venue venue;
    private final List<StyleSheet> styleSheets;
    private List<Universe> universes;
    private Map<String, List<Floor>> floorsByUniverse;
    private Map<String, List<DirectionMode>> modesByUniverse;
    private Universe universe;
    private Floor floor;
    private String language;

    VenueState(Venue venue, List<Universe> universes, Map<String, List<Floor>> floorsByUniverse, List<StyleSheet> styleSheets,
               Map<String, List<DirectionMode>> modesByUniverse) {
        this.venue = venue;
        this.universes = universes;
        this.floorsByUniverse = floorsByUniverse;
        this.styleSheets = styleSheets;
        this.modesByUniverse = modesByUniverse;
        this.universe = universes.get(0);
        this.floor = defaultFloor();
        this.language = venue.getDefaultLanguage() != null ? venue.getDefaultLanguage() : Locale.getDefault().getLanguage();
    }

    Venue getVenue() {
        return venue;
    }

    Universe getUniverse() {
        return universe;
    }

    /**
     * Takes a universe of the venue, keeping the floor when the universe has it; returns whether
     * the universe changed.
     */
    boolean setUniverse(Universe universe) {
        Universe found = find(universe);
        if (found == null || found.equals(this.universe)) {
            return false;
        }
        this.universe = found;
        Floor same = floor != null ? floorNumbered(floor.getNumber()) : null;
        floor = same != null ? same : defaultFloor();
        return true;
    }

    List<Universe> getUniverses() {
        return universes;
    }

    /** The universe list changes; the current universe stays if it is still there. */
    void setUniverses(List<Universe> universes) {
        this.universes = universes;
        Universe kept = find(universe);
        universe = kept != null ? kept : universes.get(0);
    }

    Floor getFloor() {
        return floor;
    }

    /**
     * Takes a floor of the current universe, or null for none; returns whether the floor changed.
     */
    boolean setFloor(Double number) {
        if (number == null) {
            boolean changed = floor != null;
            floor = null;
            return changed;
        }
        Floor found = floorNumbered(number);
        if (found == null || floor != null && number.equals(floor.getNumber())) {
            return false;
        }
        floor = found;
        return true;
    }

    /** The floors of the current universe. */
    List<Floor> getFloors() {
        List<Floor> floors = floorsByUniverse.get(universe.getId());
        return floors != null ? floors : new ArrayList<>();
    }

    void setFloorsByUniverse(Map<String, List<Floor>> floorsByUniverse) {
        this.floorsByUniverse = floorsByUniverse;
    }

    void setModesByUniverse(Map<String, List<DirectionMode>> modesByUniverse) {
        this.modesByUniverse = modesByUniverse;
    }

    /** The direction modes of the current universe. */
    List<DirectionMode> getDirectionModes() {
        List<DirectionMode> modes = modesByUniverse.get(universe.getId());
        return modes != null ? modes : new ArrayList<>();
    }

    String getLanguage() {
        return language;
    }

    void setLanguage(String language) {
        this.language = language;
    }

    StyleSheet getStyleSheet(String id) {
        for (StyleSheet styleSheet : styleSheets) {
            if (styleSheet.getId().equals(id)) {
                return styleSheet;
            }
        }
        return null;
    }

    private Universe find(Universe universe) {
        for (Universe candidate : universes) {
            if (candidate.equals(universe)) {
                return candidate;
            }
        }
        return null;
    }

    private Floor floorNumbered(Double number) {
        for (Floor candidate : getFloors()) {
            if (number.equals(candidate.getNumber())) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * The venue's default floor when the universe has it, else the universe's first floor, else a
     * floor of that number with no content.
     */
    private Floor defaultFloor() {
        Double number = venue.getDefaultCenter() != null ? venue.getDefaultCenter().getFloor() : null;
        Floor found = number != null ? floorNumbered(number) : null;
        if (found != null) {
            return found;
        }
        return getFloors().isEmpty() ? new Floor(number != null ? number : 0.0) : getFloors().get(0);
    }
}
