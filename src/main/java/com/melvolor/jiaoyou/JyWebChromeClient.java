/*
 * Forwards two browser events from the WebView to the owning WebViewActivity. Page titles go to
 * its toolbar through updateTitle. A page's file input starts a system chooser, and the activity
 * answers it through the stored callback when REQUEST_SELECT_FILE returns.
 */
package com.melvolor.jiaoyou;

import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class JyWebChromeClient extends WebChromeClient {
    private WebViewActivity activity;

    public JyWebChromeClient(WebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        activity.updateTitle(title);
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Stored before the chooser starts so the result can reach it; ShellTest expects it null
        // again after the result.
        activity.uploadMessage = filePathCallback;
        try {
            activity.startActivityForResult(fileChooserParams.createIntent(), WebViewActivity.REQUEST_SELECT_FILE);
        } catch (ActivityNotFoundException e) {
            activity.uploadMessage = null;
            return false;
        }
        return true;
    }
}
