package io.ralvotro.core.dump.Resource.cpu;

import android.app.ActivityManager;
import android.content.Context;

import io.ralvotro.mpm.IMQAMpmAgent;
import io.ralvotro.core.dump.Resource.Resource;
import io.ralvotro.core.util.LogOption;
import io.ralvotro.core.util.Logger;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>App CPU Information</p>
 *
 */
public class CPUAppResource implements Resource {

    private static final String TAG = "CPUAppResource";

    /**
     * Fields of /proc/<pid>/stat that follow the pid and the name. Stays null if reading fails.
     */
    List<String> statList;

    /**
     * Label i is paired with statList.get(i) in toJson and toJsonString, so the order here decides
     * every key. There are 34 labels.
     */
    String[] cpuAppLabel = {
            "state",
            "ppid",
            "pgrp",
            "session",
            "tty_nr",
            "tpgid",
            "flags",
            "minflt",
            "cminflt",
            "majflt",
            "cmajflt",
            "utime",
            "stime",
            "cutime",
            "cstime",
            "priority",
            "nice",
            "num_threads",
            "itrealvalue",
            "starttime",
            "vsize",
            "rss_",
            "rsslim",
            "startcode",
            "endcode",
            "startstack",
            "kstkesp",
            "kstkeip",
            "signal",
            "blocked",
            "sigignore",
            "sigcatch",
            "wchan",
            "nswap"
    };

    String processAppName;

    public CPUAppResource() {
        ArrayList<ProcessInfo> taskProcessInfo = new ArrayList<>();
        ActivityManager activityManager = (ActivityManager) IMQAMpmAgent.getInstance().getContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Only the first listed process is read later. An empty list makes get(0) throw, which is
        // logged by the catch below.
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        Iterator<ActivityManager.RunningAppProcessInfo> rAppProcess = procInfos.iterator();

        while (rAppProcess.hasNext()) {
            ActivityManager.RunningAppProcessInfo runningAppProcess = rAppProcess.next();
            ProcessInfo processInfo = new ProcessInfo(runningAppProcess.processName,
                    runningAppProcess.pid);
            taskProcessInfo.add(processInfo);
            Logger.d(LogOption.Type.CPU, "TASK INFO", runningAppProcess.processName);
        }

        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/" + taskProcessInfo.get(0).pid + "/stat", "r");
            String line = reader.readLine();

            // Splits on runs of spaces. A process name that contains a space would shift every
            // later field.
            List<String> toks = new LinkedList<>(Arrays.asList(line.split(" +")));
            toks.remove(0); //remove pid info
            this.processAppName = toks.remove(0); // remove process name

            statList = new ArrayList<>();
            for (String s : toks) {
                statList.add(s);
            }
            reader.close();
        } catch (IOException e) {
            Logger.e(LogOption.Type.CPU, TAG, e.getMessage());
        } catch (Exception e) {
            Logger.e(LogOption.Type.CPU, TAG, e.getMessage());
        }
    }

    /**
     * @return Cpu Usage Info
     */
    public String[] getCpuUsageInfo (){
        // statList index i is stat field i+3, counting from 1, because the pid and the name were
        // removed. For example, index 11 is field 14 (utime). Callers depend on this order: utime,
        // stime, cutime, cstime, starttime.
        return new String[]{
                statList.get(11),
                statList.get(12),
                statList.get(13),
                statList.get(14),
                statList.get(19)
        };
    }


    @Override
    public JSONObject toJson() {
        JSONObject data = new JSONObject();

        try {
            // Needs at least 34 entries in statList. Otherwise get throws
            // IndexOutOfBoundsException, which is not caught here.
            for(int i = 0 ; i< cpuAppLabel.length; i++){
                data.put(cpuAppLabel[i], statList.get(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }


    @Override
    public JSONArray toJsonArray() {
        return null;
    }

    /**
     * Convert app cpu infomation to JsonString
     * @return
     */
    @Override
    public String toJsonString() {
        String resourceData = "{";
        for ( int i=0 ; i<cpuAppLabel.length ; i++ ) {
            // Values are quoted, as toJson stores them as strings.
            resourceData += "\""+cpuAppLabel[i]+"\":\"" + statList.get(i) + "\"";
            if(i != cpuAppLabel.length-1)
                resourceData +=",";
            else
                resourceData += "}";
        }
        return resourceData;
    }
}
