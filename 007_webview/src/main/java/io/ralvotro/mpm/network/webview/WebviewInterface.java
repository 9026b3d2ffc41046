/*
 * Exposes agent data and a collection entry point to JavaScript running in an Android WebView; the
 * @JavascriptInterface methods are callable from page scripts, while setSendErrorBridge and
 * sendError are plain Java methods. Page scripts can check URL filtering, read render timing
 * statistics per screen name, get the transaction id and get a JSON snapshot of CPU, memory and
 * service state. send wraps a page payload with that context into a WebviewLoadData and passes it
 * to the collector. Metadata comes from the shared CollectingThread.activeShallowDumpData
 * snapshot, so it reflects whatever the collecting thread last stored.
 */
package io.ralvotro.mpm.network.webview;

import android.webkit.JavascriptInterface;

import io.ralvotro.core.CoreContext;
import io.ralvotro.core.crash.webview.IMQAWebviewBridgeInterface;
import io.ralvotro.core.dump.Resource.SystemServiceResource;
import io.ralvotro.core.dump.Resource.activity.ActivityStack;
import io.ralvotro.core.store.IMQADatabaseManager;
import io.ralvotro.core.util.LogOption;
import io.ralvotro.core.util.Logger;
import io.ralvotro.mpm.IMQAMpmAgent;
import io.ralvotro.mpm.collector.BehaviorFileManager;
import io.ralvotro.mpm.collector.CollectingThread;
import io.ralvotro.mpm.collector.CollectorManager;

import org.json.JSONException;
import org.json.JSONObject;

public class WebviewInterface{

    /**
     * Optional receiver for sendError; while it is null, reported errors are silently dropped.
     */
    private IMQAWebviewBridgeInterface<String> sendErrorBridge;

    @JavascriptInterface
    public boolean isFilteredURL(String url) {
        return CoreContext.getInstance().getOption().getURLBlacklist().isFilteredURL(url);
    }

    @JavascriptInterface
    public int getRenderAvg(String screenName) {
        return IMQADatabaseManager.getInstance().getRenderAvg(screenName);
    }

    @JavascriptInterface
    public int getRenderP95(String screenName) {
        return IMQADatabaseManager.getInstance().getRenderP95(screenName);
    }

    @JavascriptInterface
    public String getTxId() {
        return CoreContext.getInstance().getTxId();
    }

    @JavascriptInterface
    public String getAppMetaData() throws JSONException {
        // Values are read from the shared snapshot at call time. A service key absent from the
        // list yields null, and JSONObject.put with a null value leaves that key out of the
        // result.
        JSONObject result =(new JSONObject());
        result.put("cpu", CollectingThread.activeShallowDumpData.getCpuAppInfo().toJson());
        result.put("memory", CollectingThread.activeShallowDumpData.getMemoryInfo().toJson());
        result.put("wifi", ((SystemServiceResource)CollectingThread.activeShallowDumpData.getSystemServiceResource()).getSystemServiceList().get("wifi"));
        result.put("mobile_network", ((SystemServiceResource)CollectingThread.activeShallowDumpData.getSystemServiceResource()).getSystemServiceList().get("mobile_network"));
        result.put("gps", ((SystemServiceResource)CollectingThread.activeShallowDumpData.getSystemServiceResource()).getSystemServiceList().get("gps"));
        return result.toString();
    }

    /**
     * Returns this so the bridge can be set while the interface is being built.
     */
    public WebviewInterface setSendErrorBridge(IMQAWebviewBridgeInterface _sendErrorBridge){
        sendErrorBridge = _sendErrorBridge; return this;
    }

    public void sendError(String input){
        if(sendErrorBridge != null){
            sendErrorBridge.action(input);
        }
    }
    /**
     * Always logs the payload, but collects only while the agent runs and once a resource dump
     * exists for the app metadata, tagging it with the current activity, the transaction id, the
     * current behavior's transaction id when one has been recorded, and fresh app metadata.
     */
    @JavascriptInterface
    public void send(String input) throws JSONException {

        Logger.d("MPM", LogOption.Type.NETWORK, "Webview", input);
        // The snapshot null check must precede getAppMetaData, which dereferences the snapshot
        // without checking it.
        if (IMQAMpmAgent.isRunning() && CollectingThread.activeShallowDumpData != null) {
            WebviewLoadData dumpData = new WebviewLoadData(ActivityStack.getInstance().getCurrentActivity(), input, getTxId(), getAppMetaData());
            // The behavior transaction id is optional; without a current behavior the data is
            // collected without it.
            if (BehaviorFileManager.getInstance().getCurrentBehavior() != null) {
                dumpData.setBehaviorTxId(BehaviorFileManager.getInstance().getCurrentBehavior().getBehaviorTxId());
            }
            CollectorManager.getInstance().collect(dumpData);
        }
    }
}
