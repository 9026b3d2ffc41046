/*
 * Routes each URL opened under this handler's protocol to an MPMHttpURLConnection, logging the URL
 * first, and gives the default port for http or https.
 */
package io.ralvotro.mpm;

import io.ralvotro.core.util.Logger;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class MPMURLStreamHandler extends URLStreamHandler {
    private String protocol = "";

    public MPMURLStreamHandler(String protocol) {
        this.protocol = protocol;
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {

        Logger.d("URL INFO", url.toString());

        return new MPMHttpURLConnection(url);
    }

    @Override
    protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
        // A null proxy defers to the one-argument overload, so the URL is logged once either way.
        if (proxy == null) {
            return openConnection(url);
        } else {
            Logger.d("URL INFO", url.toString());
            return new MPMHttpURLConnection(url, proxy);
        }
    }

    @Override
    protected int getDefaultPort() {
        if (protocol.equals("http")) {
            return 80;
        } else if (protocol.equals("https")) {
            return 443;
        } else {
            // Any other protocol, such as "ftp", fails here rather than returning a port.
            throw new AssertionError();
        }
    }
}
