/*
 * Receives the WeChat SDK's callbacks for login and sharing in an activity that is hidden on
 * start. onCreate and onNewIntent hand the launching intent to the SDK, which calls onResp with
 * the result. Denied, cancelled and share results show a toast and close the activity at once. A
 * successful login sends the auth code to the login URL on a background LoginTask. Its JSON reply
 * gives the openid passed to the application's onWxLogin, and only then does the activity finish.
 */
package com.zx.weixin.friend.wxapi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Window;
import android.widget.Toast;

import com.melvolor.jiaoyou.JyApplication;
import com.melvolor.jiaoyou.http.HttpHelper;
import com.melvolor.jiaoyou.http.HttpResponse;
import com.melvolor.jiaoyou.util.AppLog;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zx.weixin.friend.R;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI wxApi;

    /**
     * The auth code is appended to this URL as the "code" query parameter in onResp.
     */
    private final String loginUrl = "https://service.example/wxpay/wxlogin.php";
    private final String homeUrl = "http://service.example/app/index.php?i=2&c=entry&rid=13&do=index&m=jy_ppp";

    protected Handler handler = new Handler();

    protected ProgressDialog progressDialog;

    private void showToast(String content) {
        Toast.makeText(this, content, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wxpay_entry);

        //隐藏
        setVisible(false);
        AppLog.debug("WXEntryActivity", "onCreate!!");

        // The app id comes from a string resource. handleIntent reports the intent's result
        // through onReq or onResp, so the API must be created before it is called.
        wxApi = WXAPIFactory.createWXAPI(this, getResources().getString(R.string.wxappid));
        wxApi.handleIntent(getIntent(), this);
        // requestFeature only takes effect before the dialog's window content is set up, which is
        // why it runs ahead of super.onCreate.
        progressDialog = new ProgressDialog(this){

            @Override
            protected void onCreate(Bundle savedInstanceState) {
                getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                super.onCreate(savedInstanceState);
            }
        };
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // setIntent keeps getIntent in step with the intent being handled when an existing
        // instance is reused.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    public void onReq(BaseReq req) {
    }

    public void onResp(BaseResp resp) {
        // Error codes other than denied, cancelled and OK fall through to the final finish without
        // a toast.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                // The same two error codes cover both flows, so the response type decides which
                // failure message is shown.
                if (ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX == resp.getType())
                    showToast("微信分享失败");
                else
                    showToast("微信登录失败");
                break;
            case BaseResp.ErrCode.ERR_OK:
                switch (resp.getType()) {
                    case ConstantsAPI.COMMAND_SENDAUTH:
                        String code = ((SendAuth.Resp) resp).code;
                        AppLog.debug("WXEntryActivity", "WxCode: " + code);

                        showToast("登录中，请稍后");
                        // For example, code "abc" requests loginUrl + "?code=abc". The return
                        // skips the finish below, so the activity stays open until handleResult
                        // closes it.
                        new LoginTask().execute(new String[]{loginUrl + "?code=" + code});
                        return;
                    case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                        showToast("微信分享成功");
                        finish();
                        return;
                    default:
                        finish();
                        return;
                }
            default:
                break;
        }

        finish();
    }

    /**
     * A raw AsyncTask: fetchLoginResponse runs on the worker thread, and handleResult runs on the
     * UI thread through onPostExecute.
     */
    class LoginTask extends AsyncTask {

        /**
         * This separates a failed request from an empty body when the fetched content comes back
         * null.
         */
        private boolean networkError = false;

        protected String fetchLoginResponse(String... args) {

            // With no URL, null is returned and networkError stays false, so the empty-reply toast
            // is shown.
            if (args.length == 0 || TextUtils.isEmpty(args[0]))
                return null;
            String url = args[0];

            HttpHelper httpHelper = new HttpHelper();
            String content = null;
            try {
                HttpResponse response = httpHelper.get(url);
                AppLog.debug("WXEntryActivity", response.getBodyText());
                content = response.getBodyText();
            } catch (IOException e1) {
                networkError = true;
            }
            return content;
        }

        protected void handleResult(String content) {

            AppLog.debug("WXEntryActivity", content);

            if (!TextUtils.isEmpty(content)) {
                try {
                    JSONObject json = new JSONObject(content);
                    // A missing errcode defaults to "0" and counts as success. {"openid":"x"}
                    // calls onWxLogin("x"). {"errcode":"1","errmessage":"m"} shows "m".
                    String errcode = json.optString("errcode", "0");
                    if (errcode.equals("0")) {
                        // getString throws JSONException when openid is absent, which leads to the
                        // data-error toast.
                        String openid = json.getString("openid");
                        ((JyApplication) getApplication()).onWxLogin(openid);
                    }
                    else
                        showToast(json.optString("errmessage", "登录错误"));

                } catch (JSONException e) {
                    showToast("微信返回数据错误，无法登录");
                }
            } else
                showToast(networkError ? "网络错误，无法登录" : "微信返回空，无法登录");
            // Every branch reaches this call, so the activity always closes once the login request
            // ends.
            finish();
            return;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast holds because execute passes its String[] straight through as the varargs
            // array.
            return fetchLoginResponse((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((String) result);
        }

    }

}
