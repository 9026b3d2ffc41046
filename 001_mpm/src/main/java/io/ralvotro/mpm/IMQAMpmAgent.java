/*
 * Runs as a process-wide singleton that switches on performance collection for an Android app. The
 * host supplies an Application, flavor, project key and IMQAOption through setContext or
 * setOption. init then decides whether collection stays enabled and wires up the core context,
 * receivers, dump queue and tracing hooks, and startResDump marks the agent running and starts
 * resource collection. After that, the host reports activity, fragment and event start/end pairs,
 * which are timed through shared static timestamps and handed to CollectorManager. A true build
 * type in the option switches off nearly all collection, and every timing method does nothing
 * until startResDump has set the running flag.
 */
package io.ralvotro.mpm;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import io.ralvotro.core.CoreContext;
import io.ralvotro.core.IMQAOption;
import io.ralvotro.core.ProcessManager;
import io.ralvotro.core.dump.ActivityRenderData;
import io.ralvotro.core.dump.ApplicationLifeCycleData;
import io.ralvotro.core.dump.EventRunTimeData;
import io.ralvotro.core.dump.FragmentRenderData;
import io.ralvotro.core.dump.HttpResponseData;
import io.ralvotro.core.dump.Resource.activity.ActivityStack;
import io.ralvotro.core.http.HttpCollectCallback;
import io.ralvotro.core.http.HttpCollector;
import io.ralvotro.core.http.HttpData;
import io.ralvotro.core.http.NetworkOption;
import io.ralvotro.core.notify.LifecycleReceiver;
import io.ralvotro.core.notify.ScreenReceiver;
import io.ralvotro.core.store.IMQADatabaseManager;
import io.ralvotro.core.store.RenderSummary;
import io.ralvotro.core.util.LogOption;
import io.ralvotro.core.util.Logger;
import io.ralvotro.mpm.collector.BehaviorFileManager;
import io.ralvotro.mpm.collector.CollectingThread;
import io.ralvotro.mpm.collector.CollectorManager;
import io.ralvotro.mpm.collector.DumpMassageQueue;
import io.ralvotro.mpm.network.MPMSocketFactory;
import io.ralvotro.mpm.notifier.ActivityLifecycleNotifier;
import io.ralvotro.mpm.notifier.BehaviorLifecycleNotifier;
import io.ralvotro.mpm.notifier.DumpScreenNotifier;
import io.ralvotro.mpm.notifier.FlowLifecycleNotifier;
import io.ralvotro.mpm.notifier.StartScreenNotifier;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Date;
import java.util.Random;

import javax.net.ssl.SSLSocket;

public class IMQAMpmAgent {

    /**
     * Maps screen name and lifecycle name to start timestamps, so endRender can find when an
     * activity's onCreate or onStart began; a screen's entries are removed once its onResume
     * produces a render summary.
     */
    private LifecycleTimeTable activityTimeTable = new LifecycleTimeTable();
    /**
     * Start and end times are single static slots shared by all activities, so a second start
     * before the matching end overwrites the earlier value.
     */
    private static long startActivityTime;
    private static long endActivityTime;

    private static long startFragmentTime;
    private static long endFragmentTime;

    /**
     * Events also use one shared start/end pair, so overlapping events read the same start slot.
     */
    private static long eventStartTime;
    private static long eventEndTime;

    private static String flavor;

    private static String projectKey;

    private IMQAOption imqaOption;

    private static Application mApplication;

    /**
     * Set only by startResDump and never reset here; it guards init and startResDump against
     * repeated runs and gates every timing method.
     */
    private static boolean isRunning = false;

    /**
     * Created eagerly when the class loads, so the constructor's default option and ActivityStack
     * clear happen once per process.
     */
    private static IMQAMpmAgent mIMQAMpmAgent = new IMQAMpmAgent();

    private IMQAMpmAgent() {
        imqaOption = new IMQAOption();
        ActivityStack.getInstance().clear();
    }


    public static IMQAMpmAgent getInstance() {
        return mIMQAMpmAgent;
    }

    public static boolean isRunning() {
        return isRunning;
    }

    public Context getContext() {
        return mApplication;
    }

    public IMQAOption getOption() {
        return imqaOption;
    }

