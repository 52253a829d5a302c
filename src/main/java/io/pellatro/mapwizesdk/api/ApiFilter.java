/*
 * Holds optional filter values set through Builder and turns them into two request forms:
 * addQueryParameters puts them on an HTTP url for the server, and toSqlQuery adds them to a WHERE
 * clause for the offline store. Both go through parameters(), which drops unset values, joins
 * venueIds with commas and turns floor into text. All fields are final, and venueIds keeps the
 * list passed to the builder rather than a copy.
 */
package io.pellatro.mapwizesdk.api;

import android.database.DatabaseUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;

/**
 * Narrows a list request: each value set must match, and the server applies them all.
 */
public class ApiFilter {
    private final String alias;
    private final String name;
    private final String venueId;
    private final List<String> venueIds;
    private final String universeId;
    private final String organizationId;
    private final Double floor;

    private ApiFilter(Builder builder) {
        alias = builder.alias;
        name = builder.name;
        venueId = builder.venueId;
        venueIds = builder.venueIds;
        universeId = builder.universeId;
        organizationId = builder.organizationId;
        floor = builder.floor;
    }

    /**
     * Appends a query parameter of the same name for each value set.
     */
    void addQueryParameters(HttpUrl.Builder urlBuilder) {
        for (Map.Entry<String, String> parameter : parameters().entrySet()) {
            urlBuilder.addQueryParameter(parameter.getKey(), parameter.getValue());
        }
    }

    /**
     * The query with a WHERE clause for each value set whose key has a column, values quoted into
     * the text.
     */
    String toSqlQuery(String baseSql, Map<String, String> columns) {
        StringBuilder sql = new StringBuilder(baseSql);
        // The first mapped key opens the clause and later ones are joined with AND; when no key
        // has a column, the base query comes back unchanged.
        String joiner = " WHERE ";
        for (Map.Entry<String, String> parameter : parameters().entrySet()) {
            // Keys without a column are skipped, so with DatabaseHelper.FILTER_COLUMNS the
            // universeId, venueIds and floor values take no part in a local query.
            String column = columns.get(parameter.getKey());
            if (column != null) {
                // sqlEscapeString wraps the value in single quotes and doubles any quote inside,
                // e.g. the name Cafe's becomes name = 'Cafe''s'.
                sql.append(joiner).append(column).append(" = ").append(DatabaseUtils.sqlEscapeString(parameter.getValue()));
                joiner = " AND ";
            }
        }
        return sql.toString();
    }

    private Map<String, String> parameters() {
        Map<String, String> parameters = new LinkedHashMap<>();
        // The LinkedHashMap keeps this row order, which fixes the order of query parameters and
        // WHERE terms. For example, venueIds [a, b] becomes "a,b" and floor 2.0 becomes "2.0";
        // null entries are left out.
        String[][] values = {{"alias", alias}, {"name", name}, {"venueId", venueId},
                {"venueIds", venueIds != null ? String.join(",", venueIds) : null}, {"universeId", universeId},
                {"organizationId", organizationId}, {"floor", floor != null ? floor.toString() : null}};
        for (String[] value : values) {
            if (value[1] != null) {
                parameters.put(value[0], value[1]);
            }
        }
        return parameters;
    }

    /**
     * Each setter overwrites the earlier value, and passing null unsets it. build() copies the
     * current values into a new filter, so the builder can go on to make more filters without
     * changing ones already built.
     */
    public static class Builder {
        private String alias;
        private String name;
        private String venueId;
        private List<String> venueIds;
        private String universeId;
        private String organizationId;
        private Double floor;

        public Builder alias(String alias) {
            this.alias = alias;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder venueId(String venueId) {
            this.venueId = venueId;
            return this;
        }

        /** Any of these venues, sent as one comma-separated value. */
        public Builder venueIds(List<String> venueIds) {
            this.venueIds = venueIds;
            return this;
        }

        public Builder universeId(String universeId) {
            this.universeId = universeId;
            return this;
        }

        public Builder organizationId(String organizationId) {
            this.organizationId = organizationId;
            return this;
        }

        public Builder floor(Double floor) {
            this.floor = floor;
            return this;
        }

        public ApiFilter build() {
            return new ApiFilter(this);
        }
    }
}
