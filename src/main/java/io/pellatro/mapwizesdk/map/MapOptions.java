package io.pellatro.mapwizesdk.map;

import android.os.Parcel;
import android.os.Parcelable;

import io.pellatro.mapwizesdk.api.Place;
import io.pellatro.mapwizesdk.api.Universe;
import io.pellatro.mapwizesdk.api.Venue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Access and store all the map options let you use to configure the map
 */
public class MapOptions implements Parcelable {
    //Initial floor
    private Double floor;
    //Map language in ISO 639-1 format
    private String language;
    //Allow to set the initial universe
    private String universeId;
    //Allow to set the initial map center on a venue
    private String centerOnVenueId;
    //Allow to set the initial map center on a place
    private String centerOnPlaceId;
    //Restrict the map content to venues in the list
    private List<String> restrictContentToVenueIds;
    //Restrict the map content to an organization id
    private String restrictContentToOrganizationId;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the parcel format. The parcel constructor reads floor, language,
     * centerOnVenueId, centerOnPlaceId, venue ids, organization id and universeId in exactly this
     * order, so both sides must change together. Null values are written as markers that the
     * reader turns back into null.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        if (floor != null) {
            parcel.writeDouble(floor);
        } else {
            // Double.MIN_VALUE is the smallest positive double, not the most negative one. Here it
            // stands for a null floor and is turned back into null when read.
            parcel.writeDouble(Double.MIN_VALUE);
        }
        if (language != null) {
            parcel.writeString(language);
        } else {
            // "no_content" stands for a null string, and the parcel constructor converts it back
            // to null.
            parcel.writeString("no_content");
        }
        if (centerOnVenueId != null) {
            parcel.writeString(centerOnVenueId);
        } else {
            parcel.writeString("no_content");
        }
        if (centerOnPlaceId != null) {
            parcel.writeString(centerOnPlaceId);
        } else {
            parcel.writeString("no_content");
        }
        // An empty list is also encoded as "no_content", so after a round trip an empty list comes
        // back as null.
        parcel.writeString(encodeIds(restrictContentToVenueIds));
        if (restrictContentToOrganizationId != null) {
            parcel.writeString(restrictContentToOrganizationId);
        } else {
            parcel.writeString("no_content");
        }
        if (universeId != null) {
            parcel.writeString(universeId);
        } else {
            parcel.writeString("no_content");
        }
    }

    /**
     * The venue id list is stored by reference, not copied. Later changes to the list given to the
     * builder are visible through this object.
     */
    private MapOptions(Builder builder) {
        floor = builder.floor;
        language = builder.language;
        universeId = builder.universeId;
        restrictContentToVenueIds = builder.restrictContentToVenueIds;
        restrictContentToOrganizationId = builder.restrictContentToOrganizationId;
        centerOnPlaceId = builder.centerOnPlaceId;
        centerOnVenueId = builder.centerOnVenueId;

    }

    /**
     * All values are read first in write order, and only then are the markers replaced with null.
     */
    private MapOptions(Parcel parcel) {
        floor = parcel.readDouble();
        language = parcel.readString();
        centerOnVenueId = parcel.readString();
        centerOnPlaceId = parcel.readString();
        restrictContentToVenueIds = decodeIds(parcel.readString());
        restrictContentToOrganizationId = parcel.readString();
        universeId = parcel.readString();
        // floor is read as a primitive and boxed, so it is never null here and equals() cannot
        // throw.
        if (floor.equals(Double.MIN_VALUE)) {
            floor = null;
        }
        if ("no_content".equals(language)) {
            language = null;
        }
        if ("no_content".equals(restrictContentToOrganizationId)) {
            restrictContentToOrganizationId = null;
        }
        if ("no_content".equals(universeId)) {
            universeId = null;
        }
        if ("no_content".equals(centerOnVenueId)) {
            centerOnVenueId = null;
        }
        if ("no_content".equals(centerOnPlaceId)) {
            centerOnPlaceId = null;
        }
    }

    /**
     * Example: "a,,,,b,,,," decodes to [a, b], because split drops the trailing empty string left
     * by the final separator. The list from Arrays.asList is fixed-size, so adding to it or
     * removing from it throws UnsupportedOperationException.
     */
    private List<String> decodeIds(String encodedString) {
        if ("no_content".equals(encodedString) || encodedString == null) {
            return null;
        } else {
            return Arrays.asList(encodedString.split(",,,,"));
        }
    }

    /**
     * Every id is followed by the four-comma separator, including the last one, so [a, b] gives
     * "a,,,,b,,,,".
     */
    private String encodeIds(List<String> ids) {
        if (ids == null || ids.size() == 0) {
            return "no_content";
        } else {
            StringBuilder sb = new StringBuilder();
            for (String id : ids) {
                sb.append(id);
                sb.append(",,,,");
            }
            return sb.toString();
        }
    }

    public String getCenterOnPlaceId() {
        return centerOnPlaceId;
    }

    public String getCenterOnVenueId() {
        return centerOnVenueId;
    }

    public Double getFloor() {
        return floor;
    }

    public String getLanguage() {
        return language;
    }

    public String getRestrictContentToOrganizationId() {
        return restrictContentToOrganizationId;
    }

    public List<String> getRestrictContentToVenueIds() {
        return restrictContentToVenueIds;
    }

    public String getUniverseId() {
        return universeId;
    }

    @Override
    public String toString() {
        return "MapOptions{" +
                "floor=" + floor +
                ", language='" + language + '\'' +
                ", universeId='" + universeId + '\'' +
                ", centerOnVenueId='" + centerOnVenueId + '\'' +
                ", centerOnPlaceId='" + centerOnPlaceId + '\'' +
                ", restrictContentToVenueIds=" + restrictContentToVenueIds +
                ", restrictContentToOrganizationId='" + restrictContentToOrganizationId + '\'' +
                '}';
    }

    public static final Parcelable.Creator<MapOptions> CREATOR = new Creator<MapOptions>() {
        @Override
        public MapOptions createFromParcel(Parcel parcel) {
            return new MapOptions(parcel);
        }

        @Override
        public MapOptions[] newArray(int i) {
            return new MapOptions[i];
        }
    };


    public static class Builder {
        private Double floor;

        private String language;

        private String universeId;

        private String centerOnVenueId;

        private String centerOnPlaceId;

        private List<String> restrictContentToVenueIds;

        private String restrictContentToOrganizationId;

        public MapOptions build() {
            return new MapOptions(this);
        }

        /**
         * universe must not be null, because its id is read immediately.
         */
        public Builder universe(Universe universe) {
            this.universeId = universe.getId();
            return this;
        }

        public Builder floor(Double floor) {
            this.floor = floor;
            return this;
        }

        public Builder language(String language) {
            this.language = language;
            return this;
        }

        /**
         * Initiate the MapOption with an Universe id to display a specific universe on the map
         * @param universeId:  A universe id
         */
        public Builder universe(String universeId) {
            this.universeId = universeId;
            return this;
        }


        /**
         * Initiate the MapOption with a Venue to center the map on
         * @param venue: A venue object
         */
        public Builder centerOnVenue(Venue venue) {
            this.centerOnVenueId = venue.getId();
            return this;
        }

        /**
         * Initiate the MapOption with a Venue id to center the map on
         * @param venueId: A venue id
         */
        public Builder centerOnVenue(String venueId) {
            this.centerOnVenueId = venueId;
            return this;
        }

        /**
         * Initiate the MapOption with a Place to center the map on
         * @param place: A place object
         */
        public Builder centerOnPlace(Place place) {
            this.centerOnPlaceId = place.getId();
            return this;
        }

        /**
         * Initiate the MapOption with a Place id to center the map on
         * @param id: A place id
         */
        public Builder centerOnPlace(String id) {
            this.centerOnPlaceId = id;
            return this;
        }

        /**
         * Restrict the content available on the map to a list of venue.
         * @param restrictContentToVenueIds: A list of venue id
         */
        public Builder restrictContentToVenueIds(List<String> restrictContentToVenueIds) {
            this.restrictContentToVenueIds = restrictContentToVenueIds;
            return this;
        }

        /**
         * Restrict the content available on the map to a list of venue.
         * @param restrictContentToVenues: A list of venues object
         */
        public Builder restrictContentToVenues(List<Venue> restrictContentToVenues) {
            // Each restrictContentTo method replaces any earlier list rather than adding to it. A
            // null list throws here when it is iterated.
            this.restrictContentToVenueIds = new ArrayList<>();
            for (Venue v : restrictContentToVenues) {
                restrictContentToVenueIds.add(v.getId());
            }
            return this;
        }

        /**
         * Restrict the content available on the map to a a single venue id.
         * @param restrictContentToVenueId: A single venue id
         */
        public Builder restrictContentToVenueId(String restrictContentToVenueId) {
            // This replaces any earlier venue restriction with a one-element list.
            this.restrictContentToVenueIds = new ArrayList<>();
            this.restrictContentToVenueIds.add(restrictContentToVenueId);
            return this;
        }

        /**
         * Restrict the content available on the map to a single venue.
         * @param restrictContentToVenue: A single venue object
         */
        public Builder restrictContentToVenue(Venue restrictContentToVenue) {
            this.restrictContentToVenueIds = new ArrayList<>();
            this.restrictContentToVenueIds.add(restrictContentToVenue.getId());
            return this;
        }

        /**
         * Restrict the content available on the map to a single organization.
         * @param restrictContentToOrganizationId: A single organization id
         */
        public Builder restrictContentToOrganization(String restrictContentToOrganizationId) {
            this.restrictContentToOrganizationId = restrictContentToOrganizationId;
            return this;
        }
    }

    }
