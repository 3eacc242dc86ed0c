package com.melvolor.jiaoyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.tencent.b.b.h.a_2;
import com.zx.weixin.friend.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class WxLoginTest {

    @Test
    public void wxloginSendsALoginRequestOnlyWhenWeChatIsInstalled() throws Exception {
        WebViewActivity activity = TestApp.launchWebView();
        activity.wxPayBridge.wxlogin();
        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(shadowOf(activity).getNextStartedActivity());

        TestApp.installWeChat();
        activity.wxPayBridge.wxlogin();
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(a_2.WECHAT_PACKAGE, request.getPackage());
        assertEquals("snsapi_userinfo", request.getStringExtra("c"));
    }

    @Test
    public void aLoginCodeEndsInThePortalLoginWithItsOpenId() throws Exception {
        ActivityController<WebViewActivity> controller = (ActivityController<WebViewActivity>) TestApp.launch();
        WebViewActivity activity = controller.get();
        controller.pause();
        respond(activity, 1, 0, "code123");
        controller.resume();

        assertEquals(TestApp.PORTAL + "login&op=addwx&wxopid="
                + Backend.openIdFor("code123"), shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals("微信登录成功.", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((JyApplication) activity.getApplication()).getWxOpenId());
    }

    @Test
    public void failedLoginsAndSharesToastWhy() throws Exception {
        WebViewActivity activity = TestApp.launchWebView();
        respond(activity, 1, 0, "");
        assertEquals("invalid code", ShadowToast.getTextOfLatestToast());
        respond(activity, 1, -2, null);
        assertEquals("微信登录失败", ShadowToast.getTextOfLatestToast());
        respond(activity, 2, -4, null);
        assertEquals("微信分享失败", ShadowToast.getTextOfLatestToast());
        respond(activity, 2, 0, null);
        assertEquals("微信分享成功", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((JyApplication) activity.getApplication()).getWxOpenId());
    }

    /** WeChat starts WXEntryActivity with its answer; returns once the activity has finished. */
    private static void respond(Activity context, int type, int errCode, String code) throws Exception {
        Intent intent = new Intent(context, WXEntryActivity.class).putExtra(a_2.EXTRA_TYPE, type)
                .putExtra(a_2.EXTRA_ERR_CODE, errCode).putExtra(a_2.EXTRA_CODE, code);
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
        TestApp.waitFor(entry::isFinishing);
    }
}
