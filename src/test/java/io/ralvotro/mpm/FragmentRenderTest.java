/*
 * Checks that fragment timing calls produce fragment records tied to their activity. Tabs adds a
 * Feed fragment at once. Feed brackets its onCreate with start and end render calls that have no
 * transaction id, and its onResume with calls that carry one. The test waits for two fragment
 * records and checks their activity and fragment names, lifecycle order and times. It also checks
 * that their behavior_tx_id matches the first behavior record.
 */
package io.ralvotro.mpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.os.Bundle;

import io.ralvotro.core.IMQAOption;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = FragmentRenderTest.App.class)
public class FragmentRenderTest {

    public static class App extends Application {
        @Override
        @SuppressWarnings("deprecation")
        public void onCreate() {
            super.onCreate();
            TestHost.actAsDevice(this);
            IMQAOption option = TestHost.option();
            // No FPS monitor: its callback on every frame would keep Robolectric's main looper busy.
            option.setMonitorThread(false);
            IMQAMpmAgent.getInstance().setOption(option).setContext("test-project-key", this);
        }
    }

    public static class Tabs extends Activity {
        @Override
        @SuppressWarnings("deprecation")
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // commitNow runs the transaction immediately, so Feed's onCreate runs inside
            // Tabs.onCreate while Tabs is the current activity.
            getFragmentManager().beginTransaction().add(new Feed(), "feed").commitNow();
        }
    }

    /**
     * A fragment timed the way an app's build instruments it, once without and once with the
     * fragment transaction id.
     */
    @SuppressWarnings("deprecation")
    public static class Feed extends Fragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Starting before super and ending after it makes the measured span cover the
            // framework's own work for this step.
            IMQAMpmAgent.getInstance().startFragmentRender("Feed", "onCreate");
            super.onCreate(savedInstanceState);
            IMQAMpmAgent.getInstance().endFragmentRender("Feed", "onCreate");
        }

        @Override
        public void onResume() {
            // The third argument becomes the record's fragment_tx_id, as the last assertion
            // checks.
            IMQAMpmAgent.getInstance().startFragmentRender("Feed", "onResume", "feed-tx");
            super.onResume();
            IMQAMpmAgent.getInstance().endFragmentRender("Feed", "onResume", "feed-tx");
        }
    }

    @Test
    public void fragmentStepsGiveFragmentRecordsInTheirActivity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setup drives create, start and resume, so both timed steps run.
        Robolectric.buildActivity(Tabs.class).setup();

        // Exactly two records are expected, one for each timed step.
        assertTrue(TestHost.waitFor(10000, () -> TestHost.ofType(TestHost.dumpRecords(app), "fragment").size() == 2));
        List<JSONObject> fragments = TestHost.ofType(TestHost.dumpRecords(app), "fragment");
        String tabsTxId = TestHost.ofType(TestHost.behaviorRecords(app), "behavior").get(0).getString("behavior_tx_id");
        String[] lifecycles = {"onCreate", "onResume"};
        // Records are compared in call order: onCreate first, then onResume.
        for (int i = 0; i < 2; i++) {
            JSONObject fragment = fragments.get(i);
            assertEquals("Tabs", fragment.getString("activity_name"));
            assertEquals("Feed", fragment.getString("fragment_name"));
            assertEquals(lifecycles[i], fragment.getString("lifecycle"));
            // The end time may equal the start time when no clock tick passes between the two
            // calls.
            assertTrue(fragment.getLong("end_time") >= fragment.getLong("start_time"));
            assertEquals(tabsTxId, fragment.getString("behavior_tx_id"));
        }
        // The two-argument calls leave the field out entirely.
        assertFalse(fragments.get(0).has("fragment_tx_id"));
        assertEquals("feed-tx", fragments.get(1).getString("fragment_tx_id"));
    }
}
