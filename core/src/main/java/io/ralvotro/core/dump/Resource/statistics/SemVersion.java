/*
 * Parses a dotted version string into integer major and minor numbers plus a textual patch part,
 * which the getters expose.
 */
package io.ralvotro.core.dump.Resource.statistics;

public class SemVersion {

    int major;
    int minor;
    String patch;

    public SemVersion(String version) {
        // Fewer than three dot-separated parts throws ArrayIndexOutOfBoundsException, and anything
        // after the third part is dropped; "1.2.3-beta" yields 1, 2, "3-beta".
        String[] tempVersion = version.split("\\.");
        major = Integer.valueOf(tempVersion[0]);
        minor = Integer.valueOf(tempVersion[1]);
        patch = tempVersion[2];
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public String getPatch() {
        return patch;
    }
}
