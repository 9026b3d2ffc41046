/*
 * Records one activity-flow event, an activity name and a time, and renders it as a JSON object
 * tagged with type "flow".
 */
package io.ralvotro.core.dump;

import io.ralvotro.core.dump.Resource.activity.ActivityStack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 *     Model class for ActivityFlowData<br/>
 *     Save Activity flow data<br/>
 *     * activity_name : current activity name<br/>
 *     * flow_time : flow data occurrence time<br/>
 *
 * </p>
 */
public class ActivityFlowData implements DumpData {
    String activityName = "Others";
    Long flowTime;

    public ActivityFlowData() {
        // Overrides the "Others" default with the ActivityStack singleton's current name, which
        // reads "No Activity" until one is set; the time is fixed at 0.
        activityName = ActivityStack.getInstance().getCurrentActivity();
        flowTime = 0L;
    }

    public ActivityFlowData(String activityName, Long time) {
        this.activityName = activityName;
        this.flowTime = time;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public JSONObject getDumpData() {
        JSONObject data = new JSONObject();
        try {
            data.put("type", "flow");
            data.put("activity_name", activityName);
            data.put("flow_time", flowTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }
}
