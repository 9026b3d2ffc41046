package io.ralvotro.core.notify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import io.ralvotro.core.CoreContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Follows the screen on and off broadcasts and passes each to the notifiers in the order they were
 * added. The receiver is registered on the application context when the first notifier is added.
 */
public class ScreenReceiver extends BroadcastReceiver {

    private static ScreenReceiver screenReceiver = new ScreenReceiver();

    private final LinkedHashMap<String, ScreenNotifier> notifiers = new LinkedHashMap<>();
    private boolean registered = false;
    // Null until the first read or broadcast.
    private volatile Boolean screenOn = null;

    private ScreenReceiver() {

    }

    public static ScreenReceiver getInstance() {
        return screenReceiver;
    }

    /**
     * Adds the notifier under its key, replacing one added before with the same key, and registers
     * the receiver for SCREEN_ON and SCREEN_OFF the first time.
     */
    public void addNotifier(String key, ScreenNotifier notifier) {
        synchronized (notifiers) {
            notifiers.put(key, notifier);
            if (!registered) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_SCREEN_ON);
                filter.addAction(Intent.ACTION_SCREEN_OFF);
                CoreContext.getInstance().getAppContext().registerReceiver(this, filter);
                registered = true;
            }
        }
    }

    /**
     * Starts from PowerManager.isInteractive() and then follows the broadcasts.
     */
    public boolean isScreenOn() {
        if (screenOn == null) {
            PowerManager powerManager = (PowerManager) CoreContext.getInstance().getAppContext().getSystemService(Context.POWER_SERVICE);
            screenOn = powerManager.isInteractive();
        }
        return screenOn;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        List<ScreenNotifier> list;
        synchronized (notifiers) {
            list = new ArrayList<>(notifiers.values());
        }
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            screenOn = true;
            for (ScreenNotifier notifier : list) {
                notifier.screenOn(context, intent);
            }
        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            screenOn = false;
            for (ScreenNotifier notifier : list) {
                notifier.screenOff(context, intent);
            }
        }
    }
}
