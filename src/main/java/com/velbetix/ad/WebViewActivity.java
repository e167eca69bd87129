/*
 * Shows an ad's click address in a WebView with a spinner that hides when a page finishes loading.
 * The address, ad ID and layout number come from the intent extras set by DisplayAd's click
 * listener. Once a page is showing, links followed from it are recorded as actions and handed to
 * an outside viewer instead of loading here.
 */
package com.velbetix.ad;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velbetix.ad.controller.ActionManager;
import com.velbetix.ad.model.UserInfoData;

public class WebViewActivity extends Activity implements View.OnClickListener
{
	WebView webView = null;
	private ProgressBar progressBar;
	final String OFFERS = "adWebView";
	private TextView left_icon;
	/**
	 * getStringExtra returns null for a missing extra, so initView replaces these "0" defaults
	 * with null when the intent lacks them.
	 */
	private String adid = "0";
	private String adLayout = "0";
	
		
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		RelativeLayout layout = new RelativeLayout(this);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				100, 100);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		layout.setLayoutParams(layoutParams);

		webView = new WebView(this);

		progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyle);
		
		RelativeLayout.LayoutParams prolayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		prolayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressBar.setLayoutParams(prolayoutParams);
		progressBar.setVisibility(View.VISIBLE);

		layout.addView(webView);
		layout.addView(progressBar);
		setContentView(layout);
		initView();
	}

	

	private void initView()
	{

		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);
		// JavaScript is enabled, and AppWebViewClient decides how each navigation after this is
		// handled.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new AppWebViewClient());
		String url = getIntent().getStringExtra("url");
		adid = getIntent().getStringExtra("adid");
		adLayout = getIntent().getStringExtra("ad_layout_no");
		webView.loadUrl(url);
	}

	@Override
	public void onClick(View v)
	{
		if (v == left_icon)
		{
			finish(); // close this page
		}
	}

	// WebView
	private class AppWebViewClient extends WebViewClient
	{
		@Override
		public void onPageFinished(WebView view, String url)
		{
			view.getUrl();

			if (progressBar != null)
			{
				progressBar.setVisibility(View.GONE);
			}
			super.onPageFinished(view, url);

		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{

			// getUrl is null until a first page has started, so a navigation during the first load
			// stays inside this WebView.
			if (view.getUrl() == null)
			{
				// first loading
				view.loadUrl(url);
			}
			else
			{
				// add click to action

				UserInfoData data = new UserInfoData();
				// Type 3 marks a link followed from within the ad page, and the followed URL is
				// sent as the content.
				data.setActionType((short) 3);
				data.setAppID(AppConnection.getAppID());
				data.setAdType((short) 1);
				data.setAdID(adid);
				data.setAdLayout(adLayout);
				data.setCY("aa");
				data.setLat("abc");
				data.setLon("bcd");
				data.setTime(AppConnection.getTimeNow());
				data.setUserID(AppConnection.getDeviceID());
				data.setContent(url);

				ActionManager.actionASync(null, data);

				// new page
				AppLog.i(OFFERS, "Opening URL in new browser = [" + url + "]");

				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(url));
				try
				{
					startActivity(intent);
				}
				catch (ActivityNotFoundException e)
				{
					AppLog.w(OFFERS, "No app opens [" + url + "]");
				}
			}

			// Returning true stops the WebView from loading the URL on its own in both branches;
			// the first branch loads it explicitly.
			return true;
		}
	}
}
