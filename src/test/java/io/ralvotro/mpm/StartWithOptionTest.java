/*
 * Starts the agent through the builder path: option, project key, application with build type,
 * then init(). It checks that the agent runs, that a repeated init() still yields a single
 * app_lifecycle record, that the project key lands in the "pref" preferences, and that two
 * expected log lines appear.
 */
package io.ralvotro.mpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import io.ralvotro.core.IMQAOption;
import io.ralvotro.core.util.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartWithOptionTest.App.class)
public class StartWithOptionTest {

    /**
     * Sets the option first, then the key and application, then starts; a second init() must not
     * start the agent again.
     */
    public static class App extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            TestHost.actAsDevice(this);
            IMQAOption option = TestHost.option();
            option.setPrintLog(true);
            IMQAMpmAgent.getInstance().setOption(option).setProjectKey("option-key").setContext(this, "beta").init();
            IMQAMpmAgent.getInstance().init();
        }
    }

    @Test
    public void optionStartCollectsOnceAndPrintsItsLog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(IMQAMpmAgent.isRunning());
        assertTrue(TestHost.waitFor(10000, () -> !TestHost.ofType(TestHost.dumpRecords(app), "app_lifecycle").isEmpty()));
        // Counted after the first record showed up; a second start from the repeated init() would
        // make this count 2.
        assertEquals(1, TestHost.ofType(TestHost.dumpRecords(app), "app_lifecycle").size());
        // Only the key passed to setProjectKey can be stored here, since setContext is given no
        // key.
        assertEquals("option-key", app.getSharedPreferences("pref", Context.MODE_PRIVATE).getString(Constants.PREF_PROJECT_KEY, ""));

        assertTrue(logged("MPM_MPM", "IMQA MPM INITIALIZED"));
        assertTrue(logged("MPM_IMQA MPM VERSION", BuildConfig.PUBLISH_VERSION));
    }

    private static boolean logged(String tag, String msg) {
        // ShadowLog keeps each Log call by tag; the message must match exactly, so any change in
        // wording fails the check.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> msg.equals(log.msg));
    }
}
