package io.ralvotro.core.dump;

import io.ralvotro.core.dump.Resource.Resource;
import io.ralvotro.core.dump.Resource.activity.ActivityStackResource;
import io.ralvotro.core.dump.Resource.memory.MemoryResource;
import io.ralvotro.core.dump.Resource.stacktrace.ThreadTraceResource;
import io.ralvotro.core.util.LogOption;
import io.ralvotro.core.util.Logger;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One periodic resource dump. Every part may be null when its collection is switched off, and a
 * null part is left out of the JSON.
 */
public class ShallowDumpData implements DumpData {

    private static final String TAG = "ShallowDumpData";

    private long startTime;
    private long endTime;
    private Resource cpuMonitorItem;
    private Resource cpuAppResource;
    private Resource vmstats;
    private MemoryResource memoryResource;
    private ActivityStackResource activityStackResource;
    private Resource networkMonitorItem;
    private ThreadTraceResource threadTraceResource;
    private HashMap<String, Long> tookTime;
    private float batteryUsage;
    private Resource systemServiceResource;
    private Resource memInfoResource;
    private Resource frameMonitorItem;
    private Resource cpuAppMonitorItem;

    /**
     * Keeps the parts of one dump. cpuAppResource is the app's /proc/&lt;pid&gt;/stat resource,
     * batteryUsage is the battery percent (-1 when not collected) and tookTime the milliseconds
     * each part took to collect.
     */
    public void setDumpData(long startTime, long endTime, Resource cpuMonitorItem, Resource cpuAppResource,
                            Resource vmstats, MemoryResource memoryResource, ActivityStackResource activityStackResource,
                            Resource networkMonitorItem, ThreadTraceResource threadTraceResource,
                            HashMap<String, Long> tookTime, float batteryUsage, Resource systemServiceResource,
                            Resource memInfoResource, Resource frameMonitorItem, Resource cpuAppMonitorItem) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.cpuMonitorItem = cpuMonitorItem;
        this.cpuAppResource = cpuAppResource;
        this.vmstats = vmstats;
        this.memoryResource = memoryResource;
        this.activityStackResource = activityStackResource;
        this.networkMonitorItem = networkMonitorItem;
        this.threadTraceResource = threadTraceResource;
        this.tookTime = tookTime;
        this.batteryUsage = batteryUsage;
        this.systemServiceResource = systemServiceResource;
        this.memInfoResource = memInfoResource;
        this.frameMonitorItem = frameMonitorItem;
        this.cpuAppMonitorItem = cpuAppMonitorItem;
    }

    public Resource getCpuAppInfo() {
        return cpuAppResource;
    }

    public MemoryResource getMemoryInfo() {
        return memoryResource;
    }

    public Resource getSystemServiceResource() {
        return systemServiceResource;
    }

    @Override
    public JSONObject getDumpData() {
        JSONObject data = new JSONObject();
        try {
            data.put("type", "resource");
            data.put("start_time", startTime);
            data.put("end_time", endTime);
            data.put("took_time", new JSONObject(tookTime));
            data.put("battery", batteryUsage);
        } catch (JSONException e) {
            Logger.e(LogOption.Type.DATA_DUMP, TAG, e.getMessage());
        }

        putResource(data, "cpu", cpuMonitorItem);
        putResource(data, "cpu_app", cpuAppResource);
        putResource(data, "vmstat", vmstats);
        putResource(data, "memory", memoryResource);
        putResource(data, "activity_stack", activityStackResource);
        putResource(data, "network", networkMonitorItem);
        putResource(data, "thread_trace", threadTraceResource);
        putResource(data, "system_service", systemServiceResource);
        putResource(data, "meminfo", memInfoResource);
        putResource(data, "fps", frameMonitorItem);
        putResource(data, "cpu_app_usage", cpuAppMonitorItem);
        return data;
    }

    /**
     * Puts the resource's array when it builds one, else its object. A resource that fails (for
     * example the app CPU resource when its stat file could not be read) is logged and left out,
     * so the rest of the dump is kept.
     */
    private void putResource(JSONObject data, String key, Resource resource) {
        if (resource == null) {
            return;
        }
        try {
            JSONArray array = resource.toJsonArray();
            data.put(key, array != null ? array : resource.toJson());
        } catch (Exception e) {
            Logger.e(LogOption.Type.DATA_DUMP, TAG, key + " left out : " + e);
        }
    }
}
