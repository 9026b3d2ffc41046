/*
 * Tracks activity lifecycle events to keep a shared record of live and current activities, and
 * stops data collection when the app leaves the screen. Create and destroy add and remove class
 * names in the ActivityStack list. Resume sets the current name and queues a timestamped flow
 * entry. Pause, or destroying the last activity, stops the collecting and monitoring threads once
 * core and agent are running.
 */
package io.ralvotro.mpm;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import io.ralvotro.core.CoreContext;
import io.ralvotro.core.ProcessManager;
import io.ralvotro.core.dump.ActivityFlowData;
import io.ralvotro.core.dump.Resource.activity.ActivityStack;
import io.ralvotro.core.monitor.MonitoringThread;
import io.ralvotro.core.util.LogOption;
import io.ralvotro.core.util.Logger;
import io.ralvotro.mpm.collector.CollectingThread;
import io.ralvotro.mpm.collector.DumpMassageQueue;

public class MPMActivityLifecycleCallback implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        Logger.d(LogOption.Type.LIFE_CYCLE, "Lifecycle", "CREATED : " + activity.getClass().getSimpleName());
        // The list holds simple class names rather than Activity instances, and
        // onActivityDestroyed removes entries by that same name.
        ActivityStack.getInstance().getActivityList().add(activity.getClass().getSimpleName());
        Logger.d(LogOption.Type.LIFE_CYCLE, "ACTIVITIES", "Add : " + ActivityStack.getInstance().getActivityList());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Logger.d(LogOption.Type.LIFE_CYCLE, "Lifecycle", "Started : " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Logger.d(LogOption.Type.LIFE_CYCLE, "Lifecycle", "Resumed : " + activity.getClass().getSimpleName());
        ActivityStack.getInstance().setCurrentActivity(activity.getClass().getSimpleName());
        // Each resume queues one flow entry stamped with wall-clock milliseconds, so returning to
        // an activity twice records it twice.
        DumpMassageQueue.getInstance().addData(new ActivityFlowData(activity.getClass().getSimpleName(), System.currentTimeMillis()));
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Logger.d(LogOption.Type.LIFE_CYCLE, "Lifecycle", "Paused : " + activity.getClass().getSimpleName());
        // Stopping is only tried once the core context is initialised and the agent is running;
        // otherwise only the reset below runs.
        if (CoreContext.getInstance().isInit() && IMQAMpmAgent.isRunning()) {
            PowerManager powerManager = (PowerManager)IMQAMpmAgent.getInstance().getContext().getSystemService(Context.POWER_SERVICE);

            // Defaults to on, so without a PowerManager the foreground check alone decides.
            boolean isScreenOn = true;

            if (powerManager != null) {
                // isInteractive exists from API 20; older releases fall back to isScreenOn.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                    isScreenOn = powerManager.isInteractive();
                } else {
                    isScreenOn = powerManager.isScreenOn();
                }
            }

            // A pause with the screen off, as when locking the device, keeps collection running.
            // Clearing the alive flag first makes later pauses skip this block.
            if (isScreenOn && !ProcessManager.getInstance().isAppForeground() && CollectingThread.getInstance().isResThreadAlive()) {
                CollectingThread.getInstance().setResThreadAlive(false);
                MonitoringThread.getInstance().stop();
            }
        }

        // Runs on every pause, even before init; the next resume overwrites it.
        ActivityStack.getInstance().setCurrentActivity("No Activity");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Logger.d(LogOption.Type.LIFE_CYCLE, "Lifecycle", "Stopped : " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) { }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Logger.d(LogOption.Type.LIFE_CYCLE, "Lifecycle", "Destroyed : " + activity.getClass().getSimpleName());
        ActivityStack.getInstance().getActivityList().remove(activity.getClass().getSimpleName());

        // Ignores screen state: destroying the last tracked activity, other than for a
        // configuration change, stops collection while the agent runs.
        if (ActivityStack.getInstance().getActivityList().size() == 0 && !activity.isChangingConfigurations() && CoreContext.getInstance().isInit() && IMQAMpmAgent.isRunning()) {
            CollectingThread.getInstance().setResThreadAlive(false);
            MonitoringThread.getInstance().stop();
        }
    }
}
