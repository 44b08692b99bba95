package com.pingan.paframe.util.log;

import android.util.Log;

/**
 * Stand-in for the PAFrame library's log (no public artifact): hands on to android.util.Log.
 */
public class PALog {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
