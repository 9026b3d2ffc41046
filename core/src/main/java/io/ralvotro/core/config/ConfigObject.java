package io.ralvotro.core.config;

import io.ralvotro.core.IMQAOption;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Remote config as the collector server sends it. setConfig copies each value the JSON holds onto
 * the option and leaves the others as they are.
 */
public class ConfigObject {

    private JSONObject config;

    public ConfigObject(JSONObject config) {
        this.config = config;
    }

    public void setConfig(IMQAOption option) {
        if (config.has("os_version_limit")) {
            List<Integer> osVersionLimitList = new ArrayList<>();
            JSONArray list = config.optJSONArray("os_version_limit");
            for (int i = 0; list != null && i < list.length(); i++) {
                osVersionLimitList.add(list.optInt(i));
            }
            option.setOSVersionLimitList(osVersionLimitList);
        }
        if (config.has("os_prohibit_version_limit")) {
            OSProhibitVersionLimitList osProhibitVersionLimitList = new OSProhibitVersionLimitList();
            JSONArray list = config.optJSONArray("os_prohibit_version_limit");
            for (int i = 0; list != null && i < list.length(); i++) {
                osProhibitVersionLimitList.add(list.optInt(i));
            }
            option.setOSProhibitVersionLimitList(osProhibitVersionLimitList);
        }
        if (config.has("app_version_limit")) {
            option.setAppVersionLimitList(toStringList(config.optJSONArray("app_version_limit")));
        }
        if (config.has("wifi_limit")) {
            option.setWifiLimitList(toStringList(config.optJSONArray("wifi_limit")));
        }
        // end_date is in milliseconds since the epoch.
        if (config.has("end_date")) {
            option.setEndDate(new Date(config.optLong("end_date")));
        }
        if (config.has("random_collect")) {
            option.setRandomCollect(config.optInt("random_collect"));
        }
        if (config.has("dump_interval")) {
            option.setDumpInterval(config.optInt("dump_interval"));
        }
        if (config.has("resource_tracing")) {
            option.setResourceTracing(config.optBoolean("resource_tracing"));
        }
        if (config.has("lifecycle_tracing")) {
            option.setLifecycleTracing(config.optBoolean("lifecycle_tracing"));
        }
        if (config.has("fragment_tracing")) {
            option.setFragmentLifecycleTracing(config.optBoolean("fragment_tracing"));
        }
        if (config.has("event_tracing")) {
            option.setEventTracing(config.optBoolean("event_tracing"));
        }
        if (config.has("behavior_tracing")) {
            option.setBehaviorTracing(config.optBoolean("behavior_tracing"));
        }
        if (config.has("socket_tracing")) {
            option.setSocketTracing(config.optBoolean("socket_tracing"));
        }
        if (config.has("http_tracing")) {
            option.setHttpTracing(config.optBoolean("http_tracing"));
        }
        if (config.has("webview_http")) {
            option.setWebViewHttp(config.optBoolean("webview_http"));
        }
        if (config.has("http_addon")) {
            option.setHttpAddon(config.optBoolean("http_addon"));
        }
    }

    private List<String> toStringList(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }
}
