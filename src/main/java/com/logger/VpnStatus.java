package com.logger;

import android.content.Context;
import android.util.Log;

/**
 * States and log lines of the VPN, written to android.util.Log.
 */
public class VpnStatus {
    private static final String TAG = "VpnStatus";
    // turns resource ids into text
    private static Context context;

    public static void setContext(Context context) {
        VpnStatus.context = context;
    }

    public static void updateStateString(String state, String message) {
        Log.i(TAG, state + ": " + message);
    }

    public static void logInfo(String message) {
        Log.i(TAG, message);
    }

    public static void logInfo(int resId) {
        logInfo(context.getString(resId));
    }

    public static void logError(String message) {
        Log.e(TAG, message);
    }
}
