package com.velbetix.web;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.velbetix.ad.model.AdData;

/**
 * The shared WebView that shows HTML ads (file type 5). A tap is a click on the ad: DisplayAd's
 * click listener reports it and opens the ad's address, as for an image ad.
 */
public class AdWebView extends WebView {

	public AdWebView(Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					performClick();
				}
				return true;
			}
		});
	}

	/**
	 * Loads the HTML ad from the ad's image address. DisplayAd's click listener carries the ad and
	 * its index, so neither is kept here.
	 * 
	 * @return false when the ad has no address
	 */
	public boolean setAdData(AdData _ad, String _adIndex) {
		String url = _ad.getImageURL();
		if (url == null || url.trim().length() == 0) {
			return false;
		}
		loadUrl(url);
		return true;
	}
}
