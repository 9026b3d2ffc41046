package io.ralvotro.core.dump.Resource.activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Model class for ActivityStack
 */
public class ActivityStack {
    private ArrayList<String> activityStackList;
    /**
     * The shared instance is created eagerly. The public constructor still allows separate
     * instances.
     */
    private static ActivityStack activityStack = new ActivityStack();
    private String currentActivity;
    private String currentActivityKey;

    /**
     * initialize constructor
     */
    public ActivityStack() {
        activityStackList = new ArrayList<>();
        // Reported until a name is set. clear() does not reset it.
        currentActivity = "No Activity";
    }

    /**
     * get instance function
     * @return
     */
    public static ActivityStack getInstance() {
        return activityStack;
    }

    /**
     * clear activityStack
     */
    public void clear() {
        activityStackList.clear();
    }

    /**
     * return activityList
     * @return
     */
    public List<String> getActivityList() {
        // Returns the live list, not a copy, so callers see later changes.
        return activityStackList;
    }

    /**
     * get currentActivity String
     * @return
     */
    public String getCurrentActivity() {
        return currentActivity;
    }

    /**
     * set activity name
     * @param name
     */
    public void setCurrentActivity(String name) {
        this.currentActivity = name;
    }

    /**
     * set the key of the current activity visit (activity name plus a per-visit suffix)
     * @param key
     */
    public void setCurrentActivityKey(String key) {
        this.currentActivityKey = key;
    }
}
