/*
 * Passes Android activity lifecycle events from a single registered callback object to any number
 * of notifiers stored under string keys. init must run once for anything to be delivered;
 * notifiers may be added before or after it. For each event, the notifiers are copied under the
 * map's lock and then called outside it, in the order they were added. Save-instance-state events
 * are not passed on.
 */
package io.ralvotro.core.notify;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import io.ralvotro.core.CoreContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Registers one ActivityLifecycleCallbacks on the application and passes each callback to the
 * notifiers in the order they were added. A key added again replaces its notifier in place.
 */
public class LifecycleReceiver {

    private static LifecycleReceiver lifecycleReceiver = new LifecycleReceiver();

    private final LinkedHashMap<String, LifecycleNotifier> notifiers = new LinkedHashMap<>();
    private boolean registered = false;

    private LifecycleReceiver() {

    }

    public static LifecycleReceiver getInstance() {
        return lifecycleReceiver;
    }

    /**
     * Registers the callbacks on the application from CoreContext. Later calls do nothing.
     */
    public synchronized void init() {
        // The flag is read and set under this method's lock, so concurrent calls cannot register
        // the callbacks twice.
        if (registered) {
            return;
        }
        // The cast needs CoreContext's app context to be the Application object itself; any other
        // Context throws ClassCastException here.
        Application application = (Application) CoreContext.getInstance().getAppContext();
        application.registerActivityLifecycleCallbacks(callbacks);
        registered = true;
    }

    public void addNotifier(String key, LifecycleNotifier notifier) {
        synchronized (notifiers) {
            // The same lock guards the copy in getNotifiers, so an add from another thread never
            // overlaps a copy in progress.
            notifiers.put(key, notifier);
        }
    }

    // A copy, so a notifier may add another while being called.
    private List<LifecycleNotifier> getNotifiers() {
        synchronized (notifiers) {
            return new ArrayList<>(notifiers.values());
        }
    }

    /**
     * Built when the singleton is constructed, so it already exists when init hands it to
     * registerActivityLifecycleCallbacks.
     */
    private final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // The list is copied again for every event, so a notifier added during this loop is
            // only called from the next event on.
            for (LifecycleNotifier notifier : getNotifiers()) {
                notifier.created(activity, savedInstanceState);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            for (LifecycleNotifier notifier : getNotifiers()) {
                notifier.started(activity);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            for (LifecycleNotifier notifier : getNotifiers()) {
                notifier.resumed(activity);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            for (LifecycleNotifier notifier : getNotifiers()) {
                notifier.paused(activity);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            for (LifecycleNotifier notifier : getNotifiers()) {
                notifier.stopped(activity);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            for (LifecycleNotifier notifier : getNotifiers()) {
                notifier.destroyed(activity);
            }
        }
    };
}
