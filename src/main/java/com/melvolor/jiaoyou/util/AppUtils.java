/*
 * Reads app metadata from the PackageManager and builds a query parameter. getConfigValue gives
 * the manifest meta-data value as a string, or "" when the key is absent or the package lookup
 * fails. encodeParams URL-encodes a JSON string after "&device=", so the result is meant to be
 * appended to a URL that already has a query.
 */
package com.melvolor.jiaoyou.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AppUtils {

    public static String getAppName(Context ctx) {
        return ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString();
    }

    /**
     * @功能 读取 AndroidManifest.xml 中 application 的 meta-data.
     **/
    public static String getConfigValue(Context ctx, String key) {
        try {
            Bundle metaData = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // A key that is present but has no value also falls through to "". Non-string values
            // go through String.valueOf, so an integer 5 comes back as "5".
            if (metaData != null && metaData.get(key) != null) {
                return String.valueOf(metaData.get(key));
            }
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.debug("AppUtils", e.getMessage());
        }
        return "";
    }

    /**
     * @功能 设备信息 JSON 作为一个参数附加到网址.
     **/
    public static String encodeParams(String json) {
        try {
            return "&device=" + URLEncoder.encode(json, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