    /**
     * Replaces the whole option object and applies its print-log flag to Logger at once; init
     * calls this again after flipping the build type, so logging follows the final option.
     */
    public IMQAMpmAgent setOption(IMQAOption option) {
        imqaOption = option;
        Logger.setPrintLog(imqaOption.getPrintLog());
        return mIMQAMpmAgent;
    }

    /**
     * Only stores the application and flavor; unlike the project-key overloads, it neither
     * rebuilds the option nor calls init, which is left to the caller.
     */
    public IMQAMpmAgent setContext(Application application, String flavor) {
        mApplication = application;

        this.flavor = flavor;

        return mIMQAMpmAgent;
    }

    @Deprecated
    public IMQAMpmAgent setContext(String projectKey, Application application) {
        return setContext(projectKey, application, false, false, "");
    }

    /**
     * Any build type string other than exactly "release" maps to a true build type, which init
     * treats as collection off; for example "debug" gives true and "release" gives false.
     */
    public IMQAMpmAgent setContext(String projectKey, Application application, String buildType, String flavor) {
        if (buildType.equals("release")) {
            return setContext(projectKey, application, false, false, flavor);
        } else {
            return setContext(projectKey, application, true, false, flavor);
        }
    }

    public IMQAMpmAgent setContext(String projectKey, Application application, boolean buildType, String flavor) {
        return setContext(projectKey, application, buildType, false, flavor);
    }

    /**
     * Discards any option set earlier and replaces it with defaults plus the two flags, then runs
     * init; tracing switches or limits passed through setOption beforehand are lost.
     */
    public IMQAMpmAgent setContext(String projectKey, Application application, boolean buildType, boolean printLog, String flavor) {
        mApplication = application;

        this.flavor = flavor;

        imqaOption = new IMQAOption();
        imqaOption.setBuildType(buildType);
        imqaOption.setPrintLog(printLog);

        Logger.setPrintLog(printLog);

        this.projectKey = projectKey;

        init();
        return mIMQAMpmAgent;
    }


    public IMQAMpmAgent setProjectKey(String projectKey) {
        this.projectKey = projectKey;
        return mIMQAMpmAgent;
    }

    public String getFlavor() {
        return flavor;
    }


