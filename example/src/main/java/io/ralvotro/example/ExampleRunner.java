package io.ralvotro.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import collector.CollectorServer;

import com.sun.net.httpserver.HttpServer;

import io.ralvotro.mpm.collector.CollectingThread;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowProcess;

/**
 * Hosts the example app in Robolectric: starts the stub collector and a page server on 127.0.0.1,
 * launches the app, drives ExampleActivity through create, resume, a click, pause and destroy,
 * turns the screen off and on (which starts a new dump file and uploads the finished ones), and
 * prints what the collector received. Run by example/run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = ExampleRunner.HostApp.class)
public class ExampleRunner {

    private static final File STORE = new File("target/collector").getAbsoluteFile();
    private static CollectorServer collector;
    private static HttpServer pages;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ExampleRunner.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The example app as the host runs it: before the app's own onCreate it does what a device
     * does by itself (main thread named "main", the real pid, a foreground process, a battery
     * state, frames every 16 ms of the main looper's clock) and points the app at the stub
     * collector.
     */
    public static class HostApp extends ExampleApp {
        @Override
        public void onCreate() {
            Thread.currentThread().setName("main");
            ShadowChoreographer.setPaused(true);
            ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
            int pid = (int) ProcessHandle.current().pid();
            ShadowProcess.setPid(pid);
            ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(getPackageName(), pid, null);
            process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            shadowOf((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
            Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
            battery.putExtra(BatteryManager.EXTRA_LEVEL, 80);
            battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
            sendStickyBroadcast(battery);
            collectorUrl = collector.getUrl();
            super.onCreate();
        }
    }

    @BeforeClass
    public static void startServers() throws Exception {
        collector = CollectorServer.start(0, STORE, null);
        pages = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        pages.createContext("/", exchange -> {
            byte[] page = "<html><body>example page</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        pages.start();
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dumps = new File(app.getFilesDir(), "imqa_dump/" + app.getPackageName());
        Intent intent = new Intent(app, ExampleActivity.class).putExtra("url", "http://127.0.0.1:" + pages.getAddress().getPort() + "/page");
        ActivityController<ExampleActivity> activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        waitFor("a resource dump", () -> CollectingThread.activeShallowDumpData != null);
        activity.get().findViewById(android.R.id.button1).performClick();
        waitFor("the http and webview records", () -> counts(dumps, "]}").keySet().containsAll(List.of("http", "webview")));
        activity.pause().stop().destroy();
        // Screen off and on again: the agent starts a new dump file and uploads the finished one.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        File uploads = new File(STORE, "upload");
        waitFor("the upload", () -> uploaded(uploads).contains("\"STOP\""));

        System.out.println("The collector received (" + STORE + "):");
        for (File file : sorted(uploads)) {
            System.out.println("  upload/" + file.getName() + "  " + counts(file, ""));
        }
        System.out.println("Left on the device (" + app.getFilesDir() + ", removed when the run ends):");
        for (String dir : new String[] {"imqa_dump/" + app.getPackageName(), "imqa_behavior_dump"}) {
            for (File file : sorted(new File(app.getFilesDir(), dir))) {
                System.out.println("  " + dir + "/" + file.getName());
            }
        }
    }

    /**
     * Waits up to 30 s for the condition while the main looper runs, its clock kept about in step.
     */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                if (condition.call()) {
                    return;
                }
            } catch (Exception e) {
                // not there yet
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + what + " within 30 s");
    }

    /**
     * Record type counts of a dump file, or of all files in a folder; footer closes the files
     * still open on the device.
     */
    private static Map<String, Integer> counts(File file, String footer) throws Exception {
        Map<String, Integer> counts = new TreeMap<>();
        for (File one : file.isDirectory() ? sorted(file) : List.of(file)) {
            String text = new String(Files.readAllBytes(one.toPath()), "UTF-8");
            JSONArray data = new JSONObject(text + footer).getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                counts.merge(data.getJSONObject(i).getString("type"), 1, Integer::sum);
            }
        }
        return counts;
    }

    private static String uploaded(File dir) throws Exception {
        StringBuilder all = new StringBuilder();
        for (File file : sorted(dir)) {
            all.append(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        }
        return all.toString();
    }

    /**
     * The files of a folder, numbered ones in number order.
     */
    private static List<File> sorted(File dir) {
        File[] files = dir.listFiles();
        List<File> list = new ArrayList<>(files == null ? List.of() : List.of(files));
        list.sort(Comparator.comparing((File file) -> file.getName().length()).thenComparing(File::getName));
        return list;
    }
}
