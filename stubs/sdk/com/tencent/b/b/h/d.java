/*
 * Stand-in for the WeChat SDK's API factory (sign-in and pay are not rebuilt here).
 * It makes the API object for an app id; nothing is paid or logged in by this code.
 */
package com.tencent.b.b.h;

import android.content.Context;

public class d {

    public static a_2 a(Context context, String appId) {
        return new a_2(context, appId);
    }
}
