package io.ralvotro.core.dump;

import org.json.JSONObject;

/**
 * <p>
 *     Interface class for DumpData<br/>
 *     Convert "dump" data to JsonObject
 * </p>
 */
public interface DumpData {
    /**
     * Must not throw JSONException, because the signature declares no checked exception.
     */
    JSONObject getDumpData();
}
