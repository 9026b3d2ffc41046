package io.ralvotro.mpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;

import io.ralvotro.core.IMQAOption;
import io.ralvotro.mpm.collector.CollectingThread;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
@Config(application = AgentCycleTest.App.class)
public class AgentCycleTest {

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

    public static class MainActivity extends Activity {
    }

    @Test
    public void foregroundBackgroundStopAndScreenRecords() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        File behaviorDir = new File(app.getFilesDir(), "imqa_behavior_dump");
        String behaviorFile = behaviorDir.list()[0];
        // Turning the device recreates the activity: neither a stop nor a new foreground.
        Configuration turned = new Configuration(app.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        main.configurationChange(turned);

        TestHost.foreground(app, false);
        main.pause();
        // In the background the collecting loop leaves sampling off, and the screen going off and
        // on records nothing.
        Thread.sleep(2500);
        screen(app, Intent.ACTION_SCREEN_OFF);
        screen(app, Intent.ACTION_SCREEN_ON);
        assertFalse(CollectingThread.getInstance().isResThreadAlive());
        TestHost.foreground(app, true);
        main.resume();

        screen(app, Intent.ACTION_SCREEN_OFF);
        screen(app, Intent.ACTION_SCREEN_ON);
        // A pause in the foreground records nothing; the last activity gone is a stop.
        main.pause().stop().destroy();

        // Each screen on began a new behavior file and sent the finished ones, MainActivity's
        // among them.
        assertTrue(TestHost.waitFor(20000, () -> behaviorDir.list().length == 2 && !Arrays.asList(behaviorDir.list()).contains(behaviorFile)));
        List<JSONObject> behaviors = TestHost.behaviorRecords(app);
        behaviors.addAll(TestHost.ofType(TestHost.records(TestHost.received("upload")), "behavior"));
        assertEquals(1, behaviors.size());
        assertEquals("MainActivity", behaviors.get(0).getString("screen_name"));

        // Each record carries the tx id of the behavior it happened in.
        String tx = " " + behaviors.get(0).getString("behavior_tx_id");
        List<String> expected = Arrays.asList("BACKGROUND" + tx, "FOREGROUND" + tx, "BACKGROUND" + tx, "FOREGROUND" + tx, "STOP" + tx);
        assertTrue(TestHost.waitFor(20000, () -> cycles(app).equals(expected)));
    }

    private static void screen(Application app, String action) {
        app.sendBroadcast(new Intent(action));
        // A frame goes first: the view traversal it runs holds back the main looper's messages.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /**
     * Agent lifecycle records of the files sent and of those still on the device, each once, in
     * time order, as "cycle tx-id".
     */
    private static List<String> cycles(Application app) throws Exception {
        Map<String, JSONObject> found = new LinkedHashMap<>();
        List<JSONObject> records = TestHost.records(TestHost.received("upload"));
        records.addAll(TestHost.dumpRecords(app));
        for (JSONObject record : TestHost.ofType(records, "agent_lifecycle")) {
            found.put(record.getString("cycle") + record.getLong("time"), record);
        }
        List<JSONObject> cycles = new ArrayList<>(found.values());
        cycles.sort((a, b) -> Long.compare(a.optLong("time"), b.optLong("time")));
        List<String> names = new ArrayList<>();
        for (JSONObject cycle : cycles) {
            names.add(cycle.getString("cycle") + " " + cycle.getString("behavior_tx_id"));
        }
        return names;
    }
}
