package io.ralvotro.mpm.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import io.ralvotro.core.IMQAOption;
import io.ralvotro.mpm.IMQAMpmAgent;
import io.ralvotro.mpm.TestHost;
import io.ralvotro.mpm.collector.BehaviorFileManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
@Config(application = SocketTracingTest.App.class)
public class SocketTracingTest {

    public static class App extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            TestHost.actAsDevice(this);
            ShadowChoreographer.setPaused(true);
            IMQAOption option = TestHost.option();
            option.setHttpTracing(true);
            option.setSocketTracing(true);
            option.setNetworkParams(true);
            IMQAMpmAgent.getInstance().setOption(option).setContext("test-project-key", this, false, false, "");
        }
    }

    @Test
    public void plainHttpOverSocketsIsRecordedAndPassesUnchanged() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        IMQAMpmAgent.getInstance().startScreen("Player");
        // Screen off and on again uploads the dump file, over the traced sockets too.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TestHost.waitFor(10000, () -> !TestHost.received("upload").isEmpty()));
        AtomicReference<byte[]> arrived = new AtomicReference<>();
        HttpServer server = TestHost.server(exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            arrived.set(body);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        int port = server.getAddress().getPort();
        byte[] bytes = new byte[256 * 40];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * 7);
        }

        assertArrayEquals(bytes, post("http://127.0.0.1:" + port + "/tracks/upload?album=5&side=b", bytes));
        assertArrayEquals(bytes, arrived.get());
        NetworkOption.setParam(false);
        post("http://127.0.0.1:" + port + "/tracks/plain?album=6", new byte[] {1});

        assertTrue(TestHost.waitFor(10000, () -> TestHost.httpRecord(app, "/tracks/plain") != null));
        JSONObject record = TestHost.httpRecord(app, "/tracks/upload");
        assertEquals("127.0.0.1", record.getString("host"));
        assertEquals(port, record.getInt("port"));
        assertEquals("POST", record.getString("method"));
        assertEquals("200", record.getString("status"));
        assertEquals("album=5&side=b", record.getString("params"));
        assertTrue(record.getLong("start_time") > 0 && record.getLong("end_time") >= record.getLong("start_time"));
        assertEquals(BehaviorFileManager.getInstance().getCurrentBehavior().getBehaviorTxId(), record.getString("behavior_tx_id"));
        assertFalse(TestHost.httpRecord(app, "/tracks/plain").has("params"));
        // The agent's own uploads to the collector are filtered.
        assertNull(TestHost.httpRecord(app, "/api/upload"));
        server.stop(0);
    }

    private static byte[] post(String url, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
