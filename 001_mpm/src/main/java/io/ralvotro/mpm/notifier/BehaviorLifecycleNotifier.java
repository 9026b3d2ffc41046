/*
 * Saves a behavior entry when an activity resumes on a screen other than the current one. The
 * entry carries the time, the activity's simple name and the current depth from
 * BehaviorFileManager.
 */
package io.ralvotro.mpm.notifier;

import android.app.Activity;

import io.ralvotro.core.behavior.BehaviorData;
import io.ralvotro.core.notify.LifecycleNotifier;
import io.ralvotro.mpm.collector.BehaviorFileManager;

public class BehaviorLifecycleNotifier extends LifecycleNotifier {

    public static final String NOTIFIER_KEY = "behavior";

    @Override
    public void resumed(Activity activity) {
        // The null check comes first, so the very first resume always saves an entry, and resuming
        // the same screen again saves nothing.
        if(BehaviorFileManager.getInstance().getCurrentBehavior()== null
                || !activity.getClass().getSimpleName().equals(BehaviorFileManager.getInstance().getCurrentBehavior().getScreenName())) {
            BehaviorFileManager.getInstance().saveBehaviorData(new BehaviorData(System.currentTimeMillis(), activity.getClass().getSimpleName(), BehaviorFileManager.getInstance().currentDepth()));
        }
    }

}
