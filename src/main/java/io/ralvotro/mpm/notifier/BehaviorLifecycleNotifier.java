/*
 * Records a behavior entry when an activity's created, started or resumed callback sees a screen
 * different from the current behavior. All three callbacks run the same test and save a
 * BehaviorData with the timestamp, simple class name and current depth. Checking on start and
 * resume as well as create means an activity that comes back into view without being recreated,
 * such as when returning from another screen, is still compared and recorded.
 */
package io.ralvotro.mpm.notifier;

import android.app.Activity;
import android.os.Bundle;

import io.ralvotro.core.behavior.BehaviorData;
import io.ralvotro.core.notify.LifecycleNotifier;
import io.ralvotro.mpm.collector.BehaviorFileManager;

/**
 * Lifecycle 을 감지하여 MPM 데이터 수집 처리
 *  2) Behavior Data 처리
 */
public class BehaviorLifecycleNotifier extends LifecycleNotifier {
    public static final String NOTIFIER_KEY = "behavior";

    @Override
    public void created(Activity activity, Bundle savedInstanceState) {
        // A new entry is saved only when no behavior exists or its screen name differs. For
        // example, with current screen "MainActivity", creating "DetailActivity" saves a
        // "DetailActivity" entry at currentDepth().
        if(BehaviorFileManager.getInstance().getCurrentBehavior() == null ||
                !activity.getClass().getSimpleName().equals(BehaviorFileManager.getInstance().getCurrentBehavior().getScreenName())) {
            BehaviorFileManager.getInstance().
                    saveBehaviorData(new BehaviorData(System.currentTimeMillis(),
                            activity.getClass().getSimpleName(),
                            BehaviorFileManager.getInstance().currentDepth()));
        }
    }
    @Override
    public void started(Activity activity) {
        if(BehaviorFileManager.getInstance().getCurrentBehavior() == null ||
                !activity.getClass().getSimpleName().equals(BehaviorFileManager.getInstance().getCurrentBehavior().getScreenName())) {
            BehaviorFileManager.getInstance().
                    saveBehaviorData(new BehaviorData(System.currentTimeMillis(),
                            activity.getClass().getSimpleName(),
                            BehaviorFileManager.getInstance().currentDepth()));
        }
    }
    @Override
    public void resumed(Activity activity) {
        if(BehaviorFileManager.getInstance().getCurrentBehavior() == null ||
                !activity.getClass().getSimpleName().equals(BehaviorFileManager.getInstance().getCurrentBehavior().getScreenName())) {
            BehaviorFileManager.getInstance().
                    saveBehaviorData(new BehaviorData(System.currentTimeMillis(),
                            activity.getClass().getSimpleName(),
                            BehaviorFileManager.getInstance().currentDepth()));
        }
    }
}
