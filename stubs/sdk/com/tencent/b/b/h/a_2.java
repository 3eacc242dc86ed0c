/*
 * Stand-in for the WeChat SDK's API object (sign-in and pay are not rebuilt here).
 * Requests go to the WeChat app (package com.tencent.mm) as an Intent carrying the request's
 * fields; a result reaches the app only through an Intent that WeChat (or a test or a run
 * playing its part) starts WXEntryActivity / WXPayEntryActivity with, holding the extras below.
 */
package com.tencent.b.b.h;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.lang.reflect.Field;

public class a_2 {

    public static final String WECHAT_PACKAGE = "com.tencent.mm";
    /** 0 a request from WeChat, else the response type: 1 login, 2 share, 5 pay. */
    public static final String EXTRA_TYPE = "wx_type";
    public static final String EXTRA_ERR_CODE = "wx_errcode";
    public static final String EXTRA_OPEN_ID = "wx_openid";
    public static final String EXTRA_CODE = "wx_code";
    public static final String EXTRA_TRANSACTION = "wx_transaction";

    private final Context context;
    private String appId;

    a_2(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    /** Registers the app id. */
    public boolean a(String appId) {
        this.appId = appId;
        return true;
    }

    /** Whether the WeChat app is installed. */
    public boolean a() {
        try {
            context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Sends a request to the WeChat app. */
    public boolean a(com.tencent.b.b.d.a_2 req) {
        if (!a()) {
            return false;
        }
        Intent intent = new Intent(WECHAT_PACKAGE + ".REQUEST").setPackage(WECHAT_PACKAGE)
                .putExtra("appid", appId).putExtra("request", req.getClass().getName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            for (Field field : req.getClass().getFields()) {
                intent.putExtra(field.getName(), (String) field.get(req));
            }
        } catch (IllegalAccessException e) {
            return false;
        }
        context.startActivity(intent);
        return true;
    }

    /** Reads what WeChat started the activity with and hands it to the handler. */
    public boolean a(Intent intent, b handler) {
        if (intent == null || !intent.hasExtra(EXTRA_TYPE)) {
            return false;
        }
        int type = intent.getIntExtra(EXTRA_TYPE, 0);
        if (type == 0) {
            com.tencent.b.b.d.a_2 req = new com.tencent.b.b.d.a_2();
            req.a = intent.getStringExtra(EXTRA_TRANSACTION);
            req.b_3 = intent.getStringExtra(EXTRA_OPEN_ID);
            handler.onReq(req);
            return true;
        }
        com.tencent.b.b.d.b resp;
        if (type == 1) {
            com.tencent.b.b.f.c.b login = new com.tencent.b.b.f.c.b();
            login.e = intent.getStringExtra(EXTRA_CODE);
            resp = login;
        } else {
            resp = new com.tencent.b.b.d.b(type);
        }
        resp.a = intent.getIntExtra(EXTRA_ERR_CODE, 0);
        resp.d = intent.getStringExtra(EXTRA_OPEN_ID);
        handler.onResp(resp);
        return true;
    }
}
