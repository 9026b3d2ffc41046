/*
 * Holds twelve network counters as longs in items and their per-interval deltas as ints in
 * itemUsages, both indexed in label order. Slots start at -1, meaning unset, and isNew looks only
 * at the first slot. A caller stores current counters with the setters, then passes each previous
 * reading to setUsage(String, long). That method finds the slot by label and stores the
 * difference. The current value must be set before the delta is computed, or the usage stays -1.
 * The log and JSON forms print only the usages.
 */
package io.ralvotro.core.monitor.item;

import io.ralvotro.core.monitor.MonitorItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkMonitorItem implements MonitorItem {

    /**
     * Index i here is the index into items and itemUsages used by every getter and setter and by
     * the label lookup in setUsage. All three arrays have twelve entries.
     */
    public String[] label = new String[]{"trb", "ttb", "trp", "ttp",
            "mrb", "mtb", "mrp", "mtp",
            "urb", "utb", "urp", "utp"};
    /**
     * Raw counters are long while the deltas in itemUsages are int, so each delta is narrowed in
     * setUsage.
     */
    public long[] items = new long[]{-1, -1, -1, -1,
            -1, -1, -1, -1,
            -1, -1, -1, -1};

    public int[] itemUsages = new int[]{-1, -1, -1, -1,
            -1, -1, -1, -1,
            -1, -1, -1, -1};

    public NetworkMonitorItem() {
        init();
    }

    @Override
    public void init() {
        // Returns every counter and usage to -1. This makes isNew true, and setUsage records -1
        // until fresh counters are set.
        for (int i = 0; i < label.length; i++) {
            items[i] = -1;
            itemUsages[i] = -1;
        }
    }

    public long getTrb() {
        return items[0];
    }

    public long getTtb() {
        return items[1];
    }

    public long getTrp() {
        return items[2];
    }

    public long getTtp() {
        return items[3];
    }

    public long getMrb() {
        return items[4];
    }

    public long getMtb() {
        return items[5];
    }

    public long getMrp() {
        return items[6];
    }

    public long getMtp() {
        return items[7];
    }

    public long getUrb() {
        return items[8];
    }

    public long getUtb() {
        return items[9];
    }

    public long getUrp() {
        return items[10];
    }

    public long getUtp() {
        return items[11];
    }


    public int getTrbUsage() {
        return itemUsages[0];
    }

    public int getTtbUsage() {
        return itemUsages[1];
    }

    public int getTrpUsage() {
        return itemUsages[2];
    }

    public int getTtpUsage() {
        return itemUsages[3];
    }

    public int getMrbUsage() {
        return itemUsages[4];
    }

    public int getMtbUsage() {
        return itemUsages[5];
    }

    public int getMrpUsage() {
        return itemUsages[6];
    }

    public int getMtpUsage() {
        return itemUsages[7];
    }

    public int getUrbUsage() {
        return itemUsages[8];
    }

    public int getUtbUsage() {
        return itemUsages[9];
    }

    public int getUrpUsage() {
        return itemUsages[10];
    }

    public int getUtpUsage() {
        return itemUsages[11];
    }


    public void setTrb(long trb) {
        items[0] = trb;
    }

    public void setTtb(long ttb) {
        items[1] = ttb;
    }

    public void setTrp(long trp) {
        items[2] = trp;
    }

    public void setTtp(long ttp) {
        items[3] = ttp;
    }

    public void setMrb(long mrb) {
        items[4] = mrb;
    }

    public void setMtb(long mtb) {
        items[5] = mtb;
    }

    public void setMrp(long mrp) {
        items[6] = mrp;
    }

    public void setMtp(long mtp) {
        items[7] = mtp;
    }

    public void setUrb(long urb) {
        items[8] = urb;
    }

    public void setUtb(long utb) {
        items[9] = utb;
    }

    public void setUrp(long urp) {
        items[10] = urp;
    }

    public void setUtp(long utp) {
        items[11] = utp;
    }


    public void setTrbUsage(int trb) {
        itemUsages[0] = trb;
    }

    public void setTtbUsage(int ttb) {
        itemUsages[1] = ttb;
    }

    public void setTrpUsage(int trp) {
        itemUsages[2] = trp;
    }

    public void setTtpUsage(int ttp) {
        itemUsages[3] = ttp;
    }

    public void setMrbUsage(int mrb) {
        itemUsages[4] = mrb;
    }

    public void setMtbUsage(int mtb) {
        itemUsages[5] = mtb;
    }

    public void setMrpUsage(int mrp) {
        itemUsages[6] = mrp;
    }

    public void setMtpUsage(int mtp) {
        itemUsages[7] = mtp;
    }

    public void setUrbUsage(int urb) {
        itemUsages[8] = urb;
    }

    public void setUtbUsage(int utb) {
        itemUsages[9] = utb;
    }

    public void setUrpUsage(int urp) {
        itemUsages[10] = urp;
    }

    public void setUtpUsage(int utp) {
        itemUsages[11] = utp;
    }

    /**
     * Matches item against label with equals. An unknown name changes nothing, and since the
     * labels are distinct, at most one slot is written.
     */
    public void setUsage(String item, long beforeValue) {

        for (int i = 0; i < label.length; i++) {

            if (label[i].equals(item)) {
                // An unset current value of exactly -1 yields -1 rather than a difference.
                // Otherwise, for example, a current trb of 5000 and a beforeValue of 3200 store
                // 1800 in slot 0.
                if (getNetworkItem(i) != -1) {
                    // The (int) cast keeps only the low 32 bits, so a difference beyond the int
                    // range wraps. A beforeValue above the current value gives a negative usage.
                    setUsage(i, (int) (getNetworkItem(i) - beforeValue));
                } else {
                    setUsage(i, -1);
                }
            }
        }
    }

    /**
     * There is no range check, so an index outside 0..11 throws ArrayIndexOutOfBoundsException.
     */
    public void setUsage(int itemIndex, int itemValue) {
        itemUsages[itemIndex] = itemValue;
    }

    /**
     * Has the same index bounds as setUsage(int, int).
     */
    public int getUsage(int itemIndex) {
        return itemUsages[itemIndex];
    }

    private void setNetworkItem(int itemIndex, long itemValue) {
        items[itemIndex] = itemValue;
    }

    private long getNetworkItem(int itemIndex) {
        return items[itemIndex];
    }

    @Override
    public boolean isNew() {

        // Only trb is tested, so the item stays new until setTrb stores a non-negative count.
        if (items[0] < 0) return true;

        return false;
    }

    @Override
    public String toLogString() {
        StringBuilder sb = new StringBuilder();

        sb.append("\n");

        // Prints usages, not raw counters, one label per line.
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

        // Emits {"trb":1800,...} with ints unquoted. Unset usages show as -1, and the last pair
        // closes the object instead of taking a comma.
        for (int i = 0; i < label.length; i++) {
            sb.append("\"");
            sb.append(label[i]);
            sb.append("\":");
            sb.append(itemUsages[i]);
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
            // Parses the string built above. On JSONException the stack trace is printed and the
            // empty object is returned.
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
