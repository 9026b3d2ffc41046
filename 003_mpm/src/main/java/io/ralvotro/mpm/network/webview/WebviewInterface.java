/*
 * Gives script in a WebView a bridge to the monitoring agent: URL blacklist checks, the
 * transaction id, app metadata, page-load data and script errors. The constructor ties the
 * instance to the activity on screen when it is built and, outside release builds, to the current
 * behavior's txId. send() bundles page data with that screen, txId and metadata into
 * WebviewLoadData for CollectorManager. sendError() parses the error JSON and hands it to the
 * bridges set through the fluent setters. Both send() and sendError() post their work to a Handler
 * on the calling thread's Looper, so it runs after the JavaScript call returns.
 */
package io.ralvotro.mpm.network.webview;

import android.os.Handler;
import android.webkit.JavascriptInterface;

import io.ralvotro.core.CoreContext;
import io.ralvotro.core.behavior.BehaviorData;
import io.ralvotro.core.collector.BehaviorFileManager;
import io.ralvotro.core.crash.data.WebViewCrashDump;
import io.ralvotro.core.crash.webview.IMQAWebviewBridgeInterface;
import io.ralvotro.core.dump.Resource.SystemServiceResource;
import io.ralvotro.core.dump.Resource.activity.ActivityStack;
import io.ralvotro.core.util.JsonUtil;
import io.ralvotro.core.util.LogOption;
import io.ralvotro.core.util.Logger;
import io.ralvotro.mpm.IMQAMpmAgent;
import io.ralvotro.mpm.collector.CollectingThread;
import io.ralvotro.mpm.collector.CollectorManager;

import org.json.JSONException;
import org.json.JSONObject;

public class WebviewInterface {
    private String activityName;
    private String behaviorTxId;
    /**
     * Legacy bridge that gets the raw JSON string passed to sendError(), unparsed.
     */
    private IMQAWebviewBridgeInterface<String> sendErrorBridge; // Deprecated
    /**
     * Gets the WebViewCrashDump parsed by sendError(); when both bridges are set, both are called.
     */
    private IMQAWebviewBridgeInterface<WebViewCrashDump> webViewErrorBridge;

    public WebviewInterface() {
        try {

            // The screen is read once, so every later send() from this instance is credited to the
            // activity current at construction, not at call time.
            this.activityName = ActivityStack.getInstance().getCurrentActivity();

            //If agent is for release, don't collect webview info.
            if (!IMQAMpmAgent.getInstance().getOption().getBuildType() && CoreContext.getInstance().getAppContext() != null) {

                // A new BehaviorData (now, this screen, current depth) is saved only when there is
                // no current behavior or it belongs to another screen, so a WebView on the same
                // screen reuses that behavior and its txId.
                if (BehaviorFileManager.getInstance().getCurrentBehavior() == null ||
                        !activityName.equals(BehaviorFileManager.getInstance().getCurrentBehavior().getScreenName())) {
                    BehaviorFileManager.getInstance().saveBehaviorData(new BehaviorData(System.currentTimeMillis(), activityName, BehaviorFileManager.getInstance().currentDepth()));
                }
                behaviorTxId = BehaviorFileManager.getInstance().getCurrentBehavior().getBehaviorTxId();
            }
        } catch (Exception e) {
            // In release builds, or after any failure here, behaviorTxId stays null and send()
            // passes that null to setBehaviorTxId().
            e.printStackTrace();
        }
    }

    /**
     * @param url
     * @return true - if web url is included in the blacklist
     */
    @JavascriptInterface
    public boolean isFilteredURL(String url) {
        return CoreContext.getInstance().getOption().getURLBlacklist().isFilteredURL(url);
    }


    @JavascriptInterface
    public String getTxId() {
        return CoreContext.getInstance().getTxId();
    }

    @JavascriptInterface
    public String getAppMetaData() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("cpu", CollectingThread.activeShallowDumpData.getCpuAppInfo().toJson());
        result.put("memory", CollectingThread.activeShallowDumpData.getMemoryInfo().toJson());

        // A key missing from the service map yields null, and org.json's put() drops the entry for
        // a null value, so the output then lacks that field.
        result.put("wifi", ((SystemServiceResource) CollectingThread.activeShallowDumpData.getSystemServiceResource()).getSystemServiceList().get("wifi"));
        result.put("mobile_network", ((SystemServiceResource) CollectingThread.activeShallowDumpData.getSystemServiceResource()).getSystemServiceList().get("mobile_network"));
        result.put("gps", ((SystemServiceResource) CollectingThread.activeShallowDumpData.getSystemServiceResource()).getSystemServiceList().get("gps"));

        return result.toString();
    }

    @Deprecated
    public WebviewInterface setSendErrorBridge(IMQAWebviewBridgeInterface webviewBridgeInterface) {
        this.sendErrorBridge = webviewBridgeInterface;
        return this;
    }

    public WebviewInterface setWebViewErrorBridge(IMQAWebviewBridgeInterface<WebViewCrashDump> webViewErrorBridge) {
        this.webViewErrorBridge = webViewErrorBridge;
        return this;
    }

    @JavascriptInterface
    public void sendError(String jsonData) {
        if(IMQAMpmAgent.getInstance().getOption().getBuildType()) {
            return;
        }
        // Parsing runs on the calling thread, so only the parsed dump and the raw string reach the
        // posted task.
        WebViewCrashDump webViewCrashDump = JsonUtil.INSTANCE.webViewCrashDumpFromJson(jsonData);

        // The bridges are read when the task runs, so one set after this call but before the task
        // runs still gets the error.
        new Handler().post(() -> {
            if (webViewErrorBridge != null) {
                Logger.d("MPM", LogOption.Type.NETWORK, "Webview Crash", webViewCrashDump.toString());
                webViewErrorBridge.action(webViewCrashDump);
            }
            if (sendErrorBridge != null) {
                Logger.d("MPM", LogOption.Type.NETWORK, "Webview Crash", jsonData);
                sendErrorBridge.action(jsonData);
            }
        });
    }

    @JavascriptInterface
    public void send(String stringData) {
        // Copying into locals fixes the screen and behavior captured for this record.
        final String activityName = this.activityName;
        final String behaviorTxId = this.behaviorTxId;
        final String data = stringData;
        new Handler().post(new Runnable() {
            public void run() {
                // Checked when the task runs: agent running, not a release build, and a shallow
                // dump present, which getAppMetaData() reads without its own check.
                if (IMQAMpmAgent.isRunning() && !IMQAMpmAgent.getInstance().getOption().getBuildType() && CollectingThread.activeShallowDumpData != null) {
                    try {
                        // A JSONException or other failure drops this record after printing the
                        // trace.
                        WebviewLoadData dumpData = new WebviewLoadData(activityName, data, getTxId(), getAppMetaData());
                        dumpData.setBehaviorTxId(behaviorTxId);
                        CollectorManager.getInstance().collect(dumpData);
                        Logger.d("MPM", LogOption.Type.NETWORK, "Webview", data);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
