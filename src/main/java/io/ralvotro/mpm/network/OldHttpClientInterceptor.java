/*
 * Times requests sent through a DefaultHttpClient by hooking its request and response
 * interceptors. The request side builds an HttpData with host, port, path, method and start time
 * and leaves it in the HttpContext under IMQA_ATTR; the response side reads it back from the same
 * context, so the two only pair up within one request execution. The response side adds protocol,
 * default port, status, end time and query, optionally attaches addon data, and passes complete
 * records to HttpCollector. With the HTTP addon option on, each request carries a JSON header
 * holding the current activity's render averages.
 */
package io.ralvotro.mpm.network;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpException;
import cz.msebera.android.httpclient.HttpHost;
import cz.msebera.android.httpclient.HttpRequest;
import cz.msebera.android.httpclient.HttpRequestInterceptor;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpResponseInterceptor;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.impl.client.RequestWrapper;
import cz.msebera.android.httpclient.protocol.HttpContext;

import io.ralvotro.core.CoreContext;
import io.ralvotro.core.dump.Resource.activity.ActivityStack;
import io.ralvotro.core.http.AddonData;
import io.ralvotro.core.http.AddonFinder;
import io.ralvotro.core.http.HttpCollector;
import io.ralvotro.core.http.HttpData;
import io.ralvotro.core.http.URLBlacklist;
import io.ralvotro.core.store.IMQADatabaseManager;
import io.ralvotro.core.util.LogOption;
import io.ralvotro.core.util.Logger;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class OldHttpClientInterceptor {
    /**
     * Context attribute key under which the request interceptor hands its HttpData to the response
     * interceptor.
     */
    public static String IMQA_ATTR = "imqa_attr";

    /**
     * Both interceptors are added on each call, so calling it twice on one client registers them
     * twice.
     */
    public static void setIMQAInterceptor(DefaultHttpClient httpClient){
        httpClient.addRequestInterceptor(new HttpRequestInterceptor(){
            public void process(HttpRequest httpRequest, HttpContext httpContext) throws HttpException, IOException {
                // The request must carry a Host header. "a.com:8443" gives the host "a.com" and
                // port 8443; without a port the response side picks it.
                Header headerInfo = httpRequest.getFirstHeader("Host");
                String httphost = headerInfo.getValue();
                String[] host = httphost.split(":");
                String hostName = host[0];

                URLBlacklist urlBlacklist = CoreContext.getInstance().getOption().getURLBlacklist();
                Logger.d("MPM", LogOption.Type.NETWORK, "[Network filter]", "Called IMQAInterceptor");
                String filteredURL = httphost + httpRequest.getRequestLine().getUri();

                // The blacklist is checked against the Host header (host and port) plus the full
                // URI, including the query. A filtered request stores no attribute, so its response
                // is skipped too.
                if(filteredURL.equals("") || urlBlacklist.isFilteredURL(filteredURL)){
                    Logger.d("MPM", LogOption.Type.NETWORK, "[Network filter]", "Filtered");
                    return;
                }
                HttpData httpData = new HttpData();
                httpData.setHostName(hostName);
                // A non-numeric port after ":" makes parseInt throw from the interceptor.
                if (host.length > 1) httpData.setPort(Integer.parseInt(host[1]));
                // The query is cut off the stored path: "/a/b?x=1" becomes "/a/b"; the response
                // side stores the query separately as params.
                httpData.setPathName(httpRequest.getRequestLine().getUri().split("\\?")[0]);
                httpData.setMethod(httpRequest.getRequestLine().getMethod());
                httpData.setStartTime(System.currentTimeMillis());
                // Setting the attribute last means a request that fails any earlier step leaves no
                // data, and its response is skipped.
                httpContext.setAttribute(IMQA_ATTR, httpData);

                if(CoreContext.getInstance().getOption().isHttpAddon()) {

                    //activity name
                    String activityName = ActivityStack.getInstance().getCurrentActivity();

                    //render value
                    int renderAvg = IMQADatabaseManager.getInstance().getRenderAvg(activityName);
                    // Both render values are looked up by the activity name that is current when
                    // the request is sent.
                    int renderP95 = IMQADatabaseManager.getInstance().getRenderP95(activityName);

                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("ScreenName", activityName);
                        jsonObject.put("ScreenAvg", renderAvg);
                        jsonObject.put("ScreenP95",renderP95);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The header name comes from AddonFinder, and its value is JSON with
                    // ScreenName, ScreenAvg and ScreenP95.
                    httpRequest.setHeader(AddonFinder.getRequestKey(), jsonObject.toString());
                }

            }
        });


        httpClient.addResponseInterceptor(new HttpResponseInterceptor() {
            public void process(final HttpResponse response, final HttpContext context) throws HttpException, IOException {
                HttpData httpData = (HttpData) context.getAttribute(IMQA_ATTR);
                // "http.request" and "http.target_host" are the standard HttpClient context keys
                // for the executed request and its target host.
                RequestWrapper request = (RequestWrapper) context.getAttribute("http.request");

                HttpHost targetHost = (HttpHost) context.getAttribute("http.target_host");

                // Requests skipped by the request interceptor carry no data
                if (httpData == null)
                    return;

                URLBlacklist urlBlacklist = CoreContext.getInstance().getOption().getURLBlacklist();
                Logger.d("MPM", LogOption.Type.NETWORK, "[Network filter]", "Called IMQAInterceptor");
                // Unlike the request side, this check joins the host name without its port to the
                // URI, so a blacklist entry that includes the port can match one side and not the
                // other.
                String filteredURL = httpData.getHostName() + request.getRequestLine().getUri();

                if(filteredURL.equals("") || urlBlacklist.isFilteredURL(filteredURL)){
                    Logger.d("MPM", LogOption.Type.NETWORK, "[Network filter]", "Filtered");
                    return;
                }

                // The protocol follows the target host's scheme, and a port still at -1 gets that
                // scheme's default: 443 for https, 80 otherwise.
                if(targetHost != null && targetHost.getSchemeName() != null && targetHost.getSchemeName().equals("https")){
                    if(httpData.getPort() == -1){
                        httpData.setPort(443);
                    }
                    httpData.setProtocol("https");
                } else {
                    if(httpData.getPort() == -1){
                        httpData.setPort(80);
                    }
                    httpData.setProtocol("http");
                }

                httpData.setStatus(response.getStatusLine().getStatusCode() + "");
                httpData.setEndTime(System.currentTimeMillis());
                if (request != null)
                    httpData.setParams(request.getURI().getQuery());

                if (CoreContext.getInstance().getOption().isHttpAddon()) {
                    AddonData addonData = AddonFinder.getAddon();
                    String searchKey = AddonFinder.getResponseKey();
                    Header[] headers = response.getAllHeaders();
                    for(Header header : headers) {
                        String key = header.getName();
                        // The header name is upper-cased before the comparison, so headers only
                        // match when the response key itself is upper case; if several headers
                        // match, the last one's value wins.
                        if(key.toUpperCase().equals(searchKey)){
                            addonData.setData(header.getValue());
                            httpData.setAddonData(addonData);
                        }
                    }
                }

                // Only records that isComplete accepts reach the collector; the rest are dropped
                // silently.
                if(httpData.isComplete()) {
                    HttpCollector.collect(httpData);
                }
            }
        });
    }


}
