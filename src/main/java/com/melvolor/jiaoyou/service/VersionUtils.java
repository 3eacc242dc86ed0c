/*
 * Returns the Android release string of the device, not the app's version.
 */
package com.melvolor.jiaoyou.service;

import android.os.Build;

public class VersionUtils {

    public static String getVersion() {
        return Build.VERSION.RELEASE;
    }
}
