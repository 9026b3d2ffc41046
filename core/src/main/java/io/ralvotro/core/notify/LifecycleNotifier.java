package io.ralvotro.core.notify;

import android.app.Activity;
import android.os.Bundle;

/**
 * Receives the activity lifecycle callbacks that LifecycleReceiver passes on. Every method does
 * nothing here; subclasses override the ones they need.
 */
public class LifecycleNotifier {

    public void created(Activity activity, Bundle savedInstanceState) {
    }

    public void started(Activity activity) {
    }

    public void resumed(Activity activity) {
    }

    public void paused(Activity activity) {
    }

    public void stopped(Activity activity) {
    }

    public void destroyed(Activity activity) {
    }
}
