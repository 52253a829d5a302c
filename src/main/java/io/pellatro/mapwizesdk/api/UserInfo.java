package io.pellatro.mapwizesdk.api;

/**
 * The user that owns the api key.
 */
public class UserInfo {
    String email;

    public String getEmail() {
        return email;
    }
}
