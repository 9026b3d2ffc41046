package io.ralvotro.core.crash.webview;

/**
 * Receives what a WebView's JavaScript bridge reports, e.g. an error from the page.
 */
public interface IMQAWebviewBridgeInterface<T> {

    void action(T data);
}
