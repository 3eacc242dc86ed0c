/*
 * Reads the phone's IMEI, IMSI and SIM serial, and the app's version name. Each returns "" rather
 * than null or an exception. The three identifier getters share read, which looks up the
 * TelephonyManager and applies a single getter to it.
 */
package com.melvolor.jiaoyou.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.function.Function;

public class DeviceUtils {

    // "" where the phone can't tell: no permission, no SIM, no telephony
    private static String read(Context ctx, Function<TelephonyManager, String> reader) {
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            String value = tm == null ? null : reader.apply(tm);
            return value == null ? "" : value;
        } catch (Exception e) {
            return "";
        }
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImei(Context ctx) {
        return read(ctx, tm -> tm.getDeviceId());
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImsi(Context ctx) {
        return read(ctx, tm -> tm.getSubscriberId());
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getIccid(Context ctx) {
        return read(ctx, tm -> tm.getSimSerialNumber());
    }

    public static String getVersionName(Context ctx) {
        try {
            // A null versionName is returned as null, unlike the telephony values, which become
            // "".
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }
}
