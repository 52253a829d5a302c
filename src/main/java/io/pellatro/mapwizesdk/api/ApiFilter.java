package io.pellatro.mapwizesdk.api;

import okhttp3.HttpUrl;

/**
 * Narrows a list request: each value set must match, and the server applies them all.
 */
public class ApiFilter {
    private final String alias;
    private final String name;
    private final String venueId;
    private final String universeId;
    private final String organizationId;
    private final Double floor;

    private ApiFilter(Builder builder) {
        alias = builder.alias;
        name = builder.name;
        venueId = builder.venueId;
        universeId = builder.universeId;
        organizationId = builder.organizationId;
        floor = builder.floor;
    }

    /**
     * Appends a query parameter of the same name for each value set.
     */
    void addQueryParameters(HttpUrl.Builder urlBuilder) {
        addQueryParameter(urlBuilder, "alias", alias);
        addQueryParameter(urlBuilder, "name", name);
        addQueryParameter(urlBuilder, "venueId", venueId);
        addQueryParameter(urlBuilder, "universeId", universeId);
        addQueryParameter(urlBuilder, "organizationId", organizationId);
        addQueryParameter(urlBuilder, "floor", floor != null ? floor.toString() : null);
    }

    private static void addQueryParameter(HttpUrl.Builder urlBuilder, String name, String value) {
        if (value != null) {
            urlBuilder.addQueryParameter(name, value);
        }
    }

    public static class Builder {
        private String alias;
        private String name;
        private String venueId;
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
