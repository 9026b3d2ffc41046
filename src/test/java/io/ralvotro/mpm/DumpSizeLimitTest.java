/*
 * Checks that the agent stops taking records once its dump folder grows too large, and samples
 * again when room returns. After the first resource dump, the test puts an 11 MB file in the
 * folder and waits for the resource sampling thread to stop. It clicks, deletes the filler, and
 * waits for a resource dump that started after the click time. The click's event must never show
 * up.
 */
package io.ralvotro.mpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.Button;

import io.ralvotro.core.IMQAOption;
import io.ralvotro.mpm.collector.CollectingThread;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
@Config(application = DumpSizeLimitTest.App.class)
public class DumpSizeLimitTest {

    public static class App extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            TestHost.actAsDevice(this);
            ShadowChoreographer.setPaused(true);
            IMQAOption option = TestHost.option();
            // A one-second dump interval keeps the waits below short.
            option.setDumpInterval(1000);
            IMQAMpmAgent.getInstance().setOption(option).setContext("test-project-key", this, false, false, "");
        }
    }

    @Test
    public void aFolderPastTheLimitTakesNoMoreRecords() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Button button = Robolectric.buildActivity(DumpRolloverTest.MainActivity.class).setup().get().button;
        assertTrue(TestHost.waitFor(20000, () -> !resources(app).isEmpty()));

        // 11 MB left by earlier launches, past the 10 MB limit.
        File filler = new File(app.getFilesDir(), "imqa_dump/" + app.getPackageName() + "/imqa-mpm-dump_2024101_0");
        try (RandomAccessFile file = new RandomAccessFile(filler, "rw")) {
            // Extending the length is enough to reach 11 × 1024 × 1024 = 11,534,336 bytes without
            // writing any data.
            file.setLength(11 * 1024 * 1024);
        }
        assertTrue(TestHost.waitFor(20000, () -> !CollectingThread.getInstance().isResThreadAlive()));
        // This time is taken after sampling stopped and before the click, so any resource dump
        // with a later start_time was sampled after the filler was removed.
        long full = System.currentTimeMillis();
        button.performClick();

        // With room again the next pass samples again; the event stays lost.
        filler.delete();
        assertTrue(TestHost.waitFor(20000, () -> {
            List<JSONObject> dumps = resources(app);
            return dumps.get(dumps.size() - 1).getLong("start_time") > full;
        }));
        // The click happened while the folder was full, so its event must still be missing after
        // sampling resumes.
        assertEquals(0, TestHost.ofType(TestHost.dumpRecords(app), "event").size());
    }

    private static List<JSONObject> resources(Application app) throws Exception {
        return TestHost.ofType(TestHost.dumpRecords(app), "resource");
    }
}
