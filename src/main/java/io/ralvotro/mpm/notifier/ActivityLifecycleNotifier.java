/*
 * Turns activity lifecycle callbacks into the shared ActivityStack state (tracked names, current
 * activity, current key) and into agent FOREGROUND, BACKGROUND and STOP records passed to
 * CollectorManager. Every record carries the current behavior's txId. CollectingThread's
 * resThreadAlive flag, shared with DumpScreenNotifier, gates each transition: FOREGROUND is
 * recorded only while it is false and sets it, while BACKGROUND and STOP clear it. So one start
 * pairs with one stop even when screen and lifecycle events overlap.
 */
package io.ralvotro.mpm.notifier;

import android.app.Activity;
import android.os.Bundle;

import io.ralvotro.core.CoreContext;
import io.ralvotro.core.ProcessManager;
import io.ralvotro.mpm.collector.BehaviorFileManager;
import io.ralvotro.core.dump.AgentLifeCycleData;
import io.ralvotro.core.dump.Resource.activity.ActivityStack;
import io.ralvotro.core.notify.LifecycleNotifier;
import io.ralvotro.core.notify.ScreenReceiver;
import io.ralvotro.core.util.LogOption;
import io.ralvotro.core.util.Logger;
import io.ralvotro.mpm.IMQAMpmAgent;
import io.ralvotro.mpm.collector.CollectingThread;
import io.ralvotro.mpm.collector.CollectorManager;
import io.ralvotro.mpm.collector.DumpFileManager;

import java.util.UUID;

public class ActivityLifecycleNotifier extends LifecycleNotifier {
    public static final String NOTIFIER_KEY = "activity";
    /**
     * A per-instance random suffix that, joined to the simple class name, forms the current
     * activity key; paused() replaces it so the next screen gets a fresh key.
     */
    String screenKey = UUID.randomUUID().toString();


    @Override
    public void created(Activity activity, Bundle savedInstanceState) {
        Logger.d("MPM", LogOption.Type.LIFE_CYCLE, "Lifecycle", "CREATED : " + activity.getClass().getSimpleName());
        // Tracked by simple class name; destroyed() removes that name again.
        ActivityStack.getInstance().getActivityList().add(activity.getClass().getSimpleName());
        ActivityStack.getInstance().setCurrentActivity(activity.getClass().getSimpleName());
        ActivityStack.getInstance().setCurrentActivityKey(activity.getClass().getSimpleName() + screenKey);
        Logger.d("MPM", LogOption.Type.LIFE_CYCLE, "ACTIVITIES", "Add : " + ActivityStack.getInstance().getActivityList());
    }

    @Override
    public void started(Activity activity) {
        Logger.d("MPM", LogOption.Type.LIFE_CYCLE, "Lifecycle", "Started : " + activity.getClass().getSimpleName());
        // started() and resumed() set the name and key again, so they stay right when returning to
        // a stopped activity, where created() is not called.
        ActivityStack.getInstance().setCurrentActivity(activity.getClass().getSimpleName());
        ActivityStack.getInstance().setCurrentActivityKey(activity.getClass().getSimpleName() + screenKey);
    }


    @Override
    public void resumed(Activity activity) {
        Logger.d("MPM", LogOption.Type.LIFE_CYCLE, "Lifecycle", "Resumed : " + activity.getClass().getSimpleName());
        ActivityStack.getInstance().setCurrentActivity(activity.getClass().getSimpleName());
        ActivityStack.getInstance().setCurrentActivityKey(activity.getClass().getSimpleName() + screenKey);

        // FOREGROUND needs a non-release build, lifecycle tracing on, the screen on, the app in
        // the foreground and sampling not yet running, so moving between activities does not
        // record it twice.
        if (!CoreContext.getInstance().getOption().getBuildType() && CoreContext.getInstance().getOption().getLifecycleTracing()
                && ScreenReceiver.getInstance().isScreenOn() && ProcessManager.getInstance().isAppForeground()
                && !CollectingThread.getInstance().isResThreadAlive()) {
            DumpFileManager.getInstance().initDumpFile();

            CollectorManager.getInstance().resetCount();

            DumpFileManager.sendFile();

            // With the flag set, DumpScreenNotifier.screenOn() and later resumed() calls skip
            // FOREGROUND until paused(), screenOff() or destroyed() clears it.
            CollectingThread.getInstance().setResThreadAlive(true);
            AgentLifeCycleData data = new AgentLifeCycleData(AgentLifeCycleData.AgentCycle.FOREGROUND, System.currentTimeMillis());
            data.setBehaviorTxId(BehaviorFileManager.getInstance().getCurrentBehavior().getBehaviorTxId());
            CollectorManager.getInstance().collect(data);
        }
    }

    @Override
    public void paused(Activity activity) {
        Logger.d("MPM", LogOption.Type.LIFE_CYCLE, "Lifecycle", "Paused : " + activity.getClass().getSimpleName());

        // BACKGROUND is recorded here only with the screen on and the app out of the foreground;
        // with the screen off, DumpScreenNotifier.screenOff() records it instead.
        if (CoreContext.getInstance().isInit() && IMQAMpmAgent.isRunning() && ScreenReceiver.getInstance().isScreenOn()
                && !ProcessManager.getInstance().isAppForeground() &&
                CollectingThread.getInstance().isResThreadAlive()) {
            CollectingThread.getInstance().setResThreadAlive(false);
            Logger.d("MPM", LogOption.Type.LIFE_CYCLE, "AGENT", "PAUSE STOP");
            AgentLifeCycleData data = new AgentLifeCycleData(AgentLifeCycleData.AgentCycle.BACKGROUND, System.currentTimeMillis());
            data.setBehaviorTxId(BehaviorFileManager.getInstance().getCurrentBehavior().getBehaviorTxId());
            CollectorManager.getInstance().collect(data);
        }
        // Runs on every pause; only the name is reset, and the key keeps its old value until a
        // later lifecycle call sets it.
        ActivityStack.getInstance().setCurrentActivity("No Activity");
        screenKey = UUID.randomUUID().toString();
    }

    @Override
    public void stopped(Activity activity) {
        Logger.d("MPM", LogOption.Type.LIFE_CYCLE, "Lifecycle", "Stopped : " + activity.getClass().getSimpleName());
    }

    @Override
    public void destroyed(Activity activity) {
        Logger.d("MPM", LogOption.Type.LIFE_CYCLE, "Lifecycle", "Destroyed : " + activity.getClass().getSimpleName());
        ActivityStack.getInstance().getActivityList().remove(activity.getClass().getSimpleName());
        // STOP is recorded only when the last tracked activity name is removed, and not when the
        // activity is recreated for a configuration change.
        if (ActivityStack.getInstance().getActivityList().size() == 0 && !activity.isChangingConfigurations() && CoreContext.getInstance().isInit() && IMQAMpmAgent.isRunning()) {
            Logger.d("MPM", LogOption.Type.LIFE_CYCLE, "AGENT", "DESTROY STOP");
            // Clearing the flag lets a later resumed() start sampling and record FOREGROUND again.
            CollectingThread.getInstance().setResThreadAlive(false);
            AgentLifeCycleData data = new AgentLifeCycleData(AgentLifeCycleData.AgentCycle.STOP, System.currentTimeMillis());
            data.setBehaviorTxId(BehaviorFileManager.getInstance().getCurrentBehavior().getBehaviorTxId());
            CollectorManager.getInstance().collect(data);
        }
    }


}
