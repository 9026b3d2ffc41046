package io.ralvotro.core.crash;

import io.ralvotro.core.crash.data.CallStackData;
import io.ralvotro.core.dump.Resource.activity.ActivityStack;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Turns a Throwable into the stack text and the summary fields of a crash report.
 */
public class IMQACrashCallstack {

    private static final String[] PLATFORM_PREFIXES = {"java.", "android.", "dalvik.", "kotlin."};

    /**
     * Returns the full stack trace text as printStackTrace writes it, causes included.
     */
    public static String getCallStack(Throwable e) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        e.printStackTrace(printWriter);
        printWriter.flush();
        return writer.toString();
    }

    /**
     * Reads the error name, class and line from the throwable's own frames: the first frame whose
     * class is not from the platform or language packages, else the first frame. callStack is the
     * text from getCallStack for the same throwable; the fields come from the frames directly.
     */
    public static CallStackData ParseStackTrace(Throwable e, String callStack) {
        CallStackData data = new CallStackData();
        data.errorName = e.getClass().getName();
        data.activityName = ActivityStack.getInstance().getCurrentActivity();

        StackTraceElement[] frames = e.getStackTrace();
        if (frames.length == 0) {
            return data;
        }
        StackTraceElement frame = frames[0];
        for (StackTraceElement element : frames) {
            if (!isPlatformClass(element.getClassName())) {
                frame = element;
                break;
            }
        }
        data.className = frame.getClassName();
        data.lineNum = frame.getLineNumber();
        return data;
    }

    private static boolean isPlatformClass(String className) {
        for (String prefix : PLATFORM_PREFIXES) {
            if (className.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
