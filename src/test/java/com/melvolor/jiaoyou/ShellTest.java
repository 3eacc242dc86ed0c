/*
 * Robolectric tests of the WebView shell. They cover the toolbar buttons and history, the title
 * display, error and SSL handling in the WebViewClient, the rewriting of the index URL, the file
 * chooser round trip and the double press of the back key. Each test launches through TestApp and
 * reads back, from the ShadowWebView, the clients the activity installed. The calls therefore
 * reach the app's own JyWebChromeClient and WebViewClient, not test copies.
 */
package com.melvolor.jiaoyou;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    @Test
    public void toolbarButtonsLoadPagesAndWalkTheHistory() throws Exception {
        WebViewActivity activity = TestApp.launchWebView();
        ShadowWebView web = shadowOf(activity.webView);

        // closeButton loads the baoyue page and moreButton the match page, both through loadUrl,
        // which the shadow records as the last loaded URL.
        activity.closeButton.performClick();
        assertEquals(TestApp.PORTAL + "baoyue", web.getLastLoadedUrl());
        activity.moreButton.performClick();
        assertEquals(TestApp.PORTAL + "match", web.getLastLoadedUrl());
        // Two history entries make going back possible, and after backButton going forward too, so
        // each button calls through exactly once.
        web.pushEntryToHistory(TestApp.PORTAL + "index");
        web.pushEntryToHistory(TestApp.PORTAL + "match");
        activity.backButton.performClick();
        activity.forwardButton.performClick();
        assertEquals(1, web.getGoBackInvocations());
        assertEquals(1, web.getGoForwardInvocations());
    }

    @Test
    public void pageTitleShowsTheToolbarUnlessBlankOrHash() throws Exception {
        WebViewActivity activity = TestApp.launchWebView();
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();

        // An ordinary title shows the toolbar with that text. A title starting with "#" hides the
        // toolbar again.
        chrome.onReceivedTitle(activity.webView, "会员中心");
        assertEquals(View.VISIBLE, activity.toolbar.getVisibility());
        assertEquals("会员中心", activity.titleView.getText().toString());
        chrome.onReceivedTitle(activity.webView, "#chat");
        assertEquals(View.GONE, activity.toolbar.getVisibility());
    }

    @Test
    public void mainFrameErrorsShowTheErrorImageUntilTappedAndSslIsCancelled() throws Exception {
        WebViewActivity activity = TestApp.launchWebView();
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "host lookup"; }
        };

        // A subresource error, not for the main frame, leaves the page visible. Only a main-frame
        // error swaps in errorView with the net_errmesg title.
        client.onReceivedError(activity.webView, request(false), error);
        assertEquals(View.VISIBLE, activity.webView.getVisibility());

        client.onReceivedError(activity.webView, request(true), error);
        assertEquals(View.GONE, activity.webView.getVisibility());
        assertEquals(View.VISIBLE, activity.errorView.getVisibility());
        assertEquals(activity.getString(com.zx.weixin.friend.R.string.net_errmesg), activity.titleView.getText().toString());

        // A tap reloads at once but keeps the error shown. The page returns between 1.4 and 1.6 s
        // later, when webView shows and errorView hides.
        activity.errorView.performClick();
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertEquals(View.GONE, activity.webView.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertEquals(View.GONE, activity.errorView.getVisibility());

        // An HTTP 500 on the main frame shows the same errorView but the server_errmesg title,
        // which tells server errors from network errors.
        client.onReceivedHttpError(activity.webView, request(true), new WebResourceResponse("text/html", "utf-8", 500, "Server Error", null, null));
        assertEquals(View.VISIBLE, activity.errorView.getVisibility());
        assertEquals(activity.getString(com.zx.weixin.friend.R.string.server_errmesg), activity.titleView.getText().toString());

        final boolean[] cancelled = {false};
        // The handler only records cancel. The client is expected to cancel, with the SslError
        // itself passed as null.
        client.onReceivedSslError(activity.webView, new SslErrorHandler() {
            public void cancel() { cancelled[0] = true; }
        }, null);
        assertTrue(cancelled[0]);
    }

    @Test
    public void indexLinksGetDeviceAndLocationParameters() throws Exception {
        WebViewActivity activity = TestApp.launchWebView();
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // Reported to the activity before navigation; the coordinates end the rewritten URL as
        // latitude=31.25 and longitude=121.5.
        Location location = new Location("network");
        location.setLatitude(31.25);
        location.setLongitude(121.5);
        activity.onLocationChanged(location);

        // Other portal pages are left to the WebView (false). The do=index link is intercepted and
        // loaded again with extra parameters.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, TestApp.PORTAL + "match"));
        String index = "https://portal.example/app/index.php?i=2&c=entry&do=index&m=jy_ppp";
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, index));
        String loaded = shadowOf(activity.webView).getLastLoadedUrl();
        // The rewritten URL is the original plus "&imei=" and more device fields, then the
        // coordinates and jychn=official. The middle depends on the device and is not checked.
        assertTrue(loaded, loaded.startsWith(index + "&imei="));
        assertTrue(loaded, loaded.endsWith("&latitude=31.25&longitude=121.5&jychn=official"));
    }

    @Test
    public void fileChooserHandsThePickedFileToThePage() throws Exception {
        WebViewActivity activity = TestApp.launchWebView();
        final Uri[][] received = {null};
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
        };

        // Returns true, starts the chooser for REQUEST_SELECT_FILE and keeps the lambda as
        // uploadMessage until the result comes.
        assertTrue(shadowOf(activity.webView).getWebChromeClient().onShowFileChooser(activity.webView, uris -> received[0] = uris, params));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(WebViewActivity.REQUEST_SELECT_FILE, chooser.requestCode);
        Uri picked = Uri.parse("content://media/external/images/1");
        // the system WebView reads the chooser's result; Robolectric has none, so this plays its part
        Object statics = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {WebViewFactoryProvider.Statics.class},
                (proxy, method, args) -> (int) args[0] == Activity.RESULT_OK ? new Uri[] {((Intent) args[1]).getData()} : null);
        // Every method of this provider returns that Statics, so parsing the chooser result
        // reaches it. finally clears the field so later tests start without it.
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebViewFactoryProvider.class}, (proxy, method, args) -> statics));
        try {
            shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        } finally {
            ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", null);
        }
        // The page's callback receives exactly the picked Uri, and uploadMessage is cleared
        // afterwards.
        assertArrayEquals(new Uri[] {picked}, received[0]);
        assertNull(activity.uploadMessage);
    }

    @Test
    public void backKeyToastsThenGoesHomeOnTheSecondPress() throws Exception {
        WebViewActivity activity = TestApp.launchWebView();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // The first press is consumed (true), shows the toast and starts nothing.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再次按返回将退出.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        Thread.sleep(300);
        // The second press, 300 ms later, falls within the window that the first press opened and
        // starts a CATEGORY_HOME intent.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    /**
     * Builds a minimal request for the portal index. Only isForMainFrame differs between calls,
     * and it decides whether an error takes over the page.
     */
    private static WebResourceRequest request(final boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(TestApp.PORTAL + "index"); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }
}
