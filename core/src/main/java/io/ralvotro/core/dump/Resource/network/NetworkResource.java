/*
 * Reads device-wide, mobile and per-app network traffic counters from Android TrafficStats into
 * shared static fields, then writes them out as one JSON object. Sampling happens only in the
 * constructor, behind the support flag. toJson and toJsonString both build their result from
 * parseResource's hand-built string, so they always carry the same keys in the same order.
 * toJsonArray gives no array form and returns null.
 */
package io.ralvotro.core.dump.Resource.network;

import android.net.TrafficStats;

import io.ralvotro.core.dump.Resource.Resource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkResource implements Resource {

    /**
     * Unlike the counters, this flag belongs to each instance; it decides whether the constructor
     * samples and is reported as is_android_support.
     */
    private boolean isSupportByAndroid = false;
    /**
     * Static, so every instance shares and reports the same counters; each stays 0 until sampled.
     */
    private static long trb = 0;
    private static long ttb = 0;
    private static long trp = 0;
    private static long ttp = 0;
    private static long mrb = 0;
    private static long mtb = 0;
    private static long mrp = 0;
    private static long mtp = 0;
    private static long urb = 0;
    private static long utb = 0;
    private static long urp = 0;
    private static long utp = 0;

    public NetworkResource() {
        isSupportByAndroid = false;

        if (isSupportByAndroid) {
            // Adding the new value minus the old leaves trb equal to the reading in KiB,
            // truncated: 10240 bytes gives 5 + 10 - 5 = 10, and 2047 bytes gives 1.
            trb += (TrafficStats.getTotalRxBytes() / 1024) - trb;
            ttb += (TrafficStats.getTotalTxBytes() / 1024) - ttb;
            // Packet counts are stored as raw counts, without the division by 1024 that the byte
            // fields get.
            trp += TrafficStats.getTotalRxPackets() - trp;
            ttp += TrafficStats.getTotalTxPackets() - ttp;
            mrb += (TrafficStats.getMobileRxBytes() / 1024) - mrb;
            mtb += (TrafficStats.getMobileTxBytes() / 1024) - mtb;
            mrp += TrafficStats.getMobileRxPackets() - mrp;
            mtp += TrafficStats.getMobileTxPackets() - mtp;
            // Passing Process.myUid limits these four readings to traffic of the calling app's own
            // uid.
            urb += (TrafficStats.getUidRxBytes(android.os.Process.myUid()) / 1024) - urb;
            utb += (TrafficStats.getUidTxBytes(android.os.Process.myUid()) / 1024) - utb;
            urp += TrafficStats.getUidRxPackets(android.os.Process.myUid()) - urp;
            utp += TrafficStats.getUidTxPackets(android.os.Process.myUid()) - utp;
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject networkData = new JSONObject();
        try {
            // On JSONException the empty object made above is returned, never null.
            networkData = new JSONObject(parseResource());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return networkData;
    }

    @Override
    public JSONArray toJsonArray() {
        // Callers must expect null here, since this resource has no array form.
        return null;
    }

    @Override
    public String toJsonString() {
        // The string is returned as built, without being parsed, so only toJson would ever hit a
        // JSONException.
        return parseResource();
    }

    private String parseResource(){

        // Keys are fixed literals and values are longs or a boolean, so nothing needs escaping;
        // output starts like {"type":"network","is_android_support":false,"total_rx_bytes":0,...
        StringBuilder sb = new StringBuilder();

        sb.append("{");

        sb.append("\"type\":");
        sb.append("\"network\"");
        sb.append(",");

        sb.append("\"is_android_support\":");
        // Appended unquoted, so it becomes a JSON boolean.
        sb.append(isSupportByAndroid);
        sb.append(",");

        // Although the keys say bytes, the byte fields hold KiB, because the constructor divides
        // by 1024.
        sb.append("\"total_rx_bytes\":");
        sb.append(trb);
        sb.append(",");

        sb.append("\"total_tx_bytes\":");
        sb.append(ttb);
        sb.append(",");

        sb.append("\"total_rx_packets\":");
        sb.append(trp);
        sb.append(",");

        sb.append("\"total_tx_packets\":");
        sb.append(ttp);
        sb.append(",");

        sb.append("\"mobile_rx_bytes\":");
        sb.append(mrb);
        sb.append(",");

        sb.append("\"mobile_tx_bytes\":");
        sb.append(mtb);
        sb.append(",");

        sb.append("\"mobile_rx_packets\":");
        sb.append(mrp);
        sb.append(",");

        sb.append("\"mobile_tx_packets\":");
        sb.append(mtp);
        sb.append(",");

        sb.append("\"uid_rx_bytes\":");
        sb.append(urb);
        sb.append(",");

        sb.append("\"uid_tx_bytes\":");
        sb.append(utb);
        sb.append(",");

        sb.append("\"uid_rx_packets\":");
        sb.append(urp);
        sb.append(",");

        sb.append("\"uid_tx_packets\":");
        // The last field has no trailing comma, which keeps the string valid JSON.
        sb.append(utp);

        sb.append("}");

        return sb.toString();
    }
}
