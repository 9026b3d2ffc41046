/*
 * Adds a request interceptor and a response interceptor to an Apache DefaultHttpClient, to time
 * calls that pass the URL blacklist and pass their details to HttpCollector. The request side
 * builds an HttpData with host, optional port, path, method and start time, and stores it in the
 * HttpContext under IMQA_ATTR. The response side reads that record back from the context. It adds
 * the protocol, a default port, the status, the end time, the query and any addon header, and
 * collects the record if isComplete accepts it. Only requests sent after setIMQAInterceptor has
 * run are measured.
 */
package io.ralvotro.mpm.network;

import io.ralvotro.core.CoreContext;
import io.ralvotro.core.dump.Resource.activity.ActivityStack;
import io.ralvotro.core.http.AddonData;
import io.ralvotro.core.http.AddonFinder;
import io.ralvotro.core.http.HttpCollector;
import io.ralvotro.core.http.HttpData;
import io.ralvotro.core.http.URLBlacklist;
import io.ralvotro.core.util.LogOption;
import io.ralvotro.core.util.Logger;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.RequestWrapper;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpClientInterceptor {
    /**
     * Context attribute key that carries the HttpData built by the request interceptor over to the
     * response interceptor of the same execution.
     */
    public static String IMQA_ATTR = "imqa_attr";

    public static void setIMQAInterceptor(DefaultHttpClient client){


        final HttpRequestInterceptor httpRequestInterceptor = new HttpRequestInterceptor() {
            @Override
            public void process(HttpRequest httpRequest, HttpContext httpContext) throws HttpException, IOException {
                // Assumes a Host header is present. Anything after ":" is the port.
                Header headerInfo = httpRequest.getFirstHeader("Host");
                String[] host = headerInfo.getValue().split(":");
                String hostName = host[0];


                CoreContext coreContext = CoreContext.getInstance();
                URLBlacklist urlBlacklist = coreContext.getOption().getURLBlacklist();

                Logger.d("MPM", LogOption.Type.NETWORK,"[Network filter]","Called IMQAInterceptor");
                // The blacklist sees the Host header with its port, so a server on a port of its
                // own is told apart from others on the same host.
                String filterURL = headerInfo.getValue() + httpRequest.getRequestLine().getUri();

                if (!filterURL.equals("") && !urlBlacklist.isFilteredURL(filterURL)) {
                    HttpData data = new HttpData();
                    data.setHostName(hostName);
                    // Only a port written in the Host header is parsed here: a Host value of
                    // "h:8080" splits into "h" and "8080", giving port 8080. Without a port, the
                    // response side fills in a default.
                    if (host.length > 1) data.setPort(Integer.parseInt(host[1]));
                    // Splitting on a literal "?" keeps only the path, so "/a/b?x=1" is recorded as
                    // "/a/b". The query is read separately on the response side.
                    String[] pathName = httpRequest.getRequestLine().getUri().split("\\?");

                    data.setPathName(pathName[0]);

                    data.setMethod(httpRequest.getRequestLine().getMethod());
                    // The start time is taken when the request interceptor runs, and the end time
                    // when the response interceptor runs.
                    data.setStartTime(System.currentTimeMillis());
                    // The record is stored in the context given to both interceptors for this
                    // execution, which is where the response side looks for it.
                    httpContext.setAttribute(IMQA_ATTR,data);

                    if(CoreContext.getInstance().getOption().isHttpAddon()){
                        ActivityStack activityStack = ActivityStack.getInstance();
                        String screenName = activityStack.getCurrentActivity();
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("ScreenName",screenName);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // setHeader replaces any existing header with that name, so the
                        // screen-name JSON is sent once per request.
                        httpRequest.setHeader(AddonFinder.getRequestKey(),jsonObject.toString());
                    }
                } else {
                    Logger.d("MPM", LogOption.Type.NETWORK,"[Network filter]","Filtered");
                }

            }
        };

        final HttpResponseInterceptor httpResponseInterceptor = new HttpResponseInterceptor() {
            @Override
            public void process(HttpResponse httpResponse, HttpContext httpContext) throws HttpException, IOException {
                HttpData httpData = (HttpData) httpContext.getAttribute(IMQA_ATTR);
                // No data is stored for requests that were filtered out
                if (httpData == null) {
                    return;
                }
                // This cast requires the context's request to be a RequestWrapper. Its URI
                // supplies the query string read below.
                RequestWrapper httpRequest = (RequestWrapper) httpContext.getAttribute(ExecutionContext.HTTP_REQUEST);

                HttpHost host = (HttpHost)httpContext.getAttribute(ExecutionContext.HTTP_TARGET_HOST);

                CoreContext coreContext = CoreContext.getInstance();
                URLBlacklist urlBlacklist = coreContext.getOption().getURLBlacklist();

                Logger.d("MPM", LogOption.Type.NETWORK,"[Network filter]","Called IMQAInterceptor");
                // Unlike the request side, this check uses the stored host name without the port.
                String filterURL = httpData.getHostName() + httpRequest.getRequestLine().getUri();

                if (!filterURL.equals("") && !urlBlacklist.isFilteredURL(filterURL)) {

                    // If the target host is missing, or its scheme is anything other than https,
                    // the call is recorded as plain http.
                    if (host != null && host.getSchemeName() != null && host.getSchemeName().equals("https")) {
                        // A port of -1 means none came from the Host header, so the scheme default
                        // is used: 443 for https and 80 otherwise.
                        if (httpData.getPort() == -1) {
                            httpData.setPort(443);
                        }
                        httpData.setProtocol("https");
                    } else {
                        if (httpData.getPort() == -1) {
                            httpData.setPort(80);
                        }
                        httpData.setProtocol("http");
                    }

                    // The status code is stored as text, so 200 becomes "200".
                    httpData.setStatus(httpResponse.getStatusLine().getStatusCode() + "");
                    httpData.setEndTime(System.currentTimeMillis());

                    // For "/a/b?x=1" the query is "x=1". With no query, getQuery gives null.
                    httpData.setParams(httpRequest.getURI().getQuery());

                    if(CoreContext.getInstance().getOption().isHttpAddon()){
                        AddonData data = AddonFinder.getAddon();
                        String key = AddonFinder.getResponseKey();
                        for(Header header : httpResponse.getAllHeaders() ){
                            // Header names are uppercased before the comparison, so the match
                            // depends on the response key being in upper case. Each matching
                            // header overwrites the value in the same AddonData, so the last match
                            // wins.
                            if(header.getName().toUpperCase().equals(key)){
                                data.setData(header.getValue());
                                httpData.setAddonData(data);
                            }
                        }
                    }

                    // The record reaches the collector only if isComplete accepts it; otherwise it
                    // is dropped.
                    if (httpData.isComplete()) {
                        HttpCollector.collect(httpData);
                    }

                } else {
                    Logger.d("MPM", LogOption.Type.NETWORK,"[Network filter]","Filtered");
                }

            }
        };


        client.addRequestInterceptor(httpRequestInterceptor);
        client.addResponseInterceptor(httpResponseInterceptor);
    }
}
