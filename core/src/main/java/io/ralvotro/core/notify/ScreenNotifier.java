package io.ralvotro.core.notify;

import android.content.Context;
import android.content.Intent;

/**
 * Receives the screen on and off broadcasts that ScreenReceiver passes on. Both methods do nothing
 * here; subclasses override the ones they need.
 */
public class ScreenNotifier {

    public void screenOn(Context context, Intent intent) {
    }

    public void screenOff(Context context, Intent intent) {
    }
}
