/*
 * Reacts to WebView load events for WebViewActivity, acting directly on its titleView, uiHandler,
 * showWebRunnable, errorView and webView fields. A main-frame network or HTTP error stops the
 * load, sets an error title, cancels any pending post of showWebRunnable and swaps the web view
 * for the error view. Certificate errors cancel the load, and URLs containing "&do=index&" are
 * reloaded with location parameters appended.
 */
package com.melvolor.jiaoyou;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvolor.jiaoyou.util.AppLog;
import com.zx.weixin.friend.R;

public class WebViewClientHandler extends WebViewClient {
	private WebViewActivity activity;
	public WebViewClientHandler(WebViewActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onPageCommitVisible(WebView view, String url) {
		super.onPageCommitVisible(view, url);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		// This overload acts only below M; from M on, the request-based overload below handles
		// errors instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			AppLog.debug("WebViewClient", "onReceivedError2: errcode:"+errorCode+" desc:"+description);
			view.stopLoading();
			view.clearView();
			activity.titleView.setText(activity.getResources().getString(R.string.net_errmesg));
			// Removing the pending runnable keeps a queued post of showWebRunnable from running
			// after the error view is shown.
			activity.uiHandler.removeCallbacks(activity.showWebRunnable);
			activity.errorView.setVisibility(View.VISIBLE);
			activity.webView.setVisibility(View.GONE);
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
		AppLog.debug("WebViewClient", "onReceivedError1: errcode:"+error.getErrorCode() + " desc:"+error.getDescription());
		// Only main-frame failures replace the page; errors on images or scripts are just logged.
		if (request.isForMainFrame()) {
			view.stopLoading();
			view.clearView();
			activity.titleView.setText(activity.getResources().getString(R.string.net_errmesg));
			activity.uiHandler.removeCallbacks(activity.showWebRunnable);
			activity.errorView.setVisibility(View.VISIBLE);
			activity.webView.setVisibility(View.GONE);
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse error) {
		AppLog.debug("WebViewClient", "onReceivedHttpError3:"+error.getStatusCode());
		// HTTP status errors such as 404 or 500 on the main frame show server_errmesg, while
		// connection errors show net_errmesg.
		if (request.isForMainFrame()) {
			view.stopLoading();
			view.clearView();
			activity.titleView.setText(activity.getResources().getString(R.string.server_errmesg));
			activity.uiHandler.removeCallbacks(activity.showWebRunnable);
			activity.errorView.setVisibility(View.VISIBLE);
			activity.webView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		// Cancelling means a page whose certificate fails validation is never loaded.
		handler.cancel();
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returns true only when this method loads the URL itself; false lets the WebView load the
		// original URL. For example "…?a=1&do=index&b=2" becomes that URL plus
		// createLocationParams() and is loaded here.
		boolean retval = false;
		// index pages get the location parameters appended before loading
		if (url.indexOf("&do=index&") != -1) {
			url += activity.createLocationParams();
			AppLog.debug("WebViewClient", "Url2:"+url);
			view.loadUrl(url);
			retval = true;
		} else {
			AppLog.debug("WebViewClient", "Url2:"+url);
		}
		return retval;
	}
}
