package io.ralvotro.core.config;

import android.os.Handler;
import android.os.Message;

import io.ralvotro.core.IMQAOption;
import io.ralvotro.core.dump.DataUploadTask;
import io.ralvotro.core.util.LogOption;
import io.ralvotro.core.util.Logger;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Fetches the project's remote config from the collector server on its own thread. The handler gets
 * what = 1 with a ConfigObject when the server answers 2xx with JSON, and what = 0 on any failure,
 * including the timeout.
 */
public class IMQARemoteOption extends Thread {

    private IMQAOption option;
    private Handler handler;
    private int timeout;

    public IMQARemoteOption(IMQAOption option, Handler handler, int timeout) {
        this.option = option;
        this.handler = handler;
        this.timeout = timeout;
    }

    @Override
    public void run() {
        Message msg = Message.obtain();
        msg.what = 0;
        try {
            String serverUrl = option.getServerUrl();
            if (serverUrl.endsWith("/")) {
                serverUrl = serverUrl.substring(0, serverUrl.length() - 1);
            }
            URL url = new URL(serverUrl + "/api/config?project_key=" + URLEncoder.encode(option.getProjectKey(), "UTF-8"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);

            int status = connection.getResponseCode();
            Logger.d("MPM", LogOption.Type.INIT, "RemoteConfig", "status : " + status);
            if (status >= 200 && status < 300) {
                msg.obj = new ConfigObject(new JSONObject(DataUploadTask.readText(connection.getInputStream())));
                msg.what = 1;
            }
            connection.disconnect();
        } catch (Exception e) {
            Logger.e("MPM", LogOption.Type.INIT, "RemoteConfig", String.valueOf(e));
            msg.obj = null;
            msg.what = 0;
        }
        handler.sendMessage(msg);
    }
}
