/*
 * Drives performance monitoring on an Android app through one eager singleton: the setContext
 * overloads store the application, flavor and project key, then call init(). init() checks Wi-Fi,
 * SDK level, app version, end date and sampling, and only then sets up the core context and the
 * collectors. Remote config, when enabled, defers that setup to a Handler callback, so isRunning
 * may become true only after init() returns. The public start/end methods pair timestamps held in
 * shared fields, wrap them in render, event or HTTP data tagged with the current behavior
 * transaction id, and hand them to CollectorManager. Every tracing entry point returns early
 * unless the agent is running and the option's build-type flag is false.
 */
package io.ralvotro.mpm;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import io.ralvotro.core.CoreContext;
import io.ralvotro.core.IMQAOption;
import io.ralvotro.core.IMQAServiceOption;
import io.ralvotro.core.ProcessManager;
import io.ralvotro.core.behavior.BehaviorData;
import io.ralvotro.mpm.collector.BehaviorFileManager;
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
import io.ralvotro.mpm.network.NetworkOption;
import io.ralvotro.core.network.AccessPointList;
import io.ralvotro.mpm.notifier.BehaviorLifecycleNotifier;
import io.ralvotro.core.notify.LifecycleReceiver;
import io.ralvotro.core.notify.ScreenReceiver;
import io.ralvotro.core.store.IMQADatabaseManager;
import io.ralvotro.core.store.RenderSummary;
import io.ralvotro.core.util.LogOption;
import io.ralvotro.core.util.Logger;
import io.ralvotro.mpm.collector.CollectingThread;
import io.ralvotro.mpm.collector.CollectorManager;
import io.ralvotro.mpm.collector.DumpFileManager;
import io.ralvotro.mpm.collector.DumpMassageQueue;
import io.ralvotro.mpm.network.MPMSocketFactory;
import io.ralvotro.mpm.notifier.ActivityLifecycleNotifier;
import io.ralvotro.mpm.notifier.DumpScreenNotifier;
import io.ralvotro.mpm.notifier.FlowLifecycleNotifier;
import io.ralvotro.mpm.notifier.StartScreenNotifier;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.SSLSocket;

public class IMQAMpmAgent {
    /**
     * Set to true only after applicationInit() returns true, which can happen later on the Handler
     * callback. It keeps init() from running twice and gates the tracing calls.
     */
    private static boolean isRunning = false;
    /**
     * Created when the class loads, so the constructor's ActivityStack.clear() runs before any
     * caller can touch the agent.
     */
    private static IMQAMpmAgent mIMQAMpmAgent = new IMQAMpmAgent();
    private static Application mApplication;
    /**
     * Keyed by activity simple name and lifecycle name. startRender fills it, and the summary
     * posted on onResume reads it and then clears that activity's entries, so two instances of the
     * same activity class share entries.
     */
    private LifecycleTimeTable activityTimeTable = new LifecycleTimeTable();
    /**
     * Each of these is a single shared slot rather than one per screen, so every end call pairs
     * with the most recent start call of its kind, even if another screen started in between.
     */
    private static long startActivityTime, endActivityTime;
    private static long startFragmentTime, endFragmentTime;
    private static String projectKey;
    private static String flavor;
    private IMQAOption imqaOption = null;
    /**
     * Shared by both startEvent overloads and endEvent; a second startEvent before endEvent
     * overwrites the first start time.
     */
    private static long eventStartTime, eventEndTime;

