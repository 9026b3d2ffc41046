/*
 * Turns screen on/off broadcasts into agent FOREGROUND and BACKGROUND records, each tagged with
 * the current behavior's txId and passed to CollectorManager. It shares CollectingThread's
 * resThreadAlive flag with ActivityLifecycleNotifier: a start is recorded only while the flag is
 * false and sets it, and a stop only while it is true and clears it. So screen and activity events
 * together yield alternating start and stop records.
 */
package io.ralvotro.mpm.notifier;

import android.content.Context;
import android.content.Intent;

import io.ralvotro.core.ProcessManager;
import io.ralvotro.mpm.collector.BehaviorFileManager;
import io.ralvotro.core.dump.AgentLifeCycleData;
import io.ralvotro.core.notify.ScreenNotifier;
import io.ralvotro.core.util.LogOption;
import io.ralvotro.core.util.Logger;
import io.ralvotro.mpm.collector.CollectingThread;
import io.ralvotro.mpm.collector.CollectorManager;

public class DumpScreenNotifier extends ScreenNotifier {
    public static final String NOTIFY_KEY = "dump";


    @Override
    public void screenOn(Context context, Intent intent) {
        Logger.d("MPM", LogOption.Type.LIFE_CYCLE, "Screen", "SCREEN ON START");
        // The flag stops a second FOREGROUND record when ActivityLifecycleNotifier.resumed()
        // already started sampling; an app in the background stays there.
        if (ProcessManager.getInstance().isAppForeground() && !CollectingThread.getInstance().isResThreadAlive()) {
            CollectingThread.getInstance().setResThreadAlive(true);
            AgentLifeCycleData data = new AgentLifeCycleData(AgentLifeCycleData.AgentCycle.FOREGROUND, System.currentTimeMillis());
            // Unlike resumed(), this path does not prepare the dump file or reset counts; it only
            // restarts sampling and records the change.
            data.setBehaviorTxId(BehaviorFileManager.getInstance().getCurrentBehavior().getBehaviorTxId());
            CollectorManager.getInstance().collect(data);
        }
    }

    @Override
    public void screenOff(Context context, Intent intent) {
        // BACKGROUND is recorded only when sampling was on, so not again after paused() stopped it.
        if (!CollectingThread.getInstance().isResThreadAlive()) return;
        CollectingThread.getInstance().setResThreadAlive(false);
        Logger.d("MPM", LogOption.Type.LIFE_CYCLE, "Screen", "SCREEN OFF STOP");

        AgentLifeCycleData data = new AgentLifeCycleData(AgentLifeCycleData.AgentCycle.BACKGROUND, System.currentTimeMillis());
        data.setBehaviorTxId(BehaviorFileManager.getInstance().getCurrentBehavior().getBehaviorTxId());
        CollectorManager.getInstance().collect(data);
    }
}
