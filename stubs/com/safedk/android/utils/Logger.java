package com.safedk.android.utils;

import android.util.Log;

/**
 * Stand-in for the ad-SDK monitor's logger, which is not part of this build: it logs the line.
 */
public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
