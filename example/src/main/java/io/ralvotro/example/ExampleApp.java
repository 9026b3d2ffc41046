package io.ralvotro.example;

import android.app.Application;

import io.ralvotro.core.IMQAOption;
import io.ralvotro.mpm.IMQAMpmAgent;

/**
 * The example app's Application: starts the agent with its uploads and crash reports going to the
 * collector at collectorUrl.
 */
public class ExampleApp extends Application {

    /**
     * Where the collector listens: the stub collector on 127.0.0.1 (the runner sets the port it
     * got; 8080 when the stub is started by hand on that port).
     */
    static String collectorUrl = "http://127.0.0.1:8080";

    @Override
    public void onCreate() {
        super.onCreate();
        IMQAOption option = new IMQAOption();
        option.setBuildType(false);
        option.setServerUrl(collectorUrl);
        option.setImqaCrashServer(collectorUrl);
        IMQAMpmAgent.getInstance().setOption(option).setContext("example-project-key", this, false, false, "");
    }
}