    /**
     * The isRunning check only stops repeated setup after startResDump has run; two init calls
     * made before that both go through the full setup.
     */
    public IMQAMpmAgent init() {
        if (isRunning) {
            return mIMQAMpmAgent;
        }

        if (imqaOption == null) {
            imqaOption = new IMQAOption();
        }

        checkIMQAVersion();

        // Store the configured server URL
        if (!imqaOption.getServerUrl().equals("") && mApplication != null) {
            // Keeps the configured address in the private "pref" file under imqa_server_url; apply
            // writes it asynchronously.
            SharedPreferences pref = getContext().getSharedPreferences("pref", Activity.MODE_PRIVATE);
            SharedPreferences.Editor prefEditor = pref.edit();
            prefEditor.putString("imqa_server_url", imqaOption.getServerUrl());
            prefEditor.apply();
        }

        // A false build type means collection is wanted; each gate below can still switch it off
        // by setting the build type to true and returning early, which also skips the crash setup
        // at the end.
        if (!imqaOption.getBuildType()
                && mApplication != null) {
            // A null or empty OS list means no limit; otherwise the device SDK level must be
            // listed, so a list of 29 and 30 turns collection off on SDK 31.
            if (imqaOption.getOSVersionLimitList() != null && imqaOption.getOSVersionLimitList().size() > 0 && !imqaOption.getOSVersionLimitList().contains(Build.VERSION.SDK_INT)) {
                imqaOption.setBuildType(true);
                setOption(imqaOption);
                return mIMQAMpmAgent;
            }
            if (imqaOption.getAppVersionLimitList() != null && imqaOption.getAppVersionLimitList().size() > 0) {
                String version = "";
                try {
                    // If the package lookup fails, the version stays the empty string and is then
                    // checked against the list like any other value.
                    version = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                if (!imqaOption.getAppVersionLimitList().contains(version)) {
                    imqaOption.setBuildType(true);
                    setOption(imqaOption);
                    return mIMQAMpmAgent;
                }
            }
            // Collection is turned off once the current time is past the configured end date.
            if (imqaOption.getEndDate() != null && imqaOption.getEndDate().before(new Date())) {
                imqaOption.setBuildType(true);
                setOption(imqaOption);
                return mIMQAMpmAgent;
            }
            // Sampling: nextInt returns 0 to randomCollect-1 and only 0 disables, so with
            // randomCollect 4 about one launch in four is skipped; a value of 1 always yields 0
            // and therefore always disables collection.
            if (imqaOption.getRandomCollect() != null && imqaOption.getRandomCollect() > 0) {
                Random rand = new Random();
                rand.setSeed(System.currentTimeMillis());
                int n = rand.nextInt(imqaOption.getRandomCollect());
                boolean isTracing = false;
                if (n >= 1) {
                    isTracing = true;
                }

                if (!isTracing) {
                    imqaOption.setBuildType(true);
                    setOption(imqaOption);
                    return mIMQAMpmAgent;
                }
            }
            // Core context is initialised before any receiver, queue or collector call in this
            // method.
            CoreContext.getInstance().init(getContext(), getFlavor(), getOption(), projectKey);

            installScreenListener();

            DumpMassageQueue.getInstance().start();

            // Records the process name and launch time as the first collected item, after the dump
            // queue has been started.
            CollectorManager.getInstance().collect(new ApplicationLifeCycleData(ProcessManager.getInstance().getProcessName(), System.currentTimeMillis()));

            if (imqaOption.getLifecycleTracing()) {
                // LifecycleReceiver 초기화
                LifecycleReceiver.getInstance().init();
                // Notifiers are registered under the fixed keys "activity", "flow" and "behavior".
                LifecycleReceiver.getInstance().addNotifier("activity", new ActivityLifecycleNotifier());
                LifecycleReceiver.getInstance().addNotifier("flow", new FlowLifecycleNotifier());
                LifecycleReceiver.getInstance().addNotifier("behavior", new BehaviorLifecycleNotifier());
            }

            if (imqaOption.getSocketTracing()) {
                startNetworkTracing();
            }

            if (imqaOption.getHttpTracing()) {
                startHttpTracing();
            }
        }

        // Logged on every path that reaches here, including when the build type was already true
        // on entry.
        Logger.d(LogOption.Type.ALWAYS, "MPM", "IMQA MPM INITIALIZED");

        // Crash setup runs whether or not performance collection is enabled, as long as no gate
        // returned early.
        crashInit();

        return mIMQAMpmAgent;
    }

    /**
     * Looks up the crash agent by name at run time, so this module links without it; the static
     * method is matched by its full generic signature and invoked with the class object as a
     * receiver that static calls ignore.
     */
    private void crashInit() {
        if (imqaOption.getCrashCollect()) {
            Class imqaCrashClass = null;
            Method[] methodList = null;
            boolean isFound = false;
            try {
                imqaCrashClass = Class.forName("io.ralvotro.crash.IMQACrashAgent");
                methodList = imqaCrashClass.getMethods();
                for (Method method : methodList) {
                    if (method.toGenericString().equals("public static void io.ralvotro.crash.IMQACrashAgent.InitializeAndStartSession(android.content.Context,java.lang.String,java.lang.String,io.ralvotro.core.IMQAOption)")) {
                        method.invoke(imqaCrashClass, getContext(), flavor, projectKey, imqaOption);
                        isFound = true;
                    }
                }
            } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException e) { }

            if (isFound) {
                Logger.d(LogOption.Type.ALWAYS, "CRASH", "IMQA CRASH INITIALIZED");
            } else {
                Logger.d(LogOption.Type.ALWAYS, "CRASH", "IMQA CRASH INITIALIZING FAIL..");
            }

        }
    }

    /**
     * Ignores the context and returns the singleton.
     */
    @Deprecated
    public IMQAMpmAgent setActivityContext(Context context) {
        return mIMQAMpmAgent;
    }


    private void installScreenListener() {
        ScreenReceiver.getInstance().addNotifier("dump", new DumpScreenNotifier());
        ScreenReceiver.getInstance().addNotifier("start", new StartScreenNotifier());
    }


