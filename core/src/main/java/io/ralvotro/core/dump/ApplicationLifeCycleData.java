package io.ralvotro.core.dump;

import io.ralvotro.core.util.LogOption;
import io.ralvotro.core.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Start of the agent in an application process.
 */
public class ApplicationLifeCycleData implements DumpData {
    private String processName;
    private long time;

    public ApplicationLifeCycleData(String processName, long time) {
        this.processName = processName;
        this.time = time;
    }

    @Override
    public JSONObject getDumpData() {
        JSONObject data = new JSONObject();
        try {
            data.put("type", "app_lifecycle");
            data.put("process_name", processName);
            data.put("time", time);
        } catch (JSONException e) {
            Logger.e(LogOption.Type.DATA_DUMP, "ApplicationLifeCycleData", e.getMessage());
        }
        return data;
    }
}
