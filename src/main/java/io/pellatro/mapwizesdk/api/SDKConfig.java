package io.pellatro.mapwizesdk.api;

public class SDKConfig {
    boolean whiteLabel;

    /** A white-label key shows no Pellatro logo. */
    public boolean isWhiteLabel() {
        return whiteLabel;
    }
}
