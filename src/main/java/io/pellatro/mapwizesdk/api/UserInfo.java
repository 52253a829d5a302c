package io.pellatro.mapwizesdk.api;

/**
 * The user that owns the api key.
 */
public class UserInfo {
    String id;
    String email;

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }
}
