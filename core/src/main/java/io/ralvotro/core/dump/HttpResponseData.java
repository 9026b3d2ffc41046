package io.ralvotro.core.dump;

import io.ralvotro.core.http.HttpData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One finished HTTP exchange. The addon data is written only when the exchange carried one.
 */
public class HttpResponseData extends BehaviorTxData {
    private HttpData httpData;

    public HttpResponseData(HttpData httpData) {
        this.httpData = httpData;
    }

    @Override
    protected void putData(JSONObject data) throws JSONException {
        data.put("type", "http");
        data.put("host", httpData.getHostName());
        data.put("port", httpData.getPort());
        data.put("method", httpData.getMethod());
        data.put("path", httpData.getPathName());
        data.put("protocol", httpData.getProtocol());
        data.put("status", httpData.getStatus());
        data.put("params", httpData.getParams());
        data.put("start_time", httpData.getStartTime());
        data.put("end_time", httpData.getEndTime());
        if (httpData.getAddonData() != null) {
            data.put("addon_data", httpData.getAddonData().getData());
        }
    }
}
