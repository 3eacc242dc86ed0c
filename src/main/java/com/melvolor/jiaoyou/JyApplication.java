/*
 * Holds the session state that activities, the push service and the pay callbacks share through
 * the Application object: the site uid, the push client id, a pending chat id, the WeChat openid
 * and pay order id, and flags such as openMail and wxPaySucceeded. Every value starts empty, zero
 * or false and lasts only as long as the process. getCookies reads the WebView's cookie store for
 * the portal origin, so it returns whatever cookies the page has set.
 */
package com.melvolor.jiaoyou;

import android.app.Application;
import android.webkit.CookieManager;

public class JyApplication extends Application {

    private final static String portalUrl = "https://portal.example";

    private String uid = "";
    private String clientId = "";
    public boolean clientIdReceived = false;
    /**
     * 0 means no chat is pending; PushTest expects it back at 0 once the chat has opened.
     */
    private int chatId = 0;
    public boolean openMail = false;
    public boolean wxPaySucceeded = false;
    private String wxOpenId = "";
    private String wxPayOrderId = "";
    private String userAgent = "";

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public int getChatId() {
        return chatId;
    }

    public void setChatId(int chatId) {
        this.chatId = chatId;
    }

    /**
     * @功能 微信登录成功，WebViewActivity.onResume 用 openid 登录网站.
     **/
    public void onWxLogin(String openid) {
        setWxOpenId(openid);
    }

    public String getWxOpenId() {
        return wxOpenId;
    }

    public void setWxOpenId(String wxOpenId) {
        this.wxOpenId = wxOpenId;
    }

    public String getWxPayOrderId() {
        return wxPayOrderId;
    }

    public void setWxPayOrderId(String wxPayOrderId) {
        this.wxPayOrderId = wxPayOrderId;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * @功能 WebView 中网站的 cookie.
     **/
    public String getCookies() {
        // CookieManager can return null here when the portal has set no cookie yet.
        return CookieManager.getInstance().getCookie(portalUrl);
    }
}
