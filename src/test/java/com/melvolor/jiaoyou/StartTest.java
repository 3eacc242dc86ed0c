/*
 * Checks that the launcher intent opens WebViewActivity on the portal index, with the title "交友",
 * the toolbar hidden and a JsBridge registered as the page's "Wxpay" object. The prints show the
 * same facts on the console before the assertions check them.
 */
package com.melvolor.jiaoyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The app's start; `mvn test -Dtest=StartTest` is also the README's start command: it prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsTheWebShellOnThePortalIndex() throws Exception {
        // launch returns a controller that has already run setup, so the activity is created,
        // started and resumed before anything is read.
        Activity launched = TestApp.launch().get();
        WebViewActivity activity = (WebViewActivity) launched;
        ShadowWebView web = shadowOf(activity.webView);

        System.out.println("activity: " + launched.getClass().getName());
        System.out.println("title: " + activity.titleView.getText());
        System.out.println("toolbar shown: " + (activity.toolbar.getVisibility() == View.VISIBLE));
        System.out.println("web view URL: " + web.getLastLoadedUrl());
        // getJavascriptInterface gives the object registered under that name, or null if there is
        // none.
        System.out.println("JS interface Wxpay: " + web.getJavascriptInterface("Wxpay"));

        assertEquals("交友", activity.titleView.getText().toString());
        assertEquals(View.GONE, activity.toolbar.getVisibility());
        assertEquals(TestApp.PORTAL + "index", web.getLastLoadedUrl());
        assertTrue(web.getJavascriptInterface("Wxpay") instanceof JsBridge);
    }
}
