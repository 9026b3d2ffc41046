package io.ralvotro.core.dump.Resource;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Interface class for Resource<br/>
 * Implemented by RescourceSubclass<br/>
 * Convert "dump" data to JsonArray, JsonObject, JsonString
 *
 */
public interface Resource {
    /**
     * Each resource offers three forms. An implementation may return null for a form it does not
     * build.
     */
    public JSONObject toJson();
    public JSONArray  toJsonArray();
    public String toJsonString();

}
