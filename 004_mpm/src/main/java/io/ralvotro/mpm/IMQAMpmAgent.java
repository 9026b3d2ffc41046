/*
 * Drives performance monitoring from one process-wide singleton, and only for non-debug builds.
 * setContext or setOption supplies an Application and an IMQAOption. init then stores the server
 * URL, starts the dump queue and a screen on/off receiver, and registers activity lifecycle
 * callbacks and socket-level network tracing. The start/end method pairs measure wall-clock time
 * in shared static fields and hand ActivityRenderData, FragmentRenderData or EventRunTimeData
 * records to DumpMassageQueue. The first render after resource collection stopped restarts it and
 * uploads pending dump files from the main package process. Every tracing method reads imqaOption,
 * so setOption, a setContext overload or init must have run before any of them.
 */
package io.ralvotro.mpm;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import io.ralvotro.core.CoreContext;
import io.ralvotro.core.IMQAOption;
import io.ralvotro.core.ProcessManager;
import io.ralvotro.core.dump.ActivityRenderData;
import io.ralvotro.core.dump.DataUploadTask;
import io.ralvotro.core.dump.EventRunTimeData;
import io.ralvotro.core.dump.FragmentRenderData;
import io.ralvotro.core.dump.Resource.activity.ActivityStack;
import io.ralvotro.core.monitor.MonitoringThread;
import io.ralvotro.core.util.LogOption;
import io.ralvotro.core.util.Logger;
import io.ralvotro.mpm.collector.CollectingThread;
import io.ralvotro.mpm.collector.DumpFileManager;
import io.ralvotro.mpm.collector.DumpMassageQueue;
import io.ralvotro.mpm.network.MPMSocketFactory;
import io.ralvotro.mpm.network.NetworkOption;

import java.io.IOException;
import java.net.Socket;
import java.util.Random;

import javax.net.ssl.SSLSocket;

public class IMQAMpmAgent {
    /**
     * Start and end timestamps live in single static slots shared by every caller. A second start
     * before the matching end overwrites the first start time, and each end method pairs with
     * whatever start value is current.
     */
    private static long startTime;
    private static long endTime;

    private static long startFragmentTime;
    private static long endFragmentTime;

    private static long eventStartTime;
    private static long eventEndTime;

    /**
     * Static so getContext works from any reference. It stays null until a setContext overload
     * runs, and init skips all collection setup while it is null.
     */
    private static Application mApplication;
    private IMQAOption imqaOption;

    /**
     * Created eagerly at class initialization, when the private constructor clears ActivityStack
     * once. Every setter returns this same instance so calls can be chained.
     */
    private static IMQAMpmAgent mIMQAMpmAgent = new IMQAMpmAgent();

    /**
     * One shared callback instance, registered with the Application by init only when lifecycle
     * tracing is enabled.
     */
    private static Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new MPMActivityLifecycleCallback();

    private static String activityName;
    private static String flavor;
    private static String projectKey;

    private IMQAMpmAgent() {
        ActivityStack.getInstance().clear();
    }

    public static IMQAMpmAgent getInstance() {
        return mIMQAMpmAgent;
    }

    public Context getContext() {
        return mApplication;
    }

    public IMQAOption getOption() {
        return imqaOption;
    }

    /**
     * Replaces the whole option and applies its print-log flag to Logger at once. It does not call
     * init, so the setup init performs needs a separate init call.
     */
    public IMQAMpmAgent setOption(IMQAOption imqaOption) {
        this.imqaOption = imqaOption;

        Logger.setPrintLog(imqaOption.getPrintLog());

        return mIMQAMpmAgent;
    }

    /**
     * Only records the application and flavor. No option is created and init is not called, so the
     * project key stays as last set by setProjectKey or another overload.
     */
    public IMQAMpmAgent setContext(Application application, String flavor) {
        mApplication = application;
        this.flavor = flavor;

        return mIMQAMpmAgent;
    }

