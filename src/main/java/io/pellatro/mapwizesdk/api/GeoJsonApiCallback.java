package io.pellatro.mapwizesdk.api;

/**
 * Receives a map document from MapDataSource, on the HTTP client's thread. A refresh answers null
 * when the document has not changed.
 */
public interface GeoJsonApiCallback<T> {
    void onSuccess(T object);

    void onFailure(Throwable throwable);
}
