package io.ralvotro.core.network;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Wi-Fi networks, by SSID, on which the agent may collect.
 */
public class AccessPointList {

    private static AccessPointList accessPointList = new AccessPointList();
    private List<String> apList = new ArrayList<>();

    private AccessPointList() {

    }

    public static AccessPointList getInstance() {
        return accessPointList;
    }

    public void setApList(List<String> apList) {
        this.apList = apList;
    }

    /**
     * True when the device is on a Wi-Fi network whose SSID is in the list. WifiManager reports the
     * SSID in double quotes, which are removed before comparing.
     */
    public boolean check(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return false;
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null || wifiInfo.getSSID() == null) {
            return false;
        }
        String ssid = wifiInfo.getSSID();
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return apList.contains(ssid);
    }
}
