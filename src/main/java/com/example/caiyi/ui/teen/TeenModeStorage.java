/*
 * Keeps the teen mode flag and its password in a private SharedPreferences file, read and written
 * through static helpers that all go through the application context. Writes use apply, which
 * saves to disk in the background while later reads in the same process already see the new value.
 */
package com.example.caiyi.ui.teen;

import android.content.Context;
import android.content.SharedPreferences;

public final class TeenModeStorage {
    private static final String PREF = "teen_mode";
    private static final String KEY_OPEN = "teen_mode_open";
    private static final String KEY_PASSWORD = "teen_mode_password";

    private TeenModeStorage() {
    }

    public static boolean isOpen(Context context) {
        return prefs(context).getBoolean(KEY_OPEN, false);
    }

    public static void setOpen(Context context, boolean open) {
        prefs(context).edit().putBoolean(KEY_OPEN, open).apply();
    }

    public static String getPassword(Context context) {
        return prefs(context).getString(KEY_PASSWORD, "");
    }

    public static void setPassword(Context context, String password) {
        prefs(context).edit().putString(KEY_PASSWORD, password == null ? "" : password).apply();
    }

    public static boolean verifyPassword(Context context, String password) {
        // Plain, case-sensitive string equality against the stored value; a null argument never
        // matches.
        return getPassword(context).equals(password);
    }

    private static SharedPreferences prefs(Context context) {
        // Using the application context makes every caller, whatever activity it is, read and
        // write the same preferences file.
        return context.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }
}
