/*
 * Checks custom screens started with a build type string rather than a boolean. "release" leaves
 * getBuildType false, the state in which StartScreenNotifier sends files. An endScreen with no
 * open startScreen gives no render. Each started screen gives one onResume render, and the first
 * behavior carries the Checkout render's tx id.
 */
package io.ralvotro.mpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import io.ralvotro.core.IMQAOption;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = CustomScreenTest.App.class)
public class CustomScreenTest {

    /**
     * Started the way an app passes its build type: "release" collects. Nothing is uploaded during
     * the start, so the stub collector is named right after it.
     */
    public static class App extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            TestHost.actAsDevice(this);
            // setContext runs before the collector URLs are set; this works only because nothing
            // is uploaded during the start.
            IMQAMpmAgent.getInstance().setContext("test-project-key", this, "release", "");
            IMQAOption option = IMQAMpmAgent.getInstance().getOption();
            // Both the server URL and the crash server URL point at the stub collector.
            option.setServerUrl(TestHost.collector(null).getUrl());
            option.setImqaCrashServer(TestHost.collector(null).getUrl());
        }
    }

    @Test
    public void customScreenGivesABehaviorAndARender() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(IMQAMpmAgent.isRunning());
        assertFalse(IMQAMpmAgent.getInstance().getOption().getBuildType());

        IMQAMpmAgent agent = IMQAMpmAgent.getInstance();
        // Ends a screen that was never started, so it must not give a render.
        agent.endScreen("Checkout");
        agent.startScreen("Checkout");
        agent.endScreen("Checkout");
        // A second end of the same screen after it has already ended adds no render, so the count
        // stays at 2.
        agent.endScreen("Checkout");
        agent.startScreen("Done");
        agent.endScreen("Done");

        // Only started screens end in a render.
        assertTrue(TestHost.waitFor(10000, () -> TestHost.ofType(TestHost.dumpRecords(app), "render").size() == 2));
        List<JSONObject> renders = TestHost.ofType(TestHost.dumpRecords(app), "render");
        JSONObject checkout = renders.get(0);
        assertEquals("Checkout", checkout.getString("activity_name"));
        assertEquals("Done", renders.get(1).getString("activity_name"));
        // A custom screen's render is recorded under the onResume lifecycle.
        assertEquals("onResume", checkout.getString("lifecycle"));
        assertTrue(checkout.getLong("end_time") >= checkout.getLong("start_time"));

        List<JSONObject> behaviors = TestHost.ofType(TestHost.behaviorRecords(app), "behavior");
        assertEquals("Checkout", behaviors.get(0).getString("screen_name"));
        assertEquals(behaviors.get(0).getString("behavior_tx_id"), checkout.getString("behavior_tx_id"));
    }
}
