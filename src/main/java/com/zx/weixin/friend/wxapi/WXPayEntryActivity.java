/*
 * Receives the WeChat SDK's payment result in an activity that is hidden on start. The outcome is
 * recorded in the application's wxPaySucceeded flag. Failures and unknown states are also reported
 * with a toast. Any non-null response closes the activity.
 */
package com.zx.weixin.friend.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.melvolor.jiaoyou.JyApplication;
import com.melvolor.jiaoyou.util.AppLog;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zx.weixin.friend.R;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wxpay_entry);

        //隐藏
        setVisible(false);
        AppLog.debug("WXPayEntryActivity", "onCreate!!");

        wxApi = WXAPIFactory.createWXAPI(this, getResources().getString(R.string.wxappid));
        // handleIntent calls onReq or onResp on this activity with the result carried by the
        // intent.
        wxApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // setIntent keeps getIntent current when a running instance receives a new result.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        if (req != null)
            AppLog.debug("WXPayEntryActivity", "onPayReq, openid=" + req.openId + ", transaction=" + req.transaction);
    }

    @Override
    public void onResp(BaseResp resp) {
        // A null response is only logged, and the activity is left open.
        if (resp == null)
            AppLog.debug("WXPayEntryActivity", "onPayFinish null");
        else {
            JyApplication app = (JyApplication) getApplication();
            // The flag is cleared first, so every code except ERR_OK leaves it false for this
            // response.
            app.wxPaySucceeded = false;
            // The order id is only read here for the log line below.
            String order = app.getWxPayOrderId();

            AppLog.debug("WXPayEntryActivity", "onPayFinish, openid=" + resp.openId + ", errCode=" + resp.errCode + ", wxpay_orderid=" + order);

            // 0 成功，-2 取消，-4 认证拒绝，其他为未知状态
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    //支付成功
                    app.wxPaySucceeded = true;
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    //支付取消
                    Toast.makeText(this, "用户取消了支付", Toast.LENGTH_LONG).show();
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    //认证拒绝
                    Toast.makeText(this, "订单验证失败", Toast.LENGTH_LONG).show();
                    break;
                default:
                    Toast.makeText(this, "未知状态", Toast.LENGTH_LONG).show();
                    break;
            }

            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppLog.debug("WXPayEntryActivity", "onResume!!");
    }

}