    /**
     * Sets the running flag even when the build type disables collection; resource collection
     * itself starts only when collection is enabled and resource tracing is on.
     */
    public void startResDump() {
        if (isRunning) {
            return;
        }

        isRunning = true;

        if (!imqaOption.getBuildType()) {
            if (imqaOption.getResourceTracing()) {
                Logger.d(LogOption.Type.INIT, "IMQAMpmAgent", "startResDump()");
                CollectingThread.getInstance().execute();

                BehaviorFileManager.getInstance().sendFile();
                BehaviorFileManager.getInstance().initBehaviorFile();
            }
        }

    }

    private void startNetworkTracing() {
        SharedPreferences pref = getContext().getSharedPreferences("pref", Activity.MODE_PRIVATE);
        // A stored imqa_net_params preference overrides the option's network-params default.
        NetworkOption.setParam(pref.getBoolean("imqa_net_params", imqaOption.getNetworkParams()));

        try {
            MPMSocketFactory sf = new MPMSocketFactory();
            // A socket implementation factory can be installed only once per process; a second
            // attempt throws IOException, which the catch below recognises by its message and only
            // logs.
            Socket.setSocketImplFactory(sf);
            SSLSocket.setSocketImplFactory(sf);

        } catch (IOException ioException) {
            if (ioException.getMessage().equals("factory already defined") || ioException.getMessage().equals("Factory already set")) {
                Logger.e("IMQAMpmAgent", "IMQAMpmAgent Socket factory already set");
            } else {
                ioException.printStackTrace();
            }
        }
    }

    private void startHttpTracing() {
        // Every HTTP record reported to HttpCollector is wrapped as HttpResponseData and queued
        // through CollectorManager.
        HttpCollector.addCallback(new HttpCollectCallback() {
            @Override
            public void call(HttpData httpData) {
                CollectorManager.getInstance().collect(new HttpResponseData(httpData));
            }
        });
    }

    /**
     * Reads the option from CoreContext rather than this agent's field; the start time is
     * refreshed only when lifecycle tracing is on, but the table entry is written either way with
     * the current static value.
     */
    public void startRender(Activity activity, String lfcName) {
        if (isRunning && getContext() != null) {
            if (!CoreContext.getInstance().getOption().getBuildType()) {
                if (CoreContext.getInstance().getOption().getLifecycleTracing()) {
                    startActivityTime = System.currentTimeMillis();
                }

            }
            activityTimeTable.addScreenTime(activity.getClass().getSimpleName(), lfcName, startActivityTime);
            Logger.d(LogOption.Type.RENDER, "START Activity Time", "Activity Name: " + activity.getClass().getSimpleName() + ", LFC Name: " + lfcName + ", Time: " + startActivityTime);
        }
    }

    /**
     * Emits an ActivityRenderData for this lifecycle step using the last recorded start time; on
     * onResume it also derives a whole-screen render speed.
     */
    public void endRender(Activity activity, String lfcName) {
        if (isRunning && getContext() != null) {
            if (!imqaOption.getBuildType()) {
                if (imqaOption.getLifecycleTracing()) {
                    endActivityTime = System.currentTimeMillis();
                    Logger.d(LogOption.Type.RENDER, "END Activity Time", "Activity Name: " + activity.getClass().getSimpleName() + ", LFC Name: " + lfcName + ", Time: " + endActivityTime);
                    CollectorManager.getInstance().collect(new ActivityRenderData(activity.getClass().getSimpleName(), lfcName, startActivityTime, endActivityTime));

                    if (lfcName.equals("onResume")) {
                        // Render speed runs from onCreate, or from onStart when no onCreate entry
                        // exists (-1); for example, onCreate at 1000 and onResume ending at 1350
                        // gives 350 ms.
                        long startTime = activityTimeTable.getScreenTime(activity.getClass().getSimpleName(), "onCreate");
                        if (startTime == -1) {
                            startTime = activityTimeTable.getScreenTime(activity.getClass().getSimpleName(), "onStart");
                        }

                        // With neither start entry present, no summary is stored and the table is
                        // left unchanged.
                        if (startTime == -1) {
                            return;
                        }

                        RenderSummary renderSummary = new RenderSummary();
                        renderSummary.setScreenName(activity.getClass().getSimpleName());
                        renderSummary.setRenderSpeed(endActivityTime - startTime);
                        renderSummary.setRenderTime(new Date());
                        IMQADatabaseManager.getInstance().addRender(renderSummary);
                        // Clearing the screen's entries stops a later launch of the same activity
                        // from using stale start times.
                        activityTimeTable.deleteScreenTime(activity.getClass().getSimpleName());
                    }
                }
            }
        }
    }

