package io.ralvotro.core.dump.Resource.memory;

import io.ralvotro.core.dump.Resource.Resource;
import io.ralvotro.core.util.LogOption;
import io.ralvotro.core.util.Logger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The system memory fields of /proc/meminfo, read when the resource is made. A line such as
 * "MemTotal:  3844000 kB" becomes MemTotal = 3844000 (the unit is kB where the file gives one).
 * If the file cannot be read the resource holds no fields.
 */
public class MemInfoResource implements Resource {

    private static final String TAG = "MemInfoResource";

    private LinkedHashMap<String, Long> memInfo = new LinkedHashMap<>();

    public MemInfoResource() {
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    int colon = line.indexOf(':');
                    if (colon < 0) {
                        continue;
                    }
                    String[] value = line.substring(colon + 1).trim().split("\\s+");
                    try {
                        memInfo.put(line.substring(0, colon).trim(), Long.parseLong(value[0]));
                    } catch (NumberFormatException e) {
                        Logger.e(LogOption.Type.MEMORY, TAG, line);
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            Logger.e(LogOption.Type.MEMORY, TAG, e.getMessage());
        }
    }

    @Override
    public JSONObject toJson() {
        return new JSONObject(memInfo);
    }

    @Override
    public JSONArray toJsonArray() {
        return null;
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }
}
