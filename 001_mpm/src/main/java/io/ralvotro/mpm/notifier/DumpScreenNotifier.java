/*
 * Turns screen on and off broadcasts into FOREGROUND and BACKGROUND agent records. The records are
 * guarded by the same alive flag that ActivityLifecycleNotifier uses, so a screen event and an
 * activity event do not both collect the same transition.
 */
package io.ralvotro.mpm.notifier;

import android.content.Context;
import android.content.Intent;

import io.ralvotro.core.ProcessManager;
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
        Logger.d(LogOption.Type.LIFE_CYCLE,"Screen", "SCREEN ON START");
            // Like resumed, this checks foreground state; the flag stops a second FOREGROUND
            // record.
            if (ProcessManager.getInstance().isAppForeground() && !CollectingThread.getInstance().isResThreadAlive()) {
                // Unlike resumed, this path neither reinitialises the dump file nor resets the
                // count; it only raises the flag and collects.
                CollectingThread.getInstance().setResThreadAlive(true);
                CollectorManager.getInstance().collect( new AgentLifeCycleData(AgentLifeCycleData.AgentCycle.FOREGROUND,System.currentTimeMillis()));
            }
    }

    @Override
    public void screenOff(Context context, Intent intent) {
        // A BACKGROUND record is collected only when collection was on.
        if (!CollectingThread.getInstance().isResThreadAlive()) return;
        // The flag is cleared before collecting, so a paused or destroyed callback arriving later
        // sees collection as already off.
        CollectingThread.getInstance().setResThreadAlive(false);
        Logger.d(LogOption.Type.LIFE_CYCLE,"Screen",  "SCREEN OFF STOP");
        CollectorManager.getInstance().collect(new AgentLifeCycleData(AgentLifeCycleData.AgentCycle.BACKGROUND,System.currentTimeMillis()));
    }
}
