/*
 * Holds a search's criteria, filled through Builder and turned by toJson into the JSON object sent
 * as a request body. Every field is optional, and the getters hand back the stored values,
 * including the objectClass array itself rather than a copy.
 */
package io.pellatro.mapwizesdk.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A search: text matched against names and translations, the kinds of object wanted ("venue",
 * "place", "placelist") and the venue, universe and organization it is limited to.
 */
public class SearchParams {
    private String query;
    private String[] objectClass;
    private String organizationId;
    private String venueId;
    private String universeId;

    public String getQuery() {
        return query;
    }

    public String[] getObjectClass() {
        return objectClass;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public String getVenueId() {
        return venueId;
    }

    public String getUniverseId() {
        return universeId;
    }

    /**
     * The request body; values that are not set are left out.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("query", query);
            // putOpt writes nothing when the value is null, so an unset objectClass is omitted. A
            // set array becomes a JSON array: {"venue","place"} gives ["venue","place"].
            json.putOpt("objectClass", objectClass != null ? new JSONArray(objectClass) : null);
            json.putOpt("organizationId", organizationId);
            json.putOpt("venueId", venueId);
            json.putOpt("universeId", universeId);
        } catch (JSONException e) {
            // Rethrown unchecked so that callers of toJson need not handle JSONException.
            throw new IllegalStateException(e);
        }
        return json;
    }

    public static class Builder {
        private final SearchParams params = new SearchParams();

        public Builder setQuery(String query) {
            params.query = query;
            return this;
        }

        public Builder setObjectClass(String[] objectClass) {
            params.objectClass = objectClass;
            return this;
        }

        public Builder setOrganizationId(String organizationId) {
            params.organizationId = organizationId;
            return this;
        }

        public Builder setVenueId(String venueId) {
            params.venueId = venueId;
            return this;
        }

        public Builder setUniverseId(String universeId) {
            params.universeId = universeId;
            return this;
        }

        /**
         * Returns the builder's own instance, not a copy, so setters called after build still
         * change that SearchParams.
         */
        public SearchParams build() {
            return params;
        }
    }
}
