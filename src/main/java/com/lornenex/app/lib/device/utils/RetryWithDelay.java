/*
 * Plugs into RxJava's retryWhen. Each upstream error is mapped to a timer of delayMillis, and the
 * timer's emission tells retryWhen to resubscribe. Once more than maxRetries errors have been
 * counted, the original error is emitted instead, which ends the retrying.
 */
package com.lornenex.app.lib.device.utils;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.functions.Function;

import java.util.concurrent.TimeUnit;

public class RetryWithDelay implements Function<Observable<Throwable>, ObservableSource<?>> {
    private final int maxRetries;
    private final int delayMillis;
    /**
     * Counts errors across every use of this instance; nothing in this class resets it.
     */
    private int retryCount;

    public RetryWithDelay(int maxRetries, int delayMillis) {
        this.maxRetries = maxRetries;
        this.delayMillis = delayMillis;
    }

    @Override
    public ObservableSource<?> apply(Observable<Throwable> observable) throws Throwable {
        return observable.flatMap(throwable -> {
            // Example with maxRetries 3: errors one to three each wait delayMillis and then retry,
            // and the fourth error is passed downstream. With maxRetries 0, the first error is
            // passed on at once.
            if (++retryCount <= maxRetries) {
                return Observable.timer(delayMillis, TimeUnit.MILLISECONDS);
            } else {
                return Observable.error(throwable);
            }
        });
    }
}
