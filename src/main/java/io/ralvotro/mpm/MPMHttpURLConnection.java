/*
 * Wraps a platform HttpURLConnection and records one HttpData per connection for HttpCollector.
 * Every setter and getter passes straight to the platform connection. Only connect and
 * getOutputStream set the start time. The first response-side call (status, message, headers or
 * input stream) goes through responded. That call waits for the response head and builds the
 * record from this object's URL, the request method and the status code. It then drops the record
 * if the URL is blacklisted and sends it to HttpCollector otherwise.
 */
package io.ralvotro.mpm;

import io.ralvotro.core.CoreContext;
import io.ralvotro.core.http.HttpCollector;
import io.ralvotro.core.http.HttpData;
import io.ralvotro.core.util.LogOption;
import io.ralvotro.core.util.Logger;
import io.ralvotro.mpm.network.NetworkOption;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * HttpURLConnection handed out by MPMURLStreamHandler. Every call goes to the platform's own
 * connection for the same URL, and the first time the response is asked for, the exchange is
 * collected as one HttpData timed from the start of the connection to the response head.
 */
public class MPMHttpURLConnection extends HttpURLConnection {
    /**
     * The platform connection holds all request and response state; this object's inherited url
     * field is used only to fill in the record.
     */
    private final HttpURLConnection connection;
    /**
     * Zero means no call has started the exchange yet; only the first of connect, getOutputStream
     * or responded sets it.
     */
    private long startTime;
    /**
     * Set only after a status code was read, so a failed attempt leaves it false and a later
     * response call tries again.
     */
    private boolean collected;

    public MPMHttpURLConnection(URL url) throws IOException {
        super(url);
        // The connection is opened on the URL rebuilt by platformURL, not on this object's own
        // URL.
        connection = (HttpURLConnection) platformURL(url).openConnection();
    }

    public MPMHttpURLConnection(URL url, Proxy proxy) throws IOException {
        super(url);
        connection = (HttpURLConnection) platformURL(url).openConnection(proxy);
    }

    /**
     * The same URL with the default stream handler of its protocol.
     */
    private static URL platformURL(URL url) throws IOException {
        // getFile keeps the path and query but not the fragment, and a port of -1 stays -1, so the
        // protocol's default port still applies.
        return new URL(url.getProtocol(), url.getHost(), url.getPort(), url.getFile());
    }

    private void started() {
        // Example: connect at t=1000 and getResponseCode at t=1250 give a start of 1000, because
        // the second call sees startTime already set.
        if (startTime == 0) startTime = System.currentTimeMillis();
    }

    /**
     * Waits for the response head as the caller's own call would, and collects the exchange once.
     * A connection that fails records nothing; the caller's call then throws as usual.
     */
    private void responded() {
        if (collected) return;
        started();
        String method = connection.getRequestMethod();
        int code;
        try {
            // Blocks until the response head arrives. If it fails, nothing is recorded and
            // collected stays false; the caller's own delegated call right after then meets the
            // failure itself.
            code = connection.getResponseCode();
        } catch (IOException e) {
            return;
        }
        collected = true;

        HttpData data = new HttpData();
        data.setProtocol(url.getProtocol());
        data.setHostName(url.getHost());
        data.setPort(url.getPort() != -1 ? url.getPort() : ("https".equals(url.getProtocol()) ? 443 : 80));
        data.setMethod(method);
        data.setPathName(url.getPath().isEmpty() ? "/" : url.getPath());
        // The query is stored only when NetworkOption allows it; a URL without a query gives null.
        if (NetworkOption.getParam()) data.setParams(url.getQuery());
        data.setStatus(String.valueOf(code));
        data.setStartTime(startTime);
        // The end time marks when the response head arrived, so reading the body is not included.
        data.setEndTime(System.currentTimeMillis());

        CoreContext coreContext = CoreContext.getInstance();
        // The blacklist applies only once the core is initialized with an option; before that
        // every exchange is collected. Matching uses the full URL string, query included.
        if (coreContext.isInit() && coreContext.getOption() != null
                && coreContext.getOption().getURLBlacklist().isFilteredURL(url.toString())) {
            Logger.d("MPM", LogOption.Type.NETWORK, "MPMHttpURLConnection", "Filtered : " + data);
            return;
        }
        Logger.d("MPM", LogOption.Type.NETWORK, "MPMHttpURLConnection", "Collect : " + data);
        HttpCollector.collect(data);
    }

    @Override
    public void connect() throws IOException {
        started();
        connection.connect();
    }

    @Override
    public void disconnect() {
        connection.disconnect();
    }

    @Override
    public boolean usingProxy() {
        return connection.usingProxy();
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        connection.setRequestMethod(method);
    }

    @Override
    public String getRequestMethod() {
        return connection.getRequestMethod();
    }

    @Override
    public void setRequestProperty(String key, String value) {
        connection.setRequestProperty(key, value);
    }

    @Override
    public void addRequestProperty(String key, String value) {
        connection.addRequestProperty(key, value);
    }

    @Override
    public String getRequestProperty(String key) {
        return connection.getRequestProperty(key);
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        return connection.getRequestProperties();
    }

    @Override
    public void setConnectTimeout(int timeout) {
        connection.setConnectTimeout(timeout);
    }

    @Override
    public int getConnectTimeout() {
        return connection.getConnectTimeout();
    }

    @Override
    public void setReadTimeout(int timeout) {
        connection.setReadTimeout(timeout);
    }

    @Override
    public int getReadTimeout() {
        return connection.getReadTimeout();
    }

    @Override
    public void setDoInput(boolean doInput) {
        connection.setDoInput(doInput);
    }

    @Override
    public boolean getDoInput() {
        return connection.getDoInput();
    }

    @Override
    public void setDoOutput(boolean doOutput) {
        connection.setDoOutput(doOutput);
    }

    @Override
    public boolean getDoOutput() {
        return connection.getDoOutput();
    }

    @Override
    public void setUseCaches(boolean useCaches) {
        connection.setUseCaches(useCaches);
    }

    @Override
    public boolean getUseCaches() {
        return connection.getUseCaches();
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        connection.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public boolean getInstanceFollowRedirects() {
        return connection.getInstanceFollowRedirects();
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        connection.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setFixedLengthStreamingMode(long contentLength) {
        connection.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setChunkedStreamingMode(int chunkLength) {
        connection.setChunkedStreamingMode(chunkLength);
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // Writing a request body starts the exchange, so its timing begins here even if connect
        // was never called.
        started();
        return connection.getOutputStream();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Collection runs before the stream is handed back, so the record exists before the body
        // is read.
        responded();
        return connection.getInputStream();
    }

    @Override
    public InputStream getErrorStream() {
        // Unlike the other response getters, this one does not trigger collection.
        return connection.getErrorStream();
    }

    @Override
    public int getResponseCode() throws IOException {
        responded();
        return connection.getResponseCode();
    }

    @Override
    public String getResponseMessage() throws IOException {
        responded();
        return connection.getResponseMessage();
    }

    @Override
    public String getHeaderField(String name) {
        // Header lookups need the response head too, so each one first makes sure the exchange is
        // collected.
        responded();
        return connection.getHeaderField(name);
    }

    @Override
    public String getHeaderField(int n) {
        responded();
        return connection.getHeaderField(n);
    }

    @Override
    public String getHeaderFieldKey(int n) {
        responded();
        return connection.getHeaderFieldKey(n);
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        responded();
        return connection.getHeaderFields();
    }
}
