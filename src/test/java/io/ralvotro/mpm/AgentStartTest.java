/*
 * Checks that starting the agent from Application.onCreate leaves it running, and that the first
 * record in the dump file is an app_lifecycle record carrying the app's package name as its
 * process name.
 */
package io.ralvotro.mpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = AgentStartTest.App.class)
public class AgentStartTest {

    public static class App extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            TestHost.actAsDevice(this);
            IMQAMpmAgent.getInstance().setOption(TestHost.option()).setContext("test-project-key", this, false, false, "");
        }
    }

    @Test
    public void applicationStartIsWrittenToTheDumpFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(IMQAMpmAgent.isRunning());
        // Polled with a 10 s limit because the start record may reach the dump file only after
        // setContext returns.
        assertTrue(TestHost.waitFor(10000, () -> !TestHost.ofType(TestHost.dumpRecords(app), "app_lifecycle").isEmpty()));
        List<JSONObject> records = TestHost.dumpRecords(app);
        // Index 0: the start record must come before every other record in the file.
        assertEquals("app_lifecycle", records.get(0).getString("type"));
        assertEquals(app.getPackageName(), records.get(0).getString("process_name"));
    }
}
