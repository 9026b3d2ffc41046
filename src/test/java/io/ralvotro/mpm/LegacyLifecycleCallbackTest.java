/*
 * Checks the agent when its own lifecycle tracing is off and the app registers
 * MPMActivityLifecycleCallback itself. HomeScreen is created and paused, then SettingsScreen is
 * set up. The test waits for a resource dump whose activity_stack lists both screens and expects
 * one flow record per activity, in order. After the app is marked as in the background and
 * SettingsScreen is paused, both the resource thread and the monitoring thread must already be
 * stopped.
 */
package io.ralvotro.mpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import io.ralvotro.core.IMQAOption;
import io.ralvotro.core.monitor.MonitoringThread;
import io.ralvotro.mpm.collector.CollectingThread;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
@Config(application = LegacyLifecycleCallbackTest.App.class)
public class LegacyLifecycleCallbackTest {

    /**
     * An app that follows its activities with the legacy callback instead of the agent's own
     * lifecycle tracing.
     */
    public static class App extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            TestHost.actAsDevice(this);
            ShadowChoreographer.setPaused(true);
            IMQAOption option = TestHost.option();
            // With the agent's own tracing off, the callback registered below reports activity
            // changes.
            option.setLifecycleTracing(false);
            // Two-second passes keep the wait for the stack short.
            option.setDumpInterval(2000);
            IMQAMpmAgent.getInstance().setOption(option).setContext("test-project-key", this, false, false, "");
            // The callback is registered after setContext, so the agent is set up before the first
            // activity event reaches it.
            registerActivityLifecycleCallbacks(new MPMActivityLifecycleCallback());
        }
    }

    public static class HomeScreen extends Activity {
    }

    public static class SettingsScreen extends Activity {
    }

    @Test
    public void keepsTheStackAndFlowAndStopsCollectingInTheBackground() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // HomeScreen is paused but not destroyed, so it stays on the stack below SettingsScreen.
        Robolectric.buildActivity(HomeScreen.class).setup().pause();
        ActivityController<SettingsScreen> settings = Robolectric.buildActivity(SettingsScreen.class).setup();

        assertTrue(TestHost.waitFor(20000, () -> {
            List<JSONObject> dumps = TestHost.ofType(TestHost.dumpRecords(app), "resource");
            // Only the latest dump is checked, because earlier ones may list HomeScreen alone.
            return dumps.get(dumps.size() - 1).getJSONArray("activity_stack").toString().equals("[\"HomeScreen\",\"SettingsScreen\"]");
        }));
        List<JSONObject> flow = TestHost.ofType(TestHost.dumpRecords(app), "flow");
        assertEquals(2, flow.size());
        assertEquals("HomeScreen", flow.get(0).getString("activity_name"));
        assertEquals("SettingsScreen", flow.get(1).getString("activity_name"));

        // A pass just ran, so the next is a dump interval away.
        TestHost.foreground(app, false);
        settings.pause();
        // These checks run right after pause, with no wait, so stopping must happen within that
        // call.
        assertFalse(CollectingThread.getInstance().isResThreadAlive());
        assertTrue(MonitoringThread.getInstance().isStop());
    }
}
