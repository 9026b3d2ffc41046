/*
 * Keeps the list of live activities and the current activity name in ActivityStack, and turns
 * resource collection on and off as the app moves between foreground and background. resumed
 * starts a collection run: it resets the dump file and collector counts, sends the dump file,
 * raises the CollectingThread alive flag and records FOREGROUND. paused lowers the flag and
 * records BACKGROUND once the app is no longer in the foreground, and destroyed records STOP when
 * the last listed activity goes away. FOREGROUND is recorded only while the flag is false and
 * BACKGROUND only while it is true, so repeated resumes or pauses do not record the same event
 * twice. Each recorded event carries the transaction id of the current behavior.
 */
package io.ralvotro.mpm.notifier;

import android.app.Activity;
import android.os.Bundle;

import io.ralvotro.core.CoreContext;
import io.ralvotro.core.ProcessManager;
import io.ralvotro.core.dump.AgentLifeCycleData;
import io.ralvotro.core.dump.Resource.activity.ActivityStack;
import io.ralvotro.core.notify.LifecycleNotifier;
import io.ralvotro.core.notify.ScreenReceiver;
import io.ralvotro.core.util.LogOption;
import io.ralvotro.core.util.Logger;
import io.ralvotro.mpm.IMQAMpmAgent;
import io.ralvotro.mpm.collector.BehaviorFileManager;
import io.ralvotro.mpm.collector.CollectingThread;
import io.ralvotro.mpm.collector.CollectorManager;
import io.ralvotro.mpm.collector.DumpFileManager;

/**
 * Lifecycle 을 감지하여 MPM 데이터 수집 처리
 *  1) Active Dump 스레드 실행
 */
public class ActivityLifecycleNotifier extends LifecycleNotifier {
    public static final String NOTIFIER_KEY = "activity";

    @Override
    public void created(Activity activity, Bundle savedInstanceState) {
        Logger.d("MPM", LogOption.Type.LIFE_CYCLE, "Lifecycle", "CREATED : " + activity.getClass().getSimpleName());
        // Entries are simple class names, not activity instances; destroyed removes by the same
        // name, and whether this list is empty decides when STOP is recorded.
        ActivityStack.getInstance().getActivityList().add(activity.getClass().getSimpleName());
        ActivityStack.getInstance().setCurrentActivity(activity.getClass().getSimpleName());
        Logger.d("MPM", LogOption.Type.LIFE_CYCLE, "ACTIVITIES", "Add : " + ActivityStack.getInstance().getActivityList());

    }

    @Override
    public void started(Activity activity) {
        Logger.d("MPM", LogOption.Type.LIFE_CYCLE, "Lifecycle", "Started : " + activity.getClass().getSimpleName());
        ActivityStack.getInstance().setCurrentActivity(activity.getClass().getSimpleName());
    }

    @Override
    public void resumed(Activity activity) {
        Logger.d("MPM", LogOption.Type.LIFE_CYCLE, "Lifecycle", "Resumed : " + activity.getClass().getSimpleName());
        ActivityStack.getInstance().setCurrentActivity(activity.getClass().getSimpleName());
        // Starting a run needs getBuildType() to be false and lifecycle tracing to be enabled,
        // while the pause and destroy paths check core init and agent state instead.
        if (!CoreContext.getInstance().getOption().getBuildType() && CoreContext.getInstance().getOption().getLifecycleTracing()) {
            // Both the screen and the app must be in the foreground, so a resume behind a locked
            // screen does not start a run.
            if (ScreenReceiver.getInstance().isScreenOn() && ProcessManager.getInstance().isAppForeground()) {

                // Moving from one activity to another within the app resumes with the flag already
                // true, so the dump file and counts are not reset in the middle of a run.
                if (!CollectingThread.getInstance().isResThreadAlive()) {
                    // The dump file and collector counts are reset before the flag is raised, so
                    // the new run starts from fresh state.
                    DumpFileManager.getInstance().initDumpFile();
                    CollectorManager.getInstance().resetCount();
                    DumpFileManager.sendFile();
                    CollectingThread.getInstance().setResThreadAlive(true);
                    AgentLifeCycleData data = new AgentLifeCycleData(AgentLifeCycleData.AgentCycle.FOREGROUND, System.currentTimeMillis());
                    // The behavior transaction id ties this lifecycle event to the screen record
                    // kept by BehaviorFileManager.
                    data.setBehaviorTxId(BehaviorFileManager.getInstance().getCurrentBehavior().getBehaviorTxId());
                    CollectorManager.getInstance().collect(data);
                }
            }
        }
    }

    @Override
    public void paused(Activity activity) {
        Logger.d("MPM", LogOption.Type.LIFE_CYCLE, "Lifecycle", "Paused : " + activity.getClass().getSimpleName());
        if (CoreContext.getInstance().isInit() && IMQAMpmAgent.isRunning()) {

            // A pause that hands over to another activity in the app leaves it in the foreground,
            // so the run keeps going; only leaving the app records BACKGROUND.
            if (ScreenReceiver.getInstance().isScreenOn() && !ProcessManager.getInstance().isAppForeground()) {

                if (CollectingThread.getInstance().isResThreadAlive()) {
                    CollectingThread.getInstance().setResThreadAlive(false);
                    Logger.d("MPM", LogOption.Type.LIFE_CYCLE, "AGENT", "PAUSE STOP");
                    AgentLifeCycleData data = new AgentLifeCycleData(AgentLifeCycleData.AgentCycle.BACKGROUND, System.currentTimeMillis());
                    data.setBehaviorTxId(BehaviorFileManager.getInstance().getCurrentBehavior().getBehaviorTxId());
                    CollectorManager.getInstance().collect(data);
                }
            }
        }
        // Runs whatever the branches above decided, so between a pause and the next start or
        // resume the current activity reads "No Activity".
        ActivityStack.getInstance().setCurrentActivity("No Activity");
    }

    @Override
    public void stopped(Activity activity) {
        Logger.d("MPM", LogOption.Type.LIFE_CYCLE, "Lifecycle", "Stopped : " + activity.getClass().getSimpleName());
    }

    @Override
    public void destroyed(Activity activity) {
        Logger.d("MPM", LogOption.Type.LIFE_CYCLE, "Lifecycle", "Destroyed : " + activity.getClass().getSimpleName());
        ActivityStack.getInstance().getActivityList().remove(activity.getClass().getSimpleName());


        // STOP is recorded when the last tracked activity is destroyed, other than to be recreated
        // for a configuration change, whether or not BACKGROUND was recorded before.
        if (ActivityStack.getInstance().getActivityList().size() == 0 && !activity.isChangingConfigurations()) {

            // The flag is lowered here whatever its earlier state, so the next qualifying resume
            // begins a new run and records FOREGROUND again.
            if (CoreContext.getInstance().isInit() && IMQAMpmAgent.isRunning()) {
                Logger.d("MPM", LogOption.Type.LIFE_CYCLE, "AGENT", "DESTROY STOP");
                CollectingThread.getInstance().setResThreadAlive(false);
                AgentLifeCycleData data = new AgentLifeCycleData(AgentLifeCycleData.AgentCycle.STOP, System.currentTimeMillis());
                data.setBehaviorTxId(BehaviorFileManager.getInstance().getCurrentBehavior().getBehaviorTxId());
                CollectorManager.getInstance().collect(data);
            }
        }
    }
}
