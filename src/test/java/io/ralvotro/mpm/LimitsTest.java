/*
 * Checks that any one collection limit that excludes this device keeps the agent from starting.
 * The app starts with an end date a minute in the past. The test then retries with an OS allow
 * list that lacks the current level, then a prohibit list that holds it. Next come an app version
 * other than 1.2.3, and a Wi-Fi list while the test sets no Wi-Fi connection. After each attempt
 * it checks that the agent is off.
 */
package io.ralvotro.mpm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Build;

import io.ralvotro.core.CoreContext;
import io.ralvotro.core.IMQAOption;
import io.ralvotro.core.config.OSProhibitVersionLimitList;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = LimitsTest.App.class)
public class LimitsTest {

    /**
     * An app of version 1.2.3 whose collection period is over.
     */
    public static class App extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            TestHost.actAsDevice(this);
            shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).versionName = "1.2.3";
            IMQAOption option = TestHost.option();
            // The end date is one minute before now, so the collection period is already over at
            // start.
            option.setEndDate(new Date(System.currentTimeMillis() - 60000));
            IMQAMpmAgent.getInstance().setOption(option).setContext("test-project-key", this, false, false, "");
        }
    }

    @Test
    public void eachLimitSwitchesCollectionOffBeforeAnythingStarts() throws Exception {
        assertOff(IMQAMpmAgent.getInstance().getOption());

        // A rejected start leaves the agent stopped, so the app may try again with other limits.
        IMQAOption osAllowed = TestHost.option();
        // Only the level below the current one is allowed.
        osAllowed.setOSVersionLimitList(List.of(Build.VERSION.SDK_INT - 1));
        assertStartsOff(osAllowed);

        IMQAOption osProhibited = TestHost.option();
        OSProhibitVersionLimitList prohibited = new OSProhibitVersionLimitList();
        prohibited.add(Build.VERSION.SDK_INT);
        osProhibited.setOSProhibitVersionLimitList(prohibited);
        assertStartsOff(osProhibited);

        IMQAOption appVersions = TestHost.option();
        appVersions.setAppVersionLimitList(List.of("0.0.1"));
        assertStartsOff(appVersions);

        IMQAOption wifi = TestHost.option();
        wifi.setWifiLimitList(List.of("office"));
        assertStartsOff(wifi);
    }

    private static void assertStartsOff(IMQAOption option) {
        // setOption replaces the option set in App.onCreate before init runs the start checks
        // again.
        IMQAMpmAgent.getInstance().setOption(option).init();
        assertOff(option);
    }

    private static void assertOff(IMQAOption option) {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(IMQAMpmAgent.isRunning());
        // After a rejected start, getBuildType is true, the opposite of LimitsPassTest.
        assertTrue(option.getBuildType());
        assertFalse(CoreContext.getInstance().isInit());
        // No dump folder means nothing was written before the limit stopped the start.
        assertFalse(new File(app.getFilesDir(), "imqa_dump").exists());
    }
}
