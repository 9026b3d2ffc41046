/*
 * Checks that each screen change gives one behavior record, and that the render made on each
 * screen carries that behavior's tx id. ListScreen times only its onResume. DetailScreen inherits
 * that timing under its own class name, so the agent sees two distinct screens that render the
 * same way.
 */
package io.ralvotro.mpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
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
@Config(application = BehaviorFileTest.App.class)
public class BehaviorFileTest {

    public static class App extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            TestHost.actAsDevice(this);
            ShadowChoreographer.setPaused(true);
            IMQAMpmAgent.getInstance().setOption(TestHost.option()).setContext("test-project-key", this, false, false, "");
        }
    }

    /**
     * Times its resume as an instrumented app does.
     */
    public static class ListScreen extends Activity {
        @Override
        protected void onResume() {
            IMQAMpmAgent.getInstance().startRender(this, "onResume");
            super.onResume();
            IMQAMpmAgent.getInstance().endRender(this, "onResume");
        }
    }

    /**
     * Subclassed only to get a second activity name with the same timed onResume.
     */
    public static class DetailScreen extends ListScreen {
    }

    @Test
    public void oneBehaviorPerScreenChangeTagsTheRecordsMadeOnIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<ListScreen> list = Robolectric.buildActivity(ListScreen.class).setup();
        // The order below is ListScreen, then DetailScreen, then ListScreen again; each of the
        // three resumes makes one behavior and one render.
        list.pause();
        Robolectric.buildActivity(DetailScreen.class).setup().pause();
        // Returning to ListScreen yields depth 2, not 0: depth counts screen changes in order
        // rather than the position in the back stack.
        list.resume();

        // Behavior records are read without waiting, while the render records below are polled
        // for.
        List<JSONObject> behaviors = TestHost.behaviorRecords(app);
        List<String> steps = new ArrayList<>();
        for (JSONObject behavior : behaviors) {
            steps.add(behavior.getString("screen_name") + " " + behavior.getInt("depth"));
        }
        assertEquals(List.of("ListScreen 0", "DetailScreen 1", "ListScreen 2"), steps);

        assertTrue(TestHost.waitFor(10000, () -> TestHost.ofType(TestHost.dumpRecords(app), "render").size() == 3));
        List<JSONObject> renders = TestHost.ofType(TestHost.dumpRecords(app), "render");
        // Records are matched by position: the i-th render belongs to the i-th behavior, with the
        // same screen name and tx id.
        for (int i = 0; i < 3; i++) {
            assertEquals(behaviors.get(i).getString("screen_name"), renders.get(i).getString("activity_name"));
            assertEquals(behaviors.get(i).getString("behavior_tx_id"), renders.get(i).getString("behavior_tx_id"));
        }
    }
}
