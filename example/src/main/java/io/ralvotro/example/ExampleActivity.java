package io.ralvotro.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import io.ralvotro.mpm.IMQAMpmAgent;
import io.ralvotro.mpm.event.IMQAOnClickListener;
import io.ralvotro.mpm.network.OkHttpConnectionWrapper;
import io.ralvotro.mpm.network.webview.WebviewInterface;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The example app's one screen: a button that loads the page named by the intent's "url" extra
 * with OkHttp and reports a page load through the JavaScript bridge, as a WebView's page would.
 */
public class ExampleActivity extends Activity implements View.OnClickListener {

    private final OkHttpClient client = OkHttpConnectionWrapper.wrap(new OkHttpClient.Builder()).build();
    private WebviewInterface bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        IMQAMpmAgent.getInstance().startRender(this, "onCreate");
        super.onCreate(savedInstanceState);
        Button button = new Button(this);
        button.setId(android.R.id.button1);
        button.setText("Load");
        button.setOnClickListener(IMQAOnClickListener.newInstance(this, 37));
        setContentView(button);
        // A WebView on this screen would get it through addJavascriptInterface.
        bridge = new WebviewInterface();
        IMQAMpmAgent.getInstance().endRender(this, "onCreate");
    }

    @Override
    protected void onResume() {
        IMQAMpmAgent.getInstance().startRender(this, "onResume");
        super.onResume();
        IMQAMpmAgent.getInstance().endRender(this, "onResume");
    }

    @Override
    public void onClick(View view) {
        String url = getIntent().getStringExtra("url");
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }
        });
        bridge.send("{\"url\":\"" + url + "\",\"load_time\":120}");
    }
}
