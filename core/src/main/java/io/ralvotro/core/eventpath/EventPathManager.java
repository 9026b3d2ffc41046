package io.ralvotro.core.eventpath;

import android.content.Context;

import io.ralvotro.core.dump.Resource.activity.ActivityStack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayDeque;

/**
 * Keeps the most recent event path items (which method ran, with what label, on which activity and
 * when) so that a crash report can show what led up to the crash.
 */
public class EventPathManager {

    private static final int MAX_ITEMS = 30;

    private static EventPathManager eventPathManager = new EventPathManager();

    private final ArrayDeque<JSONObject> items = new ArrayDeque<>();

    private EventPathManager() {

    }

    public static EventPathManager getInstance() {
        return eventPathManager;
    }

    /**
     * Returns the one instance; the items need no context.
     */
    public static EventPathManager getInstance(Context context) {
        return eventPathManager;
    }

    /**
     * Records the method found depth frames up from this one: 1 is the direct caller, 2 the
     * caller's caller, and so on. A depth past the top of the stack takes the outermost frame.
     */
    public static void createEventPathItem(int depth, String label) {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        StackTraceElement frame = stack[Math.min(depth, stack.length - 1)];
        eventPathManager.addItem(frame.getClassName(), frame.getMethodName(), frame.getLineNumber(), label);
    }

    /**
     * Records an item for a lambda, whose own frame names nothing useful, from the given values.
     */
    public static void createLambdaEventPathItem(String name, String method, int line) {
        eventPathManager.addItem(name, method, line, "");
    }

    private void addItem(String className, String methodName, int lineNumber, String label) {
        JSONObject item = new JSONObject();
        try {
            item.put("class_name", className);
            item.put("method_name", methodName);
            item.put("line_num", lineNumber);
            item.put("label", label);
            item.put("activity_name", ActivityStack.getInstance().getCurrentActivity());
            item.put("time", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        synchronized (items) {
            items.addLast(item);
            if (items.size() > MAX_ITEMS) {
                items.removeFirst();
            }
        }
    }

    /**
     * Returns the recent items, oldest first, as a new array.
     */
    public JSONArray getEventPathList() {
        JSONArray list = new JSONArray();
        synchronized (items) {
            for (JSONObject item : items) {
                list.put(item);
            }
        }
        return list;
    }
}
