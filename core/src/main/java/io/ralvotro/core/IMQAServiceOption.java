package io.ralvotro.core;

import android.content.Context;
import android.content.SharedPreferences;

import io.ralvotro.core.util.Constants;

import java.util.UUID;

/**
 * Stores in the "pref" SharedPreferences what the dump headers read back: the project key, and a
 * device UUID made once and kept from then on.
 */
public class IMQAServiceOption {

    public static void initOption(Context context, String packageName, IMQAOption option) {
        SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(Constants.PREF_PROJECT_KEY, option.getProjectKey());
        if (pref.getString(Constants.PREF_UUID, "").equals("")) {
            editor.putString(Constants.PREF_UUID, UUID.randomUUID().toString());
        }
        editor.apply();
    }
}
