package com.melvolor.jiaoyou;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.tencent.b.b.h.a_2;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.Backend;

/** Starts the app as Android does, through the manifest's launcher intent, with the backend stand-in running. */
class TestApp {

    static final String PORTAL = "https://portal.example/app/index.php?i=2&c=entry&rid=13&m=jy_ppp&do=";
    static Backend backend;

    static ActivityController<? extends Activity> launch() throws Exception {
        if (backend == null) {
            backend = Backend.start();
        }
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup();
    }

    static WebViewActivity launchWebView() throws Exception {
        return (WebViewActivity) launch().get();
    }

    static void installWeChat() {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = a_2.WECHAT_PACKAGE;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
    }

    /** Runs the main looper until the condition holds (background threads and the backend answer meanwhile). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        for (shadowOf(Looper.getMainLooper()).idle(); !condition.getAsBoolean(); shadowOf(Looper.getMainLooper()).idle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
