/*
 * Checks that files left by an earlier launch survive an upload that fails. The app writes
 * FileUploadTest's dump and behavior fixtures and points the agent at a loopback port where
 * nothing listens. It also turns on logging. The test waits until the upload task logs a
 * ConnectException for both files, then requires each file's text to be unchanged.
 */
package io.ralvotro.mpm;

import static io.ralvotro.mpm.FileUploadTest.BEHAVIOR;
import static io.ralvotro.mpm.FileUploadTest.DUMP;
import static io.ralvotro.mpm.FileUploadTest.EARLIER;
import static io.ralvotro.mpm.FileUploadTest.behaviorDir;
import static io.ralvotro.mpm.FileUploadTest.dumpDir;
import static io.ralvotro.mpm.FileUploadTest.file;
import static io.ralvotro.mpm.FileUploadTest.leave;
import static io.ralvotro.mpm.FileUploadTest.uploadLogged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import io.ralvotro.core.IMQAOption;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = FileUploadServerDownTest.App.class)
public class FileUploadServerDownTest {

    public static class App extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            TestHost.actAsDevice(this);
            // The files are written before the agent starts, as files a previous launch left
            // behind.
            leave(file(dumpDir(this), EARLIER), DUMP);
            leave(file(behaviorDir(this), EARLIER), BEHAVIOR);
            IMQAOption option = TestHost.option();
            // Connections to the port from freePort are refused, which gives the ConnectException
            // the test waits for.
            option.setServerUrl("http://127.0.0.1:" + freePort());
            // Logging must be on, because uploadLogged finds each file's upload result in
            // Robolectric's captured log.
            option.setPrintLog(true);
            IMQAMpmAgent.getInstance().setOption(option).setContext("test-project-key", this, false, true, "");
        }
    }

    /**
     * A port on 127.0.0.1 where nothing listens.
     */
    static int freePort() {
        // Port 0 lets the system pick an unused port on the loopback address. try-with-resources
        // closes the socket before the method returns, so nothing listens on that port afterwards.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        } catch (Exception e) {
            // Wrapping the checked exception lets App.onCreate call this without a throws clause.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void filesStayWhenTheServerIsDown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dump = file(dumpDir(app), EARLIER);
        File behavior = file(behaviorDir(app), EARLIER);
        assertTrue(TestHost.waitFor(15000, () -> uploadLogged(dump, "java.net.ConnectException")
                && uploadLogged(behavior, "java.net.ConnectException")));
        // Comparing the whole text shows the file was neither deleted nor changed on disk, for
        // example by having its footer appended.
        assertEquals(DUMP, new String(Files.readAllBytes(dump.toPath()), StandardCharsets.UTF_8));
        assertEquals(BEHAVIOR, new String(Files.readAllBytes(behavior.toPath()), StandardCharsets.UTF_8));
    }
}
