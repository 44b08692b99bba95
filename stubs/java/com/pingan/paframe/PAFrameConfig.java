package com.pingan.paframe;

import android.content.Context;

/**
 * Stand-in for the PAFrame library's setup (no public artifact): keeps the application context
 * the frame's requests run in.
 */
public class PAFrameConfig {
    public static Context appContext;

    public static void config(Context context) {
        appContext = context.getApplicationContext();
    }
}
