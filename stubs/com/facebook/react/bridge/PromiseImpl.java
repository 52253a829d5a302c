/*
 * Stand-in for the React Native host (not the real react-android): the JavaScript side of a promise handed to a
 * native method: it keeps the first outcome, counts every settlement and lets the host wait.
 */
package com.facebook.react.bridge;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class PromiseImpl implements Promise {
    private final CountDownLatch settled = new CountDownLatch(1);
    private final AtomicInteger settleCount = new AtomicInteger();
    private volatile Object value;
    private volatile Throwable error;

    @Override
    public void resolve(Object value) {
        settle(value, null);
    }

    @Override
    public void reject(Throwable throwable) {
        settle(null, throwable);
    }

    @Override
    public void reject(String code, Throwable throwable) {
        settle(null, throwable);
    }

    private synchronized void settle(Object value, Throwable error) {
        if (settleCount.getAndIncrement() == 0) {
            this.value = value;
            this.error = error;
            settled.countDown();
        }
    }

    /** Host side: waits for the promise to settle; throws IllegalStateException when it does not. */
    public PromiseImpl await(long timeoutMillis) throws InterruptedException {
        if (!settled.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
            throw new IllegalStateException("Promise not settled after " + timeoutMillis + " ms");
        }
        return this;
    }

    /** What the promise resolved with, null when rejected. */
    public Object getValue() {
        return value;
    }

    /** What the promise was rejected with, null when resolved. */
    public Throwable getError() {
        return error;
    }

    public int getSettleCount() {
        return settleCount.get();
    }
}
