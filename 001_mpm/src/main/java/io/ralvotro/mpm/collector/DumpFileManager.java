/*
 * Writes dump records into per-process JSON files under the app's files directory and uploads
 * finished files. initDumpHead opens each file with a header object whose "data" array is left
 * open. saveDumpData appends records separated by commas, and the upload task is given the closing
 * "]}" as a footer. getFileList gathers every dump file except the one currently being written,
 * and sendFile hands that list to DataUploadTask, deleting each file reported back. When the
 * build-type option is true, no folders or files are created and saveDumpData returns false.
 */
package io.ralvotro.mpm.collector;

import android.os.Handler;
import android.os.Message;

import io.ralvotro.core.CoreContext;
import io.ralvotro.core.ProcessManager;
import io.ralvotro.core.dump.AgentLifeCycleData;
import io.ralvotro.core.dump.ApplicationLifeCycleData;
import io.ralvotro.core.dump.DataUploadTask;
import io.ralvotro.core.dump.DumpData;
import io.ralvotro.core.dump.header.DeviceData;
import io.ralvotro.core.logs.IdentifierCollector;
import io.ralvotro.core.util.LogOption;
import io.ralvotro.core.util.Logger;
import io.ralvotro.mpm.IMQAMpmAgent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

/**
 수집한 데이터를 Dump 파일로 저장하고 서버로 전송한다.
 */
public class DumpFileManager {

    private final String TAG = "DumpFileManager";

    /**
     * Underscore-separated name of the file being written: "imqa-mpm-dump", the joined year, month
     * and day, then the creation time in milliseconds. It stays empty until the first
     * initDumpFile.
     */
    private static String FILE_NAME = "";
    /**
     * Holds only the folder name until the constructor turns it into an absolute path.
     */
    private static String IMQA_PATH = "imqa_dump";
    private String FILE_PATH = "";
    private String PROCESS_NAME = "";
    private String cachePath = "";
    /**
     * Set right after a header is written, so the next record goes in without a leading comma.
     */
    private boolean isFirstData = false;

    private static DumpFileManager dumpFileManager = new DumpFileManager();

    /**
     * Builds <files dir>/imqa_dump/<process name>. mkdir creates a single level, so the parent
     * folder has to exist before the process folder is made.
     */
    private DumpFileManager() {
        cachePath = CoreContext.getInstance().getAppContext().getFilesDir().toString();
        IMQA_PATH = cachePath + "/" + IMQA_PATH;
        FILE_PATH = IMQA_PATH + "/" + ProcessManager.getInstance().getProcessName();
        if(!CoreContext.getInstance().getOption().getBuildType()) {
            File imqaDir = new File(IMQA_PATH);
            if(!imqaDir.exists()) {
                imqaDir.mkdir();
            }
            File processDir = new File(FILE_PATH);
            if(!processDir.exists()) {
                processDir.mkdir();
            }
        }
    }

    public static DumpFileManager getInstance() {

        return dumpFileManager;
    }

    public synchronized void initDumpFile() {
        if(!CoreContext.getInstance().getOption().getBuildType()) {
            synchronized (FILE_NAME) {
                Logger.d(LogOption.Type.DATA_DUMP, TAG, "initDumpFile");
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                // The month is shifted by one because Calendar months start at 0, and neither
                // month nor day is zero-padded. That is why getFileList parses back only the last
                // field, the millisecond time.
                FILE_NAME = "imqa-mpm-dump" + "_" + calendar.get(Calendar.YEAR) + (calendar.get(Calendar.MONTH) + 1) + calendar.get(Calendar.DATE) + "_" + calendar.getTimeInMillis();
                Logger.d(LogOption.Type.DATA_DUMP, "FILENAME", FILE_NAME);
                initDumpHead();
            }
        }
    }

