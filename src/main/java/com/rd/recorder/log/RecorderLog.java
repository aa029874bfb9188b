/*
 * Writes each message to the Android log at info level under one fixed tag.
 */
package com.rd.recorder.log;

import android.util.Log;

/**
 * The recorder's log line.
 */
public class RecorderLog {

    private final static String TAG = "RecorderLog";

    public static void writeLog(String log) {
        Log.i(TAG, log);
    }
}
