/*
 * Holds the agent's settings in one mutable object. It covers flags that turn each kind of
 * tracing, monitoring and resource collection on or off, the upload and crash server addresses,
 * timing and count values, the project key, and lists that limit where collection may run. Every
 * value starts at the default written on its field, and the numeric setters clamp their input into
 * a fixed range instead of rejecting it. Some values have no setter in this class and so keep
 * their declared defaults: the resource collect flags, the monitor interval, the remote timeout,
 * file saving and the dump size. Getters for lists and helper objects return the stored instance
 * itself, so changes made through them change this option.
 */
package io.ralvotro.core;

import io.ralvotro.core.config.OSProhibitVersionLimitList;
import io.ralvotro.core.http.URLBlacklist;
import io.ralvotro.core.util.LogOption;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IMQAOption {
    // enable debug
    private Boolean buildType = true;
    private Boolean printLog = false;
    private LogOption logOption = new LogOption();

    // config request
    private String serverUrl = "http://collector.example/api/upload";
    /**
     * Crash report server, kept apart from serverUrl and changed only through setImqaCrashServer.
     */
    private String imqaCrashServer = "http://collector.example";
    private Boolean uploadByCellular = true;
    private Boolean uploadPeriod = false;
    private Boolean keepFileUploadFail = true;

    @Deprecated
    private Boolean crashCollect = true;

    // config monitor
    private Boolean monitorThread = true;
    private Boolean webViewHttp = false;

    // config collect
    private Boolean networkTracing = true;
    private Boolean networkParams = false;
    private Boolean resourceTracing = true;
    private Boolean lifecycleTracing = true;
    private Boolean eventTracing = true;
    private Boolean fragmentLifecycleTracing = true;

    // key
    private String imqaKey = "YOUR_IMQA_PROJECT_KEY";

    // Config value
    private Integer dumpInterval = 5000;
    /**
     * Starts at 5, which is also the upper bound that setFileInterval enforces.
     */
    private Integer fileInterval = 5;
    private Integer maximumEventCount = 1000;

    private Integer monitorInterval = 1000;
    /**
     * The three collect levels start at 0, below the floors their setters enforce (10, 15 and 50),
     * so 0 is only seen before the matching setter runs.
     */
    private Integer cpuCollectLevel = 0;
    private Integer memoryCollectLevel = 0;
    private Integer fpsCollectLevel = 0;

    /**
     * Null until setRandomCollect is called, so getRandomCollect returns null by default; once
     * set, it lies between 1 and 100.
     */
    private Integer randomCollect;

    // remote config
    private Boolean remoteConfig = false;
    private Integer remoteTimeout = 3000;

    // config trace
    private Boolean socketTracing = false;
    private Boolean httpTracing = true;
    private Boolean behaviorTracing = true;
    private Boolean httpAddon = false;
    private Boolean fileSave = true;
    private Integer dumpSizeMax = 10;

    // config resource collect
    private Boolean stackCollect = true;
    private Boolean appMemoryCollect = true;
    private Boolean osMemoryCollect = true;
    private Boolean appCpuCollect = true;
    private Boolean batteryCollect = true;
    private Boolean osCpuCollect = true;
    private Boolean networkCollect = true;
    private Boolean fpsCollect = true;

    /**
     * Created with a reference to this option while the object is still being built. Fields are
     * initialized in textual order, so the ones declared below this line are not yet set when
     * URLBlacklist's constructor runs.
     */
    private URLBlacklist urlBlacklist = new URLBlacklist(this);

    // config limit: an empty allow list and a null end date limit nothing
    private List<Integer> osVersionLimitList = new ArrayList<>();
    private OSProhibitVersionLimitList osProhibitVersionLimitList = new OSProhibitVersionLimitList();
    private List<String> appVersionLimitList = new ArrayList<>();
    private List<String> wifiLimitList = new ArrayList<>();
    private Date endDate = null;

    //----------------------------------------------------------------------------------------------
    // debug conf
    //----------------------------------------------------------------------------------------------
    public void setBuildType(boolean buildType) {
        this.buildType = buildType;
    }

    /**
     * Only an exact, case-sensitive "debug" turns the flag on: "debug" gives true, while "Debug"
     * or "release" give false. The argument's equals is called, so it must not be null.
     */
    public void setBuildType(String buildType) {
        if (buildType.equals("debug")) {
            this.buildType = true;
        } else {
            this.buildType = false;
        }

    }
    public boolean getBuildType() {
        return this.buildType;
    }

    public void setPrintLog(boolean printLog) {
        this.printLog = printLog;
    }
    public boolean getPrintLog() {
        return this.printLog;
    }

    /**
     * Stores the given instance as is, null included; getLogOption hands back that same object, so
     * edits to it are seen by every reader of this option.
     */
    public void setLogOption(LogOption option) {
        this.logOption = option;
    }

    public LogOption getLogOption() {
        return this.logOption;
    }
    //----------------------------------------------------------------------------------------------
    // request conf
    //----------------------------------------------------------------------------------------------
    public void setServerUrl(String url) {
        this.serverUrl = url;
    }

    public String getServerUrl() {
        return this.serverUrl;
    }

    //----------------------------------------------------------------------------------------------
    // crash report conf
    //----------------------------------------------------------------------------------------------
    public String getImqaCrashServer() {
        return this.imqaCrashServer;
    }

    public void setImqaCrashServer(String serverURL) {
        this.imqaCrashServer = serverURL;
    }

    public Boolean getUploadByCellular() {
        return this.uploadByCellular;
    }

    /**
     * Setters that take a Boolean let null through, and the matching Boolean getters return it
     * unchanged, so readers that unbox the value must check for null.
     */
    public void setUploadByCellular(Boolean cellular) { this.uploadByCellular = cellular; }

    public Boolean getUploadPeriod() {
        return this.uploadPeriod;
    }

    public void setUploadPeriod(Boolean uploadPeriod) {
        this.uploadPeriod = uploadPeriod;
    }

    public Boolean getKeepFileAtUploadFail() {
        return this.keepFileUploadFail;
    }

    public void setKeepFileAtUploadFail(Boolean keepFileUploadFail) {
        this.keepFileUploadFail = keepFileUploadFail;
    }

    @Deprecated
    public void setCrashCollect(boolean crashCollect) {this.crashCollect = crashCollect;}

    @Deprecated
    public boolean getCrashCollect() {return this.crashCollect;}

    //----------------------------------------------------------------------------------------------
    // monitor conf
    //----------------------------------------------------------------------------------------------

    public void setMonitorThread(Boolean monitorThread) {
        this.monitorThread = monitorThread;
    }

    public Boolean getMonitorThread() {
        return this.monitorThread;
    }

    //----------------------------------------------------------------------------------------------
    // collect conf
    //----------------------------------------------------------------------------------------------
    public void setNetworkTracing(boolean networkTracing) {
        this.networkTracing = networkTracing;
    }

    public boolean getNetworkTracing() {
        return this.networkTracing;
    }

    public void setNetworkParams(boolean networkParams) {
        this.networkParams = networkParams;
    }

    public boolean getNetworkParams() {
        return this.networkParams;
    }

    public void setWebViewHttp(boolean webViewHttp) {
        this.webViewHttp = webViewHttp;
    }

    public Boolean getWebViewHttp() {
        return this.webViewHttp;
    }

    public void setResourceTracing(Boolean resourceTracing) {
        this.resourceTracing = resourceTracing;
    }

    public Boolean getResourceTracing() {
        return this.resourceTracing;
    }

    public void setLifecycleTracing(Boolean lifecycleTracing) {
        this.lifecycleTracing = lifecycleTracing;
    }

    public Boolean getLifecycleTracing() {
        return this.lifecycleTracing;
    }

    public void setEventTracing(Boolean eventTracing) {
        this.eventTracing = eventTracing;
    }

    public Boolean getEventTracing() {
        return this.eventTracing;
    }

    public void setFragmentLifecycleTracing(boolean fragmentTracing) {this.fragmentLifecycleTracing = fragmentTracing; }

    public Boolean getFragmentLifecycleTracing() { return this.fragmentLifecycleTracing; }
    //----------------------------------------------------------------------------------------------
    // collect value conf
    //----------------------------------------------------------------------------------------------
    public String getIMQAKey() {
        // Reads the same field as getProjectKey; until setProjectKey runs, it returns the
        // placeholder default.
        return this.imqaKey;
    }
    public Integer getDumpInterval() {return this.dumpInterval; }
    /**
     * Clamps into 1000..60000 ms instead of rejecting: 500 becomes 1000, 90000 becomes 60000, and
     * 5000 is kept.
     */
    public void setDumpInterval(Integer dumpInterval) {
        if(dumpInterval > 60000) dumpInterval = 60000;
        if(dumpInterval < 1000) dumpInterval = 1000;
        this.dumpInterval = dumpInterval;
    }

    public Integer getFileInterval() {
        return this.fileInterval;
    }

    /**
     * Clamps into 1..5: 0 becomes 1, 8 becomes 5, and 3 is kept.
     */
    public void setFileInterval(Integer fileInterval) {
        if(fileInterval > 5) fileInterval = 5;
        if(fileInterval < 1) fileInterval = 1;
        this.fileInterval = fileInterval;
    }

    public Integer getMaximumEventCount() {
        return this.maximumEventCount;
    }

    /**
     * Unlike the interval setters, this stores any value as given, including zero or a negative
     * number.
     */
    public void setMaximumEventCount(Integer maximumEventCount) {
        this.maximumEventCount = maximumEventCount;
    }

    /**
     * No setter exists in this class, so this unboxes the declared 1000.
     */
    public int getMonitorInterval() {return this.monitorInterval; }

    public Integer getCpuCollectLevel() {
        return this.cpuCollectLevel;
    }

    /**
     * Applies only a floor: 3 becomes 10, while 250 is stored as is because there is no upper
     * bound.
     */
    public void setCpuCollectLevel(Integer cpuCollectLevel) {
        if(cpuCollectLevel < 10) cpuCollectLevel = 10;
        this.cpuCollectLevel = cpuCollectLevel;
    }

    public Integer getMemoryCollectLevel() {
        return this.memoryCollectLevel;
    }

    /**
     * Floor of 15 with no ceiling: 10 becomes 15, and 40 stays 40.
     */
    public void setMemoryCollectLevel(Integer memoryCollectLevel) {
        if(memoryCollectLevel < 15) memoryCollectLevel = 15;
        this.memoryCollectLevel = memoryCollectLevel;
    }

    public Integer getFpsCollectLevel() {
        return this.fpsCollectLevel;
    }

    /**
     * Floor of 50 with no ceiling: 30 becomes 50, and 60 stays 60.
     */
    public void setFpsCollectLevel(Integer fpsCollectLevel) {
        if(fpsCollectLevel < 50) fpsCollectLevel = 50;
        this.fpsCollectLevel = fpsCollectLevel;
    }

    public Integer getRandomCollect(){
        return randomCollect;
    }

    /**
     * Takes a primitive int, so null cannot be passed. The value is clamped into 1..100, so 0 or
     * any negative number becomes 1 and 150 becomes 100.
     */
    public void setRandomCollect(int percent){
        if(percent > 100) percent = 100;
        if(percent < 1) percent = 1;
        this.randomCollect = percent;
    }

    //----------------------------------------------------------------------------------------------
    // project key conf
    //----------------------------------------------------------------------------------------------
    /**
     * The project key and the IMQA key are one value, so the crash report sees the key the agent
     * was given.
     */
    public void setProjectKey(String projectKey) {
        this.imqaKey = projectKey;
    }

    public String getProjectKey() {
        return this.imqaKey;
    }

    //----------------------------------------------------------------------------------------------
    // remote config conf
    //----------------------------------------------------------------------------------------------
    public void setRemoteConfig(boolean remoteConfig) {
        this.remoteConfig = remoteConfig;
    }

    public boolean getRemoteConfig() {
        return this.remoteConfig;
    }

    /**
     * Milliseconds the remote config request may take before the local options are used.
     */
    public int getRemoteTimeout() {
        return this.remoteTimeout;
    }

    //----------------------------------------------------------------------------------------------
    // trace conf
    //----------------------------------------------------------------------------------------------
    public void setSocketTracing(boolean socketTracing) {
        this.socketTracing = socketTracing;
    }

    public boolean getSocketTracing() {
        return this.socketTracing;
    }

    public void setHttpTracing(boolean httpTracing) {
        this.httpTracing = httpTracing;
    }

    public boolean getHttpTracing() {
        return this.httpTracing;
    }

    public void setBehaviorTracing(boolean behaviorTracing) {
        this.behaviorTracing = behaviorTracing;
    }

    public boolean getBehaviorTracing() {
        return this.behaviorTracing;
    }

    public void setHttpAddon(boolean httpAddon) {
        this.httpAddon = httpAddon;
    }

    public boolean isHttpAddon() {
        return this.httpAddon;
    }

    /**
     * Returns the instance built during field initialization; there is no setter, so the same
     * object serves for the life of this option.
     */
    public URLBlacklist getURLBlacklist() {
        return this.urlBlacklist;
    }

    /**
     * No setter exists here, so this and the resource collect getters below return their declared
     * defaults.
     */
    public boolean isFileSave() {
        return this.fileSave;
    }

    /**
     * Largest size in MB of one process's dump folder.
     */
    public int getDumpSizeMax() {
        return this.dumpSizeMax;
    }

    //----------------------------------------------------------------------------------------------
    // resource collect conf
    //----------------------------------------------------------------------------------------------
    public boolean isStackCollect() {
        return this.stackCollect;
    }

    public boolean isAppMemoryCollect() {
        return this.appMemoryCollect;
    }

    public boolean isOsMemoryCollect() {
        return this.osMemoryCollect;
    }

    public boolean isAppCpuCollect() {
        return this.appCpuCollect;
    }

    public boolean isBatteryCollect() {
        return this.batteryCollect;
    }

    public boolean isOsCpuCollect() {
        return this.osCpuCollect;
    }

    public boolean isNetworkCollect() {
        return this.networkCollect;
    }

    public boolean isFpsCollect() {
        return this.fpsCollect;
    }

    //----------------------------------------------------------------------------------------------
    // limit conf
    //----------------------------------------------------------------------------------------------
    /**
     * SDK levels that may collect. Empty means every level.
     */
    public void setOSVersionLimitList(List<Integer> osVersionLimitList) {
        // Keeps the caller's list object rather than a copy, so later edits by the caller show up
        // here; passing null replaces the empty default with null.
        this.osVersionLimitList = osVersionLimitList;
    }

    /**
     * Returns the stored list itself, so adding to it changes which SDK levels pass.
     */
    public List<Integer> getOSVersionLimitList() {
        return this.osVersionLimitList;
    }

    /**
     * Replaces the default empty instance; null is stored as given.
     */
    public void setOSProhibitVersionLimitList(OSProhibitVersionLimitList osProhibitVersionLimitList) {
        this.osProhibitVersionLimitList = osProhibitVersionLimitList;
    }

    public OSProhibitVersionLimitList getOSProhibitVersionLimitList() {
        return this.osProhibitVersionLimitList;
    }

    /**
     * App version names that may collect. Empty means every version.
     */
    public void setAppVersionLimitList(List<String> appVersionLimitList) {
        // As with the SDK list, the reference is kept, not copied, and the getter returns that
        // same list.
        this.appVersionLimitList = appVersionLimitList;
    }

    public List<String> getAppVersionLimitList() {
        return this.appVersionLimitList;
    }

    /**
     * Wi-Fi SSIDs that may collect. Empty means any network.
     */
    public void setWifiLimitList(List<String> wifiLimitList) {
        // The list object is kept by reference, so the caller and this option share one list of
        // SSIDs.
        this.wifiLimitList = wifiLimitList;
    }

    public List<String> getWifiLimitList() {
        return this.wifiLimitList;
    }

    /**
     * Date is mutable and is stored by reference, so changing the passed Date later moves the end
     * date too.
     */
    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getEndDate() {
        return this.endDate;
    }

}
