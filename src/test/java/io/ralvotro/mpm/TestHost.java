package io.ralvotro.mpm;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import collector.CollectorServer;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import io.ralvotro.core.IMQAOption;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowProcess;

/**
 * The host's part of the tests: makes Robolectric look like a device where it differs (main thread
 * name, pid, running process, battery), runs the stub collector on 127.0.0.1 and reads back the
 * agent's files. Each test class runs in a JVM of its own, so the collector is one per class.
 */
public class TestHost {

    private static CollectorServer collector;
    private static File store;

    /**
     * Starts the stub collector once, serving config when it is not null.
     */
    public static synchronized CollectorServer collector(File config) {
        if (collector == null) {
            try {
                store = Files.createTempDirectory("collector").toFile();
                collector = CollectorServer.start(0, store, config);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return collector;
    }

    /**
     * An option that collects and sends everything to the stub collector.
     */
    public static IMQAOption option() {
        IMQAOption option = new IMQAOption();
        option.setBuildType(false);
        option.setServerUrl(collector(null).getUrl());
        option.setImqaCrashServer(collector(null).getUrl());
        return option;
    }

    /**
     * Does on the host what a device does by itself; called from the test application before the
     * agent starts.
     */
    public static void actAsDevice(Context context) {
        Thread.currentThread().setName("main");
        int pid = (int) ProcessHandle.current().pid();
        ShadowProcess.setPid(pid);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(context.getPackageName(), pid, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 40);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        context.sendStickyBroadcast(battery);
    }

    /**
     * Puts the app's process in the foreground or the background of the running-process list.
     */
    public static void foreground(Context context, boolean foreground) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(context.getPackageName(), (int) ProcessHandle.current().pid(), null);
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    /**
     * Files the collector stored for kind ("upload" or "crash"), parsed.
     */
    public static List<JSONObject> received(String kind) throws Exception {
        return parseAll(new File(store, kind), "");
    }

    /**
     * Records of the dump files still on the device.
     */
    public static List<JSONObject> dumpRecords(Context context) throws Exception {
        return records(parseAll(new File(context.getFilesDir(), "imqa_dump/" + context.getPackageName()), "]}"));
    }

    /**
     * Records of the behavior files still on the device.
     */
    public static List<JSONObject> behaviorRecords(Context context) throws Exception {
        return records(parseAll(new File(context.getFilesDir(), "imqa_behavior_dump"), "]}"));
    }

    /**
     * Records of the dump files on the device and of the uploads the collector received, so a
     * record is found whether or not its file was sent yet.
     */
    public static List<JSONObject> allRecords(Context context) throws Exception {
        List<JSONObject> all = dumpRecords(context);
        all.addAll(records(received("upload")));
        return all;
    }

    /**
     * The first "http" record for the path, on the device or at the collector; null when none.
     */
    public static JSONObject httpRecord(Context context, String path) throws Exception {
        for (JSONObject record : ofType(allRecords(context), "http")) {
            if (path.equals(record.optString("path"))) {
                return record;
            }
        }
        return null;
    }

    /**
     * A server on 127.0.0.1, apart from the collector, for an app's own requests.
     */
    public static HttpServer server(HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    /**
     * The "data" records of each file, in file order.
     */
    public static List<JSONObject> records(List<JSONObject> files) throws Exception {
        List<JSONObject> records = new ArrayList<>();
        for (JSONObject file : files) {
            JSONArray data = file.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                records.add(data.getJSONObject(i));
            }
        }
        return records;
    }

    /**
     * Records of one type.
     */
    public static List<JSONObject> ofType(List<JSONObject> records, String type) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject record : records) {
            if (type.equals(record.optString("type"))) {
                found.add(record);
            }
        }
        return found;
    }

    private static List<JSONObject> parseAll(File dir, String footer) throws Exception {
        List<JSONObject> parsed = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files == null) {
            return parsed;
        }
        List<File> sorted = new ArrayList<>(List.of(files));
        sorted.sort((a, b) -> a.getName().compareTo(b.getName()));
        for (File file : sorted) {
            parsed.add(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) + footer));
        }
        return parsed;
    }

    /**
     * Waits up to timeoutMs for the condition, which may throw while it is not met yet.
     */
    public static boolean waitFor(long timeoutMs, Callable<Boolean> condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.call()) {
                    return true;
                }
            } catch (Exception e) {
                // not there yet
            }
            Thread.sleep(50);
        }
        return false;
    }
}
