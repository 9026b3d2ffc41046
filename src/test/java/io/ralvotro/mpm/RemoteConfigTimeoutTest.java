package io.ralvotro.mpm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import io.ralvotro.core.IMQAOption;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
@Config(application = RemoteConfigTimeoutTest.App.class)
public class RemoteConfigTimeoutTest {

    // Never accepts, so a request is connected and then waits for an answer that never comes.
    static ServerSocket silent;

    public static class App extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            TestHost.actAsDevice(this);
            // Frames only when the clock is moved, as on a device: unpaused, the host runs the
            // frame callbacks FrameMonitor keeps posting back to back inside one idle().
            ShadowChoreographer.setPaused(true);
            IMQAOption option = TestHost.option();
            try {
                silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            option.setServerUrl("http://127.0.0.1:" + silent.getLocalPort());
            option.setRemoteConfig(true);
            IMQAMpmAgent.getInstance().setOption(option).setContext("test-project-key", this, false, false, "");
        }
    }

    @Test
    public void silentServerTimesOutAndTheAgentStartsWithLocalOptions() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(IMQAMpmAgent.isRunning());
        assertTrue(TestHost.waitFor(10000, () -> {
            shadowOf(Looper.getMainLooper()).idle();
            return IMQAMpmAgent.isRunning();
        }));
        assertFalse(IMQAMpmAgent.getInstance().getOption().getBuildType());
        assertTrue(TestHost.waitFor(10000, () -> !TestHost.ofType(TestHost.dumpRecords(app), "app_lifecycle").isEmpty()));
    }
}
