package com.velbetix.web;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.velbetix.ad.AppConnection;
import com.velbetix.ad.WebViewActivity;
import com.velbetix.ad.controller.ActionManager;
import com.velbetix.ad.model.AdData;
import com.velbetix.ad.model.UserInfoData;

/**
 * The shared WebView that shows HTML ads (file type 5). A tap reports the click and opens the
 * ad's address, as a tap on an image ad does.
 */
public class AdWebView extends WebView {

	private AdData ad;
	private String adIndex;

	public AdWebView(Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP && ad != null) {
					onAdClick();
				}
				return true;
			}
		});
	}

	/**
	 * Loads the HTML ad from the ad's image address.
	 * 
	 * @return false when the ad has no address
	 */
	public boolean setAdData(AdData _ad, String _adIndex) {
		String url = _ad.getImageURL();
		if (url == null || url.trim().length() == 0) {
			return false;
		}
		ad = _ad;
		adIndex = _adIndex;
		loadUrl(url);
		return true;
	}

	private void onAdClick() {
		UserInfoData data = new UserInfoData();
		data.setActionType((short) 2);
		data.setAppID(AppConnection.getAppID());
		data.setAdType((short) 1);
		data.setAdID(ad.getAdID());
		data.setAdLayout(ad.getLayoutNo());
		data.setTime(AppConnection.getTimeNow());
		data.setUserID(AppConnection.getDeviceID());
		data.setContent(ad.getClickURL());
		ActionManager.actionASync(adIndex, data);

		Intent intent;
		if (ad.getClickURL().indexOf("http") != -1) {
			intent = new Intent(getContext(), WebViewActivity.class);
			intent.putExtra("url", ad.getClickURL());
		} else {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ad.getClickURL()));
			if (intent.resolveActivity(getContext().getPackageManager()) == null) {
				intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + ad.getClickURL()));
			}
		}
		intent.putExtra("adid", ad.getAdID());
		intent.putExtra("ad_layout_no", ad.getLayoutNo());
		getContext().startActivity(intent);
	}
}
