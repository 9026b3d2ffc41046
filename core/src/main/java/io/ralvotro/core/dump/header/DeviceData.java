/*
 * Gathers facts about the host app and device for dumps: build constants from Build, package
 * details from PackageManager, stored identifiers from the private "pref" SharedPreferences, and
 * live state from the telephony, connectivity, location, window, storage and battery services.
 * Every Context-based method fetches the context again through
 * IMQAMpmAgent.getInstance().getContext(), so the agent must hold a context before these methods
 * are called. The class itself keeps no mutable state. getDumpData puts several of the same values
 * into one JSON header, while the separate getters serve callers that need a single value. Many
 * lookups that can fail return a default such as "", "unknown", null, -1 or false instead of
 * throwing.
 */
package io.ralvotro.core.dump.header;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import io.ralvotro.mpm.IMQAMpmAgent;
import io.ralvotro.core.ProcessManager;
import io.ralvotro.core.dump.DumpData;
import io.ralvotro.core.util.LogOption;
import io.ralvotro.core.util.Logger;

import java.io.File;
import java.lang.reflect.Field;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceData implements DumpData {

    /**
     * Log tag used by printDeviceInfo for every build property line.
     */
    private static final String TAG = "DeviceInfo";

    /**
     * Sentinel returned by getAvailableExternalMemorySize when external storage is not mounted
     * read-write.
     */
    static final int ERROR = -1;

    /**
     * Writes fifteen Build properties to the log under the system-service log type, one line each
     * in the form NAME = value; it reads no context and returns nothing.
     */
    public static void printDeviceInfo() {
        Logger.i(LogOption.Type.SYSTEM_SERVICE, TAG, "BOARD = " + Build.BOARD);
        Logger.i(LogOption.Type.SYSTEM_SERVICE, TAG, "BRAND = " + Build.BRAND);
        Logger.i(LogOption.Type.SYSTEM_SERVICE, TAG, "CPU_ABI = " + Build.CPU_ABI);
        Logger.i(LogOption.Type.SYSTEM_SERVICE, TAG, "DEVICE = " + Build.DEVICE);
        Logger.i(LogOption.Type.SYSTEM_SERVICE, TAG, "DISPLAY = " + Build.DISPLAY);
        Logger.i(LogOption.Type.SYSTEM_SERVICE, TAG, "FINGERPRINT = " + Build.FINGERPRINT);
        Logger.i(LogOption.Type.SYSTEM_SERVICE, TAG, "HOST = " + Build.HOST);
        Logger.i(LogOption.Type.SYSTEM_SERVICE, TAG, "ID = " + Build.ID);
        Logger.i(LogOption.Type.SYSTEM_SERVICE, TAG, "MANUFACTURER = " + Build.MANUFACTURER);
        Logger.i(LogOption.Type.SYSTEM_SERVICE, TAG, "MODEL = " + Build.MODEL);
        Logger.i(LogOption.Type.SYSTEM_SERVICE, TAG, "PRODUCT = " + Build.PRODUCT);
        Logger.i(LogOption.Type.SYSTEM_SERVICE, TAG, "TAGS = " + Build.TAGS);
        Logger.i(LogOption.Type.SYSTEM_SERVICE, TAG, "TYPE = " + Build.TYPE);
        Logger.i(LogOption.Type.SYSTEM_SERVICE, TAG, "USER = " + Build.USER);
        Logger.i(LogOption.Type.SYSTEM_SERVICE, TAG, "VERSION.RELEASE = " + Build.VERSION.RELEASE);
    }

    /**
     * Builds the dump header in one pass. The top level holds launch_time (current epoch millis),
     * dump_interval, package_name, process_name, project_key and a custom_user_id object, plus a
     * device_info object and an empty data array for the caller to fill.
     */
    @Override
    @Deprecated
    public JSONObject getDumpData() {
        JSONObject dumpData = new JSONObject();
        JSONObject deviceInfo = new JSONObject();
        JSONArray dumpContents = new JSONArray();
        String version = "";

        // The version is looked up in its own try first, so a missing package only leaves app as
        // "" instead of stopping the JSON build.
        try {
            PackageInfo packageInfo = IMQAMpmAgent.getInstance().getContext().getPackageManager().getPackageInfo(IMQAMpmAgent.getInstance().getContext().getPackageName(), 0);
            version = packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        try {

            SharedPreferences pref = IMQAMpmAgent.getInstance().getContext().getSharedPreferences("pref", Activity.MODE_PRIVATE);
            dumpData.put("launch_time", System.currentTimeMillis());
            // dump_interval falls back to 1000 when dump_term was never stored; every string key
            // read below falls back to "".
            dumpData.put("dump_interval", pref.getInt("dump_term", 1000));
            dumpData.put("package_name", IMQAMpmAgent.getInstance().getContext().getPackageName());
            dumpData.put("process_name", ProcessManager.getInstance().getProcessName());
            dumpData.put("project_key", pref.getString("imqa_projectKey", ""));

            JSONObject userData = new JSONObject();
            userData.put("id", pref.getString("imqa_user_id", ""));
            userData.put("name", pref.getString("imqa_user_name", ""));
            userData.put("email", pref.getString("imqa_user_email", ""));
            dumpData.put("custom_user_id", userData);

            deviceInfo.put("os", Build.VERSION.RELEASE);
            deviceInfo.put("app", version);
            deviceInfo.put("device", Build.MODEL);
            deviceInfo.put("brand", Build.BRAND);
            // uuid is read from stored preferences, so it stays "" until imqa_uuid has been
            // written.
            deviceInfo.put("uuid", pref.getString("imqa_uuid", ""));

            dumpData.put("device_info", deviceInfo);
            dumpData.put("data", dumpContents);


        } catch (JSONException e) {
            // A JSONException stops filling at the failing put, so the returned object may hold
            // only the keys added before it.
            e.printStackTrace();
        }

        return dumpData;
    }


    public String getProcessName() {

        // Uses the same ProcessManager singleton source as the process_name entry in getDumpData.
        return ProcessManager.getInstance().getProcessName();
    }

    public String getPackageName() {
        return IMQAMpmAgent.getInstance().getContext().getPackageName();
    }


    /**
     * Same lookup as in getDumpData; it returns "" rather than null when the package cannot be
     * found, unlike getVersionName.
     */
    public String getAppVersion() {
        String version = "";
        try {
            PackageInfo packageInfo = IMQAMpmAgent.getInstance().getContext().getPackageManager().getPackageInfo(IMQAMpmAgent.getInstance().getContext().getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * This and the project key and custom user getters re-read the private "pref" preferences on
     * each call and return "" when the key is absent.
     */
    public String getDevicesUUID() {
        SharedPreferences pref = IMQAMpmAgent.getInstance().getContext().getSharedPreferences("pref", Activity.MODE_PRIVATE);
        return pref.getString("imqa_uuid", "");
    }

    public String getProjectKey() {
        SharedPreferences pref = IMQAMpmAgent.getInstance().getContext().getSharedPreferences("pref", Activity.MODE_PRIVATE);
        return pref.getString("imqa_projectKey", "");
    }

    public String getDeviceOs() {
        return Build.VERSION.RELEASE;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getDeviceBrand() {
        return Build.BRAND;
    }

    public String getKernelVersion() {
        // On Android the JVM os.version property reports the kernel release string.
        return System.getProperty("os.version");
    }


    public String getLocale() {
        // Returns the name of the configuration locale's language, rendered in the default locale,
        // for example "English" for an English locale on an English device.
        return IMQAMpmAgent.getInstance().getContext().getResources().getConfiguration().locale.getDisplayLanguage();
    }

    /**
     * Prefers the SIM operator name, falls back to the registered network operator name, and
     * returns "unknown" when both are null or empty.
     */
    public String getCarrierName() {
        try {
            TelephonyManager manager = (TelephonyManager) IMQAMpmAgent.getInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE);
            String name = manager.getSimOperatorName();
            if (name != null && !"".equals(name)) {
                return name;
            }
            name = manager.getNetworkOperatorName();
            if (name != null && !"".equals(name)) {
                return name;
            }
            return "unknown";
        } catch (Exception e) {
            // Any failure, including a missing telephony service, is reported as "unknown" as
            // well.
            return "unknown";
        }
    }

    public String getCustumUserId() {
        SharedPreferences pref = IMQAMpmAgent.getInstance().getContext().getSharedPreferences("pref", Activity.MODE_PRIVATE);
        return pref.getString("imqa_user_id", "");
    }

    public String getCustumUserName() {
        SharedPreferences pref = IMQAMpmAgent.getInstance().getContext().getSharedPreferences("pref", Activity.MODE_PRIVATE);
        return pref.getString("imqa_user_name", "");
    }

    public String getCustumUserEmail() {
        SharedPreferences pref = IMQAMpmAgent.getInstance().getContext().getSharedPreferences("pref", Activity.MODE_PRIVATE);
        return pref.getString("imqa_user_email", "");
    }


    /**
     * Cuts the package name at the first segment that is the flavor. For example,
     * "com.example.app.dev" with flavor "dev" gives "com.example.app".
     */
    private String getPackageNameWithoutFlavor() {
        String packageName = "";
        // The quoted flavor segment must be followed by a dot or the end of the name, so
        // "com.example.devtools" is not cut for flavor "dev". When there is no match, split
        // returns the whole name as its single element.
        String[] packageNames = IMQAMpmAgent.getInstance().getContext().getPackageName().split(Pattern.quote("." + IMQAMpmAgent.getInstance().getFlavor()) + "(?=\\.|$)");
        // An empty array arises only when every piece is an empty string; in that case the full
        // package name is used.
        if (packageNames.length > 0) {
            packageName = packageNames[0];
        } else {
            packageName = IMQAMpmAgent.getInstance().getContext().getPackageName();
        }

        return packageName;
    }

    /**
     * Reads the static BUILD_TYPE string from the BuildConfig class under the flavor-free package
     * via reflection. It returns null when the class or the field is missing or cannot be
     * accessed.
     */
    public String getBuildType() {
        try {
            Class<?> clazz = Class.forName(getPackageNameWithoutFlavor() + ".BuildConfig");
            Field field = clazz.getField("BUILD_TYPE");
            // The null receiver works because the field is read as a static member.
            return (String) field.get(null);
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException | ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Follows the same reflective path as getBuildType but reads APPLICATION_ID.
     */
    public String getApplicationId() {
        try {
            Class<?> clazz = Class.forName(getPackageNameWithoutFlavor() + ".BuildConfig");
            Field field = clazz.getField("APPLICATION_ID");
            return (String) field.get(null);
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException | ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Converts the integer versionCode to decimal text, so 42 becomes "42"; it returns null when
     * the package is not found.
     */
    public String getVersionCode() {
        try {
            PackageInfo pi = IMQAMpmAgent.getInstance().getContext().getPackageManager().getPackageInfo(IMQAMpmAgent.getInstance().getContext().getPackageName(), 0);
            return pi.versionCode+"";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Returns null, not "", when the package lookup fails.
     */
    public String getVersionName() {
        try {
            PackageInfo pi = IMQAMpmAgent.getInstance().getContext().getPackageManager().getPackageInfo(IMQAMpmAgent.getInstance().getContext().getPackageName(), 0);
            return pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }

    public String getArchitecture() {
        return Build.CPU_ABI;
    }

    public String getArchitecture2() {
        return Build.CPU_ABI2;
    }

    /**
     * Fills a fresh DisplayMetrics from the default display and returns the horizontal physical
     * pixels per inch; getYDPI does the same for the vertical axis.
     */
    public float getXDPI(){
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) IMQAMpmAgent.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        return metrics.xdpi;
    }

    public float getYDPI(){
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) IMQAMpmAgent.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        return metrics.ydpi;
    }


    /**
     * Returns the default display's rotation constant, one of the Surface.ROTATION_ values 0 to 3
     * for 0, 90, 180 or 270 degrees.
     */
    public int getOrientation() {
        return ((WindowManager) IMQAMpmAgent.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
    }

    /**
     * Reports true as soon as a file named su exists in any listed directory, for example
     * /system/xbin/su. It checks only that the file exists, not that it can run.
     */
    public boolean isRooted(){
        boolean isRooted = false;
        String[] rootPaths = { "/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/", "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/"};

        for(String path :rootPaths){
            String filepath = path + "su";
            File file= new File(filepath);
            if(file.exists()){
                isRooted = true;
                break;
            }
        }

        return isRooted;
    }

    /**
     * True only when ACCESS_FINE_LOCATION is granted to this package and the GPS provider is
     * enabled. Without the permission it returns false and never touches LocationManager.
     */
    public boolean getGps() {
        PackageManager pm = IMQAMpmAgent.getInstance().getContext().getPackageManager();
        int hasPerm = pm.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, IMQAMpmAgent.getInstance().getContext().getPackageName());
        if (hasPerm == PackageManager.PERMISSION_GRANTED) {
            LocationManager lm = (LocationManager) IMQAMpmAgent.getInstance().getContext().getSystemService(Context.LOCATION_SERVICE);
            boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!gps_enabled) return false;
            else
                return true;
        }
        return false;
    }

    /**
     * Both network getters delegate to getNetwork with the matching ConnectivityManager type
     * constant.
     */
    public boolean getWiFiNetwork() {
        return getNetwork(ConnectivityManager.TYPE_WIFI);
    }

    public boolean getMobileNetwork() {
        return getNetwork(ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * Returns false unless ACCESS_NETWORK_STATE is granted, and any exception thrown while
     * querying also yields false.
     */
    private boolean getNetwork(int networkType) {
        boolean use = false;
        try{
            PackageManager pm = IMQAMpmAgent.getInstance().getContext().getPackageManager();
            int checkPermStatus = pm.checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, IMQAMpmAgent.getInstance().getContext().getPackageName());
            if (checkPermStatus == PackageManager.PERMISSION_GRANTED) {
                NetworkInfo netInfo;
                ConnectivityManager cm = (ConnectivityManager) IMQAMpmAgent.getInstance().getContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                // Before Android M the type-based lookup yields one NetworkInfo directly; from M
                // on, the code scans every network instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    netInfo = cm.getNetworkInfo(networkType);
                    use = netInfo.isConnected();
                } else {
                    Network[] allNet = cm.getAllNetworks();
                    for (int i = 0; i < allNet.length; i++) {
                        netInfo = cm.getNetworkInfo(allNet[i]);
                        if (netInfo != null && netInfo.getType() == networkType) {
                            // The result is OR-accumulated, so one connected network of the
                            // requested type is enough. With one disconnected and one connected
                            // Wi-Fi network, the result is true.
                            use |= netInfo.isConnected();
                        }
                    }
                }
        }}catch (Exception e){
            e.printStackTrace();
        }
        return use;
    }

    /**
     * Width of the default display in pixels. Below HONEYCOMB_MR2 the older getWidth is used;
     * otherwise getSize fills a Point. getHeightScreenSize mirrors this for y.
     */
    public int getWidthScreenSize() {
        Display display = ((WindowManager) IMQAMpmAgent.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            return display.getWidth();
        } else {
            Point size = new Point();
            display.getSize(size);
            return size.x;
        }
    }

    public int getHeightScreenSize() {
        Display display = ((WindowManager) IMQAMpmAgent.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            return display.getHeight();
        } else {
            Point size = new Point();
            display.getSize(size);
            return size.y;
        }
    }


    /**
     * True only for MEDIA_MOUNTED; a read-only mount counts as unavailable, the same as every
     * other state.
     */
    public boolean isExternalMemoryAvailable() {
        boolean exist = false;

        String extStorageState = Environment.getExternalStorageState();

        if (extStorageState.equals(Environment.MEDIA_MOUNTED)) {
            exist = true;
            // Check for read + write access
        } else if (extStorageState.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            exist = false;
            // Check for read access only
        } else {

            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            exist = false;
        }
        return exist;
    }

    /**
     * Free bytes on primary external storage, computed as availableBlocks * blockSize. For
     * example, 1000 blocks of 4096 bytes gives 4096000. It returns ERROR when storage is not
     * mounted read-write.
     */
    public long getAvailableExternalMemorySize() {
        long ret = ERROR;
        if (isExternalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize, availableBlocks;
            // Before JELLY_BEAN_MR2 only the int getters exist; their values are widened to long
            // before the multiplication.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                blockSize = stat.getBlockSize();
                availableBlocks = stat.getAvailableBlocks();
            } else {
                blockSize = stat.getBlockSizeLong();
                availableBlocks = stat.getAvailableBlocksLong();
            }
            return availableBlocks * blockSize;
        } else { // return error
            return ret;
        }
    }

    public int getBatteryLevel() {
        // Passing a null receiver returns the current sticky battery broadcast without registering
        // anything. The raw level is returned unscaled, and it is -1 when the extra is absent.
        Intent bat = IMQAMpmAgent.getInstance().getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return bat.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    }

    /**
     * Battery charge in percent, level / scale * 100 from the last sticky battery broadcast.
     * Returns -1 when there is no such broadcast or it carries no usable level.
     */
    public float getBatteryPercent() {
        Intent bat = IMQAMpmAgent.getInstance().getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (bat == null) {
            return -1;
        }
        int level = bat.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = bat.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) {
            return -1;
        }
        // Float division keeps the fraction: level 45 with scale 50 gives 45 / 50.0 * 100 = 90.0.
        return level / (float) scale * 100;
    }

    public String getManufacturer() {
        return Build.MANUFACTURER;
    }
}
