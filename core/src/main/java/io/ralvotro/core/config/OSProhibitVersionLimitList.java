package io.ralvotro.core.config;

import java.util.ArrayList;

/**
 * SDK levels that must not collect. A level at or below any listed level is prohibited, so 28 in
 * the list stops collection on 28 and every older release.
 */
public class OSProhibitVersionLimitList extends ArrayList<Integer> {

    public boolean checkOSProhibitVersionLimitBelow(int sdk) {
        for (Integer level : this) {
            if (level != null && sdk <= level) {
                return true;
            }
        }
        return false;
    }
}
