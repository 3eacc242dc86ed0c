/*
 * Stand-in for the Alipay SDK (a billing service, not rebuilt here): every payment answers
 * unpaid; only a test's own call to setPaid makes it answer paid ("9000").
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    private static volatile boolean paid = false;

    public static void setPaid(boolean value) {
        paid = value;
    }

    public PayTask(Activity activity) {
    }

    /**
     * Returns at once; Alipay's payV2 blocks while the user pays in Alipay.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", paid ? "9000" : "6001");
        result.put("memo", paid ? "" : "unpaid: Alipay stand-in");
        result.put("result", paid ? orderInfo : "");
        return result;
    }
}
