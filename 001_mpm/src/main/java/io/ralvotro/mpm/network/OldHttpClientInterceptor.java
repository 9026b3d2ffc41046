/*
 * Adds a request interceptor and a response interceptor to a DefaultHttpClient; together they time
 * each call. The request side builds an HttpData from the Host header and the request line, stamps
 * the start time and stores the record in the HttpContext under IMQA_ATTR. The response side reads
 * the record back from that same context and fills in protocol, default port, status, end time and
 * query string. It hands the record to HttpCollector only if isComplete() is true. With
 * isHttpAddon() on, the request gets a header of screen render statistics, and a matching response
 * header is attached as addon data.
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
import io.ralvotro.core.store.IMQADatabaseManager;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class OldHttpClientInterceptor {
    /**
     * Context attribute key shared by the two interceptors; the response side finds the record
     * only under the exact same key.
     */
    public static String IMQA_ATTR = "imqa_attr";

    public static void setIMQAInterceptor(DefaultHttpClient httpClient) {
        httpClient.addRequestInterceptor(new HttpRequestInterceptor() {
            @Override
            public void process(HttpRequest httpRequest, HttpContext httpContext) throws HttpException, IOException{
                // A request without a Host header makes getFirstHeader return null and throws
                // here. "api.example.com:8443" gives hostName "api.example.com" and port 8443.
                Header headerInfo = httpRequest.getFirstHeader("Host");
                String[] host = headerInfo.getValue().split(":");
                String hostName = host[0];
                HttpData httpData = new HttpData();
                httpData.setHostName(hostName);
                if (host.length > 1) httpData.setPort(Integer.parseInt(host[1]));
                // The query is cut off here, so "/search?q=x" is stored as "/search"; the response
                // side stores the query separately as params.
                httpData.setPathName(httpRequest.getRequestLine().getUri().split("\\?")[0]);
                httpData.setMethod(httpRequest.getRequestLine().getMethod());
                httpData.setStartTime(System.currentTimeMillis());
                httpContext.setAttribute(OldHttpClientInterceptor.IMQA_ATTR, httpData);

                // The header value is JSON such as
                // {"ScreenName":name,"ScreenAvg":avg,"ScreenP95":p95}. A JSONException is only
                // printed, and the header is still set with whatever fields were added.
                if(CoreContext.getInstance().getOption().isHttpAddon()){
                    String activityName = ActivityStack.getInstance().getCurrentActivity();
                    int renderAvg = IMQADatabaseManager.getInstance().getRenderAvg(activityName);
                    int renderP95 = IMQADatabaseManager.getInstance().getRenderP95(activityName);
                    JSONObject json = new JSONObject();
                    try {
                        json.put("ScreenName",activityName);
                        json.put("ScreenAvg",renderAvg);
                        json.put("ScreenP95",renderP95);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    httpRequest.setHeader(AddonFinder.getRequestKey(),json.toString());
                }


            }
        });
        httpClient.addResponseInterceptor(new HttpResponseInterceptor() {
            @Override
            public void process(HttpResponse httpResponse, HttpContext httpContext) throws HttpException, IOException{
                // Relies on the request interceptor having stored the record in this same context
                // for this exchange.
                HttpData httpData = (HttpData) httpContext.getAttribute(IMQA_ATTR);
                // "http.request" and "http.target_host" are the attribute names that HttpClient
                // uses for the executed request and the target host.
                RequestWrapper httpRequest = (RequestWrapper) httpContext.getAttribute("http.request");
                HttpHost httpHost = (HttpHost) httpContext.getAttribute("http.target_host");
                if(httpHost != null && httpHost.getSchemeName() != null && httpHost.getSchemeName().equals("https")){
                    // A port taken from the Host header is kept; a port of -1 is replaced with the
                    // scheme default, 443 for https and 80 otherwise.
                    if(httpData.getPort() == -1 )httpData.setPort(443);
                    httpData.setProtocol("https");
                }else {
                    if(httpData.getPort() == -1 )httpData.setPort(80);
                    httpData.setProtocol("http");
                }
                httpData.setStatus(httpResponse.getStatusLine().getStatusCode()+"");
                httpData.setEndTime(System.currentTimeMillis());
                if(httpRequest != null){
                    httpData.setParams(httpRequest.getURI().getQuery());
                }

                if(CoreContext.getInstance().getOption().isHttpAddon()){
                    AddonData addonData = AddonFinder.getAddon();
                    String responseKey = AddonFinder.getResponseKey();
                    for(Header header : httpResponse.getAllHeaders()){
                        // The header name is upper-cased before comparing, so a match is possible
                        // only when responseKey is itself upper case. If several headers match,
                        // the last one's value is the one left set.
                        if(header.getName().toUpperCase().equals(responseKey)){
                            addonData.setData(header.getValue());
                            httpData.setAddonData(addonData);
                        }
                    }
                }
                // check field complete and then collect data
                if(httpData.isComplete()) HttpCollector.collect(httpData);
            }
        });
    }
}
