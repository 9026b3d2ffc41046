/*
 * Checks that connections opened through the agent's URL stream handler are traced when HTTP
 * tracing is on. The test starts a screen and serves a five-byte body from a local server. It
 * opens two URLs through MPMURLStreamHandler. The request to the collector's own address must
 * leave no record. The request to the local server must come back as an MPMHttpURLConnection and
 * be recorded with host, port, method, status, times and the current behavior's transaction id.
 */
package io.ralvotro.mpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import io.ralvotro.core.IMQAOption;
import io.ralvotro.mpm.collector.BehaviorFileManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = HttpURLConnectionTracingTest.App.class)
public class HttpURLConnectionTracingTest {

    public static class App extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            TestHost.actAsDevice(this);
            IMQAOption option = TestHost.option();
            option.setHttpTracing(true);
            IMQAMpmAgent.getInstance().setOption(option).setContext("test-project-key", this, false, false, "");
        }
    }

    @Test
    public void connectionOfTheStreamHandlerIsRecorded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Starting a screen gives the agent a current behavior whose transaction id the record
        // must carry.
        IMQAMpmAgent.getInstance().startScreen("News");
        HttpServer server = TestHost.server(exchange -> {
            // The content length of 5 matches the byte count of "hello".
            exchange.sendResponseHeaders(200, 5);
            exchange.getResponseBody().write("hello".getBytes());
            exchange.close();
        });
        int port = server.getAddress().getPort();
        MPMURLStreamHandler handler = new MPMURLStreamHandler("http");

        // The 404 shows this request reached the collector. The null check at the end shows the
        // agent kept it out of its records.
        HttpURLConnection filtered = (HttpURLConnection) new URL(null, TestHost.collector(null).getUrl() + "/api/config", handler).openConnection();
        assertEquals(404, filtered.getResponseCode());
        HttpURLConnection connection = (HttpURLConnection) new URL(null, "http://127.0.0.1:" + port + "/news/today?lang=ko", handler).openConnection();
        assertTrue(connection instanceof MPMHttpURLConnection);
        // try-with-resources closes the stream once the whole body has been read.
        try (InputStream in = connection.getInputStream()) {
            assertEquals("hello", new String(in.readAllBytes()));
        }

        // The record is written off the calling thread, so the test polls until it appears.
        assertTrue(TestHost.waitFor(10000, () -> TestHost.httpRecord(app, "/news/today") != null));
        JSONObject record = TestHost.httpRecord(app, "/news/today");
        assertEquals("127.0.0.1", record.getString("host"));
        assertEquals(port, record.getInt("port"));
        assertEquals("GET", record.getString("method"));
        // The status is stored as a string, not a number.
        assertEquals("200", record.getString("status"));
        // Without socket tracing, NetworkOption keeps params off.
        assertFalse(record.has("params"));
        assertTrue(record.getLong("start_time") > 0 && record.getLong("end_time") >= record.getLong("start_time"));
        assertEquals(BehaviorFileManager.getInstance().getCurrentBehavior().getBehaviorTxId(), record.getString("behavior_tx_id"));
        assertNull(TestHost.httpRecord(app, "/api/config"));
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }
}
