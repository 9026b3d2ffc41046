/*
 * Puts the agent's interceptor on an Apache DefaultHttpClient and sends a GET to the stub
 * collector and a POST with a query to a local server. It then checks the POST's http record:
 * host, port, method, protocol, status, query, times and the open screen's behavior transaction.
 * No record may exist for the collector's path.
 */
package io.ralvotro.mpm.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import io.ralvotro.core.IMQAOption;
import io.ralvotro.mpm.IMQAMpmAgent;
import io.ralvotro.mpm.TestHost;
import io.ralvotro.mpm.collector.BehaviorFileManager;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = ApacheHttpClientTracingTest.App.class)
public class ApacheHttpClientTracingTest {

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
    public void apacheCallIsRecordedWithItsQuery() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Opens a screen first so that a current behavior exists; the record's transaction id is
        // compared with it.
        IMQAMpmAgent.getInstance().startScreen("Checkout");
        HttpServer server = TestHost.server(exchange -> {
            // A length of 2 matches the two bytes of "ok" written next.
            exchange.sendResponseHeaders(202, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        DefaultHttpClient client = new DefaultHttpClient();
        // Must run before any execute() so that both requests pass through the interceptor.
        HttpClientInterceptor.setIMQAInterceptor(client);

        // The collector's own URL goes first, so its record would be queued before the other one.
        EntityUtils.consume(client.execute(new HttpGet(TestHost.collector(null).getUrl() + "/api/config")).getEntity());
        // The query is kept apart from the path: the record's path is /cart/pay and its params are
        // coupon=A1&qty=3.
        HttpPost post = new HttpPost("http://127.0.0.1:" + server.getAddress().getPort() + "/cart/pay?coupon=A1&qty=3");
        post.setEntity(new StringEntity("{}"));
        HttpResponse response = client.execute(post);
        assertEquals("ok", EntityUtils.toString(response.getEntity()));

        assertTrue(TestHost.waitFor(10000, () -> TestHost.httpRecord(app, "/cart/pay") != null));
        JSONObject record = TestHost.httpRecord(app, "/cart/pay");
        assertEquals("127.0.0.1", record.getString("host"));
        assertEquals(server.getAddress().getPort(), record.getInt("port"));
        assertEquals("POST", record.getString("method"));
        assertEquals("http", record.getString("protocol"));
        // The status is stored as a string, so the 202 sent by the server is compared as "202".
        assertEquals("202", record.getString("status"));
        assertEquals("coupon=A1&qty=3", record.getString("params"));
        assertTrue(record.getLong("start_time") > 0 && record.getLong("end_time") >= record.getLong("start_time"));
        assertEquals(BehaviorFileManager.getInstance().getCurrentBehavior().getBehaviorTxId(), record.getString("behavior_tx_id"));
        // Null means the collector's own request left no record, either on the device or at the
        // collector.
        assertNull(TestHost.httpRecord(app, "/api/config"));
        server.stop(0);
    }
}
