/*
 * Samples app and device resources on a background loop and hands samples that qualify to
 * CollectorManager. The constructor copies the options and the dump interval into static fields.
 * execute() marks sampling alive and calls Instrumentation.start(), which runs onStart() on a new
 * thread. Each pass of onStart() builds a ShallowDumpData through getShallowDump while the app is
 * in the foreground and the dump file is not full, and pauses sampling otherwise. It resumes once
 * the screen is on, the app is in the foreground and there is room again, then sleeps dumpTerm
 * milliseconds. setResThreadAlive keeps MonitoringThread and touch tracing in step with the alive
 * flag.
 */
package io.ralvotro.mpm.collector;

import android.app.Instrumentation;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import io.ralvotro.core.CoreContext;
import io.ralvotro.core.IMQAOption;
import io.ralvotro.core.ProcessManager;
import io.ralvotro.core.dump.Resource.Resource;
import io.ralvotro.core.dump.Resource.SystemServiceResource;
import io.ralvotro.core.dump.Resource.activity.ActivityStackResource;
import io.ralvotro.core.dump.Resource.cpu.CPUAppResource;
import io.ralvotro.core.dump.Resource.memory.MemInfoResource;
import io.ralvotro.core.dump.Resource.memory.MemoryResource;
import io.ralvotro.core.dump.Resource.stacktrace.ThreadTraceResource;
import io.ralvotro.core.dump.ShallowDumpData;
import io.ralvotro.core.dump.header.DeviceData;
import io.ralvotro.core.eventpath.EventPathManager;
import io.ralvotro.core.monitor.CPUMonitor;
import io.ralvotro.core.monitor.FrameMonitor;
import io.ralvotro.core.monitor.MonitoringThread;
import io.ralvotro.core.monitor.NetworkMonitor;
import io.ralvotro.core.monitor.item.CPUMonitorItem;
import io.ralvotro.core.monitor.item.FrameMonitorItem;
import io.ralvotro.core.notify.ScreenReceiver;
import io.ralvotro.core.util.LogOption;
import io.ralvotro.core.util.Logger;
import io.ralvotro.core.util.UnitCalculator;
import io.ralvotro.mpm.IMQAMpmAgent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

/**
 * This is the CollectingThread class.
 * CollectingThread extends Instrumentation class and runs the shallow dump collecting loop.
 * Executes Collecting dump thread.
 *
 */

public class CollectingThread extends Instrumentation {
    /**
     * Static and filled in by the constructor. The eager instance below sets it when the class
     * loads, before getShallowDump reads the collect levels from it.
     */
    private static IMQAOption imqaOption;
    // The latest dump the loop collected, read by the WebView bridge.
    public static ShallowDumpData activeShallowDumpData;

    public CollectingThread() {
        imqaOption = CoreContext.getInstance().getOption();
        setTimingOption();

    }

    /**
     * set dump interval
     */

    // dump 수집 간격
    private static long dumpTerm;

    private void setTimingOption() {
        // intValue() truncates the interval to an int before it widens to long. Thread.sleep in
        // onStart() reads the value as milliseconds.
        dumpTerm = imqaOption.getDumpInterval().intValue();
    }

    // collecting thread instance
    private static CollectingThread collectingThread = new CollectingThread();
    /**
     * Gates sampling in onStart(). It is false until execute() or setResThreadAlive(true) sets it.
     */
    private boolean isResThreadAlive = false;

    public static CollectingThread getInstance() {
        Logger.d(LogOption.Type.RESOURCE, CollectingThread.class.getSimpleName(), "getInstance");
        // This is only a fallback, because the field is already created when the class loads.
        if (collectingThread == null) {
            collectingThread = new CollectingThread();
        }

        return collectingThread;
    }

    public void execute() {

        Logger.d(LogOption.Type.INIT, CollectingThread.class.getSimpleName(), "execute");

        // The flag is set directly rather than through setResThreadAlive, so MonitoringThread is
        // not restarted here; only startTouchTracing is called explicitly.
        isResThreadAlive = true;
        if (collectingThread != null) {
            // Instrumentation.start() creates a new thread that runs onStart(), so execute()
            // returns at once.
            collectingThread.start();
            startTouchTracing(IMQAMpmAgent.getInstance().getContext());
        }
    }

