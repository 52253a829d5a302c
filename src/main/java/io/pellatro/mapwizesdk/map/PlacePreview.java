/*
 * Holds a light copy of a place (id, title, subtitle, icon link and a default camera center and
 * zoom) that can serve as a direction endpoint and can later fetch the full Place. It is built
 * either from raw values or from a full Place in a given locale. Routing and fetching use only the
 * id. getFullObjectAsync asks the API for the place by id and hands the result or the error to the
 * callback on the main thread.
 */
package io.pellatro.mapwizesdk.map;

import android.os.Handler;
import android.os.Looper;

import io.pellatro.mapwizesdk.api.ApiCallback;
import io.pellatro.mapwizesdk.api.DirectionPoint;
import io.pellatro.mapwizesdk.api.DirectionPointWrapper;
import io.pellatro.mapwizesdk.api.LatLngFloor;
import io.pellatro.mapwizesdk.api.PellatroApi;
import io.pellatro.mapwizesdk.api.Place;

public class PlacePreview implements DirectionPoint {

    private String id;
    private String title;
    private String subtitle;
    private String iconUrl;
    private LatLngFloor defaultCenter;
    private Double defaultZoom;

    /**
     * Kept so getFullObjectAsync can fetch the full place; the preview's own fields are never
     * refreshed from it.
     */
    private PellatroApi pellatroApi;

    public LatLngFloor getDefaultCenter() {
        return defaultCenter;
    }

    public Double getDefaultZoom() {
        return defaultZoom;
    }

    PlacePreview(String id, String title, String subtitle, String iconUrl, LatLngFloor defaultCenter, Double defaultZoom, PellatroApi pellatroApi) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.iconUrl = iconUrl;
        this.defaultCenter = defaultCenter;
        this.defaultZoom = defaultZoom;

        this.pellatroApi = pellatroApi;
    }

    /**
     * Reads title and subtitle from the translation for locale, sets the default center to the
     * place's marker coordinate on its floor, and always uses a default zoom of 18.0 on this path.
     */
    PlacePreview(Place place, String locale, PellatroApi pellatroApi) {
        this.id = place.getId();
        this.title = place.getTranslation(locale).getTitle();
        this.subtitle = place.getTranslation(locale).getSubtitle();
        this.iconUrl = place.getIconUrl();
        this.defaultCenter = new LatLngFloor(place.getMarkerCoordinate().getLatitude(), place.getMarkerCoordinate().getLongitude(), place.getFloor());
        this.defaultZoom = 18.0;
        this.pellatroApi = pellatroApi;
    }

    public void getFullObjectAsync(PreviewCallback<Place> callback) {
        pellatroApi.getPlace(id, new ApiCallback<Place>() {
            @Override
            public void onSuccess(Place object) {
                // Both outcomes are posted to a Handler on the main looper, so the callback runs
                // on the UI thread whatever thread the API answers on, and only after this method
                // has returned.
                new Handler(Looper.getMainLooper()).post(() -> notifySuccess(callback, object));
            }

            @Override
            public void onFailure(Throwable t) {
                new Handler(Looper.getMainLooper()).post(() -> notifyError(callback, t));
            }

            private void notifyError(PreviewCallback callback, Throwable t) {
                callback.error(t);
            }

            private void notifySuccess(PreviewCallback callback, Place place) {
                callback.getObjectAsync(place);
            }
        });
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getId() {
        return id;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toJSONString() {
        return null;
    }

    @Override
    public DirectionPointWrapper toDirectionWrapper() {
        // Builds the route point from the place id alone; title, icon and default center play no
        // part in the wrapper.
        return new DirectionPointWrapper.Builder()
                .placeId(id)
                .build();
    }
}
