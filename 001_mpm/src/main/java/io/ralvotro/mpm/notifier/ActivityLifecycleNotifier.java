/*
 * Tracks activity names through lifecycle callbacks and turns changes in app visibility into agent
 * lifecycle records. created and destroyed add and remove the simple class name in the shared
 * ActivityStack list, while resumed and paused set the current activity name. The CollectingThread
 * alive flag guards the records: resumed raises it and collects FOREGROUND, paused lowers it and
 * collects BACKGROUND, and destroying the last activity lowers it and collects STOP.
 * DumpScreenNotifier reads and sets the same flag, so screen events and activity events share one
 * on/off state.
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
import io.ralvotro.mpm.collector.CollectingThread;
import io.ralvotro.mpm.collector.CollectorManager;
import io.ralvotro.mpm.collector.DumpFileManager;

public class ActivityLifecycleNotifier extends LifecycleNotifier {

    public static final String NOTIFIER_KEY = "activity";

    @Override
    public void created(final Activity activity, Bundle savedInstanceState) {
        Logger.d(LogOption.Type.LIFE_CYCLE,"Lifecycle", "CREATED : "+activity.getClass().getSimpleName());
        // Entries are simple names, not instances, and destroyed removes them by that same name.
        ActivityStack.getInstance().getActivityList().add(activity.getClass().getSimpleName());
        Logger.d(LogOption.Type.LIFE_CYCLE,"ACTIVITIES", "Add : "+ActivityStack.getInstance().getActivityList());
    }

    @Override
    public void started(Activity activity) {
        Logger.d(LogOption.Type.LIFE_CYCLE,"Lifecycle", "Started : "+activity.getClass().getSimpleName());
    }

    @Override
    public void resumed(Activity activity) {
        Logger.d(LogOption.Type.LIFE_CYCLE,"Lifecycle", "Resumed : "+activity.getClass().getSimpleName());
        ActivityStack.getInstance().setCurrentActivity(activity.getClass().getSimpleName());
        // Collection starts here only when getBuildType returns false and lifecycle tracing is
        // enabled in the options.
        if(!CoreContext.getInstance().getOption().getBuildType() && CoreContext.getInstance().getOption().getLifecycleTracing()){
            // The alive flag makes a resume a no-op while collection is already running, so moving
            // between activities in the foreground does not restart the dump file.
            if(ScreenReceiver.getInstance().isScreenOn()&& ProcessManager.getInstance().isAppForeground() && !CollectingThread.getInstance().isResThreadAlive()  ) {
                // The dump file is initialised, the count reset and the file sent before the flag
                // is raised and the FOREGROUND record collected.
                DumpFileManager.getInstance().initDumpFile();
                CollectorManager.getInstance().resetCount();
                DumpFileManager.sendFile();
                CollectingThread.getInstance().setResThreadAlive(true);
                CollectorManager.getInstance().collect(new AgentLifeCycleData(AgentLifeCycleData.AgentCycle.FOREGROUND,System.currentTimeMillis()));
            }
        }
    }

    @Override
    public void paused(Activity activity) {
        Logger.d(LogOption.Type.LIFE_CYCLE,"Lifecycle", "Paused : "+activity.getClass().getSimpleName());

        if(CoreContext.getInstance().isInit() && IMQAMpmAgent.isRunning()) {
            // Collection stops on pause only when isAppForeground already reports false, so
            // pausing one activity to show another keeps it running.
            if(ScreenReceiver.getInstance().isScreenOn() && !ProcessManager.getInstance().isAppForeground() && CollectingThread.getInstance().isResThreadAlive()) {
                CollectingThread.getInstance().setResThreadAlive(false);
                Logger.d(LogOption.Type.LIFE_CYCLE,"AGENT", "PAUSE STOP");
                CollectorManager.getInstance().collect(new AgentLifeCycleData(AgentLifeCycleData.AgentCycle.BACKGROUND,System.currentTimeMillis()));
            }
        }
        // This is set after the check, so the current activity reads "No Activity" from a pause
        // until the next resume.
        ActivityStack.getInstance().setCurrentActivity("No Activity");
    }

    @Override
    public void stopped(Activity activity) {
        Logger.d(LogOption.Type.LIFE_CYCLE,"Lifecycle", "Stopped : "+activity.getClass().getSimpleName());
    }

    @Override
    public void destroyed(Activity activity) {
        Logger.d(LogOption.Type.LIFE_CYCLE,"Lifecycle", "Destroyed : "+activity.getClass().getSimpleName());
        ActivityStack.getInstance().getActivityList().remove(activity.getClass().getSimpleName());
        // STOP is collected whenever the last activity goes, other than to be recreated for a
        // configuration change, even if collection already stopped on background.
        if(ActivityStack.getInstance().getActivityList().size() == 0 && !activity.isChangingConfigurations() && CoreContext.getInstance().isInit() && IMQAMpmAgent.isRunning()){
            Logger.d(LogOption.Type.LIFE_CYCLE,"AGENT", "DESTROY STOP");
            CollectingThread.getInstance().setResThreadAlive(false);
            CollectorManager.getInstance().collect( new AgentLifeCycleData(AgentLifeCycleData.AgentCycle.STOP,System.currentTimeMillis()));
        }
    }


}
