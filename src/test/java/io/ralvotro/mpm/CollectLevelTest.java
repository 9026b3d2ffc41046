/*
 * Checks that a resource dump is kept only when a collect level is reached. The CPU and memory
 * levels are set out of reach and FPS is set to 50. Frames are paused, so early collect passes log
 * "not enough collect level" and keep no resource record. After the test draws 60 frames, a
 * resource record appears whose fps is at least 50.
 */
package io.ralvotro.mpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import io.ralvotro.core.IMQAOption;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = CollectLevelTest.App.class)
public class CollectLevelTest {

    public static class App extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            TestHost.actAsDevice(this);
            // Frames stay paused until the test idles the main looper itself, so the first passes
            // measure no frames.
            ShadowChoreographer.setPaused(true);
            IMQAOption option = TestHost.option();
            option.setDumpInterval(1000);
            // CPU and memory can't reach these; 50 frames a second can.
            option.setCpuCollectLevel(1000);
            option.setMemoryCollectLevel(Integer.MAX_VALUE);
            option.setFpsCollectLevel(50);
            // A pass that keeps nothing is seen only in the log.
            option.setPrintLog(true);
            // The fourth argument differs from the other tests' setContext calls; its meaning is
            // not shown here.
            IMQAMpmAgent.getInstance().setOption(option).setContext("test-project-key", this, false, true, "");
        }
    }

    @Test
    public void aDumpIsKeptOnlyWhenALevelIsReached() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // No frames drawn yet: passes find no level reached and keep nothing.
        assertTrue(TestHost.waitFor(20000, () -> dropped() && !TestHost.dumpRecords(app).isEmpty()));
        // None of the records kept so far is a resource dump.
        assertEquals(0, TestHost.ofType(TestHost.dumpRecords(app), "resource").size());

        // 60 idles of 16 ms each come to 960 ms of frames, about 62 a second (1000 / 16), which is
        // above the level of 50.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertTrue(TestHost.waitFor(20000, () -> !TestHost.ofType(TestHost.dumpRecords(app), "resource").isEmpty()));
        List<JSONObject> dumps = TestHost.ofType(TestHost.dumpRecords(app), "resource");
        assertTrue(dumps.get(0).getJSONObject("fps").getInt("fps") >= 50);
    }

    /**
     * Scans Robolectric's captured log for the message a dropped pass writes under the "Collect"
     * tag.
     */
    private static boolean dropped() {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("Collect") && item.msg.equals("not enough collect level")) {
                return true;
            }
        }
        return false;
    }
}
