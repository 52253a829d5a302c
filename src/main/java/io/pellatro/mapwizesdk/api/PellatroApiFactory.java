package io.pellatro.mapwizesdk.api;

import io.pellatro.mapwizesdk.core.PellatroConfiguration;

import java.util.Map;
import java.util.WeakHashMap;

import okhttp3.OkHttpClient;

/**
 * Hands out one API client per configuration, so every user of a configuration shares its HTTP
 * client.
 */
public class PellatroApiFactory {
    private static final Map<PellatroConfiguration, PellatroApi> apis = new WeakHashMap<>();

    public static synchronized PellatroApi getApi(PellatroConfiguration configuration) {
        PellatroApi api = apis.get(configuration);
        if (api == null) {
            api = new PellatroApiImpl(configuration);
            apis.put(configuration, api);
        }
        return api;
    }

    static OkHttpClient buildHttpClient(PellatroConfiguration configuration) {
        return new OkHttpClient();
    }
}
