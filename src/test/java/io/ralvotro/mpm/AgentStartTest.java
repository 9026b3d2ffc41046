package io.ralvotro.mpm;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = AgentStartTest.App.class)
public class AgentStartTest {

    public static class App extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            IMQAMpmAgent.getInstance().setContext("test-project-key", this, false, false, "");
        }
    }

    @Test
    public void applicationStartIsWrittenToTheDumpFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getFilesDir(), "imqa_dump/" + app.getPackageName());
        String text = "";
        for (int i = 0; i < 100 && !text.contains("app_lifecycle"); i++) {
            Thread.sleep(100);
            File[] files = dir.listFiles();
            for (int f = 0; files != null && f < files.length; f++) {
                text = new String(Files.readAllBytes(files[f].toPath()), StandardCharsets.UTF_8);
            }
        }
        assertTrue(IMQAMpmAgent.isRunning());
        JSONObject dump = new JSONObject(text + "]}");
        assertTrue(dump.getString("project_key").equals("test-project-key"));
        assertTrue(dump.getJSONArray("data").getJSONObject(0).getString("type").equals("app_lifecycle"));
    }
}
