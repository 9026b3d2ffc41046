/*
 * Records behavior dumps into a per-session JSON file and uploads the files that are finished.
 * initBehaviorFile names a new file from the clock and writes a header object that ends in an open
 * "data" array. saveBehaviorData then appends each record, and isFirstData makes sure only records
 * after the first one get a leading comma. getFileList gathers every dump file except the one
 * being written, and sendFile uploads them with a closing "]}" footer and deletes each file the
 * upload callback reports. All file work is skipped unless getBuildType() is false and behavior
 * tracing is on.
 */
package io.ralvotro.mpm.collector;

import android.os.Handler;
import android.os.Message;

import io.ralvotro.core.CoreContext;
import io.ralvotro.core.ProcessManager;
import io.ralvotro.core.behavior.BehaviorData;
import io.ralvotro.core.dump.DataUploadTask;
import io.ralvotro.core.dump.DumpData;
import io.ralvotro.core.dump.header.DeviceData;
import io.ralvotro.core.logs.IdentifierCollector;
import io.ralvotro.core.util.LogOption;
import io.ralvotro.core.util.Logger;
import io.ralvotro.mpm.IMQAMpmAgent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

public class BehaviorFileManager {

    private final String TAG = "BehaviorFileManager";
    /**
     * Name of the file that records are appended to. It stays empty until initBehaviorFile runs,
     * and while it is empty getFileList treats every dump file as finished.
     */
    private static String FILE_NAME = "";
    /**
     * Set by the constructor to the app files directory plus IMQA_PATH_NAME. getFileList lists
     * this folder.
     */
    private static String IMQA_PATH = "";
    private static String IMQA_PATH_NAME = "imqa_behavior_dump";
    /**
     * Holds the same folder as IMQA_PATH, and the header and record writers build their paths from
     * it.
     */
    private String FILE_PATH = "";
    private String cachePath = "";
    /**
     * True only between writing a header and writing the first record, so that record is the one
     * written without a comma.
     */
    private Boolean isFirstData = false;
    private int maxBehaviorCount = 0;
    /**
     * Counts saves that got past getDumpData(). initBehaviorFile never resets it, so the count
     * runs across files; currentDepth() returns it.
     */
    private int behaviorCount = 0;
    private BehaviorData currentBehavior = null;
    /**
     * Created eagerly, so the constructor reads CoreContext when the class loads. CoreContext must
     * already hold its app context and options by then.
     */
    private static BehaviorFileManager behaviorFileManager = new BehaviorFileManager();

    public static BehaviorFileManager getInstance() {
        return behaviorFileManager;
    }

    private BehaviorFileManager() {
        // getFilesDir() is the app-private internal storage folder, so dumps are kept per app.
        cachePath = CoreContext.getInstance().getAppContext().getFilesDir().toString();
        maxBehaviorCount = CoreContext.getInstance().getOption().getMaximumEventCount();
        IMQA_PATH = cachePath + "/" + IMQA_PATH_NAME;
        FILE_PATH = IMQA_PATH;

        // The dump folder is created only under the same gate that the write methods check.
        // mkdir() adds just the last level, because the files directory already exists.
        if(!CoreContext.getInstance().getOption().getBuildType() && CoreContext.getInstance().getOption().getBehaviorTracing()) {
            File fileDir = new File(IMQA_PATH);
            if (!fileDir.exists()) {
                fileDir.mkdir();
            }
        }
    }

    /**
     * Each call starts a new file. The previous file stays on disk and becomes one of the finished
     * files that getFileList returns.
     */
    public synchronized void initBehaviorFile() {
        if(!CoreContext.getInstance().getOption().getBuildType() && CoreContext.getInstance().getOption().getBehaviorTracing()) {
            synchronized (FILE_NAME) {
                Logger.d(LogOption.Type.BEHAVIOR, TAG, "initBehaviorFile");

                // getFileList reads the third "_"-separated part of the name as millis. Month and
                // day are not zero-padded, so the middle part varies in length, but only index 2
                // is ever parsed.
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(System.currentTimeMillis());
                /**
                 * file name format
                 * imqa-mpm-dump_[DATE]_[CURRENT TIME MILLIS]
                 */
                FILE_NAME = "imqa-mpm-dump_" +
                        cal.get(Calendar.YEAR) +
                        (cal.get(Calendar.MONTH) + 1) +
                        cal.get(Calendar.DATE) + "_" +
                        cal.getTimeInMillis();

                Logger.d(LogOption.Type.BEHAVIOR, TAG, "FILENAME : " + FILE_NAME);

                // The header is written right after the name is set, so the file starts with the
                // open object before any record is appended.
                initBehaviorHead();
            }
        }
    }

