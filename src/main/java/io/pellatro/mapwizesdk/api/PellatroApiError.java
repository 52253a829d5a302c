package io.pellatro.mapwizesdk.api;

/**
 * An error status, from the server or built locally: 400 for a request that cannot be
 * serialized, 404 for an object that is not found.
 */
public class PellatroApiError extends Exception {
    private final int code;

    public PellatroApiError(int code, String message) {
        super(code + " " + message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
