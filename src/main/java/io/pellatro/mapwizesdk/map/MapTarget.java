/*
 * Resolves map options into ready objects. load copies the language, floor and venue filter at
 * once, starts a fetch for each id given and calls back a single time after all have answered.
 * Results land in the target's fields through answer, which stores the object on success and,
 * either way, counts the fetch as done.
 */
package io.pellatro.mapwizesdk.map;

import io.pellatro.mapwizesdk.api.ApiCallback;
import io.pellatro.mapwizesdk.api.ApiFilter;
import io.pellatro.mapwizesdk.api.PellatroApi;
import io.pellatro.mapwizesdk.api.Place;
import io.pellatro.mapwizesdk.api.Universe;
import io.pellatro.mapwizesdk.api.Venue;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * MapOptions resolved: the universe, place and venue they name fetched, and the venues they
 * restrict the map to as a filter.
 */
class MapTarget {
    interface Callback {
        void onLoaded(MapTarget mapTarget);
    }

    String language;
    Double floor;
    Universe universe;
    Place place;
    Venue venue;
    ApiFilter venuesFilter;

    /**
     * Calls back once every fetch has answered; an object that cannot be fetched stays null, so
     * the map still loads.
     */
    static void load(MapOptions options, PellatroApi api, Callback callback) {
        MapTarget target = new MapTarget();
        target.language = options.getLanguage();
        target.floor = options.getFloor();
        target.venuesFilter = new ApiFilter.Builder()
                .venueIds(options.getRestrictContentToVenueIds())
                .organizationId(options.getRestrictContentToOrganizationId())
                .build();
        // The count starts at 1 so the callback cannot fire while fetches are still being started,
        // even if one answers at once; the final done.run releases that hold. With universe and
        // venue ids, the count climbs to 3 and needs three decrements: two answers and the final
        // run, in any order. decrementAndGet lets exactly one caller see zero.
        AtomicInteger pending = new AtomicInteger(1);
        Runnable done = () -> {
            if (pending.decrementAndGet() == 0) {
                callback.onLoaded(target);
            }
        };
        if (options.getUniverseId() != null) {
            pending.incrementAndGet();
            api.getUniverse(options.getUniverseId(), answer(universe -> target.universe = universe, done));
        }
        if (options.getCenterOnPlaceId() != null) {
            pending.incrementAndGet();
            api.getPlace(options.getCenterOnPlaceId(), answer(place -> target.place = place, done));
        }
        if (options.getCenterOnVenueId() != null) {
            pending.incrementAndGet();
            api.getVenue(options.getCenterOnVenueId(), answer(venue -> target.venue = venue, done));
        }
        done.run();
    }

    private static <T> ApiCallback<T> answer(java.util.function.Consumer<T> keep, Runnable done) {
        return new ApiCallback<T>() {
            @Override
            public void onSuccess(T object) {
                keep.accept(object);
                done.run();
            }

            @Override
            public void onFailure(Throwable throwable) {
                done.run();
            }
        };
    }
}
