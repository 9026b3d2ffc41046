/*
 * Declares a single-method hook that receives a completed android Message.
 */
package io.ralvotro.mpm.network;

import android.os.Message;

public interface NetworkCallback {
    void complete(Message msg);
}
