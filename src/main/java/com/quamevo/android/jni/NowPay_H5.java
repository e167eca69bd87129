/*
 * Activity that shows a WebView with JavaScript and DOM storage enabled and decides from intent
 * extras what to do with it. onCreate reads a URL and a pay type that defaults to 1 when absent,
 * and initWebView then either sends the URL to an external app through toLoadInnerApp or loads a
 * bundled asset page. While browsing, the client keeps http and https links inside the WebView and
 * sends every other scheme to toLoadInnerApp, which fires an ACTION_VIEW intent and swallows any
 * failure.
 */
package com.quamevo.android.jni;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.RequiresApi;

import rise.heroes.tw.R;

public class NowPay_H5 extends Activity{
	private WebView mWebView;
	private String URL;
	private int PayType;
	@Override 
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		URL=getIntent().getStringExtra("__URL");
		PayType=getIntent().getIntExtra("__PayType", 1);
		setContentView(R.layout.webview);
		initWebView();
	} 
	
	
	private void initWebView() {
		mWebView = (WebView) findViewById(R.id.webView_bg);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		mWebView.setWebViewClient(new myWebViewClient());
		mWebView.setWebChromeClient(new WebChromeClient());
		// With PayType 1 the WebView itself loads nothing; the URL goes to whichever app handles
		// its scheme.
		if(PayType==1) {
			toLoadInnerApp(URL);
		}else {
			String filename  =  "file:///android_asset/" + "xieyi.html";
			mWebView.loadUrl(filename);
		}
	}


	final class myWebViewClient extends WebViewClient{
		/**
		 * This overload is called on API 21 and above, and the String overload below serves older
		 * WebViews; both apply the same rule.
		 */
		@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){
			super.shouldOverrideUrlLoading(view,request);

			String url = String.valueOf(request.getUrl());

			if (!TextUtils.isEmpty(url)){
				// A non-empty http(s) URL returns false so the WebView loads it in place; any
				// other scheme, such as a deep link, is opened externally and true stops the
				// WebView from trying.
				if(url.startsWith("http") || url.startsWith("https") ){
					return false;
				} else {
					toLoadInnerApp(url);
					return true;
				}
			} else {
				return false;
			}
		}

		@SuppressWarnings("deprecation")
		public boolean shouldOverrideUrlLoading(WebView view, String url){
			super.shouldOverrideUrlLoading(view,url);

			if (!TextUtils.isEmpty(url)){
				if(url.startsWith("http") || url.startsWith("https") ){
					return false;
				} else {
					toLoadInnerApp(url);
					return true;
				}
			} else {
				return false;
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}


	}

	private void toLoadInnerApp(String url) {
		// The catch covers cases such as no app handling the scheme, so such a link simply does
		// nothing.
		try{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			startActivity(intent);
		}catch ( Exception ignored){

		}

	}
	
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	
}
