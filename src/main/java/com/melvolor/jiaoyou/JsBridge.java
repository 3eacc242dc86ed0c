/*
 * Exposes methods that page JavaScript can call through @JavascriptInterface. toPay and toPay2
 * store the fee, cookie and uid in fields and post a PAY_SHOW message to the activity's UI
 * handler. requestWxpayOrder and requestAlipayOrder later read those fields, fetch an order JSON
 * from the server, tag it with a "method" key and return it as a string, so toPay must run first.
 * setUid records the uid in the application and reports it on a background thread when it changes,
 * and wxlogin starts an auth request through IWXAPI.
 */
package com.melvolor.jiaoyou;

import android.os.Message;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.melvolor.jiaoyou.http.HttpHelper;
import com.melvolor.jiaoyou.http.HttpResponse;
import com.melvolor.jiaoyou.util.AppLog;
import com.melvolor.jiaoyou.util.DeviceUtils;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zx.weixin.friend.R;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class JsBridge {
    
	/**
	 * Written by toPay2 and read by both order requests; if a request runs before any toPay call
	 * it sends fee=0, uid=0 and an empty session cookie.
	 */
	private int fee = 0;
	private String cookie = "";
	private int uid = 0;
	
	private WebViewActivity activity;
	private static long lastRequestTime = 0;
	private int retryCount = 0;
	
	
	public JsBridge(WebViewActivity activity) {
		this.activity = activity;
	}

	final private String neworderUrl = "http://pay.example/wxpay/neworder.php";
	final private String alipayOrderUrl = "http://pay.example/wxpay/alipay_order.php";
	final private String payResultUrl = "http://pay.example/wxpay/payresut.php";
	final private String getuiUidUrl = "http://pay.example/wxpay/getuiuid.php";
	
	/**
	 * Performs a GET through HttpHelper and returns only after the reply is parsed, so the caller
	 * waits on the network.
	 */
	protected String requestWxpayOrder() throws IOException, JSONException {
		
		JyApplication app = (JyApplication)activity.getApplication();
		String cookies = app.getCookies();
		// Global cookies are replaced only when the application holds a non-empty value; otherwise
		// whatever was set earlier stays in effect.
		if (!TextUtils.isEmpty(cookies)) {
			HttpHelper.setGlobalCookies(cookies);
		}
		HttpHelper httpHelper = new HttpHelper();
		AppLog.debug("Wxpay", "cookie ="+(cookie.isEmpty() ? "" : "***"));
		// A bare session value is prefixed: "abc" becomes "PHPSESSID=abc", while "k=v" is kept;
		// the field itself is rewritten, so later calls do not prefix it twice.
		if (cookie.indexOf("=") == -1) {
			cookie = "PHPSESSID="+cookie;
		}
		httpHelper.setCookie(cookie);
        // The device id is appended right after "imei" with no separator, e.g.
        // fee=100&uid=7&dev=imei followed by the id.
        HttpResponse response = httpHelper.get(neworderUrl+"?fee="+fee+"&uid="+uid+"&dev=imei"+DeviceUtils.getImei(activity));
        JSONObject jobj = new JSONObject(response.getBodyText());
        jobj.put("method", "wxpay");
        // getInt throws JSONException when errcode is absent or not a number, so such a reply
        // fails the whole call.
        int errcode = jobj.getInt("errcode");
        // optString stores an empty string when the reply has no orderid.
        app.setWxPayOrderId(jobj.optString("orderid"));
        return jobj.toString();
	}

	protected String requestAlipayOrder() throws IOException, JSONException {
		
		JyApplication app = (JyApplication)activity.getApplication();
		String cookies = app.getCookies();
		if (!TextUtils.isEmpty(cookies)) {
			HttpHelper.setGlobalCookies(cookies);
		}
		HttpHelper httpHelper = new HttpHelper();
		AppLog.debug("Wxpay", "cookie ="+(cookie.isEmpty() ? "" : "***"));
		if (cookie.indexOf("=") == -1) {
			cookie = "PHPSESSID="+cookie;
		}
		httpHelper.setCookie(cookie);
        HttpResponse response = httpHelper.get(alipayOrderUrl+"?fee="+fee+"&uid="+uid+"&dev=imei"+DeviceUtils.getImei(activity));
        JSONObject jobj = new JSONObject(response.getBodyText());
        jobj.put("method", "alipay");
        int errcode = jobj.getInt("errcode");
        // Unlike the wxpay path, getString throws when orderid is missing.
        String outTradeNo = jobj.getString("orderid");
        return jobj.toString();
	}

	
	@JavascriptInterface
	public String toPay(int fee ,String cookie, int uid) {
		return toPay2(fee, cookie, uid, 0);
	}
	
	@JavascriptInterface
	public String toPay2(int fee ,String cookie, int uid, int paytype) {
		this.fee = fee;
		this.cookie = cookie;
		this.uid = uid;
		Message msg = activity.uiHandler.obtainMessage(WebViewActivity.PAY_SHOW);
		msg.getData().putInt("fee", fee);
		msg.getData().putInt("paytype", paytype);
		msg.sendToTarget();
		return "";
	}

	
	@JavascriptInterface
	public String setUid(final String uid) {
		JyApplication app = ((JyApplication)this.activity.getApplication());
		String suid = app.getUid();
		String gtUid = app.getClientId();
		app.setUid(uid);
		if (!uid.equals(suid) && !TextUtils.isEmpty(gtUid)) {
			new Thread() {
				public void run() {
					HttpHelper httpHelper = new HttpHelper();
					if (!TextUtils.isEmpty(cookie)) {
						if (cookie.indexOf("=") == -1) {
							cookie = "PHPSESSID="+cookie;
						}
						httpHelper.setCookie(cookie);
					}
					try {
						// An IOException is dropped, so a failed report is not retried.
						HttpResponse response = httpHelper.get(getuiUidUrl+"?suid="+uid+"&gtuid="+gtUid);
						AppLog.debug("Wxpay", response.getBodyText());
					} catch (IOException e) {
					}
				}
			}.start();
		}
		return "";
	}
	
	@JavascriptInterface
	public String wxlogin() {
		IWXAPI wxApi = WXAPIFactory.createWXAPI(activity, activity.getResources().getString(R.string.wxappid));
		if (!wxApi.isWXAppInstalled()) {
			Toast.makeText(activity, "", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(activity, "", Toast.LENGTH_LONG).show();
			SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			req.state = "";
			wxApi.sendReq(req);
		}
		return "";
	}
	
}
