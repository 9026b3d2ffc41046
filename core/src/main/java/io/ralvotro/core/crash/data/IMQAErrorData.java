package io.ralvotro.core.crash.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * <p>
 * Model class for IMQAErrorData: the error itself and the device state at the time, sent as the
 * "exception" part of an IMQAReportData. The JSON keys are the field names in lower case.
 * </p>
 */
public class IMQAErrorData {

    public String errorName;
    public String errorClassName;
    public int lineNum;
    public String lastActivity;
    public String crashCallstack;
    public String tag;
    public int rank;

    /** Thread name to that thread's frames as one line of text. */
    public HashMap<String, String> all_callstack;
    public JSONArray eventpaths;

    public int gpson;
    public int wifion;
    public int mobileon;
    public int scrwidth;
    public int scrheight;
    public int scrorientation;
    public float xdpi;
    public float ydpi;
    public int batterylevel;
    public int availsdcard;
    public int rooted;
    public int cpuusage;
    public int appmemtotal;
    public int appmemfree;
    public int appmemmax;
    public int appmemalloc;
    public int sysmemlow;

    /**
     * Builds the error payload. crashCallstack is sent as "callstack" and all_callstack as a JSON
     * object. org.json's put drops a key whose value is null.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject data = new JSONObject();
        data.put("errorname", errorName);
        data.put("errorclassname", errorClassName);
        data.put("linenum", lineNum);
        data.put("lastactivity", lastActivity);
        data.put("callstack", crashCallstack);
        data.put("tag", tag);
        data.put("rank", rank);

        if (all_callstack != null) {
            data.put("all_callstack", new JSONObject(all_callstack));
        }
        data.put("eventpaths", eventpaths);

        data.put("gpson", gpson);
        data.put("wifion", wifion);
        data.put("mobileon", mobileon);
        data.put("scrwidth", scrwidth);
        data.put("scrheight", scrheight);
        data.put("scrorientation", scrorientation);
        data.put("xdpi", xdpi);
        data.put("ydpi", ydpi);
        data.put("batterylevel", batterylevel);
        data.put("availsdcard", availsdcard);
        data.put("rooted", rooted);
        data.put("cpuusage", cpuusage);
        data.put("appmemtotal", appmemtotal);
        data.put("appmemfree", appmemfree);
        data.put("appmemmax", appmemmax);
        data.put("appmemalloc", appmemalloc);
        data.put("sysmemlow", sysmemlow);
        return data;
    }
}
