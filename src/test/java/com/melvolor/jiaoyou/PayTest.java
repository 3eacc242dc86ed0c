/*
 * Robolectric tests of payment, started from the page's JavaScript bridge. toPay opens PayActivity
 * to choose a method, and choosing WeChat Pay sends a PayReq to the WeChat app. The
 * WXPayEntryActivity answer decides what the shell shows on the next resume. toPay2 skips the
 * chooser; the tests drive it through a paid Alipay task and through a zero-fee order that the
 * backend refuses.
 */
package com.melvolor.jiaoyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.zx.weixin.friend.R;
import com.zx.weixin.friend.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class PayTest {

    @Test
    public void toPayPicksWeChatPayAndASuccessfulResultShowsPaidAfterResume() throws Exception {
        // The WeChat SDK sends a pay request only when it finds a correctly signed WeChat package,
        // so it is installed before toPay.
        TestApp.installWeChat();
        ActivityController<WebViewActivity> controller = (ActivityController<WebViewActivity>) TestApp.launch();
        WebViewActivity activity = controller.get();
        JyApplication app = (JyApplication) activity.getApplication();

        // toPay answers the page with "" at once, and the chooser start only shows up after the
        // main looper runs.
        assertEquals("", activity.wxPayBridge.toPay(30, "sid1", 7));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult payList = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(WebViewActivity.PAY_SELECT, payList.requestCode);
        // startActivityForResult is recorded in both start lists; this pops the plain record, so
        // the later peek sees only the WeChat intent.
        shadowOf(activity).getNextStartedActivity();
        PayActivity pay = Robolectric.buildActivity(PayActivity.class, payList.intent).setup().get();
        assertTrue(((TextView) pay.findViewById(R.id.fee)).getText().toString().contains("30"));
        pay.findViewById(R.id.wxpay).performClick();
        assertTrue(pay.isFinishing());
        assertEquals(WebViewActivity.PAY_WXPAY, shadowOf(pay).getResultCode());

        // Returns PayActivity's code to the shell as if the chooser had come back. The order is
        // then made while the test waits for the next start.
        shadowOf(activity).receiveResult(payList.intent, shadowOf(pay).getResultCode(), null);
        TestApp.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent payIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TestApp.WECHAT, payIntent.getComponent().getPackageName());
        PayReq payReq = new PayReq();
        payReq.fromBundle(payIntent.getExtras());
        // The shell stores the order id on the application, and the backend's prepay id is that id
        // with "wx" in front.
        assertEquals("wx" + app.getWxPayOrderId(), payReq.prepayId);
        assertEquals("Sign=WXPay", payReq.packageValue);

        PayResp payResp = new PayResp();
        payResp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        // A cancelled answer finishes the entry activity, shows a toast and leaves wxPaySucceeded
        // false, so the shell shows nothing on resume.
        Intent cancelled = TestApp.weChatAnswer(WXPayEntryActivity.class, payResp);
        assertTrue(Robolectric.buildActivity(WXPayEntryActivity.class, cancelled).setup().get().isFinishing());
        assertEquals("用户取消了支付", ShadowToast.getTextOfLatestToast());
        assertFalse(app.wxPaySucceeded);

        // Pausing first delivers the success while the shell is in the background. The resume then
        // shows "支付成功", reloads once and clears wxPaySucceeded, so only one resume acts on the
        // flag.
        controller.pause();
        payResp.errCode = BaseResp.ErrCode.ERR_OK;
        Intent paid = TestApp.weChatAnswer(WXPayEntryActivity.class, payResp);
        Robolectric.buildActivity(WXPayEntryActivity.class, paid).setup();
        // Counted just before resume so that only the reload done by the resume is compared.
        int reloads = shadowOf(activity.webView).getReloadInvocations();
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("支付成功", shadowOf(activity.progressDialog).getMessage());
        assertEquals(reloads + 1, shadowOf(activity.webView).getReloadInvocations());
        assertFalse(app.wxPaySucceeded);
    }

    @Test
    public void toPay2WithAlipayPaidShowsPaid() throws Exception {
        WebViewActivity activity = TestApp.launchWebView();
        // setPaid makes PayTask report a paid result. It is static, so finally resets it for the
        // other tests.
        PayTask.setPaid(true);
        try {
            activity.wxPayBridge.toPay2(30, "sid1", 7, 2);
            TestApp.waitFor(() -> "支付成功".equals(String.valueOf(shadowOf(activity.progressDialog).getMessage())));
        } finally {
            PayTask.setPaid(false);
        }
        // One reload in total: launch reloads nothing, and the Alipay success reloads exactly
        // once.
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
    }

    @Test
    public void anOrderTheServerRefusesShowsOrderFailed() throws Exception {
        WebViewActivity activity = TestApp.launchWebView();
        // A zero fee makes the backend refuse the order, and the shell reports that in the
        // progress dialog.
        activity.wxPayBridge.toPay2(0, "sid1", 7, 1);
        TestApp.waitFor(() -> "订单生成失败".equals(String.valueOf(shadowOf(activity.progressDialog).getMessage())));
    }
}
