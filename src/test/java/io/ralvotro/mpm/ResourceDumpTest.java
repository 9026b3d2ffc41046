/*
 * Runs the agent with a one-second resource dump interval under a paused choreographer and draws
 * frames by moving the main looper's clock. It then checks the latest resource dump: its sections,
 * activity stack, battery level, a positive frame rate and the gap to the dump before. It also
 * checks the CPU resources' JSON and processor numbering. Finally, stopping the monitoring thread
 * must bring the frame count to zero and restarting it must bring frames back.
 */
package io.ralvotro.mpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import io.ralvotro.core.IMQAOption;
import io.ralvotro.core.dump.Resource.cpu.CPUAppResource;
import io.ralvotro.core.dump.Resource.cpu.CPUProcessorInfo;
import io.ralvotro.core.monitor.FrameMonitor;
import io.ralvotro.core.monitor.MonitoringThread;
import io.ralvotro.core.monitor.item.FrameMonitorItem;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
@Config(application = ResourceDumpTest.App.class)
public class ResourceDumpTest {

    public static class App extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            TestHost.actAsDevice(this);
            // Frames are produced only when the looper clock is moved, so the idleFor() calls
            // decide how many frames the frame monitor can count.
            ShadowChoreographer.setPaused(true);
            IMQAOption option = TestHost.option();
            option.setDumpInterval(1000);
            IMQAMpmAgent.getInstance().setOption(option).setContext("test-project-key", this, false, false, "");
        }
    }

    public static class MainActivity extends Activity {
    }

    @Test
    public void dumpsCarryTheResourcesEveryInterval() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(MainActivity.class).setup();
        // A second of frames on the main looper's clock for the frame monitor to count.
        for (int i = 0; i < 60; i++) {
            // Sixty steps of 16 ms move the clock 960 ms, about one frame per step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        long framesDrawn = System.currentTimeMillis();

        // Polls until the newest resource dump started after the frames were drawn, so its fps can
        // include them. Reads that throw while no dump exists yet count as not met.
        assertTrue(TestHost.waitFor(20000, () -> last(dumps(app)).getLong("start_time") > framesDrawn));
        List<JSONObject> dumps = dumps(app);
        JSONObject dump = last(dumps);
        for (String key : new String[] {"memory", "meminfo", "thread_trace", "system_service", "cpu_app"}) {
            assertTrue(key, dump.has(key));
        }
        assertEquals("MainActivity", dump.getJSONArray("activity_stack").getString(0));
        // TestHost.actAsDevice broadcast level 40 on a scale of 100, so the dump should report 40.
        assertEquals(40, dump.getDouble("battery"), 0);
        // Not the first pass: the monitoring thread still runs for it.
        assertTrue(dumps.size() >= 2);
        assertTrue(dump.has("cpu"));
        assertTrue(dump.has("network"));
        assertTrue(dump.getJSONObject("fps").getInt("fps") > 0);
        // The gap between the last two dumps: for example, 7010 minus 6000 gives 1010 ms, which
        // passes the check against the 1000 ms interval.
        long interval = dump.getLong("start_time") - dumps.get(dumps.size() - 2).getLong("start_time");
        assertTrue(String.valueOf(interval), interval >= 1000);

        // The process's stat file and the host's cpuinfo, as the CPU resources read them.
        CPUAppResource stat = new CPUAppResource();
        assertEquals(stat.toJson().toString(), stat.toJsonString());
        List<Map<String, String>> processors = CPUProcessorInfo.getInstance().getCpuInfoList();
        for (int i = 0; i < processors.size(); i++) {
            // Each processor entry's number must equal its index in the list, "0" for the first.
            assertEquals(String.valueOf(i), processors.get(i).get("processor"));
        }

        // Sampling stopped, then restarted: frames are counted again.
        MonitoringThread.getInstance().stop();
        // Each poll goes through fps(), which draws one frame, so frames keep coming while the
        // test waits for the count to read zero.
        assertTrue(TestHost.waitFor(20000, () -> fps() == 0));
        MonitoringThread.getInstance().restart();
        assertTrue(TestHost.waitFor(20000, () -> fps() > 0));
    }

    /**
     * Draws one frame and returns the frame monitor's count.
     */
    private static int fps() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        return ((FrameMonitorItem) MonitoringThread.getInstance().getMonitorItem(FrameMonitor.class.getSimpleName())).getFramePerSecond();
    }

    private static List<JSONObject> dumps(Application app) throws Exception {
        return TestHost.ofType(TestHost.dumpRecords(app), "resource");
    }

    private static JSONObject last(List<JSONObject> records) {
        return records.get(records.size() - 1);
    }
}
