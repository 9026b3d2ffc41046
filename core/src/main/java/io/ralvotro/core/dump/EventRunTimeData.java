package io.ralvotro.core.dump;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Run time of one UI event in an activity.
 */
public class EventRunTimeData extends BehaviorTxData {
    private String activityName;
    private String eventName;
    private long startTime;
    private long endTime;

    public EventRunTimeData(String activityName, String eventName, long startTime, long endTime) {
        this.activityName = activityName;
        this.eventName = eventName;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    protected void putData(JSONObject data) throws JSONException {
        data.put("type", "event");
        data.put("activity_name", activityName);
        data.put("event_name", eventName);
        data.put("start_time", startTime);
        data.put("end_time", endTime);
    }
}
