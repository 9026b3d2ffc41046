package io.ralvotro.core.util;

import android.util.Log;

import io.ralvotro.core.CoreContext;

/**
 * Writes the agent's log lines through android.util.Log. Nothing is printed unless printing is on,
 * and a line with a type is printed only when the option's LogOption allows that type. Before the
 * core is initialized there is no option, so every type is allowed.
 */
public class Logger {

    private static boolean printLog = false;

    public static void setPrintLog(boolean print) {
        printLog = print;
    }

    private static boolean isPrint(LogOption.Type type) {
        if (!printLog) {
            return false;
        }
        if (type == null || CoreContext.getInstance().getOption() == null) {
            return true;
        }
        return CoreContext.getInstance().getOption().getLogOption().isSetLog(type);
    }

    public static void d(String tag, String msg) {
        d(null, null, tag, msg);
    }

    public static void d(LogOption.Type type, String tag, String msg) {
        d(null, type, tag, msg);
    }

    public static void d(String module, LogOption.Type type, String tag, String msg) {
        if (isPrint(type)) {
            Log.d(module == null ? tag : module + "_" + tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        e(null, null, tag, msg);
    }

    public static void e(LogOption.Type type, String tag, String msg) {
        e(null, type, tag, msg);
    }

    public static void e(String module, LogOption.Type type, String tag, String msg) {
        if (isPrint(type)) {
            Log.e(module == null ? tag : module + "_" + tag, String.valueOf(msg));
        }
    }

    public static void i(LogOption.Type type, String tag, String msg) {
        if (isPrint(type)) {
            Log.i(tag, String.valueOf(msg));
        }
    }
}
