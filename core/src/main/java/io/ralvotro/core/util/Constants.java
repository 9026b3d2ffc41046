/*
 * Defines shared string constants: the library version, preference key names, collector URLs, a
 * dump file name header and an IMQA key placeholder. As static final String literals they are
 * compile-time constants inlined into callers, so changing a value needs those callers recompiled.
 */
package io.ralvotro.core.util;

public class Constants {

    // Version
    public final static String IMQA_MPM_VERSION = "1.2.4";

    // Preference
    public final static String PREF_PROJECT_KEY = "imqa_projectKey";
    public final static String PREF_USER_ID = "imqa_user_id";
    public final static String PREF_USER_NAME = "imqa_user_name";
    public final static String PREF_USER_EMAIL = "imqa_user_email";
    public final static String PREF_UUID = "imqa_uuid";
    public final static String PREF_NETWORK_PARAMS = "imqa_net_params";
    @Deprecated
    public final static String PREF_DUMP_TERM = "imqa_dump_term";
    public final static String PREF_SERVER_URL = "imqa_server_url";

    // Server Url
    public final static String SERVER_URL = "http://collector.mpm.example/api/upload";
    public final static String FILE_NAME_HEADER = "imqa-mpm-dump";
    public final static String CRASH_SERVER_URL = "http://collector.mpm.example";

    // imqa key
    public final static String IMQA_KEY = "YOUR_IMQA_KEY";
}
