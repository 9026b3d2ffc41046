package io.ralvotro.mpm.network.webview;

import io.ralvotro.core.dump.BehaviorTxData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page load reported by the JavaScript bridge. The page's data and the app metadata are
 * written as JSON objects when they are ones, otherwise as the text that was sent.
 */
public class WebviewLoadData extends BehaviorTxData {
    private String activityName;
    private String data;
    private String txId;
    private String appMetaData;

    public WebviewLoadData(String activityName, String data, String txId, String appMetaData) {
        this.activityName = activityName;
        this.data = data;
        this.txId = txId;
        this.appMetaData = appMetaData;
    }

    @Override
    protected void putData(JSONObject dumpData) throws JSONException {
        dumpData.put("type", "webview");
        dumpData.put("activity_name", activityName);
        dumpData.put("data", parseObject(data));
        dumpData.put("tx_id", txId);
        dumpData.put("app_meta_data", parseObject(appMetaData));
    }

    private static Object parseObject(String text) {
        if (text != null) {
            try {
                return new JSONObject(text);
            } catch (JSONException e) {
                // not an object: the text itself is kept
            }
        }
        return text;
    }
}
