/*
 * Checks render timing from a test app's activity that wraps onCreate, onStart and onResume in
 * startRender and endRender calls. Two visits are made, the second with a 100 ms onCreate. They
 * must give six render records in lifecycle order, and a behavior record whose tx id the first
 * render carries. The average and P95 summary for the screen must come from each visit's span,
 * measured from the start of onCreate to the end of onResume.
 */
package io.ralvotro.mpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import io.ralvotro.core.IMQAOption;
import io.ralvotro.core.store.IMQADatabaseManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = ActivityRenderTest.App.class)
public class ActivityRenderTest {

    public static class App extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            // The agent is started here, in Application.onCreate, so it is already running when
            // the test builds its first activity.
            TestHost.actAsDevice(this);
            IMQAOption option = TestHost.option();
            // No FPS monitor: its callback on every frame would keep Robolectric's main looper busy.
            option.setMonitorThread(false);
            IMQAMpmAgent.getInstance().setOption(option).setContext("test-project-key", this, false, "");
        }
    }

    /**
     * An activity timed the way an app's build instruments it; onCreate takes createMs.
     */
    public static class Cart extends Activity {
        /**
         * Static so the test can set it before each build; onCreate reads it when Robolectric
         * creates the activity.
         */
        static long createMs;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // startRender comes before super.onCreate and the sleep, so the recorded span covers
            // both of them.
            IMQAMpmAgent.getInstance().startRender(this, "onCreate");
            super.onCreate(savedInstanceState);
            try {
                // With createMs at 100, the second visit's onCreate render, and so its summary
                // span, lasts at least 100 ms.
                Thread.sleep(createMs);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            IMQAMpmAgent.getInstance().endRender(this, "onCreate");
        }

        @Override
        protected void onStart() {
            IMQAMpmAgent.getInstance().startRender(this, "onStart");
            super.onStart();
            IMQAMpmAgent.getInstance().endRender(this, "onStart");
        }

        @Override
        protected void onResume() {
            IMQAMpmAgent.getInstance().startRender(this, "onResume");
            super.onResume();
            IMQAMpmAgent.getInstance().endRender(this, "onResume");
        }
    }

    @Test
    public void eachVisitGivesRenderRecordsAndARenderSummary() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Cart.createMs = 0;
        // setup runs create, start and resume; pause and stop then end this visit, so the next
        // build counts as a second visit.
        Robolectric.buildActivity(Cart.class).setup().pause().stop();
        Cart.createMs = 100;
        Robolectric.buildActivity(Cart.class).setup();

        // Polled with a 10 s limit because the render records may not be in the dump yet when the
        // lifecycle calls return.
        assertTrue(TestHost.waitFor(10000, () -> TestHost.ofType(TestHost.dumpRecords(app), "render").size() == 6));
        List<JSONObject> renders = TestHost.ofType(TestHost.dumpRecords(app), "render");
        String[] lifecycles = {"onCreate", "onStart", "onResume"};
        // i % 3 maps records 0 to 5 onto the lifecycles of both visits; for example, i = 4 is the
        // second visit's onStart.
        for (int i = 0; i < 6; i++) {
            assertEquals("Cart", renders.get(i).getString("activity_name"));
            assertEquals(lifecycles[i % 3], renders.get(i).getString("lifecycle"));
            assertTrue(renders.get(i).getLong("end_time") >= renders.get(i).getLong("start_time"));
        }
        JSONObject behavior = TestHost.ofType(TestHost.behaviorRecords(app), "behavior").get(0);
        assertEquals("Cart", behavior.getString("screen_name"));
        assertEquals(behavior.getString("behavior_tx_id"), renders.get(0).getString("behavior_tx_id"));

        // Each visit's summary runs from the onCreate start to the onResume end.
        long first = renders.get(2).getLong("end_time") - renders.get(0).getLong("start_time");
        long second = renders.get(5).getLong("end_time") - renders.get(3).getLong("start_time");
        // Integer division truncates; for example, spans of 2 and 103 ms give an expected average
        // of 52.
        assertEquals((first + second) / 2, IMQADatabaseManager.getInstance().getRenderAvg("Cart"));
        // With only two spans, the test expects P95 to be the longer one, 103 ms in the example
        // above.
        assertEquals(Math.max(first, second), IMQADatabaseManager.getInstance().getRenderP95("Cart"));
    }
}
