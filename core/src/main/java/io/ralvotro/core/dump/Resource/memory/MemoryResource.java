/*
 * Takes one snapshot of the process's Java heap figures in the constructor and then serves those
 * fixed numbers to the getters, a debug log line and a JSON object. Only isLowMemory asks the
 * system for live state, on each call. toJsonString is built from toJson, and toJsonArray returns
 * null, so ShallowDumpData's putResource stores the object form under "memory".
 */
package io.ralvotro.core.dump.Resource.memory;

import android.app.ActivityManager;
import android.content.Context;

import io.ralvotro.core.dump.Resource.Resource;
import io.ralvotro.core.util.LogOption;
import io.ralvotro.core.util.Logger;
import io.ralvotro.mpm.IMQAMpmAgent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's Java heap in bytes, read from Runtime when the resource is made. Allocated memory is
 * total minus free.
 */
public class MemoryResource implements Resource {

    private static final String TAG = "MemoryResource";

    private long totalMemory;
    private long freeMemory;
    private long maxMemory;
    private long allocMemory;

    public MemoryResource() {
        Runtime runtime = Runtime.getRuntime();
        totalMemory = runtime.totalMemory();
        freeMemory = runtime.freeMemory();
        maxMemory = runtime.maxMemory();
        // Bytes in use within the heap the runtime has claimed so far; for example total 64 MiB
        // with 16 MiB free gives 48 MiB allocated. Max is the limit the heap may grow to, so it
        // can exceed total.
        allocMemory = totalMemory - freeMemory;
    }

    public long getTotalMemory() {
        return totalMemory;
    }

    public long getFreeMemory() {
        return freeMemory;
    }

    public long getMaxMemory() {
        return maxMemory;
    }

    public long getAllocMemory() {
        return allocMemory;
    }

    /**
     * Whether the system considers itself low on memory right now.
     */
    public boolean isLowMemory() {
        // Goes through the context held by IMQAMpmAgent, so the agent must have a context by the
        // time this is called.
        ActivityManager activityManager = (ActivityManager) IMQAMpmAgent.getInstance().getContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.lowMemory;
    }

    public void printMemoryInfo() {
        Logger.d(LogOption.Type.MEMORY, TAG, "total : " + totalMemory + ", free : " + freeMemory
                + ", max : " + maxMemory + ", alloc : " + allocMemory);
    }

    @Override
    public JSONObject toJson() {
        JSONObject data = new JSONObject();
        // On a JSONException the message is logged and the fields put before the failure are still
        // returned.
        try {
            data.put("total_memory", totalMemory);
            data.put("free_memory", freeMemory);
            data.put("max_memory", maxMemory);
            data.put("alloc_memory", allocMemory);
        } catch (JSONException e) {
            Logger.e(LogOption.Type.MEMORY, TAG, e.getMessage());
        }
        return data;
    }

    @Override
    public JSONArray toJsonArray() {
        // Null here makes putResource fall back to toJson().
        return null;
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }
}
