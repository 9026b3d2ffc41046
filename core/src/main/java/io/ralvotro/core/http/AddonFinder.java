package io.ralvotro.core.http;

/**
 * Names the headers of the HTTP addon: the request header that carries the current screen to the
 * app's server and the response header whose value comes back as AddonData.
 */
public class AddonFinder {
    private static final String REQUEST_KEY = "X-IMQA-ADDON-REQ";
    // Upper case, because callers compare upper-cased header names with it.
    private static final String RESPONSE_KEY = "X-IMQA-ADDON-RES";

    public static String getRequestKey() {
        return REQUEST_KEY;
    }

    public static String getResponseKey() {
        return RESPONSE_KEY;
    }

    public static AddonData getAddon() {
        return new AddonData();
    }
}
