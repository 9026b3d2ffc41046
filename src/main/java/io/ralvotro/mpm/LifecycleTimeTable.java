/*
 * Keeps a two-level map from screen name to lifecycle name to timestamp, which the agent uses to
 * find when a screen's lifecycle started.
 */
package io.ralvotro.mpm;

import java.util.HashMap;

public class LifecycleTimeTable {

    private HashMap<String, HashMap<String, Long>> timeTable;

    public LifecycleTimeTable() {
        timeTable = new HashMap<>();
    }

    /**
     * Creates the inner map on first use; a repeated lifecycle name overwrites the earlier time.
     */
    public void addScreenTime(String screenName, String lifecycleName, long renderingTime) {
        HashMap<String, Long> screenTimeTable = timeTable.get(screenName);
        if (screenTimeTable == null) {
            screenTimeTable = new HashMap<>();
        }
        screenTimeTable.put(lifecycleName, renderingTime);
        this.timeTable.put(screenName, screenTimeTable);
    }

    public long getScreenTime(String screenName, String lifecycleName) {
        try {
            // A missing screen, a cleared screen or a missing lifecycle raises
            // NullPointerException (from a null inner map or from unboxing null), which becomes
            // -1.
            return timeTable.get(screenName).get(lifecycleName);
        } catch (NullPointerException exception) {
            return -1;
        }
    }

    public void deleteLifecycleTime(String screenName, String lifecycleName) {
        HashMap<String, Long> screenTimeTable = timeTable.get(screenName);
        if (screenTimeTable != null) {
            screenTimeTable.remove(lifecycleName);
        }
        this.timeTable.put(screenName, screenTimeTable);
    }

    public void deleteScreenTime(String screenName) {
        // Maps the screen to null; addScreenTime and getScreenTime both treat that like an absent
        // screen.
        this.timeTable.put(screenName, null);
    }
}
