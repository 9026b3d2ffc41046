package io.ralvotro.mpm.collector;

import org.json.JSONObject;

/**
 * Declares fields for dump-writing state (file name, paths, first-record flag, event counters and
 * a DumpFileManager reference), with no constructor or methods of its own.
 */
public class DumpFileWriter {

    private static String FILE_NAME = "";
    private static String IMQA_PATH = "imqa_dump";
    private String FILE_PATH = "";
    private String PROCESS_NAME = "";
    private JSONObject dumpJson;

    private static String packageName = "";
    private Boolean isFirstData = false;

    private int eventCount = 0;
    private int maxEventCount = 0;
    private String cachePath = "";

    private static DumpFileManager dumpFileManager;



}
