package io.ralvotro.core.dump;

import java.util.HashMap;

/**
 * ResourceParser class
 * Convert HashMap<String,String> to String
 */
public class ResourceParser {
    /**
     * Returns an empty string for any input, including null.
     */
    public String Parser(HashMap<String,String> jsonResource) {
        return "";
    }
}
