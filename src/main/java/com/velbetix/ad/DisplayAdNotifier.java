package com.velbetix.ad;

import android.view.View;

import com.velbetix.ad.model.AdData;

/**
 * Told by DisplayAd when an ad's view is ready, or when no ad can be shown.
 */
public interface DisplayAdNotifier {

	void getDisplayAdResponse(View view, AdData data);

	void getDisplayAdResponseFailed(String reason);
}
