/*
 * OkHttp interceptor that times each call not matched by the URL blacklist and sends an HttpData
 * record to HttpCollector. The record holds host, path, method, port, protocol, status, start time
 * and end time. Blacklisted URLs go straight to chain.proceed, with no record and no added header.
 * When the http addon option is on, the interceptor adds a screen-name JSON header to the request
 * and copies a matching response header into the record.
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
import java.text.DecimalFormat;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MPMInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Logger.d("MPM","Called MPMInterceptor");

        String addrURL = request.url().toString();

        URLBlacklist urlBlacklist = CoreContext.getInstance().getOption().getURLBlacklist();
        // The whole URL string, scheme and query included, is what the blacklist checks here.
        if(urlBlacklist.isFilteredURL(addrURL)){
            Logger.d("MPM","Filtered URL Okhttp!!!!!");
            return chain.proceed(request);
        }

        if(CoreContext.getInstance().getOption().isHttpAddon()){

            ActivityStack activityStack = ActivityStack.getInstance();
            String screenName = activityStack.getCurrentActivity();
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("ScreenName",screenName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // OkHttp requests cannot be changed in place, so a rebuilt copy carries the header.
            // That copy is what proceed sends and what the host, path and port below are read
            // from.
            request = request.newBuilder().header(AddonFinder.getRequestKey(),jsonObject.toString()).method(request.method(), request.body()).build();
        }

        HttpUrl url = request.url();

        Logger.d("MPM", LogOption.Type.NETWORK,"Interceptor", "URL : "+url);

        String hostName = url.host();
        // encodedPath keeps percent-escapes and leaves out the query, so "/a%20b?x=1" is recorded
        // as "/a%20b".
        String pathName = url.encodedPath();
        String method = request.method();
        // HttpUrl.port gives the scheme default when no port is written (443 for https, 80 for
        // http), so no -1 case arises here.
        int port = url.port();

        Logger.d("MPM",LogOption.Type.NETWORK,"Interceptor", "Method : "+method);

        // Both values are wall-clock milliseconds, taken around chain.proceed only.
        long startTime = System.currentTimeMillis();
        Response response = chain.proceed(request);
        long endTime = System.currentTimeMillis();

        // The "0.#" pattern with at least one fraction digit prints a whole millisecond count such
        // as 120 as "120.0". It affects only this log line.
        DecimalFormat df = new DecimalFormat("0.#");
        df.setMinimumFractionDigits(1);

        Logger.d("MPM", LogOption.Type.NETWORK,"Interceptor",
                String.format("Received response for %s in %sms%n%s"
                        ,response.request().url()
                        ,df.format(endTime - startTime)
                        , response.headers()));

        Logger.d("MPM", LogOption.Type.NETWORK,"Interceptor", "Status : " + response.code());
        Logger.d("MPM", LogOption.Type.ALWAYS,"Interceptor", "Protocol : " +response.protocol());

        Logger.d("MPM", LogOption.Type.ALWAYS,"Interceptor", "SCHEME : " + url.scheme());
        Logger.d("MPM", LogOption.Type.ALWAYS,"Interceptor", "isHttp : " + url.isHttps());


        HttpData data = new HttpData();


        // The protocol comes from the response and is the negotiated one, such as "http/1.1" or
        // "h2", not the URL scheme.
        data.setProtocol(response.protocol().toString());

        data.setPort(port);
        data.setMethod(method);
        data.setHostName(hostName);
        data.setPathName(pathName);
        data.setStatus(response.code()+"");
        data.setStartTime(startTime);
        data.setEndTime(endTime);

        if(CoreContext.getInstance().getOption().isHttpAddon()){
            AddonData addonData = AddonFinder.getAddon();
            String key = AddonFinder.getResponseKey();
            // Names are uppercased before they are compared with the response key. get returns the
            // last value for a matching name, and each match overwrites the same AddonData.
            for(String name : response.headers().names() ){
                if(name.toUpperCase().equals(key)){
                    addonData.setData(response.headers().get(name)) ;
                    data.setAddonData(addonData);
                }
            }
        }

        // Only records accepted by isComplete are collected, but the response is returned either
        // way.
        if(data.isComplete()){
            HttpCollector.collect(data);
        }

        // The response body is not read here, so the caller still receives and consumes it in
        // full.
        return response;
    }
}
