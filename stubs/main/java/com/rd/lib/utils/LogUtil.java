package com.rd.lib.utils;

import android.util.Log;

/**
 * Stand-in for the maker's utility library, which no registry serves: its log calls, through android.util.Log.
 */
public class LogUtil {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