    private void initBehaviorHead() {
        try {

            synchronized (FILE_NAME) {
                synchronized (isFirstData) {
                    // The path is FILE_PATH plus the new name, and the file is created here if it
                    // is missing.
                    File behaviorFile = new File(FILE_PATH + "/" + FILE_NAME);
                    if(!behaviorFile.exists()) {
                        behaviorFile.createNewFile();
                    }

                    DeviceData deviceData = new DeviceData();

                    // FileWriter opens in append mode, so if a file of the same name already has
                    // content, the header is written after it.
                    PrintWriter pww = new PrintWriter(new BufferedWriter(new FileWriter(behaviorFile, true)));

                    pww.write("{" +
                            "\"launch_time\":\"" + CoreContext.getInstance().getLaunchTime() + "\"," +
                            "\"dump_init_time\":" + System.currentTimeMillis() + "," +
                            "\"mpm_version\":\"" + CoreContext.getInstance().getMpmVersion() + "\"," +
                            "\"crash_version\":\"" + CoreContext.getInstance().getCrashVersion() + "\"," +
                            "\"core_version\":\"" + CoreContext.getInstance().getCoreVersion() + "\"," +
                            "\"dump_interval\":\"" + CoreContext.getInstance().getOption().getDumpInterval() + "\"," +
                            "\"package_name\":\"" + deviceData.getPackageName() + "\"," +
                            "\"process_name\":\"" + deviceData.getProcessName() + "\"," +
                            "\"project_key\":\"" + deviceData.getProjectKey() + "\"," +
                            "\"custom_user_id\":" + "{" +
                            "\"id\":" + JSONObject.quote(IdentifierCollector.getCustomUserId()) + "," +
                            "\"name\":" + JSONObject.quote(IdentifierCollector.getCustomUserName()) + "," +
                            "\"email\":" + JSONObject.quote(IdentifierCollector.getCustomUserMail()) + "}," +
                            "\"device_info\":" + "{" +
                            "\"os\":" + JSONObject.quote(deviceData.getDeviceOs()) + "," +
                            "\"app\":" + JSONObject.quote(deviceData.getAppVersion()) + "," +
                            "\"device\":" + JSONObject.quote(deviceData.getDeviceModel()) + "," +
                            "\"brand\":" + JSONObject.quote(deviceData.getDeviceBrand()) + "," +
                            "\"carrier\":" + JSONObject.quote(deviceData.getCarrierName()) + "," +
                            "\"uuid\":" + JSONObject.quote(deviceData.getDevicesUUID()) + "}," +
                            "\"data\":[");

                    // Set after the header, so the next saved record goes in directly after the
                    // "[".
                    isFirstData = true;

                    pww.flush();
                    // No writer is kept open between calls; every header or record write opens the
                    // file again and closes it.
                    pww.close();
                }
                
            }
        } catch(Exception e) {
            // Write errors are only printed, and initBehaviorFile gives no sign that one happened.
            e.printStackTrace();
        }
    }

