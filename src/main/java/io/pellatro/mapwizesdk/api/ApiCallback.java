package io.pellatro.mapwizesdk.api;

/**
 * Receives the result of an asynchronous API call, on the HTTP client's thread.
 */
public interface ApiCallback<T> {
    void onSuccess(T object);

    void onFailure(Throwable throwable);
}
