package io.ralvotro.mpm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartDebugBuildTest.App.class)
public class StartDebugBuildTest {

    /**
     * Started the way an app passes a build type other than "release"; with no option set, the
     * default one would name no test collector, but nothing is sent.
     */
    public static class App extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            TestHost.actAsDevice(this);
            IMQAMpmAgent.getInstance().setContext("test-project-key", this, "debug", "");
        }
    }

    @Test
    public void debugBuildCollectsNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(IMQAMpmAgent.getInstance().getOption().getBuildType());
        IMQAMpmAgent.getInstance().startScreen("Checkout");
        IMQAMpmAgent.getInstance().endScreen("Checkout");
        assertFalse(new File(app.getFilesDir(), "imqa_dump").exists());
        assertFalse(new File(app.getFilesDir(), "imqa_behavior_dump").exists());
    }
}
