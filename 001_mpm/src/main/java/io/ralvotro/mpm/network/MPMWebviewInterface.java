/*
 * Tracks network requests made by WebViews and hands finished ones to the collector. The static
 * requestSet holds each client's pending requests, keyed first by System.identityHashCode of the
 * WebViewClient and then by URL string. urlStart adds an entry with a start time. urlEnd fills in
 * the end time and status, passes the entry to saveNetwork and removes it; it is reached from the
 * client callbacks, from receivedError, or from the injected script through the JavaScript bridge.
 * onPageStarted drops a client's whole pending map, and the seven-argument saveNetwork records a
 * request directly without touching requestSet. requestHttp fetches a page itself on a background
 * thread and loads the HTML into the WebView.
 */
package io.ralvotro.mpm.network;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.ralvotro.core.CoreContext;
import io.ralvotro.core.dump.HttpResponseData;
import io.ralvotro.core.http.HttpData;
import io.ralvotro.core.util.LogOption;
import io.ralvotro.core.util.Logger;
import io.ralvotro.mpm.collector.CollectorManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class MPMWebviewInterface {


    /**
     * Used only as the Message.what tag that marks a fetched-page message in requestHttp; the
     * handler ignores messages carrying any other code.
     */
    private static int response = 200;
    /**
     * Outer key is a client's identity hash and inner key is the exact URL string, so an end
     * matches a start only when both strings are identical. The HashMap is not thread-safe by
     * itself; the methods that touch it (onPageStarted, urlStart, the int-keyed urlEnd, clearMap)
     * are all static synchronized.
     */
    private static HashMap<Integer, Map<String, HttpData>> requestSet = new HashMap<Integer, Map<String, HttpData>>();

    /**
     * The injected script wraps XMLHttpRequest open/send and calls ImqaBridge.urlEnd when
     * readyState reaches 4. The client's identity hash is written into the script text, so reports
     * go to the client the script was built for. The request URL is sent resolved against the page,
     * and the end time sent is the request finish time.
     */
    @SuppressLint("NewApi")
    public static String loadEndJavascript(final WebViewClient client, final WebView view, String url) {

        // Hooks XMLHttpRequest so every finished request is reported through the ImqaBridge interface
        String infoScript = "javascript: console.log('IMQAMpmAgent javascript init');" +
                " console.log(new Date());" +
                " var getLocationData = function() {" +


                "     var locationInfo = {" +
                "         pathname : window.location.pathname,"+
                "         host : window.location.host,"+
                "         protocol : window.location.protocol.split(':')[0]," +

                "         startTime : window.performance.timing.navigationStart,"+
                "         endTime : window.performance.timing.loadEventEnd,"+
                "         takeTime : window.performance.timing.loadEventEnd - window.performance.timing.navigationStart,"+
                "         domainLookupTime : window.performance.timing.domainLookupEnd - window.performance.timing.domainLookupStart,"+
                "         domTime : window.performance.timing.domComplete - window.performance.timing.domLoading,"+
                "         responseTime : window.performance.timing.responseEnd - window.performance.timing.responseStart"+
                "     };" +

                "     return locationInfo;" +
                " };" +

                " var getHttpData = function() {" +

                "     var originOpen = XMLHttpRequest.prototype.open; "+

                "     var originSend = XMLHttpRequest.prototype.send; "+

                "     XMLHttpRequest.prototype.open = function(method, url, async, o, r) {"+
                "          this._method = method;"+
                "          this._url = url;"+
                "          originOpen.call(this, method, url, async, o, r);"+
                "     };"+

                "     XMLHttpRequest.prototype.send = function(post) {"+
                "         function getHttpTime() {"+
                "             if (4 == self.readyState) {"+
                "                 var locationInfo = getLocationData();"+
                "                 console.log(locationInfo.endTime);"+
                "                 var endTime = (new Date).getTime();"+
                "                 var loadTime = endTime - startTime;"+
                "                 var link = document.createElement('a');"+
                "                 link.href = url;"+
                "                 var httpInfo = {"+
                "                     method: method,"+
                "                     url: link.href,"+
                "                     latency: loadTime.toString(),"+
                "                     httpStatusCode: self.status.toString(),"+
                "                     responseDataSize: (self.responseType == '' || self.responseType == 'text') ? self.responseText.length : 0"+
                "                 };"+
                "                 ImqaBridge.urlEnd("+System.identityHashCode(client)+","+
                "                    locationInfo.protocol,"+
                "                    locationInfo.host,"+
                "                    httpInfo.url,"+
                "                    httpInfo.httpStatusCode,"+
                "                    endTime+'');"+
                "             }"+
                "         };"+
                "         var self = this;"+
                "         var method = this._method;"+
                "         var url = this._url;"+
                "         var startTime = (new Date).getTime();"+
                "         this.addEventListener('readystatechange', getHttpTime, !1);"+
                "         originSend.call(this, post);"+
                "     };"+
                " };"+
                " getHttpData();";

        // Loading a "javascript:" URL runs the script in the page now shown instead of navigating
        // away, so the hook lasts only until the next page load. Reports arrive only if an
        // instance of this class is exposed to the page under the name ImqaBridge.
        view.loadUrl(infoScript);
        return infoScript;
    }

    @JavascriptInterface
    public void urlEnd(String clientId, String protocol, String host, String pathname, String httpStatusCode, String endTime) throws MalformedURLException {
        urlEnd(Integer.valueOf(clientId), new URL(new URL(protocol + "://" + host + "/"), pathname).toString(), Integer.valueOf(httpStatusCode), Long.valueOf(endTime));
    }



    /**
     * A port after a colon in host is parsed, e.g. "example.com:8080" gives 8080. Without one the
     * port is 443 for https and 80 otherwise, and the host name is stored with any port still
     * attached.
     */
    @JavascriptInterface
    public void saveNetwork(String protocol, String method, String host, String pathname, String httpStatusCode, String startTime, String endTime) {
        String[] temp = host.split(":");
        int port = "https".equals(protocol) ? 443 : 80;
        if (temp.length > 1) {
            port = Integer.valueOf(temp[1]);
        }

        HttpData httpData = new HttpData();
        httpData.setMethod(method);
        httpData.setProtocol(protocol);
        httpData.setHostName(host);
        httpData.setPathName(pathname);
        httpData.setPort(port);
        httpData.setStatus(httpStatusCode);
        // Non-numeric time strings throw NumberFormatException before anything is saved. The times
        // are stored as given, whereas the other paths use epoch milliseconds from
        // System.currentTimeMillis.
        httpData.setStartTime(Long.valueOf(startTime));
        httpData.setEndTime(Long.valueOf(endTime));
        Logger.d(LogOption.Type.NETWORK,"Network Data",httpData.toString());
        // The argument type selects the private HttpData overload, which applies the same option
        // check as every other path.
        saveNetwork(httpData);

    }



    /**
     * Any request started on the previous page that never ended is discarded here and is never
     * reported.
     */
    public static synchronized void onPageStarted(WebViewClient client){
        requestSet.remove(System.identityHashCode(client));
    }

    /**
     * Delegates with the request's URL string and method, so the stored key is the same string
     * that urlEnd later receives for this request.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void urlStart(WebViewClient client, WebResourceRequest request) {
        Logger.d(LogOption.Type.NETWORK,"Webview Start Client ID", System.identityHashCode(client) + ", " + request.getUrl().toString());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            urlStart(client,request.getUrl().toString(),request.getMethod());
        }
    }

    /**
     * Records only when getBuildType() is false and getWebViewHttp() is true. The first start for
     * a URL wins: a repeat start while it is pending keeps the original start time. A load without
     * "://", such as about:blank or a data: page, is no network request and is not tracked.
     */
    public static synchronized void urlStart(WebViewClient client, String url, String method) {
        // Recording happens only with getBuildType() false and getWebViewHttp() true; the same
        // check guards urlEnd, receivedError, saveNetwork and requestHttp.
        if (!CoreContext.getInstance().getOption().getBuildType()&&CoreContext.getInstance().getOption().getWebViewHttp()) {
            // A fresh map is created when the client has none, but it is attached to requestSet
            // only once an entry is actually added.
            Map<String, HttpData> urlData = requestSet.get(System.identityHashCode(client));
            if (urlData == null) {
                urlData = new HashMap<String, HttpData>();
            }

            HttpData httpData = urlData.get(url);
            if (httpData == null && url.contains("://")) {
                httpData = parseName(url, method);
                httpData.setStartTime(System.currentTimeMillis());
                urlData.put(url, httpData);

                requestSet.remove(System.identityHashCode(client));
                // Putting the map back under the client's key is what attaches a newly created
                // map; for an existing map it puts back the same object.
                requestSet.put(System.identityHashCode(client), urlData);
            }
        }
    }

    /**
     * The end time is the device's current time at the moment of the call.
     */
    public static void urlEnd(WebViewClient client, String url, int status) {

        urlEnd(client, url, status, System.currentTimeMillis());
    }

    public static void urlEnd(WebViewClient client, String url, int status, long responseTime) {

        // Converts the client to the same identity-hash key that urlStart stored it under.
        urlEnd(System.identityHashCode(client), url, status, responseTime);

    }

    /**
     * Completes only a start that is still pending for this client and exact URL; an unknown URL
     * or client does nothing. For example, a start at 1000 followed by urlEnd(id, url, 404, 1250)
     * saves a record with start 1000, end 1250 and status "404".
     */
    public static synchronized void urlEnd(int clientId, String url, int status, long responseTime) {
        if (!CoreContext.getInstance().getOption().getBuildType()&&CoreContext.getInstance().getOption().getWebViewHttp()) {
            Logger.d("Webview End Client ID", clientId + ", " + url);
            Map<String, HttpData> urlData = requestSet.get(clientId);
            if (urlData != null) {
                Logger.d("RequestSet_size", "" + urlData.size());
                HttpData httpData = urlData.get(url);
                Logger.d("Before Network Data IS NULL", (httpData == null) + "");
                if (httpData != null) {
                    httpData.setEndTime(responseTime);
                    httpData.setStatus(status + "");
                    Logger.d("Network Data", httpData.toString());
                    saveNetwork(httpData);
                    // Removing the entry means each start is reported at most once, and the same
                    // URL can be timed again after its next urlStart.
                    urlData.remove(url);
                }
            }
        }
    }

    /**
     * The end time comes from the "Date" response header, matched in any letter case, and has
     * whole-second precision. If there is no such header, it is the device's current time. An
     * unparsable value makes the Date constructor throw IllegalArgumentException.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void receivedError(WebViewClient client, WebResourceRequest request, WebResourceResponse errorResponse) {
        if (!CoreContext.getInstance().getOption().getBuildType()&&CoreContext.getInstance().getOption().getWebViewHttp()) {
            request.getUrl().toString();
            Map<String, String> reqMap = request.getRequestHeaders();
            for (String key : reqMap.keySet()) {
                String val = reqMap.get(key);
                Logger.d("Webview Error request header", key + " : " + val);
            }

            // A value of 0 means no Date header was seen, which selects the fallback below.
            long endTime = 0;
            Map<String, String> resMap = errorResponse.getResponseHeaders();
            for (String key : resMap.keySet()) {
                String val = resMap.get(key);
                Logger.d("Webview Error response header", key + " : " + val);
                if (key.equalsIgnoreCase("Date")) {
                    endTime = new Date(val).getTime();
                    // After the first call the entry has been removed, so a further matching
                    // header finds nothing to end.
                    urlEnd(System.identityHashCode(client), request.getUrl().toString(), errorResponse.getStatusCode(), endTime);
                }
            }
            // Covers responses without a Date header: the request is ended at the current device
            // time.
            if (endTime == 0) {
                urlEnd(System.identityHashCode(client), request.getUrl().toString(), errorResponse.getStatusCode(), System.currentTimeMillis());
            }
        }
    }

    public static void receivedError(WebViewClient client, String url, int errorCode, String description) {
        parseErrorCode(errorCode, description);
        // This callback supplies an error code rather than an HTTP status, so the request is ended
        // with status 0 and the code itself is not stored.
        urlEnd(System.identityHashCode(client), url, 0, System.currentTimeMillis());
    }


    private static HttpData parseName(String url, String method) {
        int startIndex = url.indexOf("://");
        String protocol = url.substring(0, startIndex);
        int endIndex = url.indexOf("/", startIndex + 3);
        // A URL without a path has no slash after the host
        if (endIndex < 0) {
            endIndex = url.length();
        }
        String host = url.substring(startIndex + 3, endIndex);
        String pathname = url.substring(endIndex);

        if (pathname.equals("")) {
            pathname = "/";
        }

        HttpData httpData = new HttpData();
        httpData.setProtocol(protocol);
        httpData.setHostName(host);
        httpData.setPathName(pathname);
        httpData.setMethod(method);


        return httpData;
    }

    private static int parseErrorCode(int errorCode, String description) {

        return 0;
    }

    /**
     * Removes the same key that onPageStarted removes, with the same result.
     */
    private static synchronized void clearMap(WebViewClient client) {
        requestSet.get(System.identityHashCode(client));
        requestSet.remove(System.identityHashCode(client));

    }

    private static void saveNetwork(HttpData httpData) {
        if (!CoreContext.getInstance().getOption().getBuildType()&&CoreContext.getInstance().getOption().getWebViewHttp()) {

            // Wraps the record in HttpResponseData before handing it to the collector.
            CollectorManager.getInstance().collect(new HttpResponseData(httpData));


        }
    }

    /**
     * Fetches the URL on a new thread and loads the resulting HTML into the WebView, with the
     * page's final URL as base URL. The Handler is bound to the calling thread's Looper, so this
     * must be called on a thread that has one, normally the WebView's UI thread.
     */
    public static void requestHttp(final WebView view, final String url) {
        if (!CoreContext.getInstance().getOption().getBuildType()&&CoreContext.getInstance().getOption().getWebViewHttp()) {
            // The user agent is read on the calling thread and reused from the worker thread. Only
            // redirect-follow-up requests set it, because the first connection is opened without
            // it.
            final String userAgent = view.getSettings().getUserAgentString();


            Logger.d("IMQAMpmAgent Thread Name", Thread.currentThread().getName());

            // Runs on the calling thread's Looper, so loadDataWithBaseURL is called on that thread
            // rather than on the worker.
            final Handler handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    Logger.d("Handler Thread Name", Thread.currentThread().getName());

                    if (msg.what == MPMWebviewInterface.response) {
                        Logger.d("TEST", (String) msg.obj);

                        // API 15 and lower receive the charset through the encoding argument;
                        // newer versions receive it inside the MIME type string, with a null
                        // encoding.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            // The base URL is the connection's final URL after redirects, so
                            // relative links in the HTML resolve against the page that actually
                            // served it.
                            view.loadDataWithBaseURL(msg.getData().getString("url"), (String) msg.obj, "text/html", "UTF-8", null);
                        } else {
                            view.loadDataWithBaseURL(msg.getData().getString("url"), (String) msg.obj, "text/html; charset=UTF-8", null, null);
                        }
                    }


                    // Returning true marks every message as handled, including ones with a
                    // different what code.
                    return true;
                }
            });

            new Thread(new Runnable() {
                @Override
                public void run() {
                    Logger.d("Temp Thread Name", Thread.currentThread().getName());

                    boolean redirect = false;
                    // Counts redirect passes; the loop condition stops after the 20th.
                    int hops = 0;

                    try {

                        URL urlImpl = new URL(url);
                        HttpURLConnection connection = (HttpURLConnection) urlImpl.openConnection();
                        // HttpURLConnection does not follow redirects that change protocol (http
                        // to https), so the loop below handles 301, 302 and 303 itself, at most
                        // 20 hops, as HttpURLConnection itself allows.
                        connection.setInstanceFollowRedirects(true);
                        // Only the connect timeout is set, so reading keeps HttpURLConnection's
                        // default read timeout of 0, which never times out.
                        connection.setConnectTimeout(3000);

                        // Created once outside the loop, but redirect passes continue before
                        // reading, so only the final response body is collected.
                        StringBuilder htmlContent = new StringBuilder();

                        do {

                            Logger.d("HTML Header test", connection.getResponseMessage());
                            Logger.d("HTML Header test", connection.getResponseCode() + "");
                            Logger.d("HTML Header test", connection.getURL().toString());

                            int status = connection.getResponseCode();

                            // continue in a do-while re-tests redirect, which is true here, so the
                            // new connection is read on the next pass.
                            if (status == HttpURLConnection.HTTP_MOVED_TEMP
                                    || status == HttpURLConnection.HTTP_MOVED_PERM
                                    || status == HttpURLConnection.HTTP_SEE_OTHER) {
                                redirect = true;

                                // Referer carries the previous URL.
                                String oldUrl = connection.getURL().toString();

                                // Location may be relative; resolving it against the current URL
                                // gives the absolute next address.
                                String newUrl = connection.getHeaderField("Location");
                                String cookies = connection.getHeaderField("Set-Cookie");

                                connection.disconnect();
                                connection = (HttpURLConnection) new URL(connection.getURL(), newUrl).openConnection();
                                // Cookies set by the redirect response are sent to the next hop.
                                connection.setRequestProperty("Cookie", cookies);
                                connection.addRequestProperty("Accept-Language", "utf-8");
                                connection.addRequestProperty("User-Agent", userAgent);
                                connection.addRequestProperty("Referer", oldUrl);
                                continue;
                            }


                            InputStream is = null;

                            // An error status is read from the error stream, which is null when the
                            // error has no body; that reads as an empty page.
                            if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
                                redirect = false;
                                is = connection.getErrorStream();
                                if (is == null) {
                                    is = new ByteArrayInputStream(new byte[0]);
                                }
                            } else {
                                redirect = false;
                                is = connection.getInputStream();
                            }

                            connection.getResponseMessage();

                            BufferedReader br = null;
                            String encoding = null;

                            for (String key : connection.getHeaderFields().keySet()) {
                                Logger.d("HTTP Header List", key + " : " + connection.getHeaderField(key));
                                // Header keys can be null (the status line), hence the null check.
                                // The value is compared case-sensitively, so only an exact "gzip"
                                // turns on decompression.
                                if (key != null && key.toLowerCase().equals("content-encoding") && connection.getHeaderField(key).equals("gzip")) {
                                    encoding = connection.getHeaderField(key);
                                }
                            }

                            if (encoding != null && encoding.equals("gzip")) {
                                // The body is always decoded as UTF-8, whatever charset the
                                // response declares.
                                br = new BufferedReader(new InputStreamReader(new GZIPInputStream(is), "UTF-8"));
                            } else {
                                br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                            }

                            String line = null;

                            // readLine strips line terminators, so each line gets "\n" back.
                            try {
                                while ((line = br.readLine()) != null) {
                                    htmlContent.append(line).append('\n');
                                }
                            } finally {
                                // Closing in finally releases the stream and connection even when
                                // reading throws.
                                is.close();
                                connection.disconnect();
                            }

                            Logger.d("HTML TEST", htmlContent.toString());

                            // One message is sent per final response, after which redirect is false
                            // and the loop ends.
                            Message htmlMessage = new Message();
                            htmlMessage.what = MPMWebviewInterface.response;
                            htmlMessage.obj = htmlContent.toString();
                            // getURL gives the address that actually answered, which becomes the
                            // base URL in the handler.
                            htmlMessage.getData().putString("url", connection.getURL().toString());
                            // The message is delivered to the handler's thread, where the HTML is
                            // loaded.
                            handler.sendMessage(htmlMessage);

                        } while (redirect && ++hops < 20);

                    } catch (MalformedURLException e) {
                        // Any failure is only printed: no message is sent, so the WebView is left
                        // unchanged.
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }
}
