/*
 * Shows the amount from the fee extra and returns the user's choice as a bare result code,
 * PAY_WXPAY, PAY_ALIPAY or PAY_CLOSE, then finishes. No data Intent goes back, so the caller tells
 * the choices apart only by code.
 */
package com.melvolor.jiaoyou;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zx.weixin.friend.R;

/**
 * @功能 选择支付方式: 微信支付, 支付宝或关闭, 结果交回 WebViewActivity.
 **/
public class PayActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);

        TextView feeView = findViewById(R.id.fee);
        // A missing fee extra shows 0; PayTest passes 30 and expects it in the text.
        feeView.setText("支付金额: " + getIntent().getIntExtra("fee", 0));
        findViewById(R.id.wxpay).setOnClickListener(this);
        findViewById(R.id.alipay).setOnClickListener(this);
        findViewById(R.id.close).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.wxpay) {
            setResult(WebViewActivity.PAY_WXPAY);
        } else if (id == R.id.alipay) {
            setResult(WebViewActivity.PAY_ALIPAY);
        } else {
            setResult(WebViewActivity.PAY_CLOSE);
        }
        finish();
    }
}
