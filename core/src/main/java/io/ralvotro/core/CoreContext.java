package io.ralvotro.core;

import android.content.Context;

import io.ralvotro.core.monitor.CPUAppMonitor;
import io.ralvotro.core.monitor.CPUMonitor;
import io.ralvotro.core.monitor.FrameMonitor;
import io.ralvotro.core.monitor.FrameMonitorHandler;
import io.ralvotro.core.monitor.MonitoringThread;
import io.ralvotro.core.monitor.NetworkMonitor;

import java.lang.reflect.Field;
import java.util.UUID;

/**
 * Holds what the whole agent shares after start: the application context, the option, the flavor
 * and project key, the launch time and one transaction id per launch.
 */
public class CoreContext {

    private static CoreContext coreContext = new CoreContext();

    private Context appContext;
    private IMQAOption option;
    private String flavor;
    private String projectKey;
    private long launchTime;
    private String txId;
    private boolean isInit = false;
    private boolean monitorStarted = false;

    private CoreContext() {

    }

    public static CoreContext getInstance() {
        return coreContext;
    }

    /**
     * Keeps the values and, when the option asks for the monitoring thread, registers the monitors
     * under their simple class names and starts the thread. The thread is started only once per
     * process.
     */
    public void init(Context context, String flavor, IMQAOption option, String projectKey) {
        this.appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.flavor = flavor;
        this.option = option;
        this.projectKey = projectKey;
        this.launchTime = System.currentTimeMillis();
        this.txId = UUID.randomUUID().toString();
        this.isInit = true;

        if (option.getMonitorThread() && !monitorStarted) {
            MonitoringThread.getInstance().addMonitor(CPUMonitor.class.getSimpleName(), new CPUMonitor());
            MonitoringThread.getInstance().addMonitor(CPUAppMonitor.class.getSimpleName(), new CPUAppMonitor());
            MonitoringThread.getInstance().addMonitor(NetworkMonitor.class.getSimpleName(), new NetworkMonitor());
            MonitoringThread.getInstance().addMonitor(FrameMonitor.class.getSimpleName(), new FrameMonitor(new FrameMonitorHandler()));
            MonitoringThread.getInstance().start();
            monitorStarted = true;
        }
    }

    public boolean isInit() {
        return isInit;
    }

    public Context getAppContext() {
        return appContext;
    }

    public IMQAOption getOption() {
        return option;
    }

    public long getLaunchTime() {
        return launchTime;
    }

    public String getTxId() {
        return txId;
    }

    public String getMpmVersion() {
        return getPublishVersion("io.ralvotro.mpm.BuildConfig");
    }

    public String getCoreVersion() {
        return getPublishVersion("io.ralvotro.core.BuildConfig");
    }

    public String getCrashVersion() {
        return getPublishVersion("io.ralvotro.crash.BuildConfig");
    }

    // An absent module gives an empty string.
    private String getPublishVersion(String className) {
        try {
            Field publishVersionField = Class.forName(className).getField("PUBLISH_VERSION");
            return (String) publishVersionField.get(null);
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
            return "";
        }
    }
}
