/*
 * Checks that an agent whose every collection limit matches this device starts and collects. The
 * app reports version 1.2.3 and the Wi-Fi SSID "office". Its option allows the current SDK level,
 * prohibits the level below it, allows app version 1.2.3 and that Wi-Fi, sets the end date a day
 * ahead and sets random collection to 100. The test expects the agent to be running, getBuildType
 * to be false and an app_lifecycle record to be written.
 */
package io.ralvotro.mpm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import io.ralvotro.core.IMQAOption;
import io.ralvotro.core.config.OSProhibitVersionLimitList;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
@Config(application = LimitsPassTest.App.class)
public class LimitsPassTest {

    /**
     * An app of version 1.2.3 on the Wi-Fi "office" whose every limit lets this device collect.
     */
    public static class App extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            TestHost.actAsDevice(this);
            // The version name is set on Robolectric's package info, so the app-version limit sees
            // 1.2.3.
            shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).versionName = "1.2.3";
            WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
            shadowOf(wifiInfo).setSSID("office");
            shadowOf((WifiManager) getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);

            IMQAOption option = TestHost.option();
            option.setOSVersionLimitList(List.of(Build.VERSION.SDK_INT));
            OSProhibitVersionLimitList prohibited = new OSProhibitVersionLimitList();
            // The prohibit list holds only the level below the current one, so it is not empty but
            // does not match this device.
            prohibited.add(Build.VERSION.SDK_INT - 1);
            option.setOSProhibitVersionLimitList(prohibited);
            option.setAppVersionLimitList(List.of("1.2.3"));
            // 86,400,000 ms is one day, so the end date lies ahead.
            option.setEndDate(new Date(System.currentTimeMillis() + 86400000L));
            option.setRandomCollect(100);
            option.setWifiLimitList(List.of("office"));
            IMQAMpmAgent.getInstance().setOption(option).setContext("test-project-key", this, false, false, "");
        }
    }

    @Test
    public void limitsThatAllowThisDeviceCollect() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(IMQAMpmAgent.isRunning());
        // A start that passes leaves this false. LimitsTest expects true after a rejected start.
        assertFalse(IMQAMpmAgent.getInstance().getOption().getBuildType());
        assertTrue(TestHost.waitFor(10000, () -> !TestHost.ofType(TestHost.dumpRecords(app), "app_lifecycle").isEmpty()));
    }
}
