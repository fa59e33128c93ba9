package com.lordenor.lib.net;

import java.io.IOException;

import retrofit2.Callback;
import retrofit2.Response;

/**
 * A request whose asynchronous callback runs on the adapter's executor.
 */
public interface ApiCall<R> {
    Response<R> execute() throws IOException;

    void enqueue(Callback<R> callback);

    void cancel();
}
