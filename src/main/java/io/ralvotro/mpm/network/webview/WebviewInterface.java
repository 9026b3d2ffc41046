/*
 * Serves as the JavaScript bridge object for a WebView page. The page can ask whether a URL is
 * filtered, read render average and p95 figures from the database, read the transaction id, and
 * get app metadata from the latest shallow dump. It can also push data back: sendError hands a
 * string to the bridge injected through setSendErrorBridge, and send wraps page load data in
 * WebviewLoadData and passes it to CollectorManager. The constructor captures the current activity
 * name and behavior transaction id once, so every load sent through one instance is attributed to
 * the screen that was current when it was built. Both push methods post their work through a
 * Handler instead of running it inside the JavaScript call.
 */
package io.ralvotro.mpm.network.webview;

import android.os.Handler;
import android.webkit.JavascriptInterface;

import io.ralvotro.core.CoreContext;
import io.ralvotro.core.behavior.BehaviorData;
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

/**
 * javascript bridge interface
 */
public class WebviewInterface {
    private String activityName;
    private String behaviorTxId;
    private IMQAWebviewBridgeInterface<String> sendErrorBridge;

    public WebviewInterface() {
        try {
            // Read only once; later activity changes do not update this instance.
            activityName = ActivityStack.getInstance().getCurrentActivity();

            // When getBuildType() is true or there is no app context, behaviorTxId stays null and
            // send reports loads without a behavior id.
            if (!IMQAMpmAgent.getInstance().getOption().getBuildType() && CoreContext.getInstance().getAppContext() != null) {
                // If there is no current behavior, or its screen differs from this activity, a new
                // BehaviorData is saved at the current depth. For example, with current screen
                // "MainActivity" and activityName "DetailActivity", an entry for "DetailActivity"
                // is saved before the id is read.
                if (BehaviorFileManager.getInstance().getCurrentBehavior() == null ||
                        !activityName.equals(BehaviorFileManager.getInstance().getCurrentBehavior().getScreenName())) {
                    BehaviorFileManager.getInstance().
                            saveBehaviorData(new BehaviorData(System.currentTimeMillis(),
                                    activityName, BehaviorFileManager.getInstance().currentDepth()));
                }
                behaviorTxId = BehaviorFileManager.getInstance().getCurrentBehavior().getBehaviorTxId();
            }
        } catch (Exception e) {
            // Any failure during setup is only printed, and the fields keep whatever had been
            // assigned before it.
            e.printStackTrace();
        }
    }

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

    /**
     * MPM 데이터 수집
     * @return 수집된 데이터
     * @throws JSONException
     */
    @JavascriptInterface
    public String getAppMetaData() throws JSONException {
        JSONObject result = new JSONObject();
        // Values come from the shallow dump held statically by CollectingThread; send checks that
        // this dump is non-null before calling here.
        result.put("cpu", CollectingThread.activeShallowDumpData.getCpuAppInfo().toJson());
        result.put("memory", CollectingThread.activeShallowDumpData.getMemoryInfo().toJson());
        // The wifi, mobile_network and gps entries are looked up by key, and JSONObject.put with a
        // null value drops that name, so a missing entry leaves its key out of the result.
        result.put("wifi", ((SystemServiceResource) CollectingThread.activeShallowDumpData.getSystemServiceResource()).getSystemServiceList().get("wifi"));
        result.put("mobile_network", ((SystemServiceResource) CollectingThread.activeShallowDumpData.getSystemServiceResource()).getSystemServiceList().get("mobile_network"));
        result.put("gps", ((SystemServiceResource) CollectingThread.activeShallowDumpData.getSystemServiceResource()).getSystemServiceList().get("gps"));
        return result.toString();
    }

    /**
     * JS Error Send
     */
    public WebviewInterface setSendErrorBridge(IMQAWebviewBridgeInterface webviewBridgeInterface) {
        // Stored as given and returned as this for chaining; sendError does nothing until a bridge
        // is set.
        this.sendErrorBridge = webviewBridgeInterface;
        return this;
    }
    @JavascriptInterface
    public void sendError(final String stringData) {
        // The new Handler binds to the calling thread's Looper, and the bridge call runs later as
        // a queued message.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The bridge and build type are checked when the message runs, not when sendError
                // is called.
                if(sendErrorBridge != null && !IMQAMpmAgent.getInstance().getOption().getBuildType()) {
                    Logger.d("MPM", LogOption.Type.NETWORK, "Webview Crash", stringData);
                    sendErrorBridge.action(stringData);
                }
            }
        });
    }
    /**
     * 웹뷰 데이터 수집
     * @param stringData WebviewLoadData로 파싱될 데이터
     */
    @JavascriptInterface
    public void send(final String stringData) {
        // Copies of the values captured by the constructor, so the queued task reports the screen
        // this instance was built for.
        final String finalActivityName = activityName;
        final String finalBehaviorTxId = behaviorTxId;
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // If the agent is not running, getBuildType() is true or no dump exists yet, the
                // page data is dropped without notice.
                if(IMQAMpmAgent.isRunning() && !IMQAMpmAgent.getInstance().getOption().getBuildType()
                        && CollectingThread.activeShallowDumpData != null)
                {
                    try {
                        // getTxId and getAppMetaData run when the message is handled, so the
                        // metadata reflects the dump at that moment; any exception, including from
                        // parsing stringData, is printed and the load is dropped.
                        WebviewLoadData dumpData = new WebviewLoadData(finalActivityName, stringData, getTxId(), getAppMetaData());
                        dumpData.setBehaviorTxId(finalBehaviorTxId);
                        CollectorManager.getInstance().collect(dumpData);
                        Logger.d("MPM", LogOption.Type.NETWORK, "Webview", stringData);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
