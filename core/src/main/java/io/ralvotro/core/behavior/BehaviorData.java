package io.ralvotro.core.behavior;

import io.ralvotro.core.dump.DumpData;
import io.ralvotro.core.util.LogOption;
import io.ralvotro.core.util.Logger;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One step of the screen flow: the screen that was entered, when, and at which depth of the flow.
 * Each behavior gets its own transaction id, which the records made on that screen carry.
 */
public class BehaviorData implements DumpData {
    private long time;
    private String screenName;
    private int depth;
    private String behaviorTxId;

    public BehaviorData(long time, String screenName, int depth) {
        this.time = time;
        this.screenName = screenName;
        this.depth = depth;
        this.behaviorTxId = UUID.randomUUID().toString();
    }

    public String getScreenName() {
        return screenName;
    }

    public String getBehaviorTxId() {
        return behaviorTxId;
    }

    @Override
    public JSONObject getDumpData() {
        JSONObject data = new JSONObject();
        try {
            data.put("type", "behavior");
            data.put("behavior_tx_id", behaviorTxId);
            data.put("screen_name", screenName);
            data.put("depth", depth);
            data.put("time", time);
        } catch (JSONException e) {
            Logger.e(LogOption.Type.BEHAVIOR, "BehaviorData", e.getMessage());
        }
        return data;
    }
}
