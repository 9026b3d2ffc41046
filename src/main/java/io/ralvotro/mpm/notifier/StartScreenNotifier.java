package io.ralvotro.mpm.notifier;

import android.content.Context;
import android.content.Intent;

import io.ralvotro.core.notify.ScreenNotifier;
import io.ralvotro.core.util.LogOption;
import io.ralvotro.core.util.Logger;
import io.ralvotro.mpm.IMQAMpmAgent;
import io.ralvotro.mpm.collector.BehaviorFileManager;

/**
 * Starts a new usage session when the screen turns on: the finished behavior files are sent and a
 * new one is begun, as IMQAMpmAgent.startDump() does. Screen off does nothing.
 */
public class StartScreenNotifier extends ScreenNotifier {

    @Override
    public void screenOn(Context context, Intent intent) {
        if (IMQAMpmAgent.isRunning() && !IMQAMpmAgent.getInstance().getOption().getBuildType()) {
            Logger.d("MPM", LogOption.Type.BEHAVIOR, "Screen", "SCREEN ON NEW SESSION");
            BehaviorFileManager.getInstance().sendFile();
            BehaviorFileManager.getInstance().initBehaviorFile();
        }
    }
}
