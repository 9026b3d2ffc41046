/*
 * Finds the name of the process this code runs in and answers whether the app, or that process, is
 * in the foreground, using Android's ActivityManager. The name is looked up once, when the lazily
 * created single instance is built, and kept in a static field. The foreground checks query the
 * running process list afresh on each call. Every path reads the Context held by IMQAMpmAgent, so
 * that agent must have its context before getInstance is first called.
 */
package io.ralvotro.core;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import io.ralvotro.core.util.LogOption;
import io.ralvotro.core.util.Logger;
import io.ralvotro.mpm.IMQAMpmAgent;

import java.util.List;

public class ProcessManager {

    private static String processName = "";
    private static ProcessManager processManager;
    private static List<RunningAppProcessInfo> allAppProcesses;

    private ProcessManager() {
        initProcess();
    }

    /**
     * The first call builds the instance and resolves the process name; later calls return the
     * cached instance.
     */
    public static ProcessManager getInstance() {
        if (processManager == null) {
            processManager = new ProcessManager();
        }
        return processManager;
    }

    //getProcess Name
    private void initProcess() {
        ActivityManager activityManager = (ActivityManager) IMQAMpmAgent.getInstance().getContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        int pid = android.os.Process.myPid();
        // Starts from the package name, which is kept when no running entry has this pid.
        String processName = IMQAMpmAgent.getInstance().getContext().getPackageName();
        for (RunningAppProcessInfo appProcess: appProcesses ) {
            if( pid == appProcess.pid){
                processName = appProcess.processName;
            }
        }
        ProcessManager.processName = processName;
    }

    // collect all running app processes
    private void setAllAppProcesses() {
        ActivityManager activityManager = (ActivityManager) IMQAMpmAgent.getInstance().getContext().getSystemService(Context.ACTIVITY_SERVICE);
        if(activityManager != null) {
            allAppProcesses = activityManager.getRunningAppProcesses();
        }

    }

    public String getProcessName() {
        return processName;
    }

    /**
     * True only in the process whose name equals the package name. A process declared with a
     * suffix, such as pkg:remote, gives false.
     */
    public boolean isPackageProcess(){
        Logger.d(LogOption.Type.PROCESS, "IS PACKAGE PROC", processName+ " " + IMQAMpmAgent.getInstance().getContext().getPackageName());
        return processName.equals(IMQAMpmAgent.getInstance().getContext().getPackageName());
    }



    /**
     * True when any listed process is at IMPORTANCE_FOREGROUND, not only the one this code runs
     * in; a null list gives false.
     */
    public boolean isAppForeground() {
        ActivityManager activityManager = (ActivityManager) IMQAMpmAgent.getInstance().getContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        } else {
            for (RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Same test as isAppForeground, limited to entries whose name equals the cached process name.
     */
    public boolean isProcessForeground() {
        ActivityManager activityManager = (ActivityManager) IMQAMpmAgent.getInstance().getContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        } else {
            for (RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.processName.equals(processName)) {
                    if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
