/*
 * A WebView on which setup, called once after construction, turns on JavaScript and DOM storage,
 * since both are off by default.
 */
package com.melvolor.jiaoyou;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class JyWebView extends WebView {

    public JyWebView(Context context) {
        super(context);
    }

    /**
     * @功能 网站需要的设置: JavaScript, DOM storage.
     **/
    @SuppressLint("SetJavaScriptEnabled")
    public void setup() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }
}
