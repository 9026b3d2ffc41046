/*
 * Writes monitoring dumps to one file at a time under the app's files directory, in
 * imqa_dump/<process name>, and uploads finished files to the server. initDumpFile starts a new
 * timestamped file and writes a JSON header that leaves the "data" array open. saveDumpData then
 * appends each dump's JSON to that array, with a comma before every record except the first.
 * sendFile passes the finished files to DataUploadTask with the footer "]}" that closes the array
 * and object, and deletes each file the task reports back. Nothing is written or created while the
 * option's build type is true, and writes stop once the process folder exceeds the size limit in
 * MB.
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
import java.util.UUID;

import org.json.JSONObject;

public class DumpFileManager {

    private final String TAG = "DumpFileManager";

    /**
     * Name of the file being written. It stays empty until the first initDumpFile, and it is
     * shared statically with getFileList and sendFile.
     */
    private static String FILE_NAME = "";
    /**
     * Replaced by the absolute imqa_dump path when the instance is constructed.
     */
    private static String IMQA_PATH = "imqa_dump";
    private String FILE_PATH = "";
    private String PROCESS_NAME = "";

    private String cachePath = "";
    /**
     * True right after a header is written, so the next record goes in without a leading comma.
     */
    private boolean isFirstData = false;


    /**
     * Built when the class loads, so CoreContext must already hold an app context and an option,
     * since the constructor dereferences both.
     */
    private static DumpFileManager dumpFileManager = new DumpFileManager();

    private DumpFileManager() {
        cachePath = CoreContext.getInstance().getAppContext().getFilesDir().toString();
        IMQA_PATH = cachePath + "/imqa_dump";
        FILE_PATH = IMQA_PATH + "/" + ProcessManager.getInstance().getProcessName();
        // With build type true no folders are created; the same guard skips file work in
        // initDumpFile and saveDumpData.
        if (!CoreContext.getInstance().getOption().getBuildType()) {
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

    public static DumpFileManager getInstance() { return  dumpFileManager; }

    public synchronized void initDumpFile() {
        if (!CoreContext.getInstance().getOption().getBuildType()) {
            synchronized (FILE_NAME) {
                Logger.d("MPM", LogOption.Type.DATA_DUMP, "DumpFileManager", "initDumpFile");
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                // The name has the form imqa-mpm-dump_<year><month><day>_<epoch millis>.
                // getFileList splits it on "_" and parses the third part as the file's time.
                FILE_NAME = "imqa-mpm-dump_" + calendar.get(Calendar.YEAR) + (calendar.get(Calendar.MONTH) + 1) + calendar.get(Calendar.DATE) + "_" + calendar.getTimeInMillis();
                Logger.d("MPM", LogOption.Type.DATA_DUMP, "FILENAME", FILE_NAME);

                initDumpHead();
                
            }

        }
    }

    /**
     * Appends the header to the file named by FILE_NAME and sets isFirstData. Any exception is
     * only printed, so initDumpFile gets no signal of failure.
     */
    private void initDumpHead() { // 헤더 넣어주기
        try {
            synchronized (FILE_NAME) {
                File f = new File(FILE_PATH + "/" + FILE_NAME);
                if (!f.exists()) {
                    f.createNewFile();
                }

                DeviceData deviceData = new DeviceData();

                PrintWriter pww = new PrintWriter(new BufferedWriter(
                        new FileWriter(f, true)));

                // User and device strings go through JSONObject.quote. The other values are placed
                // raw between quotes, and dump_init_time is written as a bare number. The header
                // ends inside an open "data" array.
                String header = "{\"launch_time\":\"" + CoreContext.getInstance().getLaunchTime() + "\"," + //string
                        "\"dump_init_time\":" + System.currentTimeMillis() + "," +  // integer
                        "\"mpm_version\":\"" + CoreContext.getInstance().getMpmVersion() + "\"," + // string
                        "\"crash_version\":\"" + CoreContext.getInstance().getCrashVersion() + "\"," + // string
                        "\"core_version\":\"" + CoreContext.getInstance().getCoreVersion() + "\"," + // string
                        "\"dump_interval\":\"" + CoreContext.getInstance().getOption().getDumpInterval() + "\"," + //string
                        "\"package_name\":\"" + deviceData.getPackageName() + "\"," + // string
                        "\"process_name\":\"" + deviceData.getProcessName() + "\"," + // string
                        "\"project_key\":\"" + deviceData.getProjectKey() + "\"," + // string
                        "\"custom_user_id\":" + "{\"id\":" + JSONObject.quote(IdentifierCollector.getCustomUserId()) + ",\"name\":" + JSONObject.quote(IdentifierCollector.getCustomUserName()) + ",\"email\":" + JSONObject.quote(IdentifierCollector.getCustomUserMail()) + "}" + "," + // json
                        "\"device_info\":" + "{\"os\":" + JSONObject.quote(deviceData.getDeviceOs()) + ",\"app\":" + JSONObject.quote(deviceData.getAppVersion()) + ",\"device\":" + JSONObject.quote(deviceData.getDeviceModel()) + ",\"brand\":" + JSONObject.quote(deviceData.getDeviceBrand()) + ",\"carrier\":" + JSONObject.quote(deviceData.getCarrierName()) + ",\"uuid\":" + JSONObject.quote(deviceData.getDevicesUUID()) + "}" + "," + // json
                        "\"process_id\":\""+ UUID.randomUUID().toString() + "\"," + //string
                        "\"user_id\":\"" + deviceData.getDevicesUUID() + "\"," + //string
                        "\"data\":[";
                
                pww.write(header);
                isFirstData = true;
                pww.flush();
                pww.close();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }


    // 파일 받아오는 경로
    public String getFilePath(){
        return FILE_PATH;
    }

    // 덤프데이터 씀
    public synchronized boolean saveDumpData(DumpData dumpData){

        // Returns false without writing when build type is set or file saving is turned off in the
        // options.
        if (CoreContext.getInstance().getOption().getBuildType() || !CoreContext.getInstance().getOption().isFileSave()) return false;

        // An application lifecycle dump starts a new file and uploads the earlier ones, and skips
        // the size check, so it is always written to the fresh file.
        if(dumpData instanceof ApplicationLifeCycleData){
            getInstance().initDumpFile();
            sendFile();
        } else if(dumpData instanceof AgentLifeCycleData &&
                ((AgentLifeCycleData) dumpData).getCycleName() == AgentLifeCycleData.AgentCycle.FOREGROUND) {
            // Coming to the foreground also rolls the file and uploads, but the size limit still
            // applies afterwards.
            getInstance().initDumpFile();
            sendFile();

            if(isFileSizeMax()){
                return false;
            }
        } else {
            // Any other dump is refused once the process folder is over the size limit.
            Logger.d("MPM", LogOption.Type.DUMP_SIZE, "Current Size", getFileFolderSize(new File(FILE_PATH))+"");

            if(isFileSizeMax()){
                return false;
            }
        }

        try {
            Logger.d("MPM", LogOption.Type.DATA_DUMP, "Save Dump", "save Dump File"+dumpData.getClass());
            JSONObject resDumpJson = dumpData.getDumpData();


            // Lazily creates the first file if nothing has initialised one yet.
            if(FILE_NAME == null || FILE_NAME.equals("")){
                getInstance().initDumpFile();
            }

            synchronized (FILE_NAME){

                Logger.d("MPM", LogOption.Type.DATA_DUMP, "dumpdata",resDumpJson.toString());
                Logger.d("MPM", LogOption.Type.DATA_DUMP, "directory path", FILE_PATH + "/" + FILE_NAME);
                File f = new File(FILE_PATH + "/" + FILE_NAME);

                // true = append file
                PrintWriter pww = new PrintWriter(new BufferedWriter(
                        new FileWriter(f, true)));
                Logger.d("MPM", LogOption.Type.DATA_DUMP, "Data Dump Order", "isFirstData : "+isFirstData);
                // The record after the header is written bare, and every later record gets a
                // leading comma, which keeps the array valid JSON once the footer is added.
                if(isFirstData){
                    pww.write(resDumpJson.toString());
                    isFirstData = false;
                } else {
                    pww.write("," + resDumpJson.toString());
                }
                
                pww.flush();
                pww.close();

            }

        } catch(Exception e) {
            e.printStackTrace();
            // A failed serialisation or write reports false; the dump is not retried here.
            return false;
        }

        // Reached only when the dump was written; a write that threw returned false above.
        return true;

    }

    // 리스트의 파일을 읽어 스트림으로 반환
    public static FileInputStream readDumpStream(String fileName) throws FileNotFoundException {
        // fileName is relative to imqa_dump, so it must include the process folder.
        return new FileInputStream(new File(IMQA_PATH + "/" + fileName));
    }

    // 덤프 파일 리스트 가져오는 메소드
    public static String[] getFileList() { // 파일의 목록을 읽어옴

        ArrayList<String> dumpList = new ArrayList<>();
        // When no file is open, the current time is used as the cutoff.
        long lastFileTime = System.currentTimeMillis();

        // Locks the same monitor as the synchronized initDumpFile and saveDumpData, so listing
        // cannot interleave with starting a file or writing to it.
        synchronized (dumpFileManager) {
            if (!FILE_NAME.equals("")) {
                Calendar calendar = Calendar.getInstance();
                String[] thisFile = FILE_NAME.split("_");
                // Takes the open file's epoch millis from the third "_" part of its name.
                calendar.setTimeInMillis(Long.parseLong(thisFile[2]));
                lastFileTime = calendar.getTimeInMillis();
            }

            File imqaDir = new File(IMQA_PATH);

            // 전체 프로세스 폴더
            File[] processDirList = imqaDir.listFiles();
            // listFiles returns null when imqa_dump does not exist, for example when build type
            // kept it from being created.
            if (processDirList == null) {
                return new String[] {};
            }



            // 전체 파일을 읽기위한 for문 돌리기

            for (File processDir : processDirList) {
                if (processDir.isDirectory()) {
                    Logger.d("MPM", LogOption.Type.DATA_DUMP, "ALL PROCESS NAME", processDir.getName());

                    //현재폴더에 있는 파일들
                    File[] dumpFileList = processDir.listFiles();

                    // 현재 폴더 내의 파일만 읽기위한 for 문
                    for (File dumpFile : dumpFileList) {

                        if (dumpFile.isFile()) {
                            String name = dumpFile.getName();
                            String pathName = processDir.getName() + "/" + name;
                            Logger.d("MPM", LogOption.Type.DATA_DUMP, "ALL FILELIST NAME", pathName);

                            String[] splited = name.split("_");

                            if (splited[0].equals("imqa-mpm-dump")) {
                                // Every dump file whose name differs from the open one is listed,
                                // while the open file itself is skipped. For example, with
                                // FILE_NAME ending _5000, a file ending _3000 is added, but the
                                // _5000 file fails both tests because 5000 < 5000 is false.
                                if (!name.equals(FILE_NAME) || Long.parseLong(splited[2]) < lastFileTime) {
                                    Logger.d("MPM", LogOption.Type.DATA_DUMP, "Add DUMP FILE", pathName);
                                    dumpList.add(IMQA_PATH + "/" + pathName);
                                }
                            } else {
                                // Files in a process folder that lack the dump prefix are deleted
                                // while the list is built.
                                deleteDumpFile(dumpFile);
                            }

                        }
                    }
                }
            }
        }

            Logger.d("MPM", LogOption.Type.DATA_DUMP, "RETURN FILELIST", dumpList.toString());

            if(dumpList.size() == 0){
                return new String[] {};
            }

            // Entries are absolute paths built from IMQA_PATH, unlike the relative names
            // readDumpStream expects.
            return dumpList.toArray(new String[dumpList.size()]);

    }

    public static void deleteDumpFile(String fileName) {
        File file = new File(fileName);

        // The outcome of the deletion is only logged.
        if (file.delete()) {
            Logger.d("MPM", LogOption.Type.DATA_DUMP, "File delete", "파일 지우기 성공");
        } else {
            Logger.d("MPM", LogOption.Type.DATA_DUMP, "File delete", "파일 지우기 실패");
        }
    }

    public static void deleteDumpFile(File file) {
        if (file.delete()) {
            Logger.d("MPM", LogOption.Type.DATA_DUMP, "File delete", "파일 지우기 성공");
        } else {
            Logger.d("MPM", LogOption.Type.DATA_DUMP, "File delete", "파일 지우기 실패");
        }
    }

    public static void sendFile(){
        // Uploads run only in the package's own process. Other processes leave their files for
        // that process, which scans every process folder.
        if(ProcessManager.getInstance().isPackageProcess()) {
            String serverUrl = CoreContext.getInstance().getOption().getServerUrl();
            // A server URL ending in "/" loses it first, so appending "/api/upload" does not
            // produce a double slash.
            if(serverUrl.lastIndexOf("/") == serverUrl.length() - 1) {
                serverUrl = serverUrl.substring(0, serverUrl.length() - 1);
            }
            serverUrl += "/api/upload";
            new DataUploadTask(IMQAMpmAgent.getInstance().getContext(), serverUrl, getFileList(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    // A message with what == 0 carries the path of an uploaded file in obj, and
                    // that file is deleted.
                    if(msg.what == 0) {
                        String file = (String) msg.obj;
                        deleteDumpFile(file);
                    }
                    return true;
                }
            }).setFooter("]}").start();
        }
    }

    // 폴더의 사이즈
    private long getFileFolderSize(File dir) {
        // Returns 0 for a path that is missing or not a directory, because listFiles gives null
        // for both.
        if(dir.listFiles() == null) {
            return 0;
        }
        long size = 0;
        if (dir.isDirectory()) {
            for (File file : dir.listFiles()) {
                if (file.isFile()) {
                    size += file.length();
                    // 파일의 길이를 byte 단위로 반환
                } else {
                    // Subfolders are summed recursively, so the total covers the whole tree.
                    size += getFileFolderSize(file);
                    // 재귀호출
                }
            }
        } else if(dir.isFile()){
            size += dir.length();
        }

        return size;
    }


    // 폴더의 사이즈(MB)가 최대치를 넘는지 체크
    public boolean isFileSizeMax(){
        long dirSize = getFileFolderSize(new File(FILE_PATH));
        // Integer division rounds down to whole MB before the strict comparison. With a limit of
        // 5, a folder of 5,500,000 bytes gives 5 and is allowed, while 6,291,456 bytes gives 6 and
        // counts as over.
        return dirSize / 1024 / 1024 > CoreContext.getInstance().getOption().getDumpSizeMax();
    }


}
