/*
 * Helpers shared by the Robolectric tests here. launch starts one Backend per JVM and runs the
 * app's launcher activity through its whole start. installWeChat lets the WeChat SDK find a signed
 * WeChat app, weChatAnswer builds the Intent that WeChat sends back, and waitFor runs the main
 * looper while other threads finish. PORTAL is the start of every portal page URL, and tests
 * append a do= value such as "index" or "chat&id=88".
 */
package com.melvolor.jiaoyou;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.Backend;

/** Starts the app as Android does, through the manifest's launcher intent, with the backend stand-in running. */
class TestApp {

    static final String PORTAL = "https://portal.example/app/index.php?i=2&c=entry&rid=13&m=jy_ppp&do=";
    static final String WECHAT = "com.tencent.mm";
    /**
     * Static, so the backend started by the first launch serves every later test in the same JVM;
     * nothing here stops it.
     */
    static Backend backend;

    static ActivityController<? extends Activity> launch() throws Exception {
        if (backend == null) {
            backend = Backend.start();
        }
        Context context = RuntimeEnvironment.getApplication();
        // Resolves the launcher from the manifest instead of naming WebViewActivity, so StartTest
        // follows whatever the manifest declares. A null intent here fails on the next line.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, resume and making the activity visible; callers can pause and
        // resume the controller further.
        return Robolectric.buildActivity(launcher, intent).setup();
    }

    static WebViewActivity launchWebView() throws Exception {
        return (WebViewActivity) launch().get();
    }

    /** Installs the WeChat app as the WeChat SDK checks it: its signing certificate (which the SDK holds) and its pay entry. */
    static void installWeChat() throws Exception {
        // Reads the signature string held in the SDK's private static WX_APP_SIGNATURE, so the
        // installed package matches the SDK's own check whatever that value is.
        Field certificate = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        certificate.setAccessible(true);
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = WECHAT;
        wechat.signatures = new Signature[] {new Signature((String) certificate.get(null))};
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = WECHAT;
        wechat.applicationInfo.metaData = new Bundle();
        wechat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", WECHAT + ".Pay");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
    }

    /** The Intent that WeChat answers with, made by the WeChat SDK's own channel: it starts the app's entry activity. */
    static Intent weChatAnswer(Class<? extends Activity> entry, BaseResp resp) {
        Context context = RuntimeEnvironment.getApplication();
        // send starts the target activity with this bundle; Robolectric records the start without
        // running it, and the return pops that record.
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = context.getPackageName();
        args.targetClassName = entry.getName();
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.send(context, args);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Runs the main looper until the condition holds (background threads and the backend answer meanwhile). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 10 s: the first check past the deadline fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        // Idles before every check so posted work runs, then sleeps 20 ms so other threads can
        // progress. A condition that becomes true after 1 s takes about 50 rounds.
        for (shadowOf(Looper.getMainLooper()).idle(); !condition.getAsBoolean(); shadowOf(Looper.getMainLooper()).idle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
