package io.ralvotro.mpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import io.ralvotro.core.IMQAOption;
import io.ralvotro.core.util.Constants;
import io.ralvotro.mpm.collector.DumpFileManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = FileUploadTest.App.class)
public class FileUploadTest {

    // Files closed by an earlier launch: the agent leaves them open at "data":[ for the footer.
    static final long EARLIER = System.currentTimeMillis() - 3600000;
    static final String DUMP = "{\"launch_time\":\"" + EARLIER + "\",\"data\":[{\"type\":\"app_lifecycle\"},{\"type\":\"agent_lifecycle\",\"cycle\":\"STOP\"}";
    static final String BEHAVIOR = "{\"launch_time\":\"" + EARLIER + "\",\"data\":[{\"type\":\"behavior\",\"screen_name\":\"Main\"}";

    public static class App extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            TestHost.actAsDevice(this);
            leave(file(dumpDir(this), EARLIER), DUMP);
            leave(file(behaviorDir(this), EARLIER), BEHAVIOR);
            // Cut off in a string, so even with the footer the server refuses it.
            leave(file(dumpDir(this), EARLIER + 1), "{\"launch_time\":\"cut\",\"data\":[{\"type\":\"app_lif");
            // A custom user id as a company directory names its accounts.
            getSharedPreferences("pref", MODE_PRIVATE).edit().putString(Constants.PREF_USER_ID, "CORP\\kim").commit();
            IMQAOption option = TestHost.option();
            option.setPrintLog(true);
            IMQAMpmAgent.getInstance().setOption(option).setContext("test-project-key", this, false, true, "");
        }
    }

    static File dumpDir(Context context) {
        return new File(context.getFilesDir(), "imqa_dump/" + context.getPackageName());
    }

    static File behaviorDir(Context context) {
        return new File(context.getFilesDir(), "imqa_behavior_dump");
    }

    /**
     * A closed file named as the agent names them, from the given time.
     */
    static File file(File dir, long millis) {
        return new File(dir, "imqa-mpm-dump_20240101_" + millis);
    }

    static void leave(File file, String text) {
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Whether the agent logged this upload result (a status or an exception) for the file.
     */
    static boolean uploadLogged(File file, String result) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("DataUploadTask") && item.msg.startsWith(file.getPath() + " : " + result)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The upload of the earlier file whose first record has this type.
     */
    static JSONObject uploaded(List<JSONObject> uploads, String firstType) throws Exception {
        for (JSONObject upload : uploads) {
            if (upload.getString("launch_time").equals(String.valueOf(EARLIER))
                    && upload.getJSONArray("data").getJSONObject(0).getString("type").equals(firstType)) {
                return upload;
            }
        }
        return null;
    }

    /**
     * How many uploads of the earlier dump files end with this cycle.
     */
    static int uploadsEndingWith(List<JSONObject> uploads, String cycle) throws Exception {
        int count = 0;
        for (JSONObject upload : uploads) {
            JSONArray records = upload.getJSONArray("data");
            if (upload.getString("launch_time").equals(String.valueOf(EARLIER))
                    && cycle.equals(records.getJSONObject(records.length() - 1).optString("cycle"))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Whether an upload task is still running.
     */
    static boolean uploading() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("IMQADataUploadTask")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void closedFilesAreUploadedWithTheFooterAndDeletedRefusedOnesStay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dump = file(dumpDir(app), EARLIER);
        File behavior = file(behaviorDir(app), EARLIER);
        File cut = file(dumpDir(app), EARLIER + 1);
        assertTrue(TestHost.waitFor(10000, () -> !dump.exists() && !behavior.exists() && uploadLogged(cut, "400")));

        List<JSONObject> uploads = TestHost.received("upload");
        JSONObject sentDump = uploaded(uploads, "app_lifecycle");
        assertNotNull(sentDump);
        JSONArray records = sentDump.getJSONArray("data");
        assertEquals(2, records.length());
        assertEquals("STOP", records.getJSONObject(1).getString("cycle"));
        JSONObject sentBehavior = uploaded(uploads, "behavior");
        assertNotNull(sentBehavior);
        assertEquals("Main", sentBehavior.getJSONArray("data").getJSONObject(0).getString("screen_name"));

        assertTrue(cut.exists());

        // Two uploads started together, as start-up and a new foreground do: each file goes once.
        File again = file(dumpDir(app), EARLIER + 2);
        leave(again, DUMP.replace("STOP", "BACKGROUND"));
        DumpFileManager.sendFile();
        DumpFileManager.sendFile();
        assertTrue(TestHost.waitFor(10000, () -> !again.exists() && !uploading()));
        uploads = TestHost.received("upload");
        assertEquals(1, uploadsEndingWith(uploads, "STOP"));
        assertEquals(1, uploadsEndingWith(uploads, "BACKGROUND"));
        assertFalse(uploadLogged(again, "java.io.FileNotFoundException"));

        // A new file sends the one this launch began, its header holding the custom user id.
        DumpFileManager.getInstance().initDumpFile();
        DumpFileManager.sendFile();
        assertTrue(TestHost.waitFor(10000, () -> {
            for (JSONObject upload : TestHost.received("upload")) {
                if (upload.has("custom_user_id") && upload.getJSONObject("custom_user_id").getString("id").equals("CORP\\kim")) {
                    return true;
                }
            }
            return false;
        }));
    }
}
