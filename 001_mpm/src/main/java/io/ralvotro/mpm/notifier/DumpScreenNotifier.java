package io.ralvotro.mpm.notifier;

import android.content.Context;
import android.content.Intent;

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
            // Unlike resumed, this does not check foreground state; the flag alone stops a second
            // FOREGROUND record.
            if (!CollectingThread.getInstance().isResThreadAlive()) {
                CollectingThread.getInstance().setResThreadAlive(true);
                CollectorManager.getInstance().collect( new AgentLifeCycleData(AgentLifeCycleData.AgentCycle.FOREGROUND,System.currentTimeMillis()));
            }
    }

    @Override
    public void screenOff(Context context, Intent intent) {
        // Runs unconditionally, so a BACKGROUND record is collected even when collection was
        // already off.
        CollectingThread.getInstance().setResThreadAlive(false);
        Logger.d(LogOption.Type.LIFE_CYCLE,"Screen",  "SCREEN OFF STOP");
        CollectorManager.getInstance().collect(new AgentLifeCycleData(AgentLifeCycleData.AgentCycle.BACKGROUND,System.currentTimeMillis()));
    }
}
