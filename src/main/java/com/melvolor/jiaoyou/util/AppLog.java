/*
 * Thin wrappers over android.util.Log that pass each message through String.valueOf, so a null
 * message is logged as the text "null".
 */
package com.melvolor.jiaoyou.util;

import android.util.Log;

public class AppLog {

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