    @Deprecated
    public IMQAMpmAgent setContext(String projectKey, Application application) {
        // Passes buildTypeDebug false with an empty flavor, so this overload always configures a
        // release build.
        return setContext(projectKey, application, false, "");
    }

    public IMQAMpmAgent setContext(String projectKey, Application application, String buildType, String flavor) {
        // Only the exact, case-sensitive string "release" selects release mode. Any other value,
        // such as "Release" or "staging", is treated as debug, which turns off all collection, and
        // a null buildType throws NullPointerException here.
        if (buildType.equals("release")) {
            return setContext(projectKey, application, false, flavor);
        } else {
            return setContext(projectKey, application, true, false, flavor);
        }
    }

    public IMQAMpmAgent setContext(String projectKey, Application application, boolean buildTypeDebug, String flavor) {
        return setContext(projectKey, application, buildTypeDebug, false, flavor);
    }

    /**
     * Discards any option set earlier through setOption and builds a fresh IMQAOption carrying
     * only the build type and print-log flag, then runs init.
     */
    public IMQAMpmAgent setContext(String projectKey, Application application, boolean buildTypeDebug, boolean printLog, String flavor) {
        mApplication = application;
        IMQAMpmAgent.flavor = flavor;

        imqaOption = new IMQAOption();
        imqaOption.setBuildType(buildTypeDebug);            // Build Type 설정
        imqaOption.setPrintLog(printLog);                   // Logcat에 IMQA 로그 출력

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
     * Ensures a non-null option, so the tracing methods can dereference it once init has run.
     */
    public IMQAMpmAgent init() {
        if (imqaOption == null) {
            imqaOption = new IMQAOption();
        }

        // serverUrl을 SharedPreferences에 저장
        if (!imqaOption.getServerUrl().equals("") && mApplication != null) {
            // Persists a non-empty server URL under "imqa_server_url". startRender and
            // DumpFileManager read it back with their own default, and an empty URL leaves any
            // previously stored value in place.
            SharedPreferences.Editor editor = getContext().getSharedPreferences("pref", Context.MODE_PRIVATE).edit();
            editor.putString("imqa_server_url", imqaOption.getServerUrl());
            editor.apply();
        }

        // getBuildType is true for debug builds, so everything below runs only for release builds
        // with an application set.
        if (!imqaOption.getBuildType() && mApplication != null) {
            if (imqaOption.getRandomCollect() != null && imqaOption.getRandomCollect()>0) {
                Random random = new Random();
                random.setSeed(System.currentTimeMillis());

                // nextInt(n) returns 0 to n-1, and only 0 turns tracing off. With randomCollect 4,
                // a session has a 1-in-4 chance of disabling both resource and event tracing,
                // overriding the option's own values; randomCollect 1 always disables them.
                boolean collectFlag = random.nextInt(imqaOption.getRandomCollect()) < 1 ? false : true;
                imqaOption.setResourceTracing(collectFlag);
                imqaOption.setEventTracing(collectFlag);
            }

            // CoreContext is initialized before the dump queue starts; DumpFileManager's
            // constructor reads the app context and option from CoreContext.
            CoreContext.getInstance().init(getContext(), getFlavor(), getOption(), projectKey);

            installScreenOffListener();                         // Screen off Listner 설치
            DumpMassageQueue.getInstance().initData();          // Dump Data Queue 초기화
            DumpMassageQueue.getInstance().start();             // Dump DataQueue에 데이터 넣기 Ready

            if (imqaOption.getLifecycleTracing()) {
                mApplication.registerActivityLifecycleCallbacks(activityLifecycleCallbacks);  // Activity Lifecycle Callback 준비
            }

            if (imqaOption.getNetworkTracing()) {
                startNetworkTracing();
            }
        }

        return mIMQAMpmAgent;
    }

    /**
     * @param context Activity instance's context
     */
    @Deprecated
    public IMQAMpmAgent setActivityContext(Context context) {
        // Throws ClassCastException unless given an Activity. Only its simple class name is kept,
        // and it labels every later render and event record until replaced.
        activityName = ((Activity)context).getClass().getSimpleName();
        return mIMQAMpmAgent;
    }

    /**
     * Registered on the application context and not unregistered anywhere here, so each init call
     * adds another receiver for the life of the process.
     */
    private void installScreenOffListener() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);

