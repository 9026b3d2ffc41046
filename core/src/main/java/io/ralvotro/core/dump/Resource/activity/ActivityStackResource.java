package io.ralvotro.core.dump.Resource.activity;

import io.ralvotro.core.dump.Resource.Resource;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>ActivityStackResource Model Class <br/>
 *     type : activitystack and array
 * </p>
 */
public class ActivityStackResource implements Resource {
    /**
     * (Unimplemented)<br/>
     * toJsonString() is using instead this function<br/>
     * (If necessary, please implement this function)
     * @return
     */
    @Override
    public JSONObject toJson() {
        return null;
    }

    /**
     * Set JsonArray Activity stack of ActivityStack.java
     * @return
     */
    @Override
    public JSONArray toJsonArray() {
        JSONArray resourceData = new JSONArray();
        // Reads the shared stack's live list at call time.
        List<String> data = ActivityStack.getInstance().getActivityList();
        for (int i = 0; i < data.size(); i++) {
            resourceData.put(data.get(i));
        }
        return resourceData;
    }

    /**
     * get ActivityStack Data(activitystack) <br/>
     * Return JsonArray formatted string
     * @return String
     */
    @Override
    public String toJsonString() {
        // Builds e.g. ["A","B"]: each name is quoted, a comma follows every name but the last, and
        // ']' follows the last one.
        String resourceData = "[";
        List<String> data = ActivityStack.getInstance().getActivityList();
        for (int i = 0; i < data.size(); i++) {
            resourceData += "\"" + data.get(i) + "\"";
            if (i != data.size() - 1) {
                resourceData += ",";
            } else {
                resourceData += "]";
            }
        }
        // an empty stack still needs a closed array
        if (data.isEmpty()) {
            resourceData += "]";
        }
        return resourceData;

    }
}
