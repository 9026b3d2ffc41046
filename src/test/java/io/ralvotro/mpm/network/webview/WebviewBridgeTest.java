package io.ralvotro.mpm.network.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import io.ralvotro.core.CoreContext;
import io.ralvotro.core.IMQAOption;
import io.ralvotro.mpm.IMQAMpmAgent;
import io.ralvotro.mpm.TestHost;
import io.ralvotro.mpm.collector.BehaviorFileManager;
import io.ralvotro.mpm.collector.CollectingThread;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
@Config(application = WebviewBridgeTest.App.class)
public class WebviewBridgeTest {

    public static class App extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            TestHost.actAsDevice(this);
            ShadowChoreographer.setPaused(true);
            IMQAOption option = TestHost.option();
            option.setDumpInterval(1000);
            IMQAMpmAgent.getInstance().setOption(option).setContext("test-project-key", this, false, false, "");
        }
    }

    /**
     * A web screen that reports its render times and takes 50 ms to build.
     */
    public static class WebActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            IMQAMpmAgent.getInstance().startRender(this, "onCreate");
            super.onCreate(savedInstanceState);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        protected void onResume() {
            super.onResume();
            IMQAMpmAgent.getInstance().endRender(this, "onResume");
        }
    }

    @Test
    public void bridgeRecordsPageLoadsAndAnswersFromTheAgent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(WebActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(TestHost.waitFor(10000, () -> CollectingThread.activeShallowDumpData != null));
        WebviewInterface bridge = new WebviewInterface();
        AtomicReference<String> error = new AtomicReference<>();
        bridge.setSendErrorBridge(data -> error.set((String) data));

        bridge.send("{\"url\":\"http://127.0.0.1/shop\",\"load_time\":840}");
        bridge.sendError("ReferenceError: cart is not defined");
        // The paused Choreographer draws the screen, and so lets the posted work run, as the clock
        // moves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertEquals("ReferenceError: cart is not defined", error.get());
        assertTrue(TestHost.waitFor(10000, () -> !TestHost.ofType(TestHost.allRecords(app), "webview").isEmpty()));
        JSONObject load = TestHost.ofType(TestHost.allRecords(app), "webview").get(0);
        assertEquals("WebActivity", load.getString("activity_name"));
        assertEquals(840, load.getJSONObject("data").getInt("load_time"));
        assertEquals(CoreContext.getInstance().getTxId(), bridge.getTxId());
        assertEquals(bridge.getTxId(), load.getString("tx_id"));
        assertEquals(BehaviorFileManager.getInstance().getCurrentBehavior().getBehaviorTxId(), load.getString("behavior_tx_id"));
        // The metadata is that of a resource dump the agent wrote.
        String memory = load.getJSONObject("app_meta_data").getJSONObject("memory").toString();
        assertTrue(TestHost.waitFor(10000, () -> TestHost.ofType(TestHost.allRecords(app), "resource").stream()
                .anyMatch(r -> memory.equals(r.optJSONObject("memory").toString()))));

        List<JSONObject> renders = TestHost.ofType(TestHost.allRecords(app), "render");
        JSONObject render = renders.get(renders.size() - 1);
        long speed = render.getLong("end_time") - render.getLong("start_time");
        assertTrue(speed >= 50);
        assertEquals(speed, bridge.getRenderAvg("WebActivity"));
        assertEquals(speed, bridge.getRenderP95("WebActivity"));
        assertEquals(0, bridge.getRenderAvg("NeverShown"));
        assertTrue(bridge.isFilteredURL(TestHost.collector(null).getUrl() + "/api/upload"));
        assertFalse(bridge.isFilteredURL("http://127.0.0.1:1/shop"));
    }
}
