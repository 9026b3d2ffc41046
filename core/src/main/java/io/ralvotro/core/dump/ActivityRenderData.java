package io.ralvotro.core.dump;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Render time of one activity lifecycle step, or of a custom screen.
 */
public class ActivityRenderData extends BehaviorTxData {
    private String activityName;
    private String lifecycle;
    private long startTime;
    private long endTime;

    public ActivityRenderData(String activityName, String lifecycle, long startTime, long endTime) {
        this.activityName = activityName;
        this.lifecycle = lifecycle;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    protected void putData(JSONObject data) throws JSONException {
        data.put("type", "render");
        data.put("activity_name", activityName);
        data.put("lifecycle", lifecycle);
        data.put("start_time", startTime);
        data.put("end_time", endTime);
    }
}
