/*
 * Starts the agent with remote config on while the stub collector serves a config whose OS deny
 * list holds the running SDK level. It then checks that the served list reaches the option and
 * that the agent neither runs nor leaves any dump record.
 */
package io.ralvotro.mpm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Build;
import android.os.Looper;

import io.ralvotro.core.IMQAOption;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = RemoteConfigTest.App.class)
public class RemoteConfigTest {

    public static class App extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            TestHost.actAsDevice(this);
            try {
                File config = File.createTempFile("config", ".json");
                // With SDK_INT 33, for example, the file reads {"os_prohibit_version_limit":[33]}.
                Files.write(config.toPath(), ("{\"os_prohibit_version_limit\":[" + Build.VERSION.SDK_INT + "]}").getBytes(StandardCharsets.UTF_8));
                // This must run before TestHost.option(). The collector is created only on its
                // first call, so an earlier collector(null) would start it without this config.
                TestHost.collector(config);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            IMQAOption option = TestHost.option();
            option.setRemoteConfig(true);
            IMQAMpmAgent.getInstance().setOption(option).setContext("test-project-key", this, false, false, "");
        }
    }

    @Test
    public void servedDenyListHoldsCollectionOffBeforeStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        IMQAOption option = IMQAMpmAgent.getInstance().getOption();
        // Polls every 50 ms for up to 10 s. Each poll idles the main looper so tasks posted there
        // run, and the wait stops once the build type flag, left false by TestHost.option(), reads
        // true.
        assertTrue(TestHost.waitFor(10000, () -> {
            shadowOf(Looper.getMainLooper()).idle();
            return option.getBuildType();
        }));
        assertTrue(option.getOSProhibitVersionLimitList().contains(Build.VERSION.SDK_INT));
        assertFalse(IMQAMpmAgent.isRunning());
        assertTrue(TestHost.dumpRecords(app).isEmpty());
    }
}
