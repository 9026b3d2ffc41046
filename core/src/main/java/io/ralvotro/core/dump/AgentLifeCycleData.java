package io.ralvotro.core.dump;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app going to the foreground or the background, or the agent stopping.
 */
public class AgentLifeCycleData extends BehaviorTxData {

    public enum AgentCycle {
        FOREGROUND, BACKGROUND, STOP
    }

    private AgentCycle cycle;
    private long time;

    public AgentLifeCycleData(AgentCycle cycle, long time) {
        this.cycle = cycle;
        this.time = time;
    }

    public AgentCycle getCycleName() {
        return cycle;
    }

    @Override
    protected void putData(JSONObject data) throws JSONException {
        data.put("type", "agent_lifecycle");
        data.put("cycle", cycle.name());
        data.put("time", time);
    }
}
