/*
 * Captures each live thread's stack once, in the constructor, and turns it into a JSON object
 * whose keys are thread names and whose values are arrays of frame strings, innermost frame first.
 * The getter returns the map itself rather than a copy, so a caller's changes show up in later
 * JSON. toJsonArray returns null, so the dump stores the object form.
 */
package io.ralvotro.core.dump.Resource.stacktrace;

import io.ralvotro.core.dump.Resource.Resource;
import io.ralvotro.core.util.LogOption;
import io.ralvotro.core.util.Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stack of every live thread, taken when the resource is made and keyed by thread name.
 * Threads that share a name keep only one of their stacks.
 */
public class ThreadTraceResource implements Resource {

    private static final String TAG = "ThreadTraceResource";

    private HashMap<String, List<StackTraceElement>> threadTraces = new HashMap<>();

    public ThreadTraceResource() {
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            // put replaces an earlier entry, so when two threads share a name, the one iterated
            // later wins, and that order is not fixed.
            threadTraces.put(entry.getKey().getName(), Arrays.asList(entry.getValue()));
        }
    }

    public HashMap<String, List<StackTraceElement>> getAllThreadTracing() {
        return threadTraces;
    }

    @Override
    public JSONObject toJson() {
        JSONObject data = new JSONObject();
        try {
            for (Map.Entry<String, List<StackTraceElement>> entry : threadTraces.entrySet()) {
                JSONArray frames = new JSONArray();
                for (StackTraceElement element : entry.getValue()) {
                    // Each frame is stored as its toString text, which names the class, the method
                    // and, when known, the file and line.
                    frames.put(element.toString());
                }
                data.put(entry.getKey(), frames);
            }
        } catch (JSONException e) {
            Logger.e(LogOption.Type.STACKTRACE, TAG, e.getMessage());
        }
        return data;
    }

    @Override
    public JSONArray toJsonArray() {
        return null;
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }
}
