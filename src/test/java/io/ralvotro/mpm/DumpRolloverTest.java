/*
 * Checks how the agent splits its dump output into files. The app sets a one-minute file period, a
 * sixty-second dump interval and a cap of two events per file. The test waits for two resource
 * dumps, then clicks a button four times, waiting after each click until that many event records
 * exist. It then reads every dump file in name order and compares each file's sequence of resource
 * and event records. MainActivity is also used by DumpSizeLimitTest, which takes its button.
 */
package io.ralvotro.mpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.widget.Button;

import io.ralvotro.core.IMQAOption;
import io.ralvotro.mpm.event.IMQAOnClickListener;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
@Config(application = DumpRolloverTest.App.class)
public class DumpRolloverTest {

    public static class App extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            TestHost.actAsDevice(this);
            // Pauses Robolectric's Choreographer so frame callbacks do not run while the agent is
            // set up and sampled.
            ShadowChoreographer.setPaused(true);
            IMQAOption option = TestHost.option();
            // One dump per file (1 minute / 60 s), at most two events.
            option.setFileInterval(1);
            option.setDumpInterval(60000);
            option.setMaximumEventCount(2);
            IMQAMpmAgent.getInstance().setOption(option).setContext("test-project-key", this, false, false, "");
        }
    }

    public static class MainActivity extends Activity {
        Button button;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            button = new Button(this);
            // Clicks go through the agent's click wrapper, which produces the event records
            // counted by the test.
            button.setOnClickListener(IMQAOnClickListener.newInstance(view -> { }, 42));
            setContentView(button);
        }
    }

    @Test
    public void filesRollOverAtTheDumpAndEventCounts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Button button = Robolectric.buildActivity(MainActivity.class).setup().get().button;
        // The second dump comes a minute after the first, the file period.
        assertTrue(TestHost.waitFor(90000, () -> TestHost.ofType(TestHost.dumpRecords(app), "resource").size() == 2));
        // The test waits on each click until the event count equals i, so the four events are
        // written one at a time, in click order, before the files are read.
        for (int i = 1; i <= 4; i++) {
            button.performClick();
            int clicks = i;
            assertTrue(TestHost.waitFor(10000, () -> TestHost.ofType(TestHost.dumpRecords(app), "event").size() == clicks));
        }

        List<List<String>> files = new ArrayList<>();
        for (JSONObject file : dumpFiles(app)) {
            List<String> types = new ArrayList<>();
            JSONArray data = file.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                String type = data.getJSONObject(i).getString("type");
                if (type.equals("resource") || type.equals("event")) {
                    types.add(type);
                }
            }
            files.add(types);
        }
        // The first file holds only the first resource dump. The second file opens with the second
        // resource dump and takes two events, which reaches the two-event cap. The last two events
        // go to a third file that has no resource record.
        assertEquals(List.of(List.of("resource"), List.of("resource", "event", "event"), List.of("event", "event")), files);
    }

    private static List<JSONObject> dumpFiles(Application app) throws Exception {
        File[] files = new File(app.getFilesDir(), "imqa_dump/" + app.getPackageName()).listFiles();
        // listFiles returns files in no set order, so sorting by path puts them in name order,
        // which the expected list depends on.
        Arrays.sort(files);
        List<JSONObject> parsed = new ArrayList<>();
        for (File file : files) {
            // The agent leaves files open after the data array, so appending "]}" closes the array
            // and the object before parsing.
            parsed.add(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) + "]}"));
        }
        return parsed;
    }
}
