/*
 * Checks that an error thrown inside the monitoring thread is sent as a crash report. The app
 * starts the agent from a HandlerThread's looper. The test waits for a NullPointerException
 * report, then checks that it names FrameMonitor as the error class, has a positive line number
 * and a call stack through MonitoringThread, and carries the device header.
 */
package io.ralvotro.mpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;

import io.ralvotro.core.monitor.FrameMonitor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = MonitoringErrorReportTest.App.class)
public class MonitoringErrorReportTest {

    /**
     * Starts the agent on a worker thread with a looper, as some apps do: FrameMonitor is then
     * built off "main" and fails on the monitoring thread's first pass.
     */
    public static class App extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            TestHost.actAsDevice(this);
            HandlerThread worker = new HandlerThread("agent-start");
            worker.start();
            // The posted task runs setContext on the worker's looper rather than on main.
            new Handler(worker.getLooper()).post(() ->
                    IMQAMpmAgent.getInstance().setOption(TestHost.option()).setContext("test-project-key", this, false, false, ""));
        }
    }

    @Test
    public void errorInsideMonitoringThreadIsReported() throws Exception {
        // The report comes from another thread, so the test polls for it through CrashReportTest's
        // helper.
        assertTrue(TestHost.waitFor(10000, () -> !CrashReportTest.reports("java.lang.NullPointerException").isEmpty()));
        JSONObject report = CrashReportTest.reports("java.lang.NullPointerException").get(0);
        JSONObject exception = report.getJSONObject("exception");
        assertEquals(FrameMonitor.class.getName(), exception.getString("errorclassname"));
        // A positive line number shows the failing frame came with line information.
        assertTrue(exception.getInt("linenum") > 0);
        assertTrue(exception.getString("callstack").contains("MonitoringThread"));
        CrashReportTest.assertDeviceHeader(report);
    }
}