        BroadcastReceiver screenOnOff = new BroadcastReceiver() {
            public static final String ScreenOff = "android.intent.action.SCREEN_OFF";
            public static final String ScreenOn = "android.intent.action.SCREEN_ON";
            @Override
            public void onReceive(Context context, Intent intent) {
                // Screen off only flags the resource thread as stopped. Screen on revives it and
                // resets the queue only if it was stopped, so repeated SCREEN_ON broadcasts change
                // nothing.
                if (intent.getAction().equals(ScreenOff)) {
                    CollectingThread.getInstance().setResThreadAlive(false);
                } else if (intent.getAction().equals(ScreenOn)) {

                    if (!CollectingThread.getInstance().isResThreadAlive()) {
                        CollectingThread.getInstance().setResThreadAlive(true);
                        DumpMassageQueue.getInstance().initData();
                    }
                }
            }
        };

        getContext().registerReceiver(screenOnOff, intentFilter);
    }

    public void startResDump() {
        // Starts resource collection, then marks the thread stopped if the device is already
        // non-interactive, because no SCREEN_OFF broadcast arrives for a screen that is already
        // off.
        if (!imqaOption.getBuildType() && imqaOption.getResourceTracing()) {
            Logger.d(LogOption.Type.INIT, "IMQAMpmAgent", "startResDump()");
            CollectingThread.getInstance().execute();

            PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);

            // isInteractive exists from API 20 (KITKAT_WATCH); older releases fall back to
            // isScreenOn.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                if (powerManager != null && !powerManager.isInteractive()) {
                    Logger.d(LogOption.Type.ALWAYS, "IMQAMpmAgent", "screen OFF");
                    CollectingThread.getInstance().setResThreadAlive(false);
                }
            } else {
                if (powerManager != null && !powerManager.isScreenOn()) {
                    Logger.d(LogOption.Type.ALWAYS, "IMQAMpmAgent", "screen OFF");
                    CollectingThread.getInstance().setResThreadAlive(false);
                }
            }
        }
    }

    private void startNetworkTracing() {
        SharedPreferences pref = getContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
        // A stored "imqa_net_params" preference overrides the option's network-params setting; the
        // option value applies only when no preference exists.
        NetworkOption.setParam(pref.getBoolean("imqa_net_params", imqaOption.getNetworkParams()));

        try {
            MPMSocketFactory sf = new MPMSocketFactory();
            // The JVM accepts a socket implementation factory only once and reports a later call
            // with a SocketException, which is an IOException. The message check below treats that
            // case as a warning rather than a stack trace.
            Socket.setSocketImplFactory(sf);
            SSLSocket.setSocketImplFactory(sf);
        } catch (IOException e) {
            if (e.getMessage().equals("factory already defined") || e.getMessage().equals("Factory already set")) {
                Log.w("IMQAMpmAgent", "IMQAMpmAgent Socket factory already set");
            } else {
                e.printStackTrace();
            }
        }
    }

    public void startRender(String lifecycleName) {
        if (!imqaOption.getBuildType() && imqaOption.getLifecycleTracing()) {
            startTime = System.currentTimeMillis();

            PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);

            boolean isScreenOn = true;
            if (powerManager != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                    isScreenOn = powerManager.isInteractive();
                } else {
                    isScreenOn = powerManager.isScreenOn();
                }
            }

            // Revival needs the screen on, the app in the foreground and the resource thread
            // stopped, as on the first render after the screen returns. Each revival restarts
            // monitoring and resets the dump queue.
            if (isScreenOn && ProcessManager.getInstance().isAppForeground() && !CollectingThread.getInstance().isResThreadAlive()) {
                CollectingThread.getInstance().setResThreadAlive(true);
                MonitoringThread.getInstance().restart();

                // package process(:패키지명))만 DataUploadTask 시작시킴.
                if (ProcessManager.getInstance().isPackageProcess()) {
                    // Only the package process uploads, since getFileList collects dump files from
                    // every process directory. The fallback URL applies when init never stored
                    // one.
                    SharedPreferences pref = CoreContext.getInstance().getAppContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
                    String serverUrl = pref.getString("imqa_server_url", "https://collector.imqa.io/api/upload");
                    // Each file reported with what 0 is deleted by the path in obj. The "]}"
                    // footer closes the data array and object that DumpFileManager leaves open in
                    // every dump file.
                    new DataUploadTask(getInstance().getContext(), serverUrl, DumpFileManager.getFileList(), new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            if (msg.what == 0) {
                                String file = (String) msg.obj;
                                DumpFileManager.deleteDumpFile(file);
                            }
                            return true;
                        }
                    }).setFooter("]}").execute();
                }

                DumpMassageQueue.getInstance().initData();
            }
        }

        // Logged even when tracing is off; startTime then still holds its previous value, which is
        // 0 before any traced render.
        Logger.d(LogOption.Type.RENDER, "START Activity Time", "Activity Name: " + activityName + ", LFC Name: " + lifecycleName + ", Time: " + startTime);
    }

    public void endRender(String lifecycleName) {
        if (!imqaOption.getBuildType() && imqaOption.getLifecycleTracing()) {
            endTime = System.currentTimeMillis();
            Logger.d(LogOption.Type.RENDER, "END Activity Time", "Activity Name: " + activityName + ", LFC Name: " + lifecycleName + ", Time: " + endTime);
            // activityName comes only from setActivityContext and stays null if that method never
            // ran.
            DumpMassageQueue.getInstance().addData(new ActivityRenderData(activityName, lifecycleName, startTime, endTime));
        }
    }

    public void startFragmentRender(String fragmentName, String lifecycleName) {
        if (!imqaOption.getBuildType() && imqaOption.getFragmentLifecycleTracing()) {
            // Unlike startRender, there is no screen or foreground check here; only the start time
            // is recorded.
            startFragmentTime = System.currentTimeMillis();
        }
        Logger.d(LogOption.Type.FRAGMENT, "START Fragment Time", "Activity Name: " + activityName + ", Fragment Name: " + fragmentName + ", LFC Name: " + lifecycleName + ", Time: " + startFragmentTime);
    }

    public void endFragmentRender(String fragmentName, String lifecycleName) {
        if (!imqaOption.getBuildType() && imqaOption.getFragmentLifecycleTracing()) {
            endFragmentTime = System.currentTimeMillis();
            Logger.d(LogOption.Type.FRAGMENT, "END Fragment Time", "Activity Name: " + activityName + ", Fragment Name: " + fragmentName + ", LFC Name: " + lifecycleName + ", Time: " + endFragmentTime);
            DumpMassageQueue.getInstance().addData(new FragmentRenderData(activityName, fragmentName, lifecycleName, startFragmentTime, endFragmentTime));
        }
    }

    public void startEvent(String className, String eventName) {
        if (!imqaOption.getBuildType() && imqaOption.getEventTracing()) {
            Logger.d(LogOption.Type.EVENT, "Event Start", className + " : " + eventName);
            eventStartTime = System.currentTimeMillis();
        }
    }

    public void endEvent(String className, String eventName) {
        if (!imqaOption.getBuildType() && imqaOption.getEventTracing()) {
            Logger.d(LogOption.Type.EVENT, "Event End", className + " : " + eventName);
            eventEndTime = System.currentTimeMillis();
            // Logs the duration, e.g. start 1000 and end 1250 log 250. The stored record keeps
            // both raw timestamps instead.
            Logger.d(LogOption.Type.EVENT, "END Activity Time", "Activity Name: " + activityName + ", LFC Name: " + eventName + ", Time: " + (eventEndTime - eventStartTime));

            DumpMassageQueue.getInstance().addData(new EventRunTimeData(activityName, eventName, eventStartTime, eventEndTime));
        }
    }
}
