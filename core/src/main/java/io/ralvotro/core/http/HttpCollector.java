package io.ralvotro.core.http;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each finished HTTP record to every registered callback. Interceptors on any thread may
 * collect while callbacks are added.
 */
public class HttpCollector {
    private static final List<HttpCollectCallback> callbacks = new CopyOnWriteArrayList<HttpCollectCallback>();

    public static void addCallback(HttpCollectCallback callback) {
        callbacks.add(callback);
    }

    public static void collect(HttpData httpData) {
        for (HttpCollectCallback callback : callbacks) {
            callback.call(httpData);
        }
    }
}
