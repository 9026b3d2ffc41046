/*
 * Writes performance records to per-process dump files under the app's files directory and hands
 * finished files to an uploader. initDumpFile names a new file and writes a JSON header that stays
 * open, ending inside a "data" array. saveDumpData appends each record, comma-separated after the
 * first. After maxEventCount records it starts a new file and, when periodic upload is enabled,
 * uploads every dump file except the new one, with DataUploadTask appending the closing "]}" as a
 * footer. FILE_NAME, isFirstData and eventCount are shared state guarded by the singleton's
 * monitor, which getFileList also takes.
 */
package io.ralvotro.mpm.collector;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import io.ralvotro.core.CoreContext;
import io.ralvotro.core.ProcessManager;
import io.ralvotro.core.dump.DataUploadTask;
import io.ralvotro.core.dump.DumpData;
import io.ralvotro.core.dump.header.DeviceData;
import io.ralvotro.core.logs.IdentifierCollector;
import io.ralvotro.core.util.LogOption;
import io.ralvotro.core.util.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

public class DumpFileManager {

    private final String TAG = "DumpFileManager";

    /**
     * Name of the file currently being appended to. It is empty until initDumpFile runs, and
     * getFileList uses that empty value to tell that no file is open.
     */
    private static String FILE_NAME = "";
    /**
     * Starts as a bare directory name and becomes an absolute path when the constructor prefixes
     * the files directory. The constructor runs once, so the prefix is added only once.
     */
    private static String IMQA_PATH = "imqa_dump";
    private String FILE_PATH = "";
    private String PROCESS_NAME = "";
    private static String packageName = "";
    private String cachePath = "";
    private JSONObject dumpJson;

    /**
     * True between writing a header and writing the first record, so that record goes in without a
     * leading comma.
     */
    private Boolean isFirstData = false;

    private int eventCount = 0;
    /**
     * Read once from the option at construction; later option changes do not affect rollover.
     */
    private int maxEventCount = 0;

    /**
     * Created at class initialization, so CoreContext must already hold an app context and option
     * the first time this class is touched.
     */
    private static DumpFileManager dumpFileManager = new DumpFileManager();

    private DumpFileManager() {
        cachePath = CoreContext.getInstance().getAppContext().getFilesDir().toString();

        packageName = CoreContext.getInstance().getAppContext().getPackageName();
        maxEventCount = CoreContext.getInstance().getOption().getMaximumEventCount();

        IMQA_PATH = cachePath + "/" + IMQA_PATH;
        // The layout is <filesDir>/imqa_dump/<process name>/<dump file>, giving each process its
        // own subdirectory.
        FILE_PATH = IMQA_PATH + "/" + ProcessManager.getInstance().getProcessName();

        //file path 지정
        if (!CoreContext.getInstance().getOption().getBuildType()) {
            // Directories are created only for release builds. mkdir creates a single level, so
            // the parent directory is created first.
            File imqaDir = new File(IMQA_PATH);
            if (!imqaDir.exists()) {
                imqaDir.mkdir();
            }

            File processDir = new File(FILE_PATH);
            if (!processDir.exists()) {
                processDir.mkdir();
            }
        }
    }

    public static DumpFileManager getInstance() {
        return dumpFileManager;
    }

