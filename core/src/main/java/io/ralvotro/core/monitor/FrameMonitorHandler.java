/*
 * Wraps an Android Handler, bound to the looper of the thread that creates it, so callers can post
 * runnables or send messages there.
 */
package io.ralvotro.core.monitor;

import android.os.Handler;
import android.os.Message;

public class FrameMonitorHandler {
    private Handler mHandler = new Handler();

    public boolean post(Runnable r) {
        return mHandler.post(r);
    }

    public boolean sendMessage(Message msg) {
        return mHandler.sendMessage(msg);
    }
}