    /**
     * Creates the file if needed and appends the header, ending in the open "data" array that
     * saveDumpData fills. Any exception is printed and swallowed, leaving isFirstData as it was.
     */
    private void initDumpHead() {
        try {
            synchronized (FILE_NAME) {
                File f = new File(FILE_PATH + "/" + FILE_NAME);
                if (!f.exists()) {
                    f.createNewFile();
                }
                DeviceData deviceData = new DeviceData();

                PrintWriter pww = new PrintWriter(new BufferedWriter(new FileWriter(f, true)));

                // Values passed through JSONObject.quote are escaped and quoted, the others sit
                // between literal quotes, and dump_init_time is written as a bare number.
                pww.write("{" +
                        "\"launch_time\":\"" + CoreContext.getInstance().getLaunchTime() + "\"" +
                        ",\"dump_init_time\":" + System.currentTimeMillis() +
                        ",\"mpm_version\":\"" + CoreContext.getInstance().getMpmVersion() + "\"" +
                        ",\"crash_version\":\"" + CoreContext.getInstance().getCrashVersion() + "\"" +
                        ",\"core_version\":\"" + CoreContext.getInstance().getCoreVersion() + "\"" +
                        ",\"dump_interval\":\"" + CoreContext.getInstance().getOption().getDumpInterval() + "\"" +
                        ",\"package_name\":\"" + deviceData.getPackageName() + "\"" +
                        ",\"process_name\":\"" + deviceData.getProcessName()+ "\"" +
                        ",\"project_key\":\"" + deviceData.getProjectKey() + "\"" +
                        ",\"custom_user_id\":{\"id\":" + JSONObject.quote(IdentifierCollector.getCustomUserId()) + ",\"name\":" + JSONObject.quote(IdentifierCollector.getCustomUserName()) + ",\"email\":" + JSONObject.quote(IdentifierCollector.getCustomUserMail()) + "}" +
                        ",\"device_info\":{\"os\":"+ JSONObject.quote(deviceData.getDeviceOs()) + ",\"app\":"+ JSONObject.quote(deviceData.getAppVersion()) + ",\"device\":"+ JSONObject.quote(deviceData.getDeviceModel())+ ",\"brand\":"+ JSONObject.quote(deviceData.getDeviceBrand())+ ",\"carrier\":"+ JSONObject.quote(deviceData.getCarrierName()) +",\"uuid\":"+ JSONObject.quote(deviceData.getDevicesUUID()) +"}" +
                        ",\"data\":[");

                isFirstData = true;
                pww.flush();
                pww.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getFilePath() {
        return FILE_PATH;
    }

    /**
     * Returns false when the build type is set, file saving is off, or the process folder is over
     * the size limit. ApplicationLifeCycleData always starts a new file, triggers an upload of the
     * older ones, and skips the size check. A FOREGROUND agent event also rotates and uploads, but
     * then checks the size. A write that throws is logged, and the method returns false.
     */
    public synchronized boolean saveDumpData(DumpData dumpData) {
        if(!CoreContext.getInstance().getOption().getBuildType()) {
            if(CoreContext.getInstance().getOption().isFileSave()) {
                if (dumpData instanceof ApplicationLifeCycleData) {
                    // The record is saved after the rotation, so it becomes the first entry of the
                    // new file. sendFile then uploads only older files, because getFileList leaves
                    // out the new current one.
                    getInstance().initDumpFile();
                    sendFile();
                } else if (dumpData instanceof AgentLifeCycleData
                        && ((AgentLifeCycleData) dumpData).getCycleName() == AgentLifeCycleData.AgentCycle.FOREGROUND) {
                    getInstance().initDumpFile();
                    sendFile();
                    if (isFileSizeMax()) return false;
                } else {
                    // FILE_PATH covers this process's folder only, so the size logged and checked
                    // ignores other processes' dumps.
                    Logger.d(LogOption.Type.DUMP_SIZE, "Current Size", getFileFolderSize(new File(FILE_PATH)) + "");
                    if (isFileSizeMax()) return false;
                }
                try {
                    Logger.d(LogOption.Type.DATA_DUMP, "Save Dump", "save Dump File" + dumpData.getClass());
                    JSONObject resDumpJson = dumpData.getDumpData();
                    synchronized (FILE_NAME) {
                        Logger.d(LogOption.Type.DATA_DUMP, "dumpdata", resDumpJson.toString());
                        Logger.d(LogOption.Type.DATA_DUMP, "directory path", FILE_PATH + "/" + FILE_NAME);
                        File f = new File(FILE_PATH + "/" + FILE_NAME);
                        // Each save reopens the file in append mode and closes it again, so no
                        // writer stays open between records.
                        PrintWriter pww = new PrintWriter(new BufferedWriter(new FileWriter(f, true)));
                        Logger.d(LogOption.Type.DATA_DUMP, "Data Dump Order", "isFirstData : " + isFirstData);
                        // The first record after a header has no comma and every later one is
                        // prefixed with one, which keeps the array valid JSON once "]}" is added.
                        if (isFirstData) {
                            pww.write(resDumpJson.toString());
                            isFirstData = false;
                        } else {
                            pww.write("," + resDumpJson.toString());
                        }
                        pww.flush();
                        pww.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    public static FileInputStream readDumpStream(String fileName) throws FileNotFoundException {
        return new FileInputStream(new File(IMQA_PATH + "/" + fileName));
    }

    public static String[] getFileList() {
        ArrayList<String> dumpList = new ArrayList<>();
        // Defaults to now when no file has been started yet, so every dump file found qualifies.
        long lastFileTime = System.currentTimeMillis();
        synchronized (dumpFileManager) {
            // Takes the third underscore field of the current name, its creation time in
            // milliseconds, as the cut-off.
            if (!FILE_NAME.equals("")) {
                Calendar calendar = Calendar.getInstance();
                String[] thisFile = FILE_NAME.split("_");
                calendar.setTimeInMillis(Long.parseLong(thisFile[2]));
                lastFileTime = calendar.getTimeInMillis();
            }

            File imqaDir = new File(IMQA_PATH);
            File[] processDirList = imqaDir.listFiles();
            // listFiles gives null when imqa_dump does not exist, and an empty list is returned
            // then.
            if (processDirList == null) {
                return new String[] {};
            }
            for (File processDir : processDirList) {
                // Only subfolders are scanned; loose files directly inside imqa_dump are neither
                // listed nor deleted.
                if(processDir.isDirectory()) {
                    Logger.d(LogOption.Type.DATA_DUMP, "ALL PROCESS NAME", processDir.getName());
                    File[] dumpFileList = processDir.listFiles();
                    for (File dumpFile : dumpFileList) {
                        if (dumpFile.isFile()) {
                            String name = dumpFile.getName();
                            String pathName = processDir.getName() + "/" + name;
                            Logger.d(LogOption.Type.DATA_DUMP, "ALL FILELIST NAME", pathName);
                            String[] splited = name.split("_");
                            if (splited[0].equals("imqa-mpm-dump")) {
                                // Keeps every file whose name differs from this process's current
                                // name, which includes other folders' current files. The current
                                // file has a timestamp equal to lastFileTime, so it is left out.
                                if (!name.equals(FILE_NAME) || Long.parseLong(splited[2]) < lastFileTime) {
                                    Logger.d(LogOption.Type.DATA_DUMP, "Add DUMP FILE", pathName);
                                    // Returned entries are absolute paths, not the relative form
                                    // readDumpStream expects.
                                    dumpList.add(IMQA_PATH + "/" + pathName);
                                }
                            } else {
                                // Any file in a process folder without the dump prefix is deleted
                                // as a side effect of listing.
                                deleteDumpFile(dumpFile);
                            }
                        }
                    }
                }
            }
        }
        Logger.d(LogOption.Type.DATA_DUMP, "RETURN FILELIST", dumpList.toString());

        if (dumpList.size() == 0) {
            return new String[] {};
        } else {
            return dumpList.toArray(new String[dumpList.size()]);
        }
    }

    public static void deleteDumpFile(String fileName) {
        File file = new File(fileName);

        // A failed delete is only logged; callers get no signal either way.
        if (file.delete()) {
            Logger.d(LogOption.Type.DATA_DUMP, "File delete","파일 지우기 성공");
        } else {
            Logger.d(LogOption.Type.DATA_DUMP, "File delete","파일 지우기 실패");
        }
    }

    public static void deleteDumpFile(File file) {
        if (file.delete()) {
            Logger.d(LogOption.Type.DATA_DUMP, "File delete","파일 지우기 성공");
        } else {
            Logger.d(LogOption.Type.DATA_DUMP, "File delete","파일 지우기 실패");
        }
    }

    public static void sendFile() {
        // Only isPackageProcess callers upload, but getFileList scans every process folder, so
        // that one process uploads all of them.
        if(ProcessManager.getInstance().isPackageProcess()) {
            String serverUrl = CoreContext.getInstance().getOption().getServerUrl();
            // Drops one trailing slash so the URL has exactly one separator before "/api/upload".
            if(serverUrl.lastIndexOf("/") == serverUrl.length() - 1) {
                serverUrl = serverUrl.substring(0, serverUrl.length() - 1);
            }
            serverUrl = serverUrl + "/api/upload";
            (new DataUploadTask(IMQAMpmAgent.getInstance().getContext(), serverUrl, getFileList(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    // A message with what 0 carries the path of a file to delete; any other value
                    // leaves the file for a later upload.
                    if(msg.what == 0) {
                        String file = (String)msg.obj;
                        deleteDumpFile(file);
                    }
                    return true;
                }
            })).setFooter("]}").start();
        }
    }

    /**
     * 폴더 안 파일들의 전체 크기를 구하는 메소드
     */
    private long getFileFolderSize(File dir) {
        long size = 0;
        if (dir.isDirectory()) {
            for (File file : dir.listFiles()) {
                if (file.isFile()) {
                    size += file.length();
                }
                else {
                    size += getFileFolderSize(file);
                }
            }
        } else if (dir.isFile()) {
            size += dir.length();
        }
        return size;
    }

    /**
     * Converts to whole megabytes by integer division: 5.9 MB counts as 5, so with a limit of 5
     * saving stops only once the folder reaches 6 MB.
     */
    public boolean isFileSizeMax() {
        long dirSize = getFileFolderSize(new File(FILE_PATH));
        if ( dirSize / 1024 / 1024 > CoreContext.getInstance().getOption().getDumpSizeMax())
            return true;
        return false;
    }
}
