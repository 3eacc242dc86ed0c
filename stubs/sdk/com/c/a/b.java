/*
 * Stand-in for the analytics SDK: logs page start/end and session pause/resume.
 */
package com.c.a;

import android.content.Context;
import android.util.Log;

public class b {

    private static final String TAG = "Analytics";

    public static void a(String page) {
        Log.d(TAG, "page start " + page);
    }

    public static void b(String page) {
        Log.d(TAG, "page end " + page);
    }

    public static void a(Context context) {
        Log.d(TAG, "pause " + context.getClass().getSimpleName());
    }

    public static void b(Context context) {
        Log.d(TAG, "resume " + context.getClass().getSimpleName());
    }
}
