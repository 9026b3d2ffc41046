package io.ralvotro.core.dump;

import io.ralvotro.core.util.LogOption;
import io.ralvotro.core.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the dump records that callers tag with the transaction id of the behavior (screen) they
 * happened in. Subclasses put their own fields, and this class adds "behavior_tx_id". An untagged
 * record leaves the key out.
 */
public abstract class BehaviorTxData implements DumpData {

    private static final String TAG = "BehaviorTxData";

    private String behaviorTxId;

    public void setBehaviorTxId(String behaviorTxId) {
        this.behaviorTxId = behaviorTxId;
    }

    @Override
    public JSONObject getDumpData() {
        JSONObject data = new JSONObject();
        try {
            putData(data);
            data.put("behavior_tx_id", behaviorTxId);
        } catch (JSONException e) {
            Logger.e(LogOption.Type.DATA_DUMP, TAG, getClass().getSimpleName() + " : " + e.getMessage());
        }
        return data;
    }

    /**
     * Puts the record's "type" and its own fields into data.
     */
    protected abstract void putData(JSONObject data) throws JSONException;
}
