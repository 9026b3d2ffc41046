package io.ralvotro.crash;

import android.content.Context;

import io.ralvotro.core.IMQAOption;
import io.ralvotro.core.crash.IMQACrashUploadTask;
import io.ralvotro.core.crash.IMQAExceptionFactory;

/**
 * Stand-in for the optional crash module, which is a separate product and can't be had here. The
 * agent finds it by reflection (IMQAMpmAgent.crashInit). It installs an uncaught-exception handler
 * that builds the crash report, sends it to the option's crash server, waits for the send, and
 * then hands the throwable on to the handler that was there before. It lies on the test and
 * example class path only, never in the library.
 */
public class IMQACrashAgent {

    private static final long SEND_WAIT_MS = 5000;

    public static void InitializeAndStartSession(Context context, String flavor, String projectKey, IMQAOption option) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                try {
                    IMQACrashUploadTask task = new IMQACrashUploadTask(IMQAExceptionFactory.createErrorReport(throwable, thread.getName()));
                    task.execute();
                    task.join(SEND_WAIT_MS);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            }
        });
    }
}
