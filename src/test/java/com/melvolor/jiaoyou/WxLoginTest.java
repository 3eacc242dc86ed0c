package com.melvolor.jiaoyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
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
        // With WeChat not yet installed, wxlogin must show exactly one toast and start no
        // activity.
        WebViewActivity activity = TestApp.launchWebView();
        activity.wxPayBridge.wxlogin();
        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(shadowOf(activity).getNextStartedActivity());

        TestApp.installWeChat();
        activity.wxPayBridge.wxlogin();
        // Once WeChat is installed, the next started activity is the request to WeChat's package,
        // and its extras read back as a SendAuth.Req asking for snsapi_userinfo.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(TestApp.WECHAT, request.getComponent().getPackageName());
        assertEquals("snsapi_userinfo", new SendAuth.Req(request.getExtras()).scope);
    }

    @Test
    public void aLoginCodeEndsInThePortalLoginWithItsOpenId() throws Exception {
        ActivityController<WebViewActivity> controller = (ActivityController<WebViewActivity>) TestApp.launch();
        WebViewActivity activity = controller.get();
        // The answer arrives while the web activity is paused, and the portal URL is checked only
        // after resume, so the login result must survive the pause.
        controller.pause();
        respond(login(BaseResp.ErrCode.ERR_OK, "code123"));
        controller.resume();

        // The expected URL is traced through Backend.openIdFor: "o" plus the first 27 hex digits
        // of md5(APP_ID + "code123") follows wxopid=.
        assertEquals(TestApp.PORTAL + "login&op=addwx&wxopid="
                + Backend.openIdFor("code123"), shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals("微信登录成功.", ShadowToast.getTextOfLatestToast());
        // The app's stored openid is still empty after a good login, so the openid reaches the
        // portal only through the URL.
        assertEquals("", ((JyApplication) activity.getApplication()).getWxOpenId());
    }

    @Test
    public void failedLoginsAndSharesToastWhy() throws Exception {
        WebViewActivity activity = TestApp.launchWebView();
        // An OK answer with an empty code still goes to the backend, whose wxlogin.php replies
        // with errmessage "invalid code", and that text becomes the toast.
        respond(login(BaseResp.ErrCode.ERR_OK, ""));
        assertEquals("invalid code", ShadowToast.getTextOfLatestToast());
        // A non-OK errCode, here a cancel with a null code, toasts the generic login failure text.
        respond(login(BaseResp.ErrCode.ERR_USER_CANCEL, null));
        assertEquals("微信登录失败", ShadowToast.getTextOfLatestToast());
        // A share answer is a SendMessageToWX.Resp, not a SendAuth.Resp, so it gets the share
        // texts; the same object is reused with a denied code and then an OK code.
        SendMessageToWX.Resp share = new SendMessageToWX.Resp();
        share.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        respond(share);
        assertEquals("微信分享失败", ShadowToast.getTextOfLatestToast());
        share.errCode = BaseResp.ErrCode.ERR_OK;
        respond(share);
        assertEquals("微信分享成功", ShadowToast.getTextOfLatestToast());
        // None of these failed or share answers may store an openid.
        assertEquals("", ((JyApplication) activity.getApplication()).getWxOpenId());
    }

    /** WeChat starts WXEntryActivity with its answer; returns once the activity has finished. */
    private static void respond(BaseResp resp) throws Exception {
        Intent intent = TestApp.weChatAnswer(WXEntryActivity.class, resp);
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
        // Blocks until the entry activity reports isFinishing; the callers' toast and URL asserts
        // depend on this.
        TestApp.waitFor(entry::isFinishing);
    }

    /**
     * Builds the login answer WeChat would send; code may be empty or null to drive the failure
     * cases.
     */
    private static SendAuth.Resp login(int errCode, String code) {
        SendAuth.Resp login = new SendAuth.Resp();
        login.errCode = errCode;
        login.code = code;
        return login;
    }
}