    /**
     * Holds one start time per custom block name; calling startScreen twice with the same name
     * keeps only the later time.
     */
    private Map<String, Long> customScreenStartMap = new HashMap<>();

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
        // Creates a default option lazily, so callers never get null even before any setContext or
        // setOption call.
        if (imqaOption == null) imqaOption = new IMQAOption();
        return imqaOption;
    }

    public IMQAMpmAgent setOption(IMQAOption option) {
        // The option is also stored, not copied, so later changes made through it by init() and
        // applicationInit() are seen here. A null option throws NullPointerException on the next
        // line.
        imqaOption = option;
        Logger.setPrintLog(imqaOption.getPrintLog());
        return mIMQAMpmAgent;
    }

    /**
     * Only stores the application and flavor; unlike the project-key overloads it does not start
     * the agent, so init() must be called afterwards.
     */
    public IMQAMpmAgent setContext(Application application, String flavor) {
        mApplication = application;
        this.flavor = flavor;
        return mIMQAMpmAgent;
    }

    @Deprecated
    public IMQAMpmAgent setContext(String project, Application application) {
        // Treated as a release build with logging off and an empty flavor.
        return setContext(project, application, false, false, "");
    }

    // buildType "release" 이외의 값은 디버그 빌드로 처리
    public IMQAMpmAgent setContext(String project, Application application, String buildType, String flavor) {
        // A null buildType throws NullPointerException here because equals is called on it.
        if (buildType.equals(BuildConfig.BUILD_TYPE)) {
            return setContext(project, application, false, false, flavor);
        }
        return setContext(project, application, true, false, flavor);
    }

    // buildTypeDebug(false/true)
    public IMQAMpmAgent setContext(String project, Application application, boolean buildTypeDebug, String flavor) {
        // Logging stays off in this overload.
        return setContext(project, application, buildTypeDebug, false, flavor);
    }

    // buildTypeDebug(false/true), printLog(false/true)
    public IMQAMpmAgent setContext(String project, Application application, boolean buildTypeDebug, boolean printLog, String flavor) {
        mApplication = application;
        this.flavor = flavor;
        this.projectKey = project;

        // An option set earlier through setOption is kept as is, so the buildTypeDebug and
        // printLog arguments only shape a freshly created option.
        if (imqaOption == null) {
            imqaOption = new IMQAOption();
            imqaOption.setBuildType(buildTypeDebug);
            imqaOption.setPrintLog(printLog);
        }

        // Applied unconditionally, so the printLog argument controls logging even when an earlier
        // option carries a different setting.
        Logger.setPrintLog(printLog);

        // Starting here means the project key must be set before this point, because init() copies
        // it into the option.
        init();
        return mIMQAMpmAgent;
    }

    public IMQAMpmAgent setProjectKey(String project) {
        this.projectKey = project;
        return mIMQAMpmAgent;
    }

    public String getFlavor() {
        return flavor;
    }

    public IMQAMpmAgent init() {
        // A completed start makes later calls no-ops. A call that stopped on a failed gate leaves
        // isRunning false, so a later init() runs every check again.
        if (isRunning) {
            return mIMQAMpmAgent;
        }

        if (imqaOption == null) {
            imqaOption = new IMQAOption();
        }

        // When the server URL contains the default collector host, remote config is switched on
        // regardless of what the caller chose.
        if (imqaOption.getServerUrl().indexOf("collector.imqa.io") > -1) {
            Log.d("MPM", "Agent Auto RemoteConfig run");
            imqaOption.setRemoteConfig(true);
        }

        imqaOption.setProjectKey(projectKey);
        // Service options and the version log are set up even when a later gate turns tracing off.
        IMQAServiceOption.initOption(getContext(), getContext().getPackageName(), imqaOption);
        checkIMQAVersion();

        // An empty or null Wi-Fi list skips this check entirely.
        if (imqaOption.getWifiLimitList() != null && imqaOption.getWifiLimitList().size() > 0) {
            AccessPointList.getInstance().setApList(imqaOption.getWifiLimitList());
            //WiFi 조건이 success 인 경우는 통과
            if (!AccessPointList.getInstance().check(getContext())) {
                // Setting the build-type flag to true is how this class marks tracing as disabled,
                // and setOption reapplies the logger setting from the option.
                imqaOption.setBuildType(true);
                setOption(imqaOption);
                return mIMQAMpmAgent;
            }
        }

        if (imqaOption.getRemoteConfig()) {
            // The no-argument Handler binds to the calling thread's Looper, so in this branch
            // init() must run on a thread that has one, and the callback later runs on that same
            // thread.
            IMQARemoteOption remoteOption = new IMQARemoteOption(imqaOption, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // A message with what equal to 1 may carry a ConfigObject that overwrites
                    // option fields before the gates run. Any other message starts with the
                    // options as they already are.
                    if(msg.what == 1) {
                        if (msg.obj != null) {
                            ((ConfigObject) msg.obj).setConfig(imqaOption);
                        }

                        Log.d("THREAD", Thread.currentThread().getName());
                        // Each branch runs the same sequence: gates and setup, then resource
                        // dumping, then marking the agent running.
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
            // Returns immediately; the Handler callback does the rest later, up to the remote
            // timeout.
            remoteOption.start();
        } else {
            if (applicationInit()) {
                startDump();
                isRunning = true;
            }
        }

        // Logged on every path that reaches here, including the remote path before its callback
        // has run.
        Logger.d("MPM", LogOption.Type.ALWAYS, "MPM", "IMQA MPM INITIALIZED");
        return mIMQAMpmAgent;
    }

    private boolean applicationInit() {
        // 트레이싱을 하면 안되는 조건은 return false해줌
        if (imqaOption.getBuildType()) {
            // Returning true here skips all setup, yet the caller still marks the agent running;
            // startDump then does nothing because it checks the same flag.
            return true;
        }
        // Without an application the setup below could not run, so it is skipped but reported as
        // success.
        if (mApplication == null) {
            return true;
        }

        //OS 버전 블랙리스트가 있고 블랙리스트에 해당되면 return false
        if (imqaOption.getOSProhibitVersionLimitList() != null && !imqaOption.getOSProhibitVersionLimitList().isEmpty()
                && (imqaOption.getOSProhibitVersionLimitList().checkOSProhibitVersionLimitBelow(Build.VERSION.SDK_INT))) {
            // Each failing gate follows the same pattern: mark tracing disabled, reapply the
            // option, return false so the caller neither dumps nor sets isRunning.
            imqaOption.setBuildType(true);
            setOption(imqaOption);
            return false;
        }

        //OS 버전 조건이 true 면 통과, false 면 통과되면 안되는 조건
        if (imqaOption.getOSVersionLimitList() != null && imqaOption.getOSVersionLimitList().size() > 0 && !imqaOption.getOSVersionLimitList().contains(Build.VERSION.SDK_INT)) {
            // An allow list of SDK levels: for example, with a list of 29 and 30 on SDK 31,
            // contains is false and tracing is disabled.
            imqaOption.setBuildType(true);
            setOption(imqaOption);
            return false;
        }

        //App 버전 조건이 있고, true 면 통과, false 면 통과되면 안되는 조건
        if (imqaOption.getAppVersionLimitList() != null && imqaOption.getAppVersionLimitList().size() > 0) {
            // If the package lookup fails, versionName stays empty and must itself be in the allow
            // list to pass.
            String versionName = "";
            try {
                PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
                versionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            if (!imqaOption.getAppVersionLimitList().contains(versionName)) {
                imqaOption.setBuildType(true);
                setOption(imqaOption);
                return false;
            }
        }

        //날짜값이 현재 시스템 시간보다 이전이면 종료
        if (imqaOption.getEndDate() != null && imqaOption.getEndDate().before(new Date())) {
            // An end date earlier than the current time disables tracing for this process.
            imqaOption.setBuildType(true);
            setOption(imqaOption);
            return false;
        }

        // 무작위 수집 비율(%)에 해당하지 않으면 종료
        if (imqaOption.getRandomCollect() != null && imqaOption.getRandomCollect() > 0) {
            Random random = new Random();
            random.setSeed(System.currentTimeMillis());
            boolean enable = false;

            // nextInt(100) gives 0 to 99, and the test below enables when r < percentage. With a
            // value of 30, r from 0 to 29 pass, which is 30 of 100 outcomes; 100 or more always
            // passes.
            int r = random.nextInt(100);

            if (r <= (imqaOption.getRandomCollect() - 1)) {
                enable = true;
            }

            if (!enable) {
                imqaOption.setBuildType(true);
                setOption(imqaOption);
                return false;
            }
        }

        // Runs only once every gate has passed, and before any collector is started, since the
        // collectors below run against this core context.
        CoreContext.getInstance().init(getContext(), getFlavor(), getOption(), imqaOption.getProjectKey());
        // Clearing the flag marks tracing as enabled, which startDump and the tracing entry points
        // check.
        imqaOption.setBuildType(false);
        setOption(imqaOption);

        installScreenListener();
        // The queue is started before the first collect call just below.
        DumpMassageQueue.getInstance().start();

        // Records the process start as an application lifecycle event, stamped with the process
        // name and the current time.
        ApplicationLifeCycleData applicationLifeCycleData = new ApplicationLifeCycleData(ProcessManager.getInstance().getProcessName(), System.currentTimeMillis());
        CollectorManager.getInstance().collect(applicationLifeCycleData);

        // Sends any dump file left from an earlier session.
        DumpFileManager.sendFile();

        // Each tracer below is installed only when its own option flag is on.
        if(imqaOption.getLifecycleTracing()){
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

        // Crash setup runs last, after every collector is in place.
        crashInit();

        return true;
    }

    /**
     * Loads the crash agent by reflection, so the crash module is optional at runtime.
     */
    private void crashInit() {
        if(imqaOption.getCrashCollect()) {
            Method[] methods;
            Class imqaCrashClass = null;
            boolean success = false;
            try {
                imqaCrashClass = Class.forName("io.ralvotro.crash.IMQACrashAgent");
                methods = imqaCrashClass.getMethods();
                for(Method method : methods) {
                    // Matches the full generic signature string, so any change to the crash
                    // agent's parameter types makes this search find nothing and report failure.
                    if(method.toGenericString().equals("public static void io.ralvotro.crash.IMQACrashAgent.InitializeAndStartSession(android.content.Context,java.lang.String,java.lang.String,io.ralvotro.core.IMQAOption)")) {
                        // The first argument is ignored for a static method; the context, flavor,
                        // project key and option are passed in that order.
                        method.invoke(imqaCrashClass, getContext(), flavor, imqaOption.getProjectKey(), imqaOption);
                        success = true;
                    }
                }
            } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException e) {
            }

            // A missing class, an access failure or an exception inside the crash init all leave
            // success false and log the failure message instead of propagating.
            if(success) {
                Logger.d("MPM", LogOption.Type.ALWAYS, "CRASH", "IMQA CRASH INITIALIZED");
            } else {
                Logger.d("MPM", LogOption.Type.ALWAYS, "CRASH", "IMQA CRASH INITIALIZING FAIL..");
            }
        }
    }

    @Deprecated
    public IMQAMpmAgent setActivityContext(Context activity) {
        return mIMQAMpmAgent;
    }

    private void installScreenListener() {
        // Registers the dump and start notifiers under fixed keys with the screen receiver.
        ScreenReceiver.getInstance().addNotifier("dump", new DumpScreenNotifier());
        ScreenReceiver.getInstance().addNotifier("start", new StartScreenNotifier());
    }

    @Deprecated
    public void startResDump() {
        // Acts only when the agent is not running and no option exists yet; otherwise the call
        // does nothing.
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
        // Requires both tracing enabled and resource tracing on.
        if(!imqaOption.getBuildType() && imqaOption.getResourceTracing()) {
            Logger.d("MPM", LogOption.Type.INIT, "IMQAMpmAgent", "startResDump()");
            // Starts the collecting thread before the behavior file is rotated.
            CollectingThread.getInstance().execute();

            // The previous behavior file is sent before a new one is started, so the two calls
            // must stay in this order.
            BehaviorFileManager.getInstance().sendFile();
            BehaviorFileManager.getInstance().initBehaviorFile();
        }
    }

    private void startNetworkTracing() {
        // Network parameters must be in place before the socket factory can create traced sockets.
        NetworkOption.setParam(imqaOption.getNetworkParams());

        try {
            MPMSocketFactory sf = new MPMSocketFactory();
            // A socket implementation factory can be installed only once per process, and a second
            // attempt throws an IOException.
            Socket.setSocketImplFactory(sf);
            SSLSocket.setSocketImplFactory(sf);
        } catch (IOException e) {
            // The two known "already set" messages are logged as an error line, and any other
            // IOException prints a stack trace; neither stops startup.
            if (e.getMessage().equals("factory already defined") || e.getMessage().equals("Factory already set")) {
                Logger.e("IMQAMpmAgent", "IMQAMpmAgent Socket factory already set");
            } else {
                e.printStackTrace();
            }
        }
    }

    private void startHttpTracing() {
        // Each HTTP record reported to the collector is wrapped, tagged with the behavior that is
        // current when the callback runs, and queued.
        HttpCollector.addCallback(new HttpCollectCallback() {
            @Override
            public void call(HttpData httpData) {
                HttpResponseData httpResponseData = new HttpResponseData(httpData);
                httpResponseData.setBehaviorTxId(BehaviorFileManager.getInstance().getCurrentBehavior().getBehaviorTxId());
                CollectorManager.getInstance().collect(httpResponseData);
            }
        });
    }

    public void startScreen(String blockName) {
        // Unlike startRender, custom screens also require tracing to be enabled through the
        // build-type flag.
        if (imqaOption.getBuildType() || !isRunning || getContext() == null)
            return;

        // Saves the block as behavior data at the current behavior depth, so it appears in the
        // behavior trail.
        BehaviorFileManager.getInstance().saveBehaviorData(new BehaviorData(System.currentTimeMillis(), blockName, BehaviorFileManager.getInstance().currentDepth()));
        customScreenStartMap.put(blockName, System.currentTimeMillis());
    }

    public void endScreen(String blockName) {
        if (imqaOption.getBuildType() || !isRunning || getContext() == null)
            return;

        // An end without a matching start only logs an error and records nothing.
        if(!customScreenStartMap.containsKey(blockName)){
            Logger.e("MPM", LogOption.Type.RENDER, "endScreen", blockName + " is not started");
            return;
        }

        Long startTime = customScreenStartMap.get(blockName);

        // Custom screens are reported as activity render data under the lifecycle name onResume,
        // spanning from startScreen to now.
        ActivityRenderData activityRenderData = new ActivityRenderData(blockName, "onResume", startTime, System.currentTimeMillis());
        activityRenderData.setBehaviorTxId(BehaviorFileManager.getInstance().getCurrentBehavior().getBehaviorTxId());
        CollectorManager.getInstance().collect(activityRenderData);
        // Removing the entry means a second endScreen for the same name is rejected by the check
        // above.
        customScreenStartMap.remove(blockName);
    }

    public void startRender(Activity activity, String lifecycle) {
        // Only checks running state and context; the timestamp below is refreshed only when
        // tracing and lifecycle tracing are on.
        if (!isRunning || getContext() == null) {
            return;
        }

        if (!CoreContext.getInstance().getOption().getBuildType() && CoreContext.getInstance().getOption().getLifecycleTracing()) {
            startActivityTime = System.currentTimeMillis();
        }
        // The table entry is written even when the timestamp was not refreshed, in which case it
        // holds the previous value of the shared field.
        activityTimeTable.addScreenTime(activity.getClass().getSimpleName(), lifecycle, startActivityTime);

        Logger.d("MPM", LogOption.Type.RENDER, "START Activity Time", "Activity Name: " + activity.getClass().getSimpleName() + ", LFC Name: " + lifecycle + ", Time: " + startActivityTime);
    }

    public void endRender(Activity activity, String lifecycle) {
        // Lifecycle tracing must be on here too, or no render data is produced.
        if (!isRunning || getContext() == null || imqaOption.getBuildType() || !imqaOption.getLifecycleTracing()) {
            return;
        }

        // The end time is also captured for the onResume summary below.
        endActivityTime = System.currentTimeMillis();

        Logger.d("MPM", LogOption.Type.RENDER, "END Activity Time", "Activity Name: " + activity.getClass().getSimpleName() + ", LFC Name: " + lifecycle + ", Time: " + endActivityTime);

        // Duration comes from the shared start field, so it spans from the most recent startRender
        // call, whichever activity made it.
        ActivityRenderData activityRenderData = new ActivityRenderData(activity.getClass().getSimpleName(), lifecycle, startActivityTime, endActivityTime);
        activityRenderData.setBehaviorTxId(BehaviorFileManager.getInstance().getCurrentBehavior().getBehaviorTxId());
        CollectorManager.getInstance().collect(activityRenderData);

        if (lifecycle.equals("onResume")) {
            // The lookup runs later on the looper, after the current lifecycle callback has
            // returned. It falls back from onCreate to onStart. It stores the render summary and
            // deletes the activity's entries only when one of them was found, since -1 means not
            // recorded.
            final long resumedTime = endActivityTime;
            new Handler().post(() -> {
                long createdTime = activityTimeTable.getScreenTime(activity.getClass().getSimpleName(), "onCreate");
                if (createdTime == -1)
                    createdTime = activityTimeTable.getScreenTime(activity.getClass().getSimpleName(), "onStart");
                if (createdTime == -1)
                    return;

                RenderSummary renderSummary = new RenderSummary();
                renderSummary.setScreenName(activity.getClass().getSimpleName());
                // For example, onCreate recorded at 1000 ms and onResume ending at 1450 ms gives a
                // render speed of 450 ms.
                renderSummary.setRenderSpeed(resumedTime - createdTime);
                renderSummary.setRenderTime(new Date());
                IMQADatabaseManager.getInstance().addRender(renderSummary);
                // Clearing the activity's entries keeps the next launch of the same class from
                // reusing old onCreate times.
                activityTimeTable.deleteScreenTime(activity.getClass().getSimpleName());
            });
        }
    }

    @Deprecated
    public void startFragmentRender(String fragmentName, String lifecycle) {
        if (!isRunning || getContext() == null) {
            return;
        }
        // Fragment timing uses its own option flag, separate from activity lifecycle tracing.
        if (!imqaOption.getBuildType() && imqaOption.getFragmentLifecycleTracing()) {
            startFragmentTime = System.currentTimeMillis();
        }
        Logger.d("MPM", LogOption.Type.FRAGMENT, "START Fragment Time", "Activity Name: " + ActivityStack.getInstance().getCurrentActivity() + ", Fragment Name: " + fragmentName + ", LFC Name: " + lifecycle + ", Time: " + startFragmentTime);
    }

    public void startFragmentRender(String fragmentName, String lifecycle, String fragmentTxId) {
        if (!isRunning || getContext() == null) {
            return;
        }
        // The start time is one shared field for all fragments, matched by the next
        // endFragmentRender of any fragment.
        if (!imqaOption.getBuildType() && imqaOption.getFragmentLifecycleTracing()) {
            startFragmentTime = System.currentTimeMillis();
        }
        Logger.d("MPM", LogOption.Type.FRAGMENT, "START Fragment Time", "Activity Name: " + ActivityStack.getInstance().getCurrentActivity() + ", Fragment Name: " + fragmentName + ", LFC Name: " + lifecycle + ", Time: " + startFragmentTime);
    }

    @Deprecated
    public void endFragmentRender(String fragmentName, String lifecycle) {
        // Returns early unless running, enabled and fragment lifecycle tracing is on.
        if (!isRunning || getContext() == null || imqaOption.getBuildType() || !imqaOption.getFragmentLifecycleTracing()) {
            return;
        }

        endFragmentTime = System.currentTimeMillis();
        Logger.d("MPM", LogOption.Type.FRAGMENT, "END Fragment Time", "Activity Name: " + ActivityStack.getInstance().getCurrentActivity() + ", Fragment Name: " + fragmentName + ", LFC Name: " + lifecycle + ", Time: " + endFragmentTime);

        // The fragment is attributed to whatever activity the stack reports as current at the end
        // call.
        FragmentRenderData fragmentRenderData = new FragmentRenderData(ActivityStack.getInstance().getCurrentActivity(),
                fragmentName, lifecycle, startFragmentTime, endFragmentTime);

        fragmentRenderData.setBehaviorTxId(BehaviorFileManager.getInstance().getCurrentBehavior().getBehaviorTxId());
        CollectorManager.getInstance().collect(fragmentRenderData);
    }

    public void endFragmentRender(String fragmentName, String lifecycle, String fragmentTxId) {
        if (!isRunning || getContext() == null || imqaOption.getBuildType() || !imqaOption.getFragmentLifecycleTracing()) {
            return;
        }

        endFragmentTime = System.currentTimeMillis();
        Logger.d("MPM", LogOption.Type.FRAGMENT, "END Fragment Time", "Activity Name: " + ActivityStack.getInstance().getCurrentActivity() + ", Fragment Name: " + fragmentName + ", LFC Name: " + lifecycle + ", Time: " + endFragmentTime);

        // Same as the deprecated overload, but the fragment transaction id is carried into the
        // render data.
        FragmentRenderData fragmentRenderData = new FragmentRenderData(ActivityStack.getInstance().getCurrentActivity(),
                fragmentName, lifecycle, startFragmentTime, endFragmentTime, fragmentTxId);
        fragmentRenderData.setBehaviorTxId(BehaviorFileManager.getInstance().getCurrentBehavior().getBehaviorTxId());
        CollectorManager.getInstance().collect(fragmentRenderData);
    }

    public void startEvent(String activityName, String blockName) {
        // Event tracing has its own flag, checked along with running state and the build-type
        // flag.
        if (!isRunning || getContext() == null || imqaOption.getBuildType() || !imqaOption.getEventTracing()) {
            return;
        }

        Logger.d("MPM", LogOption.Type.EVENT, "Event Start", activityName + " : " + blockName);
        eventStartTime = System.currentTimeMillis();

        // Adds an item to the event path; the start time above is paired by endEvent.
        EventPathManager.createEventPathItem(2, "LabelAppend");
    }

    public void startEvent(String activityName, String methodName, int lineNumber) {
        if (!isRunning || getContext() == null || imqaOption.getBuildType() || !imqaOption.getEventTracing()) {
            return;
        }

        Logger.d("MPM", LogOption.Type.EVENT, "Event Start", activityName + " : " + methodName);
        eventStartTime = System.currentTimeMillis();

        // The lambda overload records the class, method and line as an event path item instead.
        EventPathManager.createLambdaEventPathItem(activityName, methodName, lineNumber);
    }

    public void endEvent(String activityName, String blockName) {
        if (!isRunning || getContext() == null || imqaOption.getBuildType() || !imqaOption.getEventTracing()) {
            return;
        }

        Logger.d("MPM", LogOption.Type.EVENT, "Event End", activityName + " : " + blockName);
        // Duration is end minus the shared start time: a start at 1000 ms and an end at 1250 ms
        // logs 250.
        eventEndTime = System.currentTimeMillis();
        Logger.d("MPM", LogOption.Type.EVENT, "END Activity Time", "Activity Name: " + ActivityStack.getInstance().getCurrentActivity() + ", LFC Name: " + blockName + ", Time: " + (eventEndTime - eventStartTime));

        // The event is attributed to the current activity on the stack rather than the
        // activityName argument.
        EventRunTimeData eventRunTimeData = new EventRunTimeData(ActivityStack.getInstance().getCurrentActivity(),
                blockName, eventStartTime, eventEndTime);

        eventRunTimeData.setBehaviorTxId(BehaviorFileManager.getInstance().getCurrentBehavior().getBehaviorTxId());
        CollectorManager.getInstance().collect(eventRunTimeData);
    }

    private void checkIMQAVersion() {
        Class imqaClass = null;
        // Each module's version is read by reflection from its own build config class, and each
        // lookup has its own try block.
        try {
            imqaClass = Class.forName("io.ralvotro.core.BuildConfig");

            Field publishVersionField = imqaClass.getField("PUBLISH_VERSION");
            String imqaCoreVersion = (String) publishVersionField.get(null);

            Logger.d("MPM", LogOption.Type.ALWAYS, "IMQA CORE VERSION", imqaCoreVersion);
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {

        }

        // A missing module or field is silently skipped, so the other lookups still run and log.
        try {
            imqaClass = Class.forName("io.ralvotro.mpm.BuildConfig");

            Field publishVersionField = imqaClass.getField("PUBLISH_VERSION");
            String imqaMpmVersion = (String) publishVersionField.get(null);

            Logger.d("MPM", LogOption.Type.ALWAYS, "IMQA MPM VERSION", imqaMpmVersion);
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {

        }

        // The crash module may be absent, in which case no crash version is logged.
        try {
            imqaClass = Class.forName("io.ralvotro.crash.BuildConfig");

            Field publishVersionField = imqaClass.getField("PUBLISH_VERSION");
            String imqaCrashVersion = (String) publishVersionField.get(null);

            Logger.d("MPM", LogOption.Type.ALWAYS, "IMQA CRASH VERSION", imqaCrashVersion);
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {

        }
    }

}
