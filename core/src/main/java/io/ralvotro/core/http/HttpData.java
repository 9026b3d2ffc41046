package io.ralvotro.core.http;

/**
 * One HTTP exchange as seen by an interceptor: where it went, how it was asked, how it was
 * answered and when. Times are wall-clock milliseconds, 0 until set; the port is -1 until set.
 */
public class HttpData {
    private String hostName;
    private String pathName;
    private String method;
    private String protocol;
    private int port = -1;
    private String status;
    private String params;
    private long startTime;
    private long endTime;
    private AddonData addonData;

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getHostName() {
        return hostName;
    }

    public void setPathName(String pathName) {
        this.pathName = pathName;
    }

    public String getPathName() {
        return pathName;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getMethod() {
        return method;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public String getParams() {
        return params;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setAddonData(AddonData addonData) {
        this.addonData = addonData;
    }

    public AddonData getAddonData() {
        return addonData;
    }

    /**
     * True when the host, method, status and both times are set, which is what a record needs.
     */
    public boolean isComplete() {
        return hostName != null && method != null && status != null && startTime != 0 && endTime != 0;
    }

    @Override
    public String toString() {
        return method + " " + protocol + "://" + hostName + ":" + port + pathName
                + (params != null ? "?" + params : "") + " " + status + " " + (endTime - startTime) + "ms";
    }
}
