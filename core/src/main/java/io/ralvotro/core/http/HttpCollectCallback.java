package io.ralvotro.core.http;

/**
 * Receives every HttpData handed to HttpCollector.
 */
public interface HttpCollectCallback {
    void call(HttpData httpData);
}
