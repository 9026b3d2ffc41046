/*
 * Holds system-wide CPU counters for ten named states in items and their per-interval deltas in
 * itemUsages, both indexed in label order. Every slot starts at -1 to mark it unset. The setters
 * write single slots by fixed index, and isNew reports whether the user slot has been set.
 * toLogString and toJsonString emit only itemUsages, keyed by label, and toJson parses that JSON
 * string into a JSONObject. The raw counters in items are read only through the getters.
 */
package io.ralvotro.core.monitor.item;

import io.ralvotro.core.monitor.MonitorItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CPUMonitorItem implements MonitorItem {

    /**
     * This order fixes both the output order and the index every getter and setter uses. label,
     * items and itemUsages all have ten entries.
     */
    public String[] label = new String[]{
            "user", "nice", "system", "idle", "iowait", "irq", "softirq", "steal", "guest", "guest_nice"};
    public int[] items = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

    public int[] itemUsages = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

    public CPUMonitorItem() {
        init();
    }

    @Override
    public void init() {
        // Resets both arrays to -1, so a reused instance reports isNew again and prints -1 for
        // every state.
        for (int i = 0; i < label.length; i++) {
            items[i] = -1;
            itemUsages[i] = -1;
        }
    }

    public int getUser() {
        return items[0];
    }

    public int getNice() {
        return items[1];
    }

    public int getSystem() {
        return items[2];
    }

    public int getIdle() {
        return items[3];
    }

    public int getIowait() {
        return items[4];
    }

    public int getIrq() {
        return items[5];
    }

    public int getSoftirq() {
        return items[6];
    }

    public int getSteal() {
        return items[7];
    }

    public int getGuest() {
        return items[8];
    }

    public int getGuest_nice() {
        return items[9];
    }

    public int getUserUsage() {
        return itemUsages[0];
    }

    public int getNiceUsage() {
        return itemUsages[1];
    }

    public int getSystemUsage() {
        return itemUsages[2];
    }

    public int getIdleUsage() {
        return itemUsages[3];
    }

    public int getIowaitUsage() {
        return itemUsages[4];
    }

    public int getIrqUsage() {
        return itemUsages[5];
    }

    public int getSoftirqUsage() {
        return itemUsages[6];
    }

    public int getStealUsage() {
        return itemUsages[7];
    }

    public int getGuestUsage() {
        return itemUsages[8];
    }

    public int getGuest_niceUsage() {
        return itemUsages[9];
    }

    public void setUser(int user) {
        items[0] = user;
    }

    public void setNice(int nice) {
        items[1] = nice;
    }

    public void setSystem(int system) {
        items[2] = system;
    }

    public void setIdle(int idle) {
        items[3] = idle;
    }

    public void setIowait(int iowait) {
        items[4] = iowait;
    }

    public void setIrq(int irq) {
        items[5] = irq;
    }

    public void setSoftirq(int softirq) {
        items[6] = softirq;
    }

    public void setSteal(int steal) {
        items[7] = steal;
    }

    public void setGuest(int guest) {
        items[8] = guest;
    }

    public void setGuest_nice(int guest_nice) {
        items[9] = guest_nice;
    }


    public void setUserUsage(int userUsage) {
        itemUsages[0] = userUsage;
    }

    public void setNiceUsage(int niceUsage) {
        itemUsages[1] = niceUsage;
    }

    public void setSystemUsage(int systemUsage) {
        itemUsages[2] = systemUsage;
    }

    public void setIdleUsage(int idleUsage) {
        itemUsages[3] = idleUsage;
    }

    public void setIowaitUsage(int iowaitUsage) {
        itemUsages[4] = iowaitUsage;
    }

    public void setIrqUsage(int irqUsage) {
        itemUsages[5] = irqUsage;
    }

    public void setSoftirqUsage(int softirqUsage) {
        itemUsages[6] = softirqUsage;
    }

    public void setStealUsage(int stealUsage) {
        itemUsages[7] = stealUsage;
    }

    public void setGuestUsage(int guestUsage) {
        itemUsages[8] = guestUsage;
    }

    public void setGuest_niceUsage(int guest_niceUsage) {
        itemUsages[9] = guest_niceUsage;
    }


    @Override
    public boolean isNew() {

        // Only user is tested, so setting any other counter leaves the item new while items[0] is
        // negative.
        if (items[0] < 0) return true;

        return false;
    }

    @Override
    public String toLogString() {

        StringBuilder sb = new StringBuilder();

        // Starts with a newline, so the block begins on a fresh line when appended to other text.
        sb.append("\n");

        for (int i = 0; i < label.length; i++) {
            sb.append(label[i]);
            sb.append(" : ");
            sb.append(itemUsages[i]);
            sb.append("\n");
        }
        return sb.toString();
    }

    @Override
    public String toJsonString() {

        StringBuilder sb = new StringBuilder();

        sb.append("{");

        // Values are appended as bare ints, so no quoting is needed. For example, usages 5, 0 and
        // 3 in the first three slots start the output with {"user":5,"nice":0,"system":3, and
        // unset slots appear as -1.
        for (int i = 0; i < label.length; i++) {
            sb.append("\"");
            sb.append(label[i]);
            sb.append("\":");
            sb.append(itemUsages[i]);
            // A comma follows every pair except the last, which closes the object instead.
            if (i == label.length - 1) {
                sb.append("}");
            } else {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject data = new JSONObject();
        try {
            // Round-trips through the string built above. On JSONException the stack trace is
            // printed and the empty object is returned instead.
            data = new JSONObject(toJsonString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    @Override
    public JSONArray toJsonArray() {
        // This item has no array form and returns null.
        return null;
    }
}