    /**
     * Returns true whenever the gate passes, even if the write threw, because errors are caught
     * below. It returns false only when the gate is off.
     */
    public synchronized boolean saveBehaviorData(DumpData dump) {
        if(!CoreContext.getInstance().getOption().getBuildType() && CoreContext.getInstance().getOption().getBehaviorTracing()) {
            if(dump != null) {
                // A dump that is not a BehaviorData throws ClassCastException here, outside the
                // try block, so that exception reaches the caller.
                currentBehavior = (BehaviorData)dump;
            }
            try {
                Logger.d(LogOption.Type.BEHAVIOR, TAG, "Save Behavior ");

                // A null dump skips the assignment above and throws here inside the try. It is
                // only printed, and the method still returns true.
                JSONObject resDumpJson = dump.getDumpData();
                behaviorCount++;

                synchronized (isFirstData) {
                    synchronized (FILE_NAME) {
                        Logger.d(LogOption.Type.BEHAVIOR, TAG, "data : " + resDumpJson.toString());
                        Logger.d(LogOption.Type.BEHAVIOR, TAG, "directory path : " + FILE_PATH + "/" + FILE_NAME);

                        File behaviorDump = new File(FILE_PATH + "/" + FILE_NAME);
                        PrintWriter pww = new PrintWriter(new BufferedWriter(new FileWriter(behaviorDump, true)));

                        // For three records r1, r2, r3 the file gets r1, then ",r2", then ",r3".
                        // After the header's "[" that reads as [r1,r2,r3.
                        if (isFirstData) {
                            Logger.d(LogOption.Type.BEHAVIOR, TAG, "isFirstData : " + isFirstData.toString());
                            pww.write(resDumpJson.toString());
                            isFirstData = false;
                        } else {
                            Logger.d(LogOption.Type.BEHAVIOR, TAG, "isFirstData : " + isFirstData.toString());
                            pww.write("," + resDumpJson.toString());
                        }

                        pww.flush();
                        pww.close();
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * lastFileTime defaults to now. When a file is in use, it is instead that file's own
     * timestamp, which keeps the current file out of the list.
     */
    public String[] getFileList() {
        ArrayList<String> newestDumpList = new ArrayList<String>();

        // 해당 세션에 넣을 파일 기준으로 과거 최종 파일 시간을 구함
        long lastFileTime = System.currentTimeMillis();
        synchronized (this) {
            //기존 최종 파일 시간 기준으로 파일 리스트 구함
            if(!FILE_NAME.equals("")) {
                Calendar last = Calendar.getInstance();
                String[] thisFile = FILE_NAME.split("_");
                // thisFile[2] is the millis part that initBehaviorFile wrote into the name.
                last.setTimeInMillis(Long.parseLong(thisFile[2]));
                lastFileTime = last.getTimeInMillis();
            }

            File file = new File(IMQA_PATH);
            // listFiles() returns null when the folder is missing, for example when the
            // constructor skipped mkdir. In that case an empty array is returned.
            File[] fileList = file.listFiles();

            if(fileList != null) {
                for (File f : fileList) {
                    if (f.isFile()) {
                        String fileName = f.getName();
                        Logger.d(LogOption.Type.BEHAVIOR, TAG, "ALL FILELIST NAME : " + fileName);

                        String[] splited = fileName.split("_");

                        if (splited[0].equals("imqa-mpm-dump")) {
                            // 현재 생성된 파일에 해당 데이터를 넣어야 하니 제외하고 리스트를 구성함
                            if( !fileName.equals(FILE_NAME) || Long.parseLong(splited[2]) < lastFileTime) {
                                Logger.d(LogOption.Type.BEHAVIOR, TAG, "Add DUMP FILE : " + fileName);
                                newestDumpList.add(IMQA_PATH + "/" + fileName);
                            }
                        } else {
                            // Files in the folder without the dump prefix are deleted as the
                            // folder is listed.
                            deleteDumpFile(f);
                        }
                    }
                }
            }
        }

        Logger.d(LogOption.Type.BEHAVIOR, TAG, "RETURN FILELIST : " + newestDumpList.toString());

        if(newestDumpList.size() == 0) {
            return new String[] { };
        } else {
            return newestDumpList.toArray(new String[newestDumpList.size()]);
        }
    }

    /**
     * The result of delete() is only logged; callers cannot see whether the file was removed.
     */
    public void deleteDumpFile(String fileName){
        File file = new File(fileName);
        if(file.delete()){
            Logger.d(LogOption.Type.BEHAVIOR, TAG, "파일 지우기 성공");
        }
        else{
            Logger.d(LogOption.Type.BEHAVIOR, TAG, "파일 지우기 실패");
        }
    }

    public void deleteDumpFile(File file){
        if(file.delete()){
            Logger.d(LogOption.Type.BEHAVIOR, TAG, "파일 지우기 성공");
        }
        else{
            Logger.d(LogOption.Type.BEHAVIOR, TAG, "파일 지우기 실패");
        }
    }

    public void sendFile() {
        // Uploads only when ProcessManager reports the package's own process.
        if(ProcessManager.getInstance().isPackageProcess()) {
            String serverUrl = CoreContext.getInstance().getOption().getServerUrl();
            // One trailing slash is removed, so adding "/api/upload" does not produce a double
            // slash.
            if(serverUrl.lastIndexOf("/") == serverUrl.length() - 1) {
                serverUrl = serverUrl.substring(0, serverUrl.length() - 1);
            }
            serverUrl += "/api/upload";
            // getFileList() runs here, so the upload works on the set of files that exist at this
            // moment.
            new DataUploadTask(IMQAMpmAgent.getInstance().getContext(), serverUrl, getFileList(), new Handler.Callback(){
                @Override
                public boolean handleMessage(Message msg) {
                    // Only what == 0 deletes the file named in msg.obj. Any other value leaves the
                    // file to be sent again next time.
                    if(msg.what == 0){
                        String file = (String) msg.obj;
                        deleteDumpFile(file);
                    }
                    return true;
                }
            }).setFooter("]}").start();
        }
    }

    /**
     * Returns the save count, not the number of records in the current file.
     */
    public int currentDepth() {
        return behaviorCount;
    }

    public BehaviorData getCurrentBehavior() {
        return currentBehavior;
    }
}
