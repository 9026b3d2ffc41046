/*
 * Builds the crash report for a Throwable. createErrorReport first fills a header describing the
 * device, the app and the time, then attaches error data made from the throwable's call stack plus
 * a snapshot of device state. That error data gathers the stack of every thread, network, screen
 * and battery state, CPU and memory figures from the monitoring code, and the recorded event path.
 * All methods are static and build fresh helper objects on each call, so a report reflects the
 * moment it is made; they read the agent's context and option through IMQAMpmAgent.
 */
package io.ralvotro.core.crash;

import android.content.Context;

import io.ralvotro.mpm.IMQAMpmAgent;
import io.ralvotro.core.crash.data.CallStackData;
import io.ralvotro.core.crash.data.IMQAErrorData;
import io.ralvotro.core.crash.data.IMQAReportData;
import io.ralvotro.core.dump.Resource.memory.MemoryResource;
import io.ralvotro.core.dump.Resource.stacktrace.ThreadTraceResource;
import io.ralvotro.core.dump.header.DeviceData;
import io.ralvotro.core.eventpath.EventPathManager;
import io.ralvotro.core.monitor.CPUMonitor;
import io.ralvotro.core.monitor.MonitoringThread;
import io.ralvotro.core.monitor.item.CPUMonitorItem;
import io.ralvotro.core.util.Constants;
import io.ralvotro.core.util.UnitCalculator;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class IMQAExceptionFactory {
    public static IMQAReportData createErrorReport(Throwable e, String tag) {
        IMQAReportData report = new IMQAReportData();
        report = setHeader(report);
        report.errorData = createSendData(e, tag, IMQAMpmAgent.getInstance().getContext());
        return report;
    }

    /**
     * Fills the given report in place and returns that same object. datetime is the current time
     * in UTC as yyyy-MM-dd HH:mm:ss, while boottime holds System.currentTimeMillis at that moment,
     * and yes/no values are sent as 1 or 0.
     */
    public static IMQAReportData setHeader(IMQAReportData report) {
        DeviceData deviceData = new DeviceData();
        MemoryResource memoryResource = new MemoryResource();

        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Date now = cal.getTime();
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String utcTime = dateFormat.format(now);

        report.boottime = System.currentTimeMillis();
        report.imqaVersion = Constants.IMQA_MPM_VERSION;
        report.imqaName = "io.ralvotro.mpm";
        report.uuid = deviceData.getDevicesUUID();
        report.projectKey = IMQAMpmAgent.getInstance().getOption().getIMQAKey();
        report.datetime = utcTime;
        report.appversion = "1.2.4";
        report.osversion = deviceData.getDeviceOs();
        report.device = deviceData.getDeviceModel();
        report.kernelversion = deviceData.getKernelVersion();
        report.locale = deviceData.getLocale();
        report.carrier = deviceData.getCarrierName();
        report.stage = deviceData.getBuildType();
        report.build_id = deviceData.getApplicationId();
        report.version_code = deviceData.getVersionCode();
        report.version_name = deviceData.getVersionName();
        report.architecture = deviceData.getArchitecture();
        report.rooted = deviceData.isRooted() ? 1 : 0;
        report.sysmemlow = memoryResource.isLowMemory() ? 1 : 0;
        report.manufacturer = deviceData.getManufacturer();
        return report;
    }

    public static IMQAErrorData createSendData(Throwable e, String tag, Context context) {
        IMQAErrorData senddata = new IMQAErrorData();
        senddata = setCommonData(senddata, context);

        // The raw call stack string is stored in crashCallstack and is also handed to the parser,
        // which uses it together with the throwable to derive the error name, class, line and
        // activity.
        String crashCallStack = IMQACrashCallstack.getCallStack(e);

        CallStackData crashData = IMQACrashCallstack.ParseStackTrace(e, crashCallStack);
        senddata.errorName = crashData.errorName;
        senddata.errorClassName = crashData.className;
        senddata.lineNum = crashData.lineNum;
        senddata.lastActivity = crashData.activityName;
        senddata.crashCallstack = crashCallStack;


        senddata.tag = tag;
        senddata.rank = 0;

        return senddata;
    }

    public static IMQAErrorData setCommonData(IMQAErrorData senddata, Context context) {
        ThreadTraceResource threadTrace = new ThreadTraceResource();
        HashMap<String, List<StackTraceElement>> allCallstackList = threadTrace.getAllThreadTracing();
        Set<String> keys = allCallstackList.keySet();

        HashMap<String, String> allCallstack = new HashMap<>();

        // Each thread's frames are joined with the two-character texts backslash-n and backslash-t
        // rather than a real newline and tab, and a separator also follows the last frame. For
        // example, frames a and b give a\n\tb\n\t, written literally.
        for (String key : keys) {
            StringBuilder sb = new StringBuilder();

            for (StackTraceElement element : allCallstackList.get(key)) {
                sb.append(element);
                sb.append("\\n\\t");
            }
            allCallstack.put(key, sb.toString());
        }

        DeviceData deviceData = new DeviceData();
        senddata.all_callstack = allCallstack;
        senddata.gpson = deviceData.getGps() ? 1 : 0;
        senddata.wifion = deviceData.getWiFiNetwork() ? 1 : 0;
        senddata.mobileon = deviceData.getMobileNetwork() ? 1 : 0;
        senddata.scrwidth = deviceData.getWidthScreenSize();
        senddata.scrheight = deviceData.getHeightScreenSize();
        senddata.batterylevel = deviceData.getBatteryLevel();

        senddata.availsdcard = UnitCalculator.byteToMegaByte(deviceData.getAvailableExternalMemorySize());

        senddata.rooted = deviceData.isRooted() ? 1 : 0;

        // The cast assumes that the item MonitoringThread registered under CPUMonitor's simple
        // name is a CPUMonitorItem.
        CPUMonitorItem cpuMonitorItem = (CPUMonitorItem) MonitoringThread.getInstance().getMonitorItem(CPUMonitor.class.getSimpleName());
        // Share of user time over user, nice, system and idle, truncated to an int. With user 20,
        // nice 0, system 10 and idle 70, the result is 20 / 100 * 100 = 20; if all four are 0, 0/0
        // is NaN and the int cast yields 0.
        float cpuTotalUsage = cpuMonitorItem.getUserUsage() + cpuMonitorItem.getNiceUsage() + cpuMonitorItem.getSystemUsage() + cpuMonitorItem.getIdleUsage();
        float cpuUserUsage = cpuMonitorItem.getUserUsage();
        senddata.cpuusage = (int) (cpuUserUsage / cpuTotalUsage * 100F);

        MemoryResource memoryResource = new MemoryResource();
        senddata.appmemtotal = UnitCalculator.byteToMegaByte(memoryResource.getTotalMemory());
        senddata.appmemfree = UnitCalculator.byteToMegaByte(memoryResource.getFreeMemory());
        senddata.appmemmax = UnitCalculator.byteToMegaByte(memoryResource.getMaxMemory());
        senddata.appmemalloc = UnitCalculator.byteToMegaByte(memoryResource.getAllocMemory());
        senddata.sysmemlow = memoryResource.isLowMemory() ? 1 : 0;

        senddata.xdpi = deviceData.getXDPI();
        senddata.ydpi = deviceData.getYDPI();
        senddata.scrorientation = deviceData.getOrientation();

        // Attaches the event path list held by EventPathManager, which is reached through the
        // agent's context.
        senddata.eventpaths = EventPathManager.getInstance(IMQAMpmAgent.getInstance().getContext()).getEventPathList();

        return senddata;
    }

}
