/*
 * Records the timing and status of requests made inside WebViews and passes finished ones to the
 * collector. Start and end notifications from a WebViewClient are keyed by the client's
 * System.identityHashCode in the static requestSet, then by the exact URL string. urlStart stores
 * an HttpData with a start time, and urlEnd completes it with end time and status, saves it and
 * drops the entry. urlEnd is reached from client callbacks, from the error callbacks, or from the
 * injected page script through the JavaScript-facing urlEnd. Each recording path returns early
 * when the build-type option is true or WebView HTTP tracking is off; requestHttp separately
 * fetches a page on a worker thread and shows its HTML in the view.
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
import io.ralvotro.mpm.collector.BehaviorFileManager;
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
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

@Deprecated
public class MPMWebviewInterface {
    /**
     * Pending requests: client identity hash, then full URL, then the record still waiting for its
     * end. It is only read or changed inside the class-level synchronized methods, so starts and
     * ends arriving on different threads do not interleave.
     */
    private static HashMap<Integer, Map<String, HttpData>> requestSet = new HashMap<>();
    /**
     * Used only as the Message.what tag that marks fetched HTML for the handler in requestHttp;
     * other message codes are ignored there.
     */
    private static int response = 200;

    /**
     * Injects the script into whatever document the view currently holds, so it only wraps XHRs of
     * that document and must be injected again after a new page loads. Reports reach the Java side
     * only if the view exposes an object under the bridge name used in the script that has the
     * urlEnd(String...) method.
     */
    @SuppressLint("NewApi")
    public static String  loadEndJavascript(final WebViewClient client , final WebView webView, final String url) {
        // Wraps XMLHttpRequest.open/send in the page. When a request reaches readyState 4, the
        // script calls ImqaBridge.urlEnd with this client's identity hash baked in as a number
        // literal. The six arguments match urlEnd(String...) below. The request URL is sent
        // resolved against the page, and the end time sent is the XHR finish time.
        String script = "javascript: " +
                "console.log('IMQAMpmAgent javascript init'); " +
                "console.log(new Date()); " +
                "var getLocationData = function() { " +
                "    var locationInfo = { " +
                "        pathname : window.location.pathname, " +
                "        host : window.location.host, " +
                "        protocol : window.location.protocol.split(':')[0], " +
                "        startTime : window.performance.timing.navigationStart, " +
                "        endTime : window.performance.timing.loadEventEnd, " +
                "        takeTime : window.performance.timing.loadEventEnd - window.performance.timing.navigationStart, " +
                "        domainLookupTime : window.performance.timing.domainLookupEnd - window.performance.timing.domainLookupStart, " +
                "        domTime : window.performance.timing.domComplete - window.performance.timing.domLoading, " +
                "        responseTime : window.performance.timing.responseEnd - window.performance.timing.responseStart " +
                "    }; " +
                "    return locationInfo; " +
                "}; " +
                "var getHttpData = function() { " +
                "    var originOpen = XMLHttpRequest.prototype.open; " +
                "    var originSend = XMLHttpRequest.prototype.send; " +
                "    XMLHttpRequest.prototype.open = function(method, url, async, o, r) { " +
                "         this._method = method; " +
                "         this._url = url; " +
                "         originOpen.call(this, method, url, async, o, r); " +
                "    }; " +
                "    XMLHttpRequest.prototype.send = function(post) { " +
                "        var self = this; " +
                "        var method = this._method; " +
                "        var url = this._url; " +
                "        var startTime = (new Date()).getTime(); " +
                "        function getHttpTime() { " +
                "            if (4 == self.readyState) { " +
                "                var locationInfo = getLocationData(); " +
                "                console.log(locationInfo.endTime); " +
                "                var endTime = (new Date()).getTime(); " +
                "                var loadTime = endTime - startTime; " +
                "                var link = document.createElement('a'); " +
                "                link.href = url; " +
                "                var httpInfo = { " +
                "                    method: method, " +
                "                    url: link.href, " +
                "                    latency: loadTime.toString(), " +
                "                    httpStatusCode: self.status.toString(), " +
                "                    responseDataSize: (self.responseType == '' || self.responseType == 'text') ? self.responseText.length : 0 " +
                "                }; " +
                "                ImqaBridge.urlEnd(" + System.identityHashCode(client) + ", " +
                "                   locationInfo.protocol, " +
                "                   locationInfo.host, " +
                "                   httpInfo.url, " +
                "                   httpInfo.httpStatusCode, " +
                "                   endTime+'');" +
                "            }" +
                "        }; " +
                "        this.addEventListener('readystatechange', getHttpTime, false); " +
                "        originSend.call(this, post); " +
                "    }; " +
                "}; " +
                "getHttpData();";

        // A "javascript:" URL runs the code in the current page instead of navigating away from
        // it.
        webView.loadUrl(script);

        return script;
    }

    /**
     * Entry point for the injected script; every argument arrives as a string and is parsed here,
     * so a non-numeric client id or status throws NumberFormatException back into the script call.
     */
    @JavascriptInterface
    public void urlEnd(String clientId, String protocol, String host, String pathname,  String httpStatusCode, String endTime) throws MalformedURLException {
        urlEnd(Integer.valueOf(clientId),new URL(new URL(protocol + "://" + host + "/"), pathname).toString(), Integer.valueOf(httpStatusCode), Long.valueOf(endTime));
    }

    /**
     * Builds a complete record from page-supplied values and saves it at once, without going
     * through requestSet, so no matching start is needed.
     */
    @JavascriptInterface
    public void saveNetwork(String protocol, String method, String host, String pathname, String httpStatusCode, String startTime, String endTime){
        // For a host like "a.com:8080" the port is 8080. Without an explicit port, 443 is used
        // for https and 80 otherwise. The host name is kept with its port suffix.
        String[] temp = host.split(":");
        int port = "https".equals(protocol) ? 443 : 80;

        if(temp.length > 1) {
            // A non-numeric port text throws NumberFormatException and nothing is saved.
            port = Integer.valueOf(temp[1]);
        }

        HttpData httpData = new HttpData();
        httpData.setMethod(method);
        httpData.setProtocol(protocol);
        httpData.setHostName(host);
        httpData.setPathName(pathname);
        httpData.setPort(port);
        httpData.setStatus(httpStatusCode);
        // Both times must be decimal millisecond strings; parsing happens before saving, so bad
        // input saves nothing.
        httpData.setStartTime(Long.valueOf(startTime));
        httpData.setEndTime(Long.valueOf(endTime));

        Logger.d("MPM", LogOption.Type.NETWORK,"Network Data", httpData.toString());

        saveNetwork(httpData);
    }

    /**
     * Forgets every pending request of this client, so starts from the previous page that never
     * ended are never reported.
     */
    public static synchronized void onPageStarted(WebViewClient client) {
        requestSet.remove(System.identityHashCode(client));
    }

    /**
     * Delegates only on API 21 and later, where WebResourceRequest provides the URL and method.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void urlStart(WebViewClient client, WebResourceRequest request) {
        Logger.d("MPM", LogOption.Type.NETWORK,"Webview Start Client ID", System.identityHashCode(client)+", "+request.getUrl().toString());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            urlStart(client, request.getUrl().toString(), request.getMethod());
    }

    /**
     * Only the first start of a URL is recorded; a repeated start while the same URL is still
     * pending keeps the original start time.
     */
    public static synchronized void urlStart(WebViewClient client, String url, String method) {
        if (CoreContext.getInstance().getOption().getBuildType() || !CoreContext.getInstance().getOption().getWebViewHttp())
            return;

        Map<String, HttpData> urlData = requestSet.get(System.identityHashCode(client));

        // A client seen for the first time gets a fresh map, which only becomes visible once it is
        // put back below.
        urlData = urlData == null ? new HashMap<>() : urlData;
        HttpData httpData = urlData.get(url);

        // A load without "://", such as about:blank or a data: page, is no network request and is
        // not tracked; parseName needs the "://".
        if(httpData == null && url.contains("://")) {
            httpData = parseName(url, method);
            httpData.setStartTime(System.currentTimeMillis());
            urlData.put(url, httpData);
            // Re-storing the map under the client's key is what publishes a newly created map; for
            // an existing one it puts back the same object.
            requestSet.remove(System.identityHashCode(client));
            requestSet.put(System.identityHashCode(client), urlData);
        }
    }

    /**
     * Ends the request at the device's current time.
     */
    public static void urlEnd(WebViewClient client, String url, int statusCode) {
        urlEnd(client, url, statusCode, System.currentTimeMillis());
    }

    /**
     * @param statusCode - http status code
     * @param url - url
     * @param endTime - last time of resource
     */
    public static void urlEnd(WebViewClient client, String url, int statusCode, long endTime){
       urlEnd(System.identityHashCode(client), url, statusCode, endTime);
    }

    /**
     * Matching is by exact URL string within the given client id. An end that has no recorded
     * start, or whose start was cleared by onPageStarted, is logged and dropped.
     */
    public static synchronized void urlEnd(int clientId, String url, int statusCode, long endTime){
        if (CoreContext.getInstance().getOption().getBuildType() || !CoreContext.getInstance().getOption().getWebViewHttp())
            return;

        Logger.d("MPM", LogOption.Type.NETWORK,"Webview End Client ID", clientId+", "+url);
        Map<String, HttpData> urlData = requestSet.get(clientId);

        if(urlData != null) {
            Logger.d("MPM", LogOption.Type.NETWORK,"RequestSet_size", urlData.size()+"");

            HttpData httpData = urlData.get(url);
            Logger.d("MPM", LogOption.Type.NETWORK,"Before Network Data IS NULL", (httpData == null)+"");

            if (httpData != null) {
                httpData.setEndTime(endTime);
                // The numeric status is stored as its decimal text, e.g. 404 becomes "404".
                httpData.setStatus(statusCode+"");

                Logger.d("MPM", LogOption.Type.NETWORK,"Network Data", httpData.toString());
                saveNetwork(httpData);
                // Removing the entry after saving makes a second end for the same URL find
                // nothing, so each start is saved at most once.
                urlData.remove(url);
            }
        }
    }

    /**
     * A response carrying a "Date" header, in any letter case, ends at the server's clock at
     * one-second resolution, and an unparsable value makes new Date(String) throw. Without one the
     * end time is the device's current time.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void receivedError(WebViewClient client, WebResourceRequest request, WebResourceResponse errorResponse){

        // Checked before reading headers so nothing is parsed or logged while tracking is off.
        if (CoreContext.getInstance().getOption().getBuildType() || !CoreContext.getInstance().getOption().getWebViewHttp())
            return;

        String url = request.getUrl().toString();
        Map<String, String> reqMap = request.getRequestHeaders();
        for (String key : reqMap.keySet()) {
            String val = reqMap.get(key);
            Logger.d("MPM", LogOption.Type.NETWORK,"Webview Error request header",key + " : " + val);
        }

        // 0 marks that no Date header ended the request yet.
        long endTime = 0;
        Map<String, String> resMap = errorResponse.getResponseHeaders();
        for (String key : resMap.keySet()) {
            String val = resMap.get(key);
            Logger.d("MPM", LogOption.Type.NETWORK,"Webview Error response header",key + " : " + val);

            if(key.equalsIgnoreCase("Date")) {
                endTime = (new Date(val)).getTime();

                // The first Date header ends and removes the record, so any later call for the
                // same URL finds nothing to update.
                urlEnd(System.identityHashCode(client), request.getUrl().toString(), errorResponse.getStatusCode(), endTime);
            }
        }
        // Fallback when the response has no Date header.
        if(endTime == 0)
            urlEnd(System.identityHashCode(client), request.getUrl().toString(), errorResponse.getStatusCode(), System.currentTimeMillis());
    }

    public static void receivedError(WebViewClient client, String url, int errorCode, String description) {
        errorCode = parseErrorCode(errorCode, description);

        // The record ends with status 0 at the device's current time; neither the error code nor
        // the description is stored in it.
        urlEnd(System.identityHashCode(client), url, 0, System.currentTimeMillis());
    }

    private static HttpData parseName(String url, String method) {
        int idx = url.indexOf("://");
        String protocol = url.substring(0, idx);

        int hostStart = idx + 3;
        idx = url.indexOf("/", hostStart);
        // A URL without a path ends the host at the end of the string
        if (idx == -1) idx = url.length();
        String hostname = url.substring(hostStart, idx);
        String pathname = url.substring(idx);

        if ( pathname.equals("")) pathname = "/";
        HttpData httpData = new HttpData();
        httpData.setProtocol(protocol);
        httpData.setHostName(hostname);
        httpData.setPathName(pathname);
        httpData.setMethod(method);

        return httpData;
    }

    private static int parseErrorCode(int error, String str) {
        return 0;
    }

    private static synchronized void clearMap(WebViewClient client) {
        Map<String, HttpData> urlData = requestSet.get(System.identityHashCode(client));

        if(urlData != null) {
            requestSet.remove(System.identityHashCode(client));
        }
    }

    /**
     * Tags the record with the current behavior's transaction id, when one has been recorded,
     * before handing it to the collector.
     */
    private static void saveNetwork(HttpData httpData) {

        // Checked again here because the JavaScript saveNetwork reaches this method without
        // passing any earlier check.
        if(CoreContext.getInstance().getOption().getBuildType() || ! CoreContext.getInstance().getOption().getWebViewHttp())
             return;

        HttpResponseData responseData = new HttpResponseData(httpData);
        // Without a current behavior the record is collected with no transaction id.
        if(BehaviorFileManager.getInstance().getCurrentBehavior() != null)
            responseData.setBehaviorTxId(BehaviorFileManager.getInstance().getCurrentBehavior().getBehaviorTxId());
        CollectorManager.getInstance().collect(responseData);
    }

    /**
     * Fetches the page on a worker thread and loads the resulting HTML into the view, with the
     * page's final URL as base URL. The Handler binds to the calling thread's Looper, so call this
     * from the UI thread; loadDataWithBaseURL must run there.
     */
    public static void requestHttp(final WebView view, String url) {
        if(CoreContext.getInstance().getOption().getBuildType() || ! CoreContext.getInstance().getOption().getWebViewHttp())
            return;

        // Read once on the calling thread and reused as the User-Agent of every redirect hop.
        String userAgent = view.getSettings().getUserAgentString();


        Logger.d("MPM", LogOption.Type.NETWORK, "IMQAMpmAgent Thread Name", Thread.currentThread().getName());

        // Created on the calling thread, so handleMessage runs there as well.
        final Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Logger.d("MPM", LogOption.Type.NETWORK, "Handler Thread Name", Thread.currentThread().getName());
                // Only messages tagged with the response code carry HTML; any other message is
                // accepted and ignored.
                if(msg.what == response) {
                    Logger.d("MPM", LogOption.Type.NETWORK, "TEST", (String)msg.obj);

                    // Up to API 15 the charset goes in the encoding argument; later versions get
                    // it inside the MIME type with a null encoding.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {  //15 = PreJellyBean (API16)
                        view.loadDataWithBaseURL(msg.getData().getString("url"), (String)msg.obj, "text/html", "UTF-8", null);
                    } else {
                        view.loadDataWithBaseURL(msg.getData().getString("url"), (String)msg.obj, "text/html; charset=UTF-8", null, null);
                    }
                }
                // Returning true marks each message as handled by this callback.
                return true;
            }
        });

        Thread tempThread = new Thread(new Runnable() {
            @Override
            public void run() {

                Logger.d("MPM", LogOption.Type.NETWORK, "Temp Thread Name", Thread.currentThread().getName());

                // Redirects are followed by hand because HttpURLConnection does not follow them
                // across http/https. This also lets cookies, User-Agent and Referer be carried to
                // the next hop. Only 301, 302 and 303 loop, at most 20 hops, as HttpURLConnection
                // itself allows.
                boolean redirect = false;
                int hops = 0;
                try {
                    URL urlImpl = new URL(url);
                    HttpURLConnection httpURLConnection = (HttpURLConnection) urlImpl.openConnection();
                    // Same-protocol redirects are followed inside the connection, so the loop
                    // below only sees the 3xx responses the connection does not follow itself.
                    httpURLConnection.setInstanceFollowRedirects(true);
                    // Only connecting is limited to 3 seconds; reading the body has no timeout set
                    // here.
                    httpURLConnection.setConnectTimeout(3000);

                    StringBuilder htmlContent = new StringBuilder();

                    // Each pass either follows one redirect or reads the final body. hops is
                    // incremented before the test, so at most 20 passes run; if the twentieth
                    // response is still a redirect the loop stops and no HTML is sent.
                    do {
                        // getResponseMessage makes the request on the first pass, before the
                        // status is read.
                        Logger.d("MPM", LogOption.Type.NETWORK, "HTML Header test", httpURLConnection.getResponseMessage());
                        Logger.d("MPM", LogOption.Type.NETWORK, "HTML Header test", httpURLConnection.getResponseCode()+"");
                        Logger.d("MPM", LogOption.Type.NETWORK, "HTML Header test", httpURLConnection.getURL().toString());

                        int status = httpURLConnection.getResponseCode();
                        if (status == HttpURLConnection.HTTP_MOVED_PERM
                                || status == HttpURLConnection.HTTP_MOVED_TEMP
                                || status == HttpURLConnection.HTTP_SEE_OTHER) {
                            redirect =  true;

                            String oldUrl = httpURLConnection.getURL().toString();
                            // Location may be relative; it is resolved against the current URL
                            // when the next connection is opened.
                            String newUrl = httpURLConnection.getHeaderField("Location");

                            // Only one Set-Cookie value is carried, and it is null when the
                            // response sets no cookie.
                            String cookies = httpURLConnection.getHeaderField("Set-Cookie");
                            httpURLConnection.disconnect();
                            httpURLConnection = (HttpURLConnection) new URL(httpURLConnection.getURL(), newUrl).openConnection();
                            httpURLConnection.setRequestProperty("Cookie", cookies);

                            httpURLConnection.addRequestProperty("Accept-Language", "utf-8");
                            httpURLConnection.addRequestProperty("User-Agent", userAgent);
                            httpURLConnection.addRequestProperty("Referer", oldUrl);
                        } else {
                            redirect = false;

                            InputStream iStream = null;

                            // An error status is read from the error stream, which is null when
                            // the error has no body; that reads as an empty page.
                            if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
                                iStream = httpURLConnection.getErrorStream();
                                if (iStream == null) iStream = new ByteArrayInputStream(new byte[0]);
                            } else {
                                iStream = httpURLConnection.getInputStream();
                            }

                            httpURLConnection.getResponseMessage();
                            String encoding = null;
                            BufferedReader bReader = null;

                            //Header Check
                            Map<String,List<String>> headers = httpURLConnection.getHeaderFields();
                            // getHeaderFields may contain a null key for the status line, which is
                            // why the key is null-checked before being lowered.
                            for (String key : headers.keySet()) {
                                Logger.d("MPM", LogOption.Type.NETWORK,"HTTP Header List", key + " : " + httpURLConnection.getHeaderField(key));

                                if (key != null && key.toLowerCase().equals("content-encoding")) {
                                    // Only the exact value "gzip" switches to decompression; any
                                    // other content encoding is read as plain bytes.
                                    if (httpURLConnection.getHeaderField(key).equals("gzip")) {
                                        encoding = httpURLConnection.getHeaderField(key);
                                    }
                                }
                            }

                            if(encoding != null && encoding.equals("gzip")) {
                                // The body is decoded as UTF-8 whatever charset the response
                                // declares.
                                bReader = new BufferedReader(new InputStreamReader(new GZIPInputStream(iStream), "UTF-8"));
                            } else {
                                bReader = new BufferedReader(new InputStreamReader(iStream,"UTF-8"));
                            }

                            String read = null;
                            // readLine strips line terminators, so each line gets "\n" back.
                            try {
                                while ((read = bReader.readLine()) != null) {
                                    htmlContent.append(read).append('\n');
                                }
                            } finally {
                                // Closing and disconnecting happen even when reading fails, and
                                // the exception then goes on to the outer catch.
                                iStream.close();
                                httpURLConnection.disconnect();
                            }

                            Logger.d("MPM", LogOption.Type.NETWORK,"HTML TEST", htmlContent.toString());

                            Message m = new Message();
                            m.what = response;
                            m.obj = htmlContent.toString();
                            // After redirects this is the URL of the last hop, used as the base
                            // URL for relative links in the loaded HTML.
                            m.getData().putString("url", httpURLConnection.getURL().toString());
                            // Sent to the handler so that loadDataWithBaseURL runs on the thread
                            // that called requestHttp.
                            handler.sendMessage(m);
                        }

                    } while (redirect && ++hops < 20);

                } catch (MalformedURLException e) {
                    // Any failure is only printed; no message is sent and the view keeps its
                    // current content.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        tempThread.start();

    }

}
