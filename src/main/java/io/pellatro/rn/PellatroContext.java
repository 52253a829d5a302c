/*
 * Holds the settings one JavaScript session was opened with. Every field is final, so a different
 * key, venue or language means building a new context. The map converter is created once for the
 * session language, while the API client is asked for from the configuration each time.
 */
package io.pellatro.rn;

import io.pellatro.mapwizesdk.api.PellatroApi;
import io.pellatro.mapwizesdk.api.PellatroApiFactory;
import io.pellatro.mapwizesdk.core.PellatroConfiguration;

/**
 * A session JavaScript opened: its ids, language and SDK configuration, with the API client of
 * that configuration and the map converter of that language.
 */
class PellatroContext {
    private final String apiKey;
    private final String venueId;
    private final String organizationId;
    private final String universeId;
    private final String markerUrl;
    private final String language;
    private final PellatroConfiguration configuration;
    /**
     * Built in the constructor for the session language and kept for the whole life of the
     * context.
     */
    private final RNMapUtil mapUtil;

    PellatroContext(String apiKey, String venueId, String organizationId, String universeId, String markerUrl, String language,
                    PellatroConfiguration configuration) {
        this.apiKey = apiKey;
        this.venueId = venueId;
        this.organizationId = organizationId;
        this.universeId = universeId;
        this.markerUrl = markerUrl;
        this.language = language;
        this.configuration = configuration;
        this.mapUtil = new RNMapUtil(language);
    }

    String getApiKey() {
        return apiKey;
    }

    String getVenueId() {
        return venueId;
    }

    String getOrganizationId() {
        return organizationId;
    }

    String getUniverseId() {
        return universeId;
    }

    String getMarkerUrl() {
        return markerUrl;
    }

    String getLanguage() {
        return language;
    }

    PellatroConfiguration getConfiguration() {
        return configuration;
    }

    PellatroApi getApi() {
        // Asks the factory on every call instead of storing a client.
        return PellatroApiFactory.getApi(configuration);
    }

    RNMapUtil getMapUtil() {
        return mapUtil;
    }
}
