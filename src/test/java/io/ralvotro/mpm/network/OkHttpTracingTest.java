/*
 * Builds an OkHttp client through OkHttpConnectionWrapper with tracing and addon headers on. It
 * sends one request to the stub collector and one to a local server while ShopActivity is shown.
 * The server must receive an addon header whose JSON names the screen. The local call's http
 * record must carry host, port, method, status, times, the server's addon response value and the
 * current behavior transaction. The collector's request must leave no record.
 */
package io.ralvotro.mpm.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import io.ralvotro.core.IMQAOption;
import io.ralvotro.core.http.AddonFinder;
import io.ralvotro.mpm.IMQAMpmAgent;
import io.ralvotro.mpm.TestHost;
import io.ralvotro.mpm.collector.BehaviorFileManager;

import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
@Config(application = OkHttpTracingTest.App.class)
public class OkHttpTracingTest {

    public static class App extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            TestHost.actAsDevice(this);
            // Frames come only when the clock moves, so idling the looper ends.
            ShadowChoreographer.setPaused(true);
            IMQAOption option = TestHost.option();
            option.setHttpTracing(true);
            option.setHttpAddon(true);
            IMQAMpmAgent.getInstance().setOption(option).setContext("test-project-key", this, false, false, "");
        }
    }

    public static class ShopActivity extends Activity {
    }

    @Test
    public void okHttpCallIsRecordedWithAddonHeaders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Showing this activity makes ShopActivity the screen name that the addon header carries.
        Robolectric.buildActivity(ShopActivity.class).setup();
        // Set on the server's handler thread and read on the test thread, hence an atomic
        // reference.
        AtomicReference<String> sentAddon = new AtomicReference<>();
        HttpServer server = TestHost.server(exchange -> {
            sentAddon.set(exchange.getRequestHeaders().getFirst(AddonFinder.getRequestKey()));
            // The name's case differs from the key: the interceptor compares it upper-cased.
            exchange.getResponseHeaders().add("x-imqa-addon-res", "campaign-7");
            exchange.sendResponseHeaders(201, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        int port = server.getAddress().getPort();
        // wrap() takes the builder, so the client built from it is the one that gets traced.
        OkHttpClient client = OkHttpConnectionWrapper.wrap(new OkHttpClient.Builder()).build();

        // The collector's own URL goes first, so its record would be queued before the other one.
        Response filtered = client.newCall(new Request.Builder().url(TestHost.collector(null).getUrl() + "/api/config").build()).execute();
        // The stub collector answers 404 on this path; the call still completes and is closed so
        // its connection is released.
        assertEquals(404, filtered.code());
        filtered.close();
        Response response = client.newCall(new Request.Builder().url("http://127.0.0.1:" + port + "/shop/items?page=2").build()).execute();
        // Reading the body waits for the handler's response, by which time sentAddon has been set.
        assertEquals("ok", response.body().string());

        assertEquals("ShopActivity", new JSONObject(sentAddon.get()).getString("ScreenName"));
        assertTrue(TestHost.waitFor(10000, () -> TestHost.httpRecord(app, "/shop/items") != null));
        JSONObject record = TestHost.httpRecord(app, "/shop/items");
        assertEquals("127.0.0.1", record.getString("host"));
        assertEquals(port, record.getInt("port"));
        assertEquals("GET", record.getString("method"));
        assertEquals("201", record.getString("status"));
        assertTrue(record.getLong("start_time") > 0 && record.getLong("end_time") >= record.getLong("start_time"));
        // The value the server sent back in its response header must appear in the record as
        // addon_data.
        assertEquals("campaign-7", record.getString("addon_data"));
        assertEquals(BehaviorFileManager.getInstance().getCurrentBehavior().getBehaviorTxId(), record.getString("behavior_tx_id"));
        assertNull(TestHost.httpRecord(app, "/api/config"));
        server.stop(0);
    }
}