    /**
     * saveDumpData appends to the file named here, so this must run before the first record is
     * saved.
     */
    public synchronized void initDumpFile() {
        if (!CoreContext.getInstance().getOption().getBuildType()) {
            synchronized (FILE_NAME) {
                Logger.d(LogOption.Type.DATA_DUMP, TAG, "initDumpFile");
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());

                //파일명 지정
                FILE_NAME = "imqa-mpm-dump_" + packageName + "_" + calendar.get(Calendar.YEAR) + (calendar.get(Calendar.MONTH) + 1) + calendar.get(Calendar.DAY_OF_MONTH) + "_" + calendar.getTimeInMillis();

                Logger.d(LogOption.Type.DATA_DUMP, "FILENAME", FILE_NAME);
                // The header is written at once, so a new file exists with its opening JSON even
                // if no record follows.
                initDumpHead();
            }
        }
    }

    private void initDumpHead() {
        try {
            synchronized (FILE_NAME) {
                synchronized (isFirstData) {
                    File f = new File(FILE_PATH + "/" + FILE_NAME);
                    if (!f.exists()) {
                        f.createNewFile();
                    }

                    DeviceData deviceData = new DeviceData();
                    // 스트림에 데이터 쓰기
                    PrintWriter pww = new PrintWriter(new BufferedWriter(new FileWriter(f, true)));
                    // Device and user fields pass through JSONObject.quote, so quotes and control
                    // characters in them are escaped. The interval, names and project key are
                    // inserted between plain quotes without escaping.
                    pww.write("{" + "\"launch_time\":\"" + System.currentTimeMillis() + "\"," + "\"mpm_version\":\"" + "1.3.0" + "\"," + "\"dump_interval\":\"" + CoreContext.getInstance().getOption().getDumpInterval() + "\"," + "\"package_name\":\"" + deviceData.getPackageName() + "\"," + "\"process_name\":\"" + deviceData.getProcessName() + "\"," + "\"project_key\":\"" + deviceData.getProjectKey() + "\"," +
                            "\"custom_user_id\":{" + "\"id\":" + JSONObject.quote(IdentifierCollector.getCustomUserId()) + "," + "\"name\":" + JSONObject.quote(IdentifierCollector.getCustomUserName()) + "," + "\"email\":" + JSONObject.quote(IdentifierCollector.getCustomUserMail()) + "}," + "\"device_info\":{" + "\"os\":" + JSONObject.quote(deviceData.getDeviceOs()) + "," + "\"app\":" + JSONObject.quote(deviceData.getAppVersion()) + "," + "\"device\":" + JSONObject.quote(deviceData.getDeviceModel()) + "," + "\"brand\":" + JSONObject.quote(deviceData.getDeviceBrand()) + "," + "\"carrier\":" + JSONObject.quote(deviceData.getCarrierName()) + "," + "\"uuid\":" + JSONObject.quote(deviceData.getDevicesUUID()) + "},\"data\":["
                    );

                    isFirstData = true;

                    //스트림을 닫고 종료함
                    pww.flush();
                    pww.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getFilePath() {
        return FILE_PATH;
    }

    //파일 저장
    public synchronized boolean saveDumpData(DumpData dumpData) {
        if (!CoreContext.getInstance().getOption().getBuildType()) {
            try {
                Logger.d(LogOption.Type.DATA_DUMP, "Save Dump", "save Dump File" + dumpData.getClass());
                JSONObject resDumpJson = dumpData.getDumpData();
                // Counted before the write, so a record whose write throws still moves the file
                // toward rollover even though the method returns false.
                eventCount++;

                synchronized (isFirstData) {
                    synchronized (FILE_NAME) {
                        Logger.d(LogOption.Type.DATA_DUMP, "dumpdata", resDumpJson.toString());
                        Logger.d(LogOption.Type.DATA_DUMP, "directory path", FILE_PATH + "/" + FILE_NAME);

                        File f = new File(FILE_PATH + "/" + FILE_NAME);

                        // 스트림에 데이터 쓰기
                        PrintWriter pww = new PrintWriter(new BufferedWriter(new FileWriter(f, true)));

                        if (isFirstData) {
                            Logger.d(LogOption.Type.DATA_DUMP, "Data Dump Order", "isFirstData : " + isFirstData.toString());
                            pww.write(resDumpJson.toString());
                            isFirstData = false;
                        } else {
                            Logger.d(LogOption.Type.DATA_DUMP, "Data Dump Order", "isFirstData : " + isFirstData.toString());
                            pww.write("," + resDumpJson.toString());
                        }

                        //스트림을 닫고 종료함
                        pww.flush();
                        pww.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Returning here skips the rollover check even at the limit. Because the check
                // uses >=, the next successful save performs the rollover.
                return false;
            }

            // With maxEventCount 100, the 100th record is written to the old file and then the
            // rollover happens, so each full file holds max records.
            if (eventCount >= maxEventCount) {
                // 새 덤프 파일을 만들고 이전 파일들을 서버로 전송
                initDumpFile();

                // initDumpFile, called just above, re-enters this same monitor and sets the new
                // FILE_NAME. That excludes the fresh file from the upload list, because
                // getFileList skips the open file.
                if (CoreContext.getInstance().getOption().getUploadPeriod()) {
                    SharedPreferences pref = CoreContext.getInstance().getAppContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
                    String serverUrl = pref.getString("imqa_server_url", "https://collector.imqa.io/api/upload");

                    new DataUploadTask(CoreContext.getInstance().getAppContext(), serverUrl, getFileList(), new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            if (msg.what == 0) {
                                String file = (String) msg.obj;
                                DumpFileManager.deleteDumpFile(file);
                            }
                            return true;
                        }
                    }).setFooter("]}").execute();
                }

                // Reset even when periodic upload is off; the closed files then stay on disk until
                // some later upload lists them.
                eventCount = 0;
            }

            return true;
        }

        return false;
    }

    // File InputStream을 반환
    public static FileInputStream readDumpStream(String fileName) throws FileNotFoundException {
        return new FileInputStream(new File(IMQA_PATH + "/" + fileName));
    }

    /**
     * Scans every process subdirectory, not only this process's own. It returns absolute paths of
     * this package's dump files, leaving out the file currently being written.
     */
    public static String[] getFileList() {
        ArrayList<String> dumpList = new ArrayList<>();

        long lastFileTime = System.currentTimeMillis();

        // Holds the same monitor that the synchronized saveDumpData and initDumpFile use, so
        // FILE_NAME cannot change during the scan.
        synchronized (dumpFileManager) {
            if (!FILE_NAME.equals("")) {
                Calendar calendar = Calendar.getInstance();
                String[] thisFile = FILE_NAME.split("_");
                // The last underscore-separated part of the current name is its creation time in
                // milliseconds.
                calendar.setTimeInMillis(Long.parseLong(thisFile[thisFile.length - 1]));
                lastFileTime = calendar.getTimeInMillis();
            }

            File imqaDir = new File(IMQA_PATH);
            File[] processDirList = imqaDir.listFiles();
            // listFiles returns null when imqa_dump is missing, for example on a debug build,
            // where the constructor never created it.
            if (processDirList == null) {
                return new String[0];
            }

            for (File processDir : processDirList) {

                if (processDir.isDirectory()) {
                    Logger.d(LogOption.Type.DATA_DUMP, "ALL PROCESS NAME", processDir.getName());
                    File[] dumpFileList = processDir.listFiles();

                    for (File dumpFile : dumpFileList) {
                        if (dumpFile.isFile()) {
                            String name = dumpFile.getName();
                            String pathName = processDir.getName() + "/" + name;

                            Logger.d(LogOption.Type.DATA_DUMP, "ALL FILELIST NAME", pathName);
                            String[] splited = name.split("_");
                            if (name.startsWith("imqa-mpm-dump_" + packageName + "_")) {
                                // For the open file, the name matches and its suffix equals
                                // lastFileTime, which is not less than itself, so it is skipped.
                                // Every other matching file is listed; with no open file,
                                // lastFileTime is the current time.
                                if (!name.equals(FILE_NAME) || Long.parseLong(splited[splited.length - 1]) < lastFileTime) {
                                    Logger.d(LogOption.Type.DATA_DUMP, "Add DUMP FILE", pathName);
                                    dumpList.add(IMQA_PATH + "/" + pathName);
                                }
                            }
                            //imqa가 아닌 파일일 경우
                            else {
                                // Any file in a process directory without this package's dump
                                // prefix is deleted outright.
                                deleteDumpFile(dumpFile);
                            }
                        }
                    }
                }
            }
        }

        Logger.d(LogOption.Type.DATA_DUMP, "RETURN FILELIST", dumpList.toString());

        if (dumpList.size() == 0) {
            return new String[0];
        } else {
            return dumpList.toArray(new String[dumpList.size()]);
        }
    }

    /**
     * Expects the absolute path that getFileList produced and the upload callback passes back. A
     * missing or undeletable file only logs the failure and never throws.
     */
    public static void deleteDumpFile(String fileName) {
        File dumpFile = new File(fileName);

        if (dumpFile.delete()) {
            Logger.d(LogOption.Type.DATA_DUMP, "File delete", "파일 지우기 성공");
        } else {
            Logger.d(LogOption.Type.DATA_DUMP, "File delete", "파일 지우기 실패");
        }
    }

    /**
     * Same behaviour as the path overload, for File objects met during the directory scan.
     */
    public static void deleteDumpFile(File file) {
        if (file.delete()) {
            Logger.d(LogOption.Type.DATA_DUMP, "File delete", "파일 지우기 성공");
        } else {
            Logger.d(LogOption.Type.DATA_DUMP, "File delete", "파일 지우기 실패");
        }
    }
}
