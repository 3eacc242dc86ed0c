package com.zx.weixin.friend.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.melvolor.jiaoyou.JyApplication;
import com.melvolor.jiaoyou.util.AppLog;
import com.tencent.b.b.h.a_2;
import com.tencent.b.b.h.b;
import com.tencent.b.b.h.d;
import com.zx.weixin.friend.R;

public class WXPayEntryActivity extends Activity implements b {

    private a_2 wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wxpay_entry);

        //隐藏
        setVisible(false);
        AppLog.debug("WXPayEntryActivity", "onCreate!!");

        wxApi = d.a(this, getResources().getString(R.string.wxappid));
        wxApi.a(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        setIntent(intent);
        wxApi.a(intent, this);
    }

    @Override
    public void onReq(com.tencent.b.b.d.a_2 req) {
        if (req != null)
            AppLog.debug("WXPayEntryActivity", "onPayReq, openid=" + req.b_3 + ", transaction=" + req.a);
    }

    @Override
    public void onResp(com.tencent.b.b.d.b resp) {
        if (resp == null)
            AppLog.debug("WXPayEntryActivity", "onPayFinish null");
        else {
            JyApplication app = (JyApplication) getApplication();
            app.wxPaySucceeded = false;
            String order = app.getWxPayOrderId();

            AppLog.debug("WXPayEntryActivity", "onPayFinish, openid=" + resp.d + ", errCode=" + resp.a + ", wxpay_orderid=" + order);

            // 0 成功，-2 取消，-4 认证拒绝，其他为未知状态
            switch (resp.a) {
                case 0:
                    //支付成功
                    app.wxPaySucceeded = true;
                    break;
                case -2:
                    //支付取消
                    Toast.makeText(this, "用户取消了支付", Toast.LENGTH_LONG).show();
                    break;
                case -4:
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
