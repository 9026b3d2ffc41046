/*
 * Holds per-process CPU time counters in items and their per-interval deltas in itemUsages, and
 * turns the deltas into a single usage figure. Setters write single slots by fixed index. A value
 * of -1 marks a slot as unset, and isNew reports that state from the utime slot. toJsonString
 * combines four of the deltas with the clock speed read from CPUProcessorInfo. Both toLogString
 * and toJson go through toJsonString, so each call reads the processor list again and writes its
 * debug lines again.
 */
package io.ralvotro.core.monitor.item;

import io.ralvotro.core.dump.Resource.cpu.CPUProcessorInfo;
import io.ralvotro.core.monitor.MonitorItem;
import io.ralvotro.core.util.LogOption;
import io.ralvotro.core.util.Logger;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CPUAppMonitorItem implements MonitorItem {

    /**
     * Index i of label names slot i of items and itemUsages. label has five entries while both
     * arrays have six, and init walks only label.length slots.
     */
    public String[] label = new String[]{"utime", "stime", "cutime", "cstime", "starttime"};
    public int[] items = new int[]{-1, -1, -1, -1, -1, -1};

    public int[] itemUsages = new int[]{-1, -1, -1, -1, -1, -1};

    public CPUAppMonitorItem() {
        init();
    }

    @Override
    public void init() {
        // The loop bound is label.length, so slot 5 is never touched here and keeps its initial
        // -1.
        for (int i = 0; i < label.length; i++) {
            items[i] = -1;
            itemUsages[i] = -1;
        }
    }

    public int getUtime() {
        return items[0];
    }

    public int getStime() {
        return items[1];
    }

    public int getCutime() {
        return items[2];
    }

    public int getCstime() {
        return items[3];
    }

    public int getStarttime() {
        return items[4];
    }


    public int getUtimeUsage() {
        return itemUsages[0];
    }

    public int getStimeUsage() {
        return itemUsages[1];
    }

    public int getCutimeUsage() {
        return itemUsages[2];
    }

    public int getCstimeUsage() {
        return itemUsages[3];
    }

    public int getStarttimeUsage() {
        return itemUsages[4];
    }


    public void setUtime(int utime) {
        items[0] = utime;
    }

    public void setStime(int stime) {
        items[1] = stime;
    }

    public void setCutime(int cutime) {
        items[2] = cutime;
    }

    public void setCstime(int cstime) {
        items[3] = cstime;
    }

    public void setStarttime(int starttime) {
        items[4] = starttime;
    }


    public void setUtimeUsage(int utime) {
        itemUsages[0] = utime;
    }

    public void setStimeUsage(int stime) {
        itemUsages[1] = stime;
    }

    public void setCutimeUsage(int cutime) {
        itemUsages[2] = cutime;
    }

    public void setCstimeUsage(int cstime) {
        itemUsages[3] = cstime;
    }

    public void setStarttimeUsage(int starttime) {
        itemUsages[4] = starttime;
    }

    @Override
    public boolean isNew() {

        // Only the utime slot is checked, so the item counts as new until setUtime stores a
        // non-negative value.
        if (items[0] < 0) return true;

        return false;
    }

    @Override
    public String toLogString() {
        return toJsonString();
    }

    @Override
    public String toJsonString() {

        StringBuilder sb = new StringBuilder();

        double cpuMhz = 0;

        Logger.d(LogOption.Type.RESOURCE, "CPU_APP", "Get Process info");

        // Each processor overwrites cpuMhz, so the last entry in the list wins. A map without a
        // "cpu MHz" key makes parseDouble throw.
        for (Map<String, String> processor : CPUProcessorInfo.getInstance().getCpuInfoList()) {

            Logger.d(LogOption.Type.RESOURCE, "CPU_APP", processor.get("cpu MHz") + "");

            cpuMhz = Double.parseDouble(processor.get("cpu MHz"));
        }

        Logger.d(LogOption.Type.RESOURCE, "CPU_APP", cpuMhz + "");

        // The starttime usage is left out of the sum. With all four usages unset, the sum is -4.
        int clockSum = getUtimeUsage() + getStimeUsage() + getCutimeUsage() + getCstimeUsage();

        Logger.d(LogOption.Type.RESOURCE, "CPU_APP", "Total Clock : " + clockSum);

        // Scales to a percentage truncated to two decimals: clockSum 30 and cpuMhz 1200 give
        // floor(0.025 * 10000) = 250, which becomes 2.5. With an empty processor list cpuMhz stays
        // 0, so the result is infinite, or NaN when clockSum is 0.
        double clockUsage = Math.floor(clockSum / cpuMhz * 10000) / 100.0;

        Logger.d(LogOption.Type.RESOURCE, "CPU_APP", "Usage : " + clockUsage);

        // For the example above the output is {"usage":2.5}.
        sb.append("{");
        sb.append("\"");
        sb.append("usage");
        sb.append("\":");
        sb.append(clockUsage);

        sb.append("}");

        return sb.toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject data = new JSONObject();
        try {
            // Parses the hand-built string. On JSONException the stack trace is printed and the
            // empty object created above is returned.
            data = new JSONObject(toJsonString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    @Override
    public JSONArray toJsonArray() {
        // This item has no array form, so callers get null.
        return null;
    }
}
