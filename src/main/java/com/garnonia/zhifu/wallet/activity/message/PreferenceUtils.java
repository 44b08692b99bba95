/*
 * Reads and writes SharedPreferences values, reopening the store before every call so it follows
 * the current login. With no logged-in user it uses a default file, otherwise a file named after
 * the sanitized account, so switching users switches files on the next call.
 */
package com.garnonia.zhifu.wallet.activity.message;

import android.content.Context;
import android.content.SharedPreferences;

import com.garnonia.zhifu.wallet.activity.tool.MyApp;

/**
 * Preferences stored per logged-in user.
 * 
 */
public class PreferenceUtils {
    /**
     * Reassigned by openPreferences on every access rather than cached across calls.
     */
    private static SharedPreferences prefs;
    
    public static synchronized void putString(String key, String value) {
        openPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // commit writes synchronously, so the value is stored when the method returns.
        editor.commit();
    }
    
    public static String getString(String key, String defVal) {
        openPreferences();
        return prefs.getString(key, defVal);
    }
    
    public static int getInt(String key, int defVal) {
        openPreferences();
        return prefs.getInt(key, defVal);
    }
    
    public static synchronized void putBoolean(String key, boolean value) {
        openPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }
    
    public static boolean getBoolean(String key, boolean defVal) {
        openPreferences();
        return prefs.getBoolean(key, defVal);
    }
    
    private synchronized static void openPreferences() {
        if (AppState.getInstance().getLoggedInUser() == null) {
            prefs = MyApp.getInstance().getSharedPreferences(
                    "PAMobileWallet", Context.MODE_PRIVATE);
        } else {
            String filename = FileNames.toSafeFileName(AppState.getInstance()
                    .getLoggedInUser().getAccount());
            prefs = MyApp.getInstance().getSharedPreferences(filename,
                    Context.MODE_PRIVATE);
        }
    }
}
