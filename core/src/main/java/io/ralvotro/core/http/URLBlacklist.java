package io.ralvotro.core.http;

import io.ralvotro.core.IMQAOption;

/**
 * Keeps the agent's own traffic out of the HTTP records: a URL is filtered when it points at the
 * collector server or the crash server of the option. The servers are read on every call, so a
 * later change of the option counts.
 */
public class URLBlacklist {
    private final IMQAOption option;

    public URLBlacklist(IMQAOption option) {
        this.option = option;
    }

    /**
     * Takes a full URL or host plus path, with or without a port, e.g. "127.0.0.1:5555/api/upload".
     */
    public boolean isFilteredURL(String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        String target = stripScheme(url);
        return matches(target, option.getServerUrl()) || matches(target, option.getImqaCrashServer());
    }

    /**
     * True when the target starts with the server (scheme and trailing slash dropped) and the
     * server part ends there or at a port, path, query or fragment, so "host:55556" is not taken
     * for "host:5555".
     */
    private static boolean matches(String target, String server) {
        if (server == null) {
            return false;
        }
        String prefix = stripScheme(server);
        if (prefix.endsWith("/")) {
            prefix = prefix.substring(0, prefix.length() - 1);
        }
        if (prefix.isEmpty() || !target.startsWith(prefix)) {
            return false;
        }
        return target.length() == prefix.length() || "/:?#".indexOf(target.charAt(prefix.length())) >= 0;
    }

    private static String stripScheme(String url) {
        int idx = url.indexOf("://");
        return idx < 0 ? url : url.substring(idx + 3);
    }
}
