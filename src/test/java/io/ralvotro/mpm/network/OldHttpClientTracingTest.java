package io.ralvotro.mpm.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.util.EntityUtils;

import io.ralvotro.core.IMQAOption;
import io.ralvotro.core.http.AddonFinder;
import io.ralvotro.core.store.IMQADatabaseManager;
import io.ralvotro.mpm.IMQAMpmAgent;
import io.ralvotro.mpm.TestHost;
import io.ralvotro.mpm.collector.BehaviorFileManager;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
@Config(application = OldHttpClientTracingTest.App.class)
public class OldHttpClientTracingTest {

    public static class App extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            TestHost.actAsDevice(this);
            ShadowChoreographer.setPaused(true);
            IMQAOption option = TestHost.option();
            option.setHttpTracing(true);
            option.setHttpAddon(true);
            IMQAMpmAgent.getInstance().setOption(option).setContext("test-project-key", this, false, false, "");
        }
    }

    /**
     * A screen that reports its own render times and takes renderMs to build.
     */
    public static class OrderActivity extends Activity {
        static long renderMs;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            IMQAMpmAgent.getInstance().startRender(this, "onCreate");
            super.onCreate(savedInstanceState);
            try {
                Thread.sleep(renderMs);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        protected void onResume() {
            super.onResume();
            IMQAMpmAgent.getInstance().endRender(this, "onResume");
        }
    }

    @Test
    public void oldClientSendsTheScreensRenderSummary() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (long ms : new long[] {20, 40, 120}) {
            OrderActivity.renderMs = ms;
            Robolectric.buildActivity(OrderActivity.class).setup();
            // The paused Choreographer draws when the clock moves; then the summary is stored.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        AtomicReference<String> sentAddon = new AtomicReference<>();
        HttpServer server = TestHost.server(exchange -> {
            sentAddon.set(exchange.getRequestHeaders().getFirst(AddonFinder.getRequestKey()));
            exchange.getResponseHeaders().add(AddonFinder.getResponseKey(), "tier-gold");
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        DefaultHttpClient client = new DefaultHttpClient();
        OldHttpClientInterceptor.setIMQAInterceptor(client);

        // The collector's own URL goes first, so its record would be queued before the other one.
        EntityUtils.consume(client.execute(new HttpGet(TestHost.collector(null).getUrl() + "/api/config")).getEntity());
        HttpResponse response = client.execute(new HttpGet("http://127.0.0.1:" + server.getAddress().getPort() + "/orders?id=9"));
        assertEquals("ok", EntityUtils.toString(response.getEntity()));

        JSONObject addon = new JSONObject(sentAddon.get());
        assertEquals("OrderActivity", addon.getString("ScreenName"));
        int avg = IMQADatabaseManager.getInstance().getRenderAvg("OrderActivity");
        int p95 = IMQADatabaseManager.getInstance().getRenderP95("OrderActivity");
        assertTrue("avg " + avg + ", p95 " + p95, avg >= 60 && avg <= p95 && p95 >= 120);
        assertEquals(avg, addon.getInt("ScreenAvg"));
        assertEquals(p95, addon.getInt("ScreenP95"));

        assertTrue(TestHost.waitFor(10000, () -> TestHost.httpRecord(app, "/orders") != null));
        JSONObject record = TestHost.httpRecord(app, "/orders");
        assertEquals("127.0.0.1", record.getString("host"));
        assertEquals(server.getAddress().getPort(), record.getInt("port"));
        assertEquals("GET", record.getString("method"));
        assertEquals("200", record.getString("status"));
        assertEquals("id=9", record.getString("params"));
        assertEquals("tier-gold", record.getString("addon_data"));
        assertTrue(record.getLong("start_time") > 0 && record.getLong("end_time") >= record.getLong("start_time"));
        assertEquals(BehaviorFileManager.getInstance().getCurrentBehavior().getBehaviorTxId(), record.getString("behavior_tx_id"));
        assertNull(TestHost.httpRecord(app, "/api/config"));
        server.stop(0);
    }
}
