package io.ralvotro.core.logs;

import android.content.Context;
import android.content.SharedPreferences;

import io.ralvotro.core.CoreContext;
import io.ralvotro.core.util.Constants;

/**
 * Reads the custom user id, name and e-mail that the app stored in the "pref" SharedPreferences.
 * Each is "" when unset.
 */
public class IdentifierCollector {

    public static String getCustomUserId() {
        return getPref(Constants.PREF_USER_ID);
    }

    public static String getCustomUserName() {
        return getPref(Constants.PREF_USER_NAME);
    }

    public static String getCustomUserMail() {
        return getPref(Constants.PREF_USER_EMAIL);
    }

    private static String getPref(String key) {
        SharedPreferences pref = CoreContext.getInstance().getAppContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
        return pref.getString(key, "");
    }
}
