package io.ralvotro.core.crash;

import io.ralvotro.core.crash.data.IMQAReportData;
import io.ralvotro.core.dump.DataUploadTask;
import io.ralvotro.core.util.LogOption;
import io.ralvotro.core.util.Logger;
import io.ralvotro.mpm.IMQAMpmAgent;

import java.nio.charset.StandardCharsets;

/**
 * Sends one crash report as JSON to the crash server's "/api/crash" on its own thread. The result
 * is only logged; nothing is thrown out of run().
 */
public class IMQACrashUploadTask extends Thread {

    private static final String TAG = "IMQACrashUploadTask";

    private final IMQAReportData report;

    public IMQACrashUploadTask(IMQAReportData report) {
        super("IMQACrashUploadTask");
        this.report = report;
    }

    public void execute() {
        start();
    }

    @Override
    public void run() {
        try {
            String server = IMQAMpmAgent.getInstance().getOption().getImqaCrashServer();
            if (server.endsWith("/")) {
                server = server.substring(0, server.length() - 1);
            }
            int status = DataUploadTask.post(server + "/api/crash", report.toJSONObject().toString().getBytes(StandardCharsets.UTF_8));
            Logger.d("MPM", LogOption.Type.DATA_UPLOAD, TAG, "crash report sent, status " + status);
        } catch (Exception e) {
            Logger.e("MPM", LogOption.Type.DATA_UPLOAD, TAG, "crash report failed: " + e);
        }
    }
}
