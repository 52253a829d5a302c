package io.pellatro.mapwizesdk.api;

import io.pellatro.mapwizesdk.core.PellatroConfiguration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Fetches the documents the map view draws from: the venues, a venue's metadata and a floor's
 * content, under the server url's "v1/map/". Each call takes two flags: force, to hand over the
 * document in any case, and refresh, to answer null when it is the same as last time (unless
 * forced). A first load therefore always gets a document.
 */
public class MapDataSource {
    private final PellatroConfiguration configuration;
    private final OkHttpClient httpClient;
    private final Map<String, String> lastDocuments = new ConcurrentHashMap<>();

    public MapDataSource(PellatroConfiguration configuration) {
        this.configuration = configuration;
        this.httpClient = PellatroApiFactory.buildHttpClient(configuration);
    }

    public void getVenuesGeojson(ApiFilter filter, boolean force, boolean refresh, GeoJsonApiCallback<VenuesResponse> callback) {
        HttpUrl.Builder url = url("v1/map/venues");
        if (filter != null) {
            filter.addQueryParameters(url);
        }
        fetch(url.build(), force, refresh, VenueResponseReader::parseVenuesResponse, callback);
    }

    public void getVenueMetadata(String venueId, boolean force, boolean refresh, GeoJsonApiCallback<VenueMetadataResponse> callback) {
        fetch(url("v1/map/venues/" + venueId + "/metadata").build(), force, refresh, VenueResponseReader::parseVenueMetadataResponse, callback);
    }

    public void getVenueContent(String venueId, String universeId, Double floor, boolean force, boolean refresh,
                                GeoJsonApiCallback<VenueContentResponse> callback) {
        HttpUrl url = url("v1/map/venues/" + venueId + "/content")
                .addQueryParameter("universeId", universeId)
                .addQueryParameter("floor", String.valueOf(floor))
                .build();
        fetch(url, force, refresh, VenueResponseReader::parseVenueContentResponse, callback);
    }

    private HttpUrl.Builder url(String path) {
        return HttpUrl.get(configuration.getServerUrl()).newBuilder()
                .addPathSegments(path)
                .addQueryParameter("api_key", configuration.getApiKey());
    }

    private <T> void fetch(HttpUrl url, boolean force, boolean refresh, ResponseCallback.BodyParser<T> parser, GeoJsonApiCallback<T> callback) {
        ApiCallback<T> result = new ApiCallback<T>() {
            @Override
            public void onSuccess(T document) {
                callback.onSuccess(document);
            }

            @Override
            public void onFailure(Throwable throwable) {
                callback.onFailure(throwable);
            }
        };
        httpClient.newCall(new Request.Builder().url(url).build()).enqueue(new ResponseCallback<>(result, body -> {
            String previous = lastDocuments.put(url.toString(), body);
            return refresh && !force && body.equals(previous) ? null : parser.parse(body);
        }));
    }
}
