/*
 * Keeps one frames-per-second sample for the resource dump. A sample is stored through the setter,
 * init puts the -1 marker back, and the JSON forms turn the sample into an fps record.
 */
package io.ralvotro.core.monitor.item;

import io.ralvotro.core.monitor.MonitorItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the frames drawn in the last second. A value of -1 means no sample has been stored yet.
 */
public class FrameMonitorItem implements MonitorItem {

    private int framePerSecond = -1;

    public FrameMonitorItem() {
        init();
    }

    @Override
    public void init() {
        framePerSecond = -1;
    }

    public int getFramePerSecond() {
        return framePerSecond;
    }

    public void setFramePerSecond(int framePerSecond) {
        this.framePerSecond = framePerSecond;
    }

    @Override
    public boolean isNew() {
        // True only while no sample of 0 or more is stored, as right after init.
        return framePerSecond < 0;
    }

    @Override
    public String toLogString() {
        return "\nfps : " + framePerSecond + "\n";
    }

    @Override
    public String toJsonString() {
        // Example: {"type":"fps","fps":58}.
        return "{\"type\":\"fps\",\"fps\":" + framePerSecond + "}";
    }

    @Override
    public JSONObject toJson() {
        JSONObject data = new JSONObject();
        try {
            // Parses toJsonString so the string and object forms match; if parsing fails, an empty
            // object is returned.
            data = new JSONObject(toJsonString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    @Override
    public JSONArray toJsonArray() {
        // A null array makes ShallowDumpData.putResource use toJson instead.
        return null;
    }
}
