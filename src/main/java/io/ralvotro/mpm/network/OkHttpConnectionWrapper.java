/*
 * Adds an MPMInterceptor to the caller's OkHttp builder as a network interceptor and returns that
 * same builder.
 */
package io.ralvotro.mpm.network;

import okhttp3.OkHttpClient;

public class OkHttpConnectionWrapper {

    public static OkHttpClient.Builder wrap(OkHttpClient.Builder builder) {
        builder.addNetworkInterceptor(new MPMInterceptor());

        return builder;
    }
}
