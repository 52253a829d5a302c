/*
 * Holds the SDK's settings (API key, server URL, cache size, style URL and refresh interval),
 * built through Builder and kept in one process-wide instance that start sets and getInstance
 * returns. The private constructor copies the builder's values and resolves the server URL,
 * letting a scheme plus host override the full URL, then rejects anything OkHttp cannot parse. The
 * object is Parcelable over seven fields; the Context is not written, so a copy rebuilt from a
 * Parcel returns null from getContext.
 */
package io.pellatro.mapwizesdk.core;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import okhttp3.HttpUrl;

public class PellatroConfiguration implements Parcelable {

    /**
     * Returns null until start has been called.
     */
    public static PellatroConfiguration getInstance() {
        return instance;
    }


    // Only the first configuration passed in is kept
    public static void start(PellatroConfiguration pellatroConfiguration) {
        if (instance == null) {
            instance = pellatroConfiguration;
        }
    }

    public static class Builder {

        private Context context;
        private String apiKey;
        private String serverScheme = null;
        private String serverHost = null;
        private String serverUrl = "https://api.maps.example/";
        /**
         * Defaults to 50 * 1024 * 1024 = 52,428,800, and the refresh interval below to 30 * 1000 =
         * 30,000.
         */
        private int cacheSize = 50 * 1024 * 1024;
        private String styleUrl;
        private int refreshInterval = 30 * 1000;

        public Builder(Context context, String apiKey) {
            this.context = context;
            this.apiKey = apiKey;
            // The default style URL carries the API key as a query parameter; calling styleUrl
            // replaces the whole string.
            styleUrl = "https://outdoor.maps.example/styles/default/style.json?key=" + apiKey;
        }

        public PellatroConfiguration build() {
            return new PellatroConfiguration(this);
        }

        public Builder cacheSize(int cacheSize) {
            this.cacheSize = cacheSize;
            return this;
        }

        public Builder refreshInterval(int refreshInterval) {
            this.refreshInterval = refreshInterval;
            return this;
        }

        public Builder serverUrl(String serverUrl) {
            this.serverUrl = serverUrl;
            return this;
        }

        @Deprecated
        public Builder serverUrl(String scheme, String host, String path) {
            this.serverScheme = scheme;
            this.serverHost = host;
            return this;
        }

        public Builder serverUrl(String scheme, String host) {
            this.serverScheme = scheme;
            this.serverHost = host;
            return this;
        }

        public Builder styleUrl(String styleUrl) {
            this.styleUrl = styleUrl;
            return this;
        }
    }


    private static PellatroConfiguration instance;
    private Context context;
    private String apiKey;
    private String serverScheme;
    private String serverHost;
    private String serverUrl;
    private int cacheSize;
    private String styleUrl;
    private int refreshInterval;


    private PellatroConfiguration(Builder builder) {
        context = builder.context;
        apiKey = builder.apiKey;
        serverScheme = builder.serverScheme;
        serverHost = builder.serverHost;
        serverUrl = builder.serverUrl;
        if (builder.serverHost != null && builder.serverScheme != null) {
            HttpUrl url = new HttpUrl.Builder()
                    .scheme(builder.serverScheme)
                    .host(builder.serverHost)
                    .build();
            serverUrl = url.toString();
        }
        // A null URL, e.g. from serverUrl(null), or one HttpUrl.parse rejects makes build fail
        // with RuntimeException.
        if (serverUrl == null || HttpUrl.parse(serverUrl) == null) {
            throw new RuntimeException("Invalid server URL in PellatroConfiguration");
        }
        cacheSize = builder.cacheSize;
        styleUrl = builder.styleUrl;
        refreshInterval = builder.refreshInterval;
    }


    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other misaligns every later field. The context is not restored.
     */
    protected PellatroConfiguration(Parcel in) {
        apiKey = in.readString();
        serverScheme = in.readString();
        serverHost = in.readString();
        serverUrl = in.readString();
        cacheSize = in.readInt();
        styleUrl = in.readString();
        refreshInterval = in.readInt();
    }

    public static final Creator<PellatroConfiguration> CREATOR = new Creator<PellatroConfiguration>() {
        @Override
        public PellatroConfiguration createFromParcel(Parcel in) {
            return new PellatroConfiguration(in);
        }

        @Override
        public PellatroConfiguration[] newArray(int size) {
            return new PellatroConfiguration[size];
        }
    };

    public int getCacheSize() {
        return cacheSize;
    }

    public Context getContext() {
        return context;
    }

    public int getRefreshInterval() {
        return refreshInterval;
    }

    @Deprecated
    public String getServerHost() {
        return serverHost;
    }

    @Deprecated
    public String getServerApiPath() {
        // Returns a fixed string, not a stored value.
        return "deprecated";
    }

    @Deprecated
    public String getServerScheme() {
        return serverScheme;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getApiKey() {
        return apiKey;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getStyleUrl() {
        return styleUrl;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // This order must match the Parcel constructor's reads.
        parcel.writeString(apiKey);
        parcel.writeString(serverScheme);
        parcel.writeString(serverHost);
        parcel.writeString(serverUrl);
        parcel.writeInt(cacheSize);
        parcel.writeString(styleUrl);
        parcel.writeInt(refreshInterval);

    }
}
