/*
 * Shows rotating display ads inside a caller-supplied RelativeLayout. A background AdThread checks
 * the shared AppConnection state: on success it requests an ad every `second` seconds, while
 * initializing it re-checks every 100 ms, and on any other state it backs off and then calls
 * runTime. Results come back through the DisplayAdNotifier callbacks, which set flags and post
 * mUpdateResults to the Handler so the layout is changed on the Handler's thread. onPause parks
 * the thread, DisplayAd resumes it or starts a new one, and onDestory ends it.
 */
package com.velbetix.ad;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import com.velbetix.ad.controller.ActionManager;
import com.velbetix.ad.model.AdData;
import com.velbetix.ad.model.UserInfoData;

public class AppAdView implements DisplayAdNotifier {
	View adView;
	Context context;

	final Handler mHandler = new Handler();
	boolean update_display_ad = false;
	boolean resetViews =false;

	// Create runnable for posting
	final Runnable mUpdateResults = new Runnable() {
		@Override
		public void run() {
			updateResultsInUi();
		}
	};

	AdThread thread = null;
	int retryTime = 0;

	RelativeLayout adLinearLayout;
	RelativeLayout.LayoutParams rl;

	public AppAdView(Context _context, RelativeLayout _view) {
		context = _context;
		adLinearLayout = _view;

		rl = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		rl.addRule(RelativeLayout.CENTER_IN_PARENT);
		AppConnection.getInstance(context, adLinearLayout);


		AppLog.d("AppAdView", "AppAdView-Start");
	}

	public void onPause() {
		if (thread != null && thread.getStatus() == 0) {
			thread.onPause();
		}
	}

	/**
	 * Marks the thread finished and then wakes it if it is paused, so the loop can see the flag
	 * and exit instead of waiting on the lock forever.
	 */
	public void onDestory() {
		adLinearLayout.removeAllViews();
		if (thread != null) {
			thread.onFinished();
			if (thread.getStatus() == 1) {
				thread.onResume();
			}
		}
	}

	static int second = 10;
	static long last_time = 0;

	public void DisplayAd() {
		DisplayAd(second);
	}

	/**
	 * second and last_time are static, so they are shared by every instance. The interval has a
	 * floor of 3 s, so DisplayAd(1) polls every 3 s. A new thread starts only when none exists or
	 * the previous one has finished.
	 */
	public void DisplayAd(int s) {
		retryTime = 0;
		second = s;
		last_time = System.currentTimeMillis();
		if (second < 3) {
			second = 3;
		}

		if (thread != null && thread.getStatus() == 1) {
			thread.onResume();
		}

		if (thread == null || thread.finished == 1) {
			thread = new AdThread();
			thread.start();
		}

	}

	/**
	 * A failure clears the layout, and a new ad replaces whatever is shown; both flags are cleared
	 * after use.
	 */
	private void updateResultsInUi() {
		if (resetViews) {
			adLinearLayout.removeAllViews();
			resetViews = false;
		}
		if (update_display_ad) {
			adLinearLayout.removeAllViews();
			adLinearLayout.addView(adView, rl);
			System.out.println("adLinearLayout = " + adLinearLayout
					+ "  adView = " + adView);
			update_display_ad = false;
		}

	}

	public void showADS() {
		AppConnection.getInstance(context).getDisplayAd(this);
	}

	/**
	 * When ad data is present, it also sends an action record asynchronously, with action type 1,
	 * ad type 1 and empty location fields.
	 */
	@Override
	public void getDisplayAdResponse(View _view, AdData _data) {
		adView = _view;
		update_display_ad = true;
		mHandler.post(mUpdateResults);

		if (_data != null) {

			UserInfoData _temp_action = new UserInfoData();
			_temp_action.setActionType((short) 1);
			_temp_action.setAppID(AppConnection.getAppID());
			_temp_action.setAdType((short) 1);
			_temp_action.setAdID(_data.getAdID());
			_temp_action.setCY("");
			_temp_action.setLat("");
			_temp_action.setLon("");
			_temp_action.setAdLayout(_data.getLayoutNo());
			_temp_action.setTime(AppConnection.getTimeNow());
			_temp_action.setUserID(AppConnection.getDeviceID());
			_temp_action.setContent(_data.getClickURL());

			ActionManager.actionASync(null, _temp_action);
		}
	}

	@Override
	public void getDisplayAdResponseFailed(String _reason) {
		resetViews = true;
		mHandler.post(mUpdateResults);
	}

	private class AdThread extends Thread {
		private short finished = 0;
		private short stopThread = 0;
		private Object mPauseLock = null;

		public AdThread() {
			stopThread = finished = 0;
			mPauseLock = new Object();
		}

		public void onFinished() {
			finished = 1;
		}

		public int getStatus() {
			synchronized (mPauseLock) {
				return stopThread;
			}
		}

		public void onResume() {
			if (stopThread == 1) {
				synchronized (mPauseLock) {
					mPauseLock.notifyAll();
					stopThread = 0;
				}
			}
		}

		public void onPause() {
			synchronized (mPauseLock) {
				stopThread = 1;
			}
		}

		public void run() {
			try {
				while (finished == 0) {
					if (AppConnection.getInstance(context).stateCode == AppConnection.ERROR_CODE_SUCCEED) {
						retryTime = 0;
						System.gc();
						showADS();
						sleep(second * 1000);
					} else {
						int statuscode = AppConnection.getInstance(context).stateCode;
						if (statuscode == AppConnection.ERROR_CODE_INIT) {
							sleep(100);
						} else {
							if (statuscode != AppConnection.ERROR_CODE_SUCCEED) {
								// Backoff grows by 20 s per failure, capped at five steps: the
								// third failure sleeps 60 s, the fifth and later sleep 100 s.
								// DisplayAd and any success reset the count.
								retryTime++;
								if (retryTime > 5) {
									retryTime = 5;
								}
								sleep(retryTime * 20000);
								AppConnection.getInstance(context).runTime();
							}
						}
					}

					// The pause is checked only after a full iteration, so onPause takes effect
					// once the current sleep ends.
					synchronized (mPauseLock) {
						try {
							if (stopThread == 1) {
								mPauseLock.wait();
							}
						} catch (InterruptedException ie) {
						}
					}
				}
			} catch (Exception ex) {
			} finally {
				// Any exception, including an interrupted sleep, ends the loop and marks the
				// thread finished, so the next DisplayAd starts a fresh thread.
				finished = 1;
			}
		}

	}
}
