/*
 * Holds one process-wide boolean flag, false until set, through static accessors.
 */
package io.ralvotro.mpm.network;

public class NetworkOption {
    private static boolean param = false;

    public static void setParam(boolean _param) {
        param = _param;
    }

    public static boolean getParam() {
        return param;
    }

}
