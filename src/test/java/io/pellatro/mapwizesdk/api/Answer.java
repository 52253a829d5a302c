package io.pellatro.mapwizesdk.api;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** A callback of either kind that a test waits on. */
public class Answer<T> extends CompletableFuture<T> implements ApiCallback<T>, GeoJsonApiCallback<T> {

    /** What the call hands its callback, waiting at most ten seconds. */
    public static <T> T of(Consumer<Answer<T>> call) throws Exception {
        Answer<T> answer = new Answer<>();
        call.accept(answer);
        return answer.get(10, TimeUnit.SECONDS);
    }

    @Override
    public void onSuccess(T object) {
        complete(object);
    }

    @Override
    public void onFailure(Throwable throwable) {
        completeExceptionally(throwable);
    }
}
