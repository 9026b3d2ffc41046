package io.ralvotro.mpm.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import io.ralvotro.core.IMQAOption;
import io.ralvotro.mpm.IMQAMpmAgent;
import io.ralvotro.mpm.TestHost;
import io.ralvotro.mpm.collector.BehaviorFileManager;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
@Config(application = WebViewTracingTest.App.class)
public class WebViewTracingTest {

    public static class App extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            TestHost.actAsDevice(this);
            ShadowChoreographer.setPaused(true);
            IMQAOption option = TestHost.option();
            option.setWebViewHttp(true);
            IMQAMpmAgent.getInstance().setOption(option).setContext("test-project-key", this, false, false, "");
        }
    }

    /**
     * A client as an app writes it, reporting its page loads to the agent.
     */
    static class HelpClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            MPMWebviewInterface.urlStart(this, url, "GET");
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            MPMWebviewInterface.urlEnd(this, url, 200);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            MPMWebviewInterface.receivedError(this, request, errorResponse);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            MPMWebviewInterface.receivedError(this, failingUrl, errorCode, description);
        }
    }

    @Test
    public void webViewPagesAreRecordedOnlyWhileSwitchedOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        IMQAMpmAgent.getInstance().startScreen("Help");
        HttpServer server = TestHost.server(exchange -> {
            byte[] page = "<html><body>\n<p>FAQ</p>\n</body></html>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        String host = "127.0.0.1:" + server.getAddress().getPort();
        WebView webView = new WebView(app);
        HelpClient client = new HelpClient();
        webView.setWebViewClient(client);
        // Each load then calls the client's onPageStarted and onPageFinished on the main looper.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();

        webView.loadUrl("http://" + host + "/help/faq");
        webView.loadUrl("about:blank");
        shadowOf(Looper.getMainLooper()).idle();
        WebResourceRequest broken = request("http://" + host + "/help/broken");
        MPMWebviewInterface.urlStart(client, broken);
        String date = "Thu, 17 Dec 2026 08:00:00 GMT";
        client.onReceivedHttpError(webView, broken, new WebResourceResponse("text/html", "UTF-8", 503, "Unavailable", Map.of("Date", date), null));
        MPMWebviewInterface.urlStart(client, "http://" + host + "/help/lost", "GET");
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", "http://" + host + "/help/lost");
        IMQAMpmAgent.getInstance().getOption().setWebViewHttp(false);
        webView.loadUrl("http://" + host + "/help/off");
        shadowOf(Looper.getMainLooper()).idle();
        IMQAMpmAgent.getInstance().getOption().setWebViewHttp(true);
        // The page's script ends its requests by the URL it opened, absolute or relative.
        String clientId = String.valueOf(System.identityHashCode(client));
        MPMWebviewInterface.urlStart(client, "http://" + host + "/help/api", "GET");
        new MPMWebviewInterface().urlEnd(clientId, "http", host, "http://" + host + "/help/api", "200", "1600");
        MPMWebviewInterface.urlStart(client, "http://" + host + "/help/search", "GET");
        new MPMWebviewInterface().urlEnd(clientId, "http", host, "help/search", "200", "1700");
        // What the page's script reports through the bridge comes last.
        new MPMWebviewInterface().saveNetwork("http", "POST", host, "/help/xhr", "201", "1000", "1500");

        assertTrue(TestHost.waitFor(10000, () -> TestHost.httpRecord(app, "/help/xhr") != null));
        JSONObject page = TestHost.httpRecord(app, "/help/faq");
        // The host keeps the URL's port.
        assertEquals(host, page.getString("host"));
        assertEquals("GET", page.getString("method"));
        assertEquals("200", page.getString("status"));
        assertTrue(page.getLong("start_time") > 0 && page.getLong("end_time") >= page.getLong("start_time"));
        assertEquals(BehaviorFileManager.getInstance().getCurrentBehavior().getBehaviorTxId(), page.getString("behavior_tx_id"));
        JSONObject error = TestHost.httpRecord(app, "/help/broken");
        assertEquals("503", error.getString("status"));
        assertEquals(ZonedDateTime.parse(date, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli(), error.getLong("end_time"));
        assertEquals("0", TestHost.httpRecord(app, "/help/lost").getString("status"));
        assertNull(TestHost.httpRecord(app, "/help/off"));
        JSONObject xhr = TestHost.httpRecord(app, "/help/xhr");
        assertEquals(server.getAddress().getPort(), xhr.getInt("port"));
        assertEquals("POST", xhr.getString("method"));
        assertEquals(1500, xhr.getLong("end_time"));
        assertEquals(1600, TestHost.httpRecord(app, "/help/api").getLong("end_time"));
        assertEquals(1700, TestHost.httpRecord(app, "/help/search").getLong("end_time"));

        MPMWebviewInterface.requestHttp(webView, "http://" + host + "/help/faq");
        assertTrue(TestHost.waitFor(10000, () -> {
            shadowOf(Looper.getMainLooper()).idle();
            return shadowOf(webView).getLastLoadDataWithBaseURL() != null;
        }));
        // The page keeps its line breaks, and its relative links resolve against its own URL.
        assertEquals("<html><body>\n<p>FAQ</p>\n</body></html>\n", shadowOf(webView).getLastLoadDataWithBaseURL().data);
        assertEquals("http://" + host + "/help/faq", shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
        server.stop(0);
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        };
    }
}
