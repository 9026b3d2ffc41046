/*
 * Checks that an exception left uncaught on a background thread reaches the stub collector as a
 * crash report. The agent must log that crash handling was initialized. The report found by
 * exception class must name the throwing class and line and include the message in its call stack.
 * Its header must carry the API key, OS version, device model and the uuid stored in shared
 * preferences.
 */
package io.ralvotro.mpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import io.ralvotro.core.IMQAOption;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = CrashReportTest.App.class)
public class CrashReportTest {

    public static class App extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            TestHost.actAsDevice(this);
            IMQAOption option = TestHost.option();
            // Printing the log is what puts the initialization message into ShadowLog for the
            // check below.
            option.setPrintLog(true);
            IMQAMpmAgent.getInstance().setOption(option).setContext("test-project-key", this, false, true, "");
        }
    }

    /**
     * The crash reports the collector received for one exception class.
     */
    static List<JSONObject> reports(String errorName) throws Exception {
        // Filters every body the collector received on the crash endpoint by the exception's fully
        // qualified class name.
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject report : TestHost.received("crash")) {
            if (report.getJSONObject("exception").getString("errorname").equals(errorName)) {
                found.add(report);
            }
        }
        return found;
    }

    /**
     * Checks the device header of a report.
     */
    static void assertDeviceHeader(JSONObject report) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertEquals("test-project-key", report.getString("apikey"));
        assertEquals(Build.VERSION.RELEASE, report.getString("osversion"));
        assertEquals(Build.MODEL, report.getString("device"));
        // The uuid is read from the "pref" preferences under "imqa_uuid"; it must be set, and it
        // must match the one in the report.
        String uuid = app.getSharedPreferences("pref", Context.MODE_PRIVATE).getString("imqa_uuid", "");
        assertFalse(uuid.isEmpty());
        assertEquals(uuid, report.getString("uuid"));
    }

    @Test
    public void uncaughtExceptionReachesTheServerAsAReport() throws Exception {
        boolean initialized = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The |= lets a matching entry anywhere in the log set the flag, whatever entries
            // follow it.
            initialized |= item.tag.equals("MPM_CRASH") && item.msg.equals("IMQA CRASH INITIALIZED");
        }
        assertTrue(initialized);

        // A one-element array lets the lambda hand the exception back, so its stack trace can be
        // compared later.
        IllegalStateException[] thrown = new IllegalStateException[1];
        Thread thread = new Thread(() -> {
            thrown[0] = new IllegalStateException("boom");
            // Nothing catches this, so the thread ends through uncaught exception handling, which
            // produces the report.
            throw thrown[0];
        });
        thread.start();
        // join waits until the thread has died and the exception has been handled.
        thread.join();

        assertTrue(TestHost.waitFor(10000, () -> !reports("java.lang.IllegalStateException").isEmpty()));
        JSONObject report = reports("java.lang.IllegalStateException").get(0);
        JSONObject exception = report.getJSONObject("exception");
        // The lambda's code belongs to CrashReportTest, so the top stack frame names this class.
        assertEquals(CrashReportTest.class.getName(), exception.getString("errorclassname"));
        // The line number must be the one from the exception's top frame, which is the line that
        // created it.
        assertEquals(thrown[0].getStackTrace()[0].getLineNumber(), exception.getInt("linenum"));
        assertTrue(exception.getString("callstack").contains("boom"));
        assertDeviceHeader(report);
    }
}