    /**
     * Fragment timing keeps one start slot shared across all fragments; the log line runs even
     * when fragment tracing is off.
     */
    public void startFragmentRender(String fragmentName, String lfcName) {
        if (isRunning && getContext() != null) {
            if (!imqaOption.getBuildType()) {
                if (imqaOption.getFragmentLifecycleTracing()) {
                    startFragmentTime = System.currentTimeMillis();
                }
            }
            Logger.d(LogOption.Type.FRAGMENT, "START Fragment Time", "Activity Name: " + ActivityStack.getInstance().getCurrentActivity() + ", Fragment Name: " + fragmentName + ", LFC Name: " + lfcName + ", Time: " + startFragmentTime);
        }
    }

    public void endFragmentRender(String fragmentName, String lfcName) {
        if (isRunning && getContext() != null) {
            if (!imqaOption.getBuildType()) {
                if (imqaOption.getFragmentLifecycleTracing()) {
                    endFragmentTime = System.currentTimeMillis();
                    Logger.d(LogOption.Type.FRAGMENT, "END Fragment Time", "Activity Name: " + ActivityStack.getInstance().getCurrentActivity() + ", Fragment Name: " + fragmentName + ", LFC Name: " + lfcName + ", Time: " + endFragmentTime);
                    // The current activity from ActivityStack is attached, so the fragment record
                    // names its host screen.
                    CollectorManager.getInstance().collect(new FragmentRenderData(ActivityStack.getInstance().getCurrentActivity(), fragmentName, lfcName, startFragmentTime, endFragmentTime));

                }
            }
        }
    }

    public void startEvent(String className, String eventName) {
        if (isRunning && getContext() != null) {
            if (!imqaOption.getBuildType()) {
                if (imqaOption.getEventTracing()) {
                    Logger.d(LogOption.Type.EVENT, "Event Start", className + " : " + eventName);
                    eventStartTime = System.currentTimeMillis();
                }
            }
        }
    }

    public void endEvent(String className, String eventName) {
        if (isRunning && getContext() != null) {
            if (!imqaOption.getBuildType()) {
                if (imqaOption.getEventTracing()) {
                    Logger.d(LogOption.Type.EVENT, "Event End", className + " : " + eventName);
                    eventEndTime = System.currentTimeMillis();
                    // Duration is eventEndTime minus eventStartTime; for example, a start at 5000
                    // and an end at 5120 logs 120.
                    Logger.d(LogOption.Type.EVENT, "END Activity Time", "Activity Name: " + ActivityStack.getInstance().getCurrentActivity() + ", LFC Name: " + eventName + ", Time: " + (eventEndTime - eventStartTime));
                    CollectorManager.getInstance().collect(new EventRunTimeData(ActivityStack.getInstance().getCurrentActivity(), eventName, eventStartTime, eventEndTime));

                }
            }
        }
    }

    /**
     * Each module's BuildConfig is read by reflection, so a missing module or field is skipped
     * silently; the version string comes from the static PUBLISH_VERSION field, read with a null
     * receiver.
     */
    private void checkIMQAVersion() {
        try {
            Class imqaClass = Class.forName("io.ralvotro.core.BuildConfig");
            Logger.d(LogOption.Type.ALWAYS, "IMQA CORE VERSION", (String) imqaClass.getField("PUBLISH_VERSION").get(null));
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
        }

        try {
            Class imqaClass = Class.forName("io.ralvotro.mpm.BuildConfig");
            Logger.d(LogOption.Type.ALWAYS, "IMQA MPM VERSION", (String) imqaClass.getField("PUBLISH_VERSION").get(null));
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
        }

        try {
            Class imqaClass = Class.forName("io.ralvotro.crash.BuildConfig");
            Logger.d(LogOption.Type.ALWAYS, "IMQA CRASH VERSION", (String) imqaClass.getField("PUBLISH_VERSION").get(null));
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
        }
    }
}
