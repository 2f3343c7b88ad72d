package com.dordatra.ants.in.phone.prank.classes;

import android.content.Context;

/**
 * Boolean settings kept in the app's SharedPreferences, shared by the settings screen and the
 * floating service.
 */
public class Utils {

    /**
     * commit() writes to disk before returning, unlike apply(), and its boolean success result is
     * ignored.
     */
    public static void setPreference(Context context, String key, boolean value) {
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
    }

    public static boolean getPreference(Context context, String key, boolean defaultValue) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getBoolean(key, defaultValue);
    }
}
