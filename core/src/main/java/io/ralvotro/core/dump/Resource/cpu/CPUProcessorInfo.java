/*
 * Reads /proc/cpuinfo once, when the class loads, and splits it into one map per processor block,
 * keyed by the trimmed text before each colon. getInstance returns that eagerly built instance,
 * and getCpuInfoList hands out the list itself.
 */
package io.ralvotro.core.dump.Resource.cpu;

import io.ralvotro.core.util.LogOption;
import io.ralvotro.core.util.Logger;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * <p>Device CPU Information</p>
 *
 */
public class CPUProcessorInfo {

    private ArrayList<Map<String, String>> cpuInfoList;

    private static CPUProcessorInfo cpuProcessorInfo = new CPUProcessorInfo();

    private CPUProcessorInfo() {
        cpuInfoList = new ArrayList<>();
        try {
            RandomAccessFile cpuInfoReader = new RandomAccessFile("/proc/cpuinfo", "r");
            String line = "";
            StringBuilder sb = new StringBuilder();
            while((line = cpuInfoReader.readLine()) != null) {
                sb.append(line+"\n");
            }

            // Splitting on "\n+" drops the blank lines between blocks, so each token is one line.
            List<String> toks = new LinkedList<>(Arrays.asList(sb.toString().split("\n+")));

            HashMap<String, String> processor = new HashMap<>();
            boolean isFirst = true;
            for(String data : toks) {
                // The split is on every colon, so index 1 is only the text between the first and
                // second colon. A line with no colon gets the value "false".
                ArrayList<String> cpuInfo = new ArrayList<>(Arrays.asList(data.split(":")));
                Logger.d(LogOption.Type.RESOURCE, "ProcessInfo", "first_data : " + cpuInfo.get(0));
                cpuInfo.set(0, cpuInfo.get(0).trim());
                if(cpuInfo.size()>1)
                    cpuInfo.set(1, cpuInfo.get(1).trim());
                else
                    cpuInfo.add("false");

                // Each "processor" line after the first closes the current map. For example, the
                // lines "processor : 0", "BogoMIPS : 38.4", "processor : 1" give two maps.
                if(!isFirst && cpuInfo.get(0).equals("processor")) {
                    cpuInfoList.add(processor);
                    processor = new HashMap<>();
                }
                isFirst = false;

                processor.put(cpuInfo.get(0), cpuInfo.get(1));
            }

            // Adds the last block, since no later "processor" line closes it.
            if(processor.size() > 0)
                cpuInfoList.add(processor);

            cpuInfoReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static CPUProcessorInfo getInstance() {
        if (cpuProcessorInfo == null) {
            cpuProcessorInfo = new CPUProcessorInfo();
        }
        return cpuProcessorInfo;
    }

    public ArrayList<Map<String, String>> getCpuInfoList() {
        return cpuInfoList;
    }
}