    public void stop() {
        // Goes through setResThreadAlive, so touch tracing and MonitoringThread are stopped if
        // sampling was alive.
        setResThreadAlive(false);
        if (collectingThread != null) {
            collectingThread.onDestroy();
        }
    }

    public boolean isResThreadAlive() {
        return isResThreadAlive;
    }

    public void setResThreadAlive(boolean isAlive) {
        // Only a real change of state acts. Setting the same value again just reassigns the flag,
        // so the loop's call to setResThreadAlive(true) on every pass does not restart
        // MonitoringThread each interval.
        if(!isResThreadAlive && isAlive) {
            startTouchTracing(IMQAMpmAgent.getInstance().getContext());
            MonitoringThread.getInstance().restart();
        } else if (isResThreadAlive && !isAlive) {
            stopTouchTracing();
            MonitoringThread.getInstance().stop();
        }
        isResThreadAlive = isAlive;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * starting point of collecting thread
     */
    public void onStart() {
        // The loop thread gets a fixed name, which makes it recognizable in thread lists and stack
        // traces.
        Thread.currentThread().setName("IMQACollectingThread");

        // The loop has no exit condition; sampling is paused and resumed only through
        // isResThreadAlive.
        while (true) {
            if (isResThreadAlive) {
                try {
                    // If the app is in the background or the dump file is at its maximum size,
                    // sampling is paused instead of sampled.
                    if (ProcessManager.getInstance().isAppForeground() &&
                            !DumpFileManager.getInstance().isFileSizeMax()) {
                        ShallowDumpData shallowDumpData = new ShallowDumpData();
                        shallowDumpData = getShallowDump(shallowDumpData);

                        Logger.d(LogOption.Type.DATA_DUMP, "SHALLOW_DUMP", "Got shallow dump data");

                        // A null result means no level reached its threshold, so nothing is
                        // published or collected for this pass.
                        if (shallowDumpData != null) {
                            // The sample is published before collect(), so readers see the newest
                            // sample even while it is still being queued.
                            activeShallowDumpData = shallowDumpData;
                            CollectorManager.getInstance().collect(shallowDumpData);
                        }
                    } else {
                        setResThreadAlive(false);
                    }
                } catch (Exception e) {
                    // Any exception from a single pass is logged with its full stack trace, and
                    // the loop goes on to the next interval.
                    StringWriter stacktrace = new StringWriter();
                    PrintWriter printWriter = new PrintWriter(stacktrace);
                    e.printStackTrace(printWriter);
                    Logger.e(CollectingThread.class.getSimpleName(), stacktrace.toString());
                }
            }
            try {
                // Sampling paused by a full folder resumes here; one paused in the background or
                // with the screen off waits for the notifiers to resume it.
                if (ScreenReceiver.getInstance().isScreenOn() && ProcessManager.getInstance().isAppForeground()
                        && !DumpFileManager.getInstance().isFileSizeMax()) {
                    setResThreadAlive(true);
                }

                // The thread sleeps even while paused, so the resume check above runs once per
                // interval.
                Thread.sleep(dumpTerm);
            } catch (InterruptedException e) {
                // An interrupt is only logged; the loop keeps running.
                StringWriter stacktrace = new StringWriter();
                PrintWriter printWriter = new PrintWriter(stacktrace);
                e.printStackTrace(printWriter);
                Logger.e(CollectingThread.class.getSimpleName(), stacktrace.toString());
            }
        }
    }

    public void startTouchTracing(Context context) {
    }

    public void stopTouchTracing() {
    }

    /**
     * monitor, save shallow dump data.
     */
    public ShallowDumpData getShallowDump(ShallowDumpData shallow) {
        // Stays -1 when battery collection is off.
        float batteryUsage = -1;
        Resource vmstats = null;
        Resource cpuMonitorItem = null;
        Resource cpuAppResource = null;
        Resource networkMonitorItem = null;
        ThreadTraceResource threadTraceData = null;
        MemoryResource memoryResource = null;
        Resource systemServiceResource = null;
        Resource memoryInfoResource = null;
        Resource frameMonitorItem = null;
        Resource cpuAppMonitorItem = null;
        Resource activityStackResourceList = null;
        // The three levels stay 0 when their collector is off or MonitoringThread is stopped. A
        // zero level passes the filter below only if that threshold is 0 or less.
        int resultCpuLevel = 0;
        int resultMemoryLevel = 0;
        long resultFpsLevel = 0;
        long msTime = 0;
        // Maps each resource key to the milliseconds spent constructing that resource, and is sent
        // with the dump.
        HashMap<String, Long> tookTime = new HashMap<String, Long>();
        Long startTime = System.currentTimeMillis();
        Logger.d(LogOption.Type.RESOURCE, "DUMP TIME", "====== " + startTime + " =======");

        // Thread stacks are captured only when stack collection is enabled.
        if (CoreContext.getInstance().getOption().isStackCollect()) {
            // stack dump
            msTime = System.currentTimeMillis();
            threadTraceData = new ThreadTraceResource();
            tookTime.put("thread_dump_time", System.currentTimeMillis() - msTime);
        }

        // Activity Stack List
        ActivityStackResource activityStackResources = new ActivityStackResource();

        // memory dump
        if (CoreContext.getInstance().getOption().isAppMemoryCollect()) {
            msTime = System.currentTimeMillis();
            memoryResource = new MemoryResource();
            tookTime.put("memory_time", System.currentTimeMillis() - msTime);
            memoryResource.printMemoryInfo();

            // resultMemoryLevel is the allocated memory converted by byteToMegaByte, and it is
            // compared with getMemoryCollectLevel().
            resultMemoryLevel = UnitCalculator.byteToMegaByte(memoryResource.getAllocMemory());
        }

        //MemInfo Resource
        if(CoreContext.getInstance().getOption().isOsMemoryCollect()) {
            // OS memory info is collected only when that option is set.
            memoryInfoResource = new MemInfoResource();
            Logger.d(LogOption.Type.RESOURCE, "MEMINFO INFO", memoryInfoResource.toJsonString());
        }

        // ProcPidStat Resource
        if (CoreContext.getInstance().getOption().isAppCpuCollect()) {
            msTime = System.currentTimeMillis();
            cpuAppResource = new CPUAppResource();
            tookTime.put("proc_pid_time", System.currentTimeMillis() - msTime);
            Logger.d(LogOption.Type.RESOURCE, "PROC STAT INFO", cpuAppResource.toJsonString());
        }

        // battery dump
        if (CoreContext.getInstance().getOption().isBatteryCollect()) {
            msTime = System.currentTimeMillis();
            DeviceData deviceData = new DeviceData();
            batteryUsage = deviceData.getBatteryPercent();
            tookTime.put("battery_time", System.currentTimeMillis() - msTime);
            Logger.d(LogOption.Type.RESOURCE, "Battery INFO", batteryUsage + "");
        }

        msTime = System.currentTimeMillis();
        // System service data is collected on every pass, with no option check.
        systemServiceResource = new SystemServiceResource();
        tookTime.put("system_service_time", System.currentTimeMillis() - msTime);
        Logger.d(LogOption.Type.RESOURCE, "SYSTEM SERVICE INFO", systemServiceResource.toJsonString());

        // CPU usage
        // CPU monitoring

        if(!MonitoringThread.getInstance().isStop()) {

            // These items are read from MonitoringThread's latest results, so while it is stopped
            // they all stay null.
            if (CoreContext.getInstance().getOption().isOsCpuCollect()) {
                msTime = System.currentTimeMillis();
                // Monitor items are looked up by the simple class name of their monitor.
                cpuMonitorItem = MonitoringThread.getInstance().getMonitorItem(CPUMonitor.class.getSimpleName());
                tookTime.put("cpu_monitor_time", System.currentTimeMillis() - msTime);
                if (cpuMonitorItem != null) {
                    Logger.d(LogOption.Type.RESOURCE, "CPU INFO", cpuMonitorItem.toJsonString());

                    float sum = ((CPUMonitorItem) cpuMonitorItem).getUserUsage() + ((CPUMonitorItem) cpuMonitorItem).getNiceUsage()
                            + ((CPUMonitorItem) cpuMonitorItem).getSystemUsage() + ((CPUMonitorItem) cpuMonitorItem).getIdleUsage();
                    float user = ((CPUMonitorItem) cpuMonitorItem).getUserUsage();
                    // This is the user share of all four counters as a percentage. For user 30,
                    // nice 0, system 20 and idle 50 the sum is 100 and the level is 30. If all
                    // four are 0, the result is 0/0, which is NaN, and the int cast gives 0.
                    resultCpuLevel = (int) (user / sum * 100);
                }
            }

            // network
            if (CoreContext.getInstance().getOption().isNetworkCollect()) {
                msTime = System.currentTimeMillis();
                networkMonitorItem = MonitoringThread.getInstance().getMonitorItem(NetworkMonitor.class.getSimpleName());
                tookTime.put("network_monitor_time", System.currentTimeMillis() - msTime);
                if (networkMonitorItem != null) {
                    Logger.d(LogOption.Type.RESOURCE, "NETWORK INFO", networkMonitorItem.toJsonString());
                }
            }

            // frame monitor
            if (CoreContext.getInstance().getOption().isFpsCollect()) {
                msTime = System.currentTimeMillis();
                frameMonitorItem = MonitoringThread.getInstance().getMonitorItem(FrameMonitor.class.getSimpleName());
                tookTime.put("frame_monitor_time", System.currentTimeMillis() - msTime);
                if (frameMonitorItem != null) {
                    Logger.d(LogOption.Type.RESOURCE, "FPS INFO", frameMonitorItem.toJsonString());

                    // The frames-per-second value is compared with getFpsCollectLevel().
                    resultFpsLevel = ((FrameMonitorItem) frameMonitorItem).getFramePerSecond();
                }
            }
        }


        // The sample is kept if any one level reaches its threshold. For example, CPU 30 against
        // 50 fails, but memory 120 against 100 passes, so the sample is kept.
        if (resultCpuLevel >= imqaOption.getCpuCollectLevel() ||
                resultMemoryLevel >= imqaOption.getMemoryCollectLevel() ||
                resultFpsLevel >= imqaOption.getFpsCollectLevel()) {
            //collect
        } else {
            Logger.d(LogOption.Type.RESOURCE, "Collect", "not enough collect level");
            Logger.d(LogOption.Type.RESOURCE, "Collect Level","Collect : CPU : " + resultCpuLevel + ",\n" +
                    "Memory : " + resultMemoryLevel + ",\n" +
                    "FPS : " + resultFpsLevel );
            // The loop treats null as "skip this pass".
            return null;
        }

        Logger.d(LogOption.Type.RESOURCE, "TOOK_TIME", tookTime.toString());
        Long endTime = System.currentTimeMillis();
        Logger.d(LogOption.Type.RESOURCE, "DUMP TIME", "====== " + endTime + " =======");
        // The start and end times bracket all the resource reads above.
        shallow.setDumpData(startTime, endTime, cpuMonitorItem, cpuAppResource, vmstats, memoryResource,
                activityStackResources, networkMonitorItem, threadTraceData, tookTime,
                batteryUsage, systemServiceResource, memoryInfoResource, frameMonitorItem, cpuAppMonitorItem);

        return shallow;
    }

    /**
     * Returning false leaves each touch event unconsumed, so the view still handles it normally.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Logger.d(LogOption.Type.RESOURCE, "TOUCH INFO", event.toString());
            Logger.d(LogOption.Type.RESOURCE, "TOUCH INFO", event.getX() + "(" + event.getRawX() + ")" + "/" + event.getY() + "(" + event.getRawY() + ")");
            return false;
        }
    };

    /**
     * Mark an event path item at the point in time when the method was called.
     */
    public static void markEventPath() {
        // Does the same as markEventPath(name) with an empty name, except that nothing is logged.
        EventPathManager.getInstance();
        EventPathManager.createEventPathItem(2, "");
    }

    /**
     * Mark an event path item at the point in time when the method was called.
     * @param name Name of the Activity, Screen or EventPath
     */
    public static void markEventPath(String name) {
        Logger.d(LogOption.Type.RESOURCE, "EventPath", "mark event path");
        EventPathManager.getInstance();
        EventPathManager.createEventPathItem(2, name);
    }
}
