/*
 * Acts as the singleton entry point that configures and starts performance collection for an
 * Android application, and receives render, fragment and event timing calls from instrumented
 * code. A host calls setOption and/or a setContext overload, which stores the application and
 * options and runs init. init optionally waits for remote config; applicationInit then checks
 * eligibility gates and wires collectors, notifiers and tracing, after which startDump begins
 * resource collection and isRunning is set. The option's build-type flag is the shared switch:
 * true keeps collection off, and every timing method checks it along with isRunning. Timing
 * methods share static start and end timestamps, so each end call pairs with the most recent
 * matching start call.
 */
package io.ralvotro.mpm;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import io.ralvotro.core.CoreContext;
import io.ralvotro.core.IMQAOption;
import io.ralvotro.core.IMQAServiceOption;
import io.ralvotro.core.ProcessManager;
import io.ralvotro.core.config.ConfigObject;
import io.ralvotro.core.config.IMQARemoteOption;
import io.ralvotro.core.dump.ActivityRenderData;
import io.ralvotro.core.dump.ApplicationLifeCycleData;
import io.ralvotro.core.dump.EventRunTimeData;
import io.ralvotro.core.dump.FragmentRenderData;
import io.ralvotro.core.dump.HttpResponseData;
import io.ralvotro.core.dump.Resource.activity.ActivityStack;
import io.ralvotro.core.eventpath.EventPathManager;
import io.ralvotro.core.http.HttpCollectCallback;
import io.ralvotro.core.http.HttpCollector;
import io.ralvotro.core.http.HttpData;
import io.ralvotro.core.http.NetworkOption;
import io.ralvotro.core.network.AccessPointList;
import io.ralvotro.core.notify.LifecycleReceiver;
import io.ralvotro.core.notify.ScreenReceiver;
import io.ralvotro.core.store.IMQADatabaseManager;
import io.ralvotro.core.store.RenderSummary;
import io.ralvotro.core.util.LogOption;
import io.ralvotro.core.util.Logger;
import io.ralvotro.mpm.collector.BehaviorFileManager;
import io.ralvotro.mpm.collector.CollectingThread;
import io.ralvotro.mpm.collector.CollectorManager;
import io.ralvotro.mpm.collector.DumpFileManager;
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
     * Start timestamps per screen and lifecycle name, read on onResume to compute render speed
     * from the onCreate or onStart entry.
     */
    private LifecycleTimeTable activityTimeTable = new LifecycleTimeTable();
    /**
     * Static, so the application stored by any setContext overload is what getContext returns for
     * the life of the process.
     */
    private static Application mApplication;
    private IMQAOption imqaOption = null;
    /**
     * Set only after applicationInit returns true; on the remote-config path this happens later in
     * the handler callback, so it is still false when init returns.
     */
    private static boolean isRunning = false;
    /**
     * Shared by all activities: a start call for one screen overwrites the value an earlier start
     * left for another, and endRender reads whatever was stored last.
     */
    private static long startActivityTime = 0;
    private static long endActivityTime = 0;

    /**
     * Same single-slot pairing as the activity times, written only when fragment lifecycle tracing
     * is on.
     */
    private static long startFragmentTime = 0;
    private static long endFragmentTime = 0;

    /**
     * endEvent logs a duration equal to eventEndTime minus this value from the latest startEvent.
     */
    private static long eventStartTime = 0;
    private static long eventEndTime = 0;

    private static String flavor;
    private static String projectKey;

    /**
     * Created eagerly when the class loads, so the constructor clears the ActivityStack once,
     * before any setter runs.
     */
    private static IMQAMpmAgent mIMQAMpmAgent = new IMQAMpmAgent();

    private IMQAMpmAgent() {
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
        return this.imqaOption;
    }

    /**
     * Replaces the whole option object and applies its log-printing flag at once. Calling this
     * before a five-argument setContext keeps these options, because that overload builds defaults
     * only when none are set.
     */
    public IMQAMpmAgent setOption(IMQAOption option) {
        imqaOption = option;
        Logger.setPrintLog(imqaOption.getPrintLog());
        return mIMQAMpmAgent;
    }

    /**
     * Stores the application and flavor without running init, unlike the overloads that take a
     * project key.
     */
    public IMQAMpmAgent setContext(Application application, String flavor) {
        mApplication = application;
        IMQAMpmAgent.flavor = flavor;
        return mIMQAMpmAgent;
    }

    @Deprecated
    public IMQAMpmAgent setContext(String projectKey, Application application) {
        // Passes build false, print false and an empty flavor, so build type does not switch
        // collection off.
        return setContext(projectKey, application, false, false, "");
    }

    public IMQAMpmAgent setContext(String projectKey, Application application, String buildType, String flavor) {
        // Only the exact string "release" keeps build type false; any other value, such as
        // "debug", sets it true and collection stays off.
        if (buildType.equals("release")) {
            return setContext(projectKey, application, false, false, flavor);
        } else {
            return setContext(projectKey, application, true, false, flavor);
        }
    }

    public IMQAMpmAgent setContext(String projectKey, Application application, boolean build, String flavor) {
        return setContext(projectKey, application, build, false, flavor);
    }

    public IMQAMpmAgent setContext(String projectKey, Application application, boolean build, boolean printLog, String flavor) {
        mApplication = application;
        IMQAMpmAgent.flavor = flavor;
        IMQAMpmAgent.projectKey = projectKey;
        // Defaults are built only when no option was set earlier; otherwise the build and printLog
        // arguments leave the stored option unchanged, though printLog still drives Logger below.
        if (imqaOption == null) {
            imqaOption = new IMQAOption();
            imqaOption.setBuildType(build);
            imqaOption.setPrintLog(printLog);
        }
        Logger.setPrintLog(printLog);
        init();
        return mIMQAMpmAgent;
    }

    public IMQAMpmAgent setProjectKey(String projectKey) {
        IMQAMpmAgent.projectKey = projectKey;
        return mIMQAMpmAgent;
    }

    public String getFlavor() {
        return flavor;
    }

    public IMQAMpmAgent init() {
        // This guard depends on isRunning, which the remote path sets only inside the handler.
        if (isRunning) {
            return mIMQAMpmAgent;
        }

        if (imqaOption == null) {
            imqaOption = new IMQAOption();
        }

        if (imqaOption.getServerUrl().indexOf("collector.imqa.io") > -1) {
            // Default server: remote config is turned on
            Log.d("MPM", "Agent Auto RemoteConfig run");
            imqaOption.setRemoteConfig(true);
        }

        //projectKey setting
        imqaOption.setProjectKey(projectKey);
        // The project key is put on the option just before this call so the service options
        // receive it; getContext must already hold the application here.
        IMQAServiceOption.initOption(getContext(), getContext().getPackageName(), imqaOption);

        checkIMQAVersion();

        // Persists the server URL under "imqa_server_url" in the private "pref" file whenever it
        // is non-empty, even if a later gate switches collection off.
        if (!imqaOption.getServerUrl().equals("") && mApplication != null) {
            SharedPreferences pref = getContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("imqa_server_url", imqaOption.getServerUrl());
            editor.apply();
        }
        // Wi-Fi restriction: with a non-empty access point list, a failed check switches
        // collection off and returns before remote config or applicationInit, leaving isRunning
        // false.
        if (imqaOption.getWifiLimitList() != null && imqaOption.getWifiLimitList().size() > 0) {
            AccessPointList.getInstance().setApList(imqaOption.getWifiLimitList());
            boolean isRun = AccessPointList.getInstance().check(getContext());
            if (!isRun) {
                imqaOption.setBuildType(true);
                setOption(imqaOption);
                return mIMQAMpmAgent;
            }
        }

        if (imqaOption.getRemoteConfig()) {
            // The Handler is bound to the calling thread's looper, so the remote fetch result is
            // handled on that thread. A what of 1 carries a ConfigObject that overwrites the local
            // options; any other what starts with the local options unchanged.
            IMQARemoteOption remoteOption = new IMQARemoteOption(imqaOption, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 1) {
                        if (msg.obj != null) {
                            ((ConfigObject) msg.obj).setConfig(imqaOption);
                        }
                        Log.d("THREAD", Thread.currentThread().getName());
                        // Runs only after the remote values are applied, so the eligibility gates
                        // see server-side settings.
                        if (applicationInit()) {
                            startDump();
                            isRunning = true;
                        }
                    } else {
                        if (applicationInit()) {
                            startDump();
                            isRunning = true;
                        }
                    }
                }
            }, imqaOption.getRemoteTimeout());
            remoteOption.start();
        } else {
            if (applicationInit()) {
                startDump();
                isRunning = true;
            }
        }
        // Logged as soon as init returns, which on the remote path is before collection actually
        // starts.
        Logger.d("MPM", LogOption.Type.ALWAYS, "MPM", "IMQA MPM INITIALIZED");
        return mIMQAMpmAgent;
    }

    private boolean applicationInit() {
        // Returns true without wiring anything when collection is switched off or no application
        // exists. init then marks the agent running, but startDump and the timing methods still
        // skip their work because build type is true or the context is null.
        if (imqaOption.getBuildType() || mApplication == null) {
            return true;
        }

        // Gates run in order: prohibited OS levels, allowed OS levels, allowed app versions, end
        // date, sampling. The first one that fails sets build type true, reapplies the option and
        // returns false, so nothing starts.
        if (imqaOption.getOSProhibitVersionLimitList() != null && !imqaOption.getOSProhibitVersionLimitList().isEmpty()) {
            if (imqaOption.getOSProhibitVersionLimitList().checkOSProhibitVersionLimitBelow(Build.VERSION.SDK_INT)) {
                imqaOption.setBuildType(true);
                setOption(imqaOption);
                return false;
            }
        }

        if (imqaOption.getOSVersionLimitList() != null && imqaOption.getOSVersionLimitList().size() > 0) {
            if (!imqaOption.getOSVersionLimitList().contains(Build.VERSION.SDK_INT)) {
                imqaOption.setBuildType(true);
                setOption(imqaOption);
                return false;
            }
        }
        if (imqaOption.getAppVersionLimitList() != null && imqaOption.getAppVersionLimitList().size() > 0) {
            // If the package lookup fails, the exception is only printed and appVersion keeps its
            // initial value for the check below.
            String appVersion = "";
            try {
                appVersion = getContext().getPackageManager()
                        .getPackageInfo(getContext().getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            if (!imqaOption.getAppVersionLimitList().contains(appVersion)) {
                imqaOption.setBuildType(true);
                setOption(imqaOption);
                return false;
            }
        }
        if (imqaOption.getEndDate() != null) {
            // Collection stops once the configured end date is in the past.
            if (imqaOption.getEndDate().before(new Date())) {
                imqaOption.setBuildType(true);
                setOption(imqaOption);
                return false;
            }
        }
        if (imqaOption.getRandomCollect() != null && imqaOption.getRandomCollect() > 0) {
            Random random = new Random();
            random.setSeed(System.currentTimeMillis());
            // nextInt(100) gives 0 to 99, and the session is traced when the value is at most
            // randomCollect minus 1. With randomCollect 30, values 0 to 29 pass, so about 30 of
            // every 100 starts collect; a value of 100 or more always collects.
            int randomValue = random.nextInt(100);
            boolean trace = false;
            if (randomValue <= (imqaOption.getRandomCollect() - 1)) {
                trace = true;
            }
            if (!trace) {
                imqaOption.setBuildType(true);
                setOption(imqaOption);
                return false;
            }
        }

        // Past this point the session passed every gate; CoreContext is set up first, ahead of the
        // queue, collectors and tracing below.
        CoreContext.getInstance().init(getContext(), getFlavor(), getOption(), imqaOption.getProjectKey());

        // Build type is written back as false so that startDump and the timing methods, which all
        // test it, go ahead.
        imqaOption.setBuildType(false);
        setOption(imqaOption);
        installScreenListener();

        // The message queue starts before the first collect call, which records this process's
        // start time as an application lifecycle entry.
        DumpMassageQueue.getInstance().start();

        final ApplicationLifeCycleData applicationLifeCycleData = new ApplicationLifeCycleData(ProcessManager.getInstance().getProcessName(), System.currentTimeMillis());
        CollectorManager.getInstance().collect(applicationLifeCycleData);
        DumpFileManager.sendFile();
        // Each notifier is registered under a fixed key: activity, flow and behavior.
        if (imqaOption.getLifecycleTracing()) {
            LifecycleReceiver.getInstance().init();
            LifecycleReceiver.getInstance().addNotifier("activity", new ActivityLifecycleNotifier());
            LifecycleReceiver.getInstance().addNotifier("flow", new FlowLifecycleNotifier());
            LifecycleReceiver.getInstance().addNotifier("behavior", new BehaviorLifecycleNotifier());
        }

        if(imqaOption.getSocketTracing()){
            startNetworkTracing();
        }

        if(imqaOption.getHttpTracing()){
            startHttpTracing();
        }

        // Crash setup runs last and only when crash collection is on.
        crashInit();
        return true;
    }

    private void crashInit() {
        if (imqaOption.getCrashCollect()) {
            // Reflection lets the agent start without the crash module on the class path; if the
            // class is absent the lookup fails and only a failure line is logged.
            String className = "io.ralvotro.crash.IMQACrashAgent";
            String methodSignature = "public static void io.ralvotro.crash.IMQACrashAgent.InitializeAndStartSession(android.content.Context,java.lang.String,java.lang.String,io.ralvotro.core.IMQAOption)";

            Class<?> crashClass = null;
            boolean run = false;
            try {
                crashClass = Class.forName(className);
                Method[] declaredMethods = crashClass.getMethods();
                for (Method declaredMethod : declaredMethods) {
                    // A method is invoked only when its generic signature string matches exactly.
                    // The receiver argument is ignored for a static method, and any lookup or
                    // invocation error is swallowed, so run stays false.
                    if (declaredMethod.toGenericString().equals(methodSignature)) {
                        declaredMethod.invoke(crashClass, getContext(), flavor, imqaOption.getProjectKey(), imqaOption);
                        run = true;
                    }
                }
            } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException ignored) {
            }

            if (run) {
                Logger.d("MPM", LogOption.Type.ALWAYS, "CRASH", "IMQA CRASH INITIALIZED");
            } else {
                Logger.d("MPM", LogOption.Type.ALWAYS, "CRASH", "IMQA CRASH INITIALIZING FAIL..");
            }
        }
    }

    @Deprecated
    public IMQAMpmAgent setActivityContext(Context context) {
        // Does nothing and returns the singleton.
        return mIMQAMpmAgent;
    }

    private void installScreenListener() {
        ScreenReceiver.getInstance().addNotifier("dump", new DumpScreenNotifier());
        ScreenReceiver.getInstance().addNotifier("start", new StartScreenNotifier());
    }

    @Deprecated
    public void startResDump() {
        // Acts only when the agent is not running and no option exists; it then builds default
        // options with the stored project key and runs init.
        if (isRunning) {
            return;
        }
        if (imqaOption == null) {
            imqaOption = new IMQAOption();
            imqaOption.setProjectKey(projectKey);
            IMQAServiceOption.initOption(getContext(), getContext().getPackageName(), imqaOption);
            init();
        }
    }

    public void startDump() {
        // Resource collection starts only when build type is false and resource tracing is on; the
        // pending behavior file is sent before a new one is initialised.
        if (!imqaOption.getBuildType() && imqaOption.getResourceTracing()) {
            Logger.d("MPM", LogOption.Type.INIT, "IMQAMpmAgent", "startResDump()");
            CollectingThread.getInstance().execute();
            BehaviorFileManager.getInstance().sendFile();
            BehaviorFileManager.getInstance().initBehaviorFile();
        }
    }


    private void startNetworkTracing() {
        SharedPreferences pref = getContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
        // A boolean saved under "imqa_net_params" in the "pref" file overrides the option's
        // network-params default.
        NetworkOption.setParam(pref.getBoolean("imqa_net_params", this.imqaOption.getNetworkParams()));


        MPMSocketFactory sf;
        try {
            sf = new MPMSocketFactory();
            // A socket implementation factory can be installed only once per process, and a later
            // attempt throws an IOException. The two messages checked here are logged as already
            // set; any other message prints a stack trace.
            Socket.setSocketImplFactory(sf);
            SSLSocket.setSocketImplFactory(sf);
        } catch (IOException e) {
            if (e.getMessage().equals("factory already defined") || e.getMessage().equals("Factory already set")) {
                Logger.e("IMQAMpmAgent", "IMQAMpmAgent Socket factory already set");
            } else {
                e.printStackTrace();
            }
        }

    }

    private void startHttpTracing(){
        // Each captured HTTP exchange becomes an HttpResponseData tagged with the current behavior
        // transaction id and is handed to the collector.
        HttpCollector.addCallback(new HttpCollectCallback() {
            @Override
            public void call(HttpData httpData) {
                HttpResponseData dump = new HttpResponseData(httpData);
                dump.setBehaviorTxId(BehaviorFileManager.getInstance().getCurrentBehavior().getBehaviorTxId());
                CollectorManager.getInstance().collect(dump);
            }
        });
    }

    public void startRender(Activity activity, String lifecycle) {
        // The start time is gated on the CoreContext option, while the table entry is written
        // whenever the agent runs. With lifecycle tracing off, the entry stores whatever
        // startActivityTime last held.
        if (isRunning && getContext() != null) {
            if (!CoreContext.getInstance().getOption().getBuildType()) {
                if(CoreContext.getInstance().getOption().getLifecycleTracing()) {
                    startActivityTime = System.currentTimeMillis();
                }
            }
            activityTimeTable.addScreenTime(activity.getClass().getSimpleName(), lifecycle, startActivityTime);
            Logger.d("MPM", LogOption.Type.RENDER, "START Activity Time", "Activity Name: " +
                    activity.getClass().getSimpleName() + ", LFC Name: " + lifecycle + ", Time: " +
                    startActivityTime);
        }
    }

    public void endRender(Activity activity, String lifecycle) {
        if (isRunning && getContext() != null) {
            // Unlike startRender, this reads the agent's own option; a render record is built only
            // when collection and lifecycle tracing are both on.
            if (!imqaOption.getBuildType() && imqaOption.getLifecycleTracing()) {
                endActivityTime = System.currentTimeMillis();
                Logger.d("MPM", LogOption.Type.RENDER, "END Activity Time", "Activity Name: " +
                        activity.getClass().getSimpleName() + ", LFC Name: " + lifecycle + ", Time: " +
                        endActivityTime);
                ActivityRenderData activityRenderData = new ActivityRenderData(activity.getClass().getSimpleName(), lifecycle, startActivityTime, endActivityTime);
                activityRenderData.setBehaviorTxId(BehaviorFileManager.getInstance().getCurrentBehavior().getBehaviorTxId());
                CollectorManager.getInstance().collect(activityRenderData);

                // On onResume, render speed is measured from the screen's onCreate entry, or its
                // onStart entry if there is none. For example, onCreate recorded at 1000 and
                // onResume ending at 1450 give 450. With neither entry, the method returns without
                // a summary.
                if (lifecycle.equals("onResume")) {
                    long screenTime = activityTimeTable.getScreenTime(activity.getClass().getSimpleName(), "onCreate");
                    if (screenTime == -1) {
                        screenTime = activityTimeTable.getScreenTime(activity.getClass().getSimpleName(), "onStart");
                    }

                    if (screenTime == -1) {
                        return;
                    }
                    long renderSpeed = endActivityTime - screenTime;
                    RenderSummary renderSummary = new RenderSummary();
                    renderSummary.setScreenName(activity.getClass().getSimpleName());
                    renderSummary.setRenderSpeed(renderSpeed);
                    renderSummary.setRenderTime(new Date());
                    IMQADatabaseManager.getInstance().addRender(renderSummary);
                    // Clearing the screen's entries means the next onResume needs a fresh onCreate
                    // or onStart start.
                    activityTimeTable.deleteScreenTime(activity.getClass().getSimpleName());
                }
            }
        }
    }

    public void startFragmentRender(String fragmentName, String lifecycle) {
        if (isRunning && getContext() != null) {
            if (!imqaOption.getBuildType() && imqaOption.getFragmentLifecycleTracing()) {
                // The fragment start time lives in one static slot, so overlapping fragments
                // overwrite it, and endFragmentRender pairs with the latest start.
                startFragmentTime = System.currentTimeMillis();
            }
            Logger.d("MPM", LogOption.Type.FRAGMENT, "START Fragment Time", "Activity Name: " +
                    ActivityStack.getInstance().getCurrentActivity() + ", Fragment Name: " + fragmentName + ", LFC Name: " + lifecycle + ", Time: " +
                    startFragmentTime);
        }
    }

    public void endFragmentRender(String fragmentName, String lifecycle) {
        if (isRunning && getContext() != null) {
            if (!imqaOption.getBuildType() && imqaOption.getFragmentLifecycleTracing()) {
                endFragmentTime = System.currentTimeMillis();
                Logger.d("MPM", LogOption.Type.FRAGMENT, "END Fragment Time", "Activity Name: " +
                        ActivityStack.getInstance().getCurrentActivity() + ", Fragment Name: " + fragmentName + ", LFC Name: " + lifecycle + ", Time: " +
                        endFragmentTime);
                // The activity name is the activity stack's current entry at the time of the end
                // call.
                FragmentRenderData fragmentRenderData = new FragmentRenderData(ActivityStack.getInstance().getCurrentActivity(), fragmentName, lifecycle, startFragmentTime, endFragmentTime);
                fragmentRenderData.setBehaviorTxId(BehaviorFileManager.getInstance().getCurrentBehavior().getBehaviorTxId());
                CollectorManager.getInstance().collect(fragmentRenderData);
            }
        }
    }

    public void startEvent(String activityName, String blockName) {
        if (isRunning && getContext() != null) {
            if (!imqaOption.getBuildType() && imqaOption.getEventTracing()) {
                Logger.d("MPM", LogOption.Type.EVENT, "Event Start", activityName + " : " + blockName);
                eventStartTime = System.currentTimeMillis();
                // Both startEvent overloads reset the shared event start time, so the last one
                // before endEvent sets the measured span.
                EventPathManager.createEventPathItem(2, "LabelAppend");
            }
        }
    }

    public void startEvent(String activityName, String methodName, int lineNumber){
        if (isRunning && getContext() != null) {
            if (!imqaOption.getBuildType() && imqaOption.getEventTracing()) {
                Logger.d("MPM", LogOption.Type.EVENT, "Event Start", activityName + " : " + methodName);
                eventStartTime = System.currentTimeMillis();
                // This overload records a path item from the activity, method and line number.
                EventPathManager.createLambdaEventPathItem(activityName, methodName, lineNumber);
            }
        }
    }

    public void endEvent(String activityName, String blockName) {
        if (isRunning && getContext() != null) {
            if (!imqaOption.getBuildType() && imqaOption.getEventTracing()) {
                Logger.d("MPM", LogOption.Type.EVENT, "Event End", activityName + " : " + blockName);
                eventEndTime = System.currentTimeMillis();
                // The logged value is a span, not a timestamp: a start at 2000 and an end at 2120
                // log 120.
                Logger.d("MPM", LogOption.Type.EVENT, "END Activity Time", "Activity Name: " +
                        ActivityStack.getInstance().getCurrentActivity() + ", LFC Name: " + blockName + ", Time: " +
                        (eventEndTime - eventStartTime));
                EventRunTimeData eventRunTimeData = new EventRunTimeData(ActivityStack.getInstance().getCurrentActivity(), blockName, eventStartTime, eventEndTime);
                eventRunTimeData.setBehaviorTxId(BehaviorFileManager.getInstance().getCurrentBehavior().getBehaviorTxId());
                CollectorManager.getInstance().collect(eventRunTimeData);
            }
        }
    }

    private void checkIMQAVersion() {
        try {
            // Each module's PUBLISH_VERSION is read by reflection; a missing module or field is
            // skipped silently, so only installed modules log a version.
            String imqaCoreVersion = (String) Class.forName("io.ralvotro.core.BuildConfig").getField("PUBLISH_VERSION").get(null);
            Logger.d("MPM", LogOption.Type.ALWAYS, "IMQA CORE VERSION", imqaCoreVersion);
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException ignored) {
        }

        try {
            String imqaMpmVersion = (String) Class.forName("io.ralvotro.mpm.BuildConfig").getField("PUBLISH_VERSION").get(null);
            Logger.d("MPM", LogOption.Type.ALWAYS, "IMQA MPM VERSION", imqaMpmVersion);
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException ignored) {
        }

        try {
            String imqaCrashVersion = (String) Class.forName("io.ralvotro.crash.BuildConfig").getField("PUBLISH_VERSION").get(null);
            Logger.d("MPM", LogOption.Type.ALWAYS, "IMQA CRASH VERSION", imqaCrashVersion);
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException ignored) {
        }

    }
}
