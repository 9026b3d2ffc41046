package io.ralvotro.core.dump;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Render time of one fragment lifecycle step inside an activity. The fragment transaction id is
 * left out of the JSON when none was given.
 */
public class FragmentRenderData extends BehaviorTxData {
    private String activityName;
    private String fragmentName;
    private String lifecycle;
    private long startTime;
    private long endTime;
    private String fragmentTxId;

    public FragmentRenderData(String activityName, String fragmentName, String lifecycle, long startTime, long endTime) {
        this(activityName, fragmentName, lifecycle, startTime, endTime, null);
    }

    public FragmentRenderData(String activityName, String fragmentName, String lifecycle, long startTime, long endTime, String fragmentTxId) {
        this.activityName = activityName;
        this.fragmentName = fragmentName;
        this.lifecycle = lifecycle;
        this.startTime = startTime;
        this.endTime = endTime;
        this.fragmentTxId = fragmentTxId;
    }

    @Override
    protected void putData(JSONObject data) throws JSONException {
        data.put("type", "fragment");
        data.put("activity_name", activityName);
        data.put("fragment_name", fragmentName);
        data.put("lifecycle", lifecycle);
        data.put("start_time", startTime);
        data.put("end_time", endTime);
        data.put("fragment_tx_id", fragmentTxId);
    }
}
