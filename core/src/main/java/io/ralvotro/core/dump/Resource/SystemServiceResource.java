package io.ralvotro.core.dump.Resource;

import io.ralvotro.core.dump.header.DeviceData;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Whether Wi-Fi, the mobile network and GPS are on, read once when the resource is made.
 */
public class SystemServiceResource implements Resource {

    private HashMap<String, Boolean> systemServiceList = new HashMap<>();

    public SystemServiceResource() {
        DeviceData deviceData = new DeviceData();
        systemServiceList.put("wifi", deviceData.getWiFiNetwork());
        systemServiceList.put("mobile_network", deviceData.getMobileNetwork());
        systemServiceList.put("gps", deviceData.getGps());
    }

    public HashMap<String, Boolean> getSystemServiceList() {
        return systemServiceList;
    }

    @Override
    public JSONObject toJson() {
        return new JSONObject(systemServiceList);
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
