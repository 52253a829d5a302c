package io.pellatro.mapwizesdk.map;

/**
 * Receives the full object behind a preview, on the main thread.
 */
public interface PreviewCallback<T> {
    void getObjectAsync(T object);

    void error(Throwable throwable);
}
