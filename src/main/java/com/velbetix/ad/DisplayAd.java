/*
 * Takes the next ad from AppConnection's shared ad list, turns it into a View and hands it to a
 * DisplayAdNotifier, one ad per request in rotation. getDisplayAdDataFromServer starts a
 * ConnectTask thread. That thread reuses a view already stored on the AdData, or else loads the
 * image from the cache directory or downloads it, or for HTML ads fills AppConnection's shared web
 * view. checkImageResponse builds an ImageView or GIFView, stores it on the ad and attaches a
 * listener that records the click and opens the ad's click address. The notifier, the connection
 * helper and adIndex are static, so all instances share them.
 */
package com.velbetix.ad;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velbetix.ad.controller.ActionManager;
import com.velbetix.ad.model.AdData;
import com.velbetix.ad.model.UserInfoData;
import com.velbetix.gif.GIFView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class DisplayAd
{
	private static final String TAG = "DisplayAd";

	/**
	 * At most one loader thread per instance; a request made while it is still running starts
	 * nothing new.
	 */
	private ConnectTask connectTask = null;

	// for url
	public static final String DISPLAY_AD_URL_PATH = "";

	private Context context;
	/**
	 * Static, so the notifier from the latest call on any instance receives every result,
	 * including results from a thread started by an earlier call.
	 */
	private static DisplayAdNotifier displayAdNotifier;
	private static AppURLConnection appURLConnection = null;

	/**
	 * Position in AppConnection's ad list of the next ad to show; each run advances it and wraps
	 * it to 0, and all instances share it.
	 */
	public static int adIndex = 0;

	private String clickURL = "";
	private String baseURL = "";
	private String urlParams = "";

	View adView;
	Bitmap bitmapImage; // display image ad
	private String adClickURL;

	final String DISPLAY_AD = "Display Ad";

	public DisplayAd(Context ctx)
	{
		this.context = ctx;
		appURLConnection = new AppURLConnection();
	}

	/**
	 * The notifier is replaced before the alive check, so a call dropped because a task is still
	 * running still sends that task's callbacks to the new notifier.
	 */
	public synchronized void getDisplayAdDataFromServer(String baseURL,
			String urlParams, DisplayAdNotifier displayAdNotifier)
	{
		this.baseURL = baseURL;
		this.clickURL = DISPLAY_AD_URL_PATH + baseURL;
		this.urlParams = urlParams;
		DisplayAd.displayAdNotifier = displayAdNotifier;
		if (this.connectTask != null)
		{
			if (this.connectTask.isAlive())
			{
				return;
			}
			// A finished Thread cannot be started again, so each request gets a fresh ConnectTask.
			this.connectTask = null;
		}
		this.connectTask = new ConnectTask();
		this.connectTask.start();
	}

	/**
	 * Runs on its own thread, so every notifier callback it makes arrives on that thread rather
	 * than on the caller's.
	 */
	private class ConnectTask extends Thread
	{
		@Override
		public void run()
		{			

			boolean returnValue = false;
			List<AdData> adList = AppConnection
					.getInstance(context).getAdList();
			if (adList.size() > 0)
			{

				// The wrap at the end of each run keeps adIndex below the size the list had at
				// that time.
				AdData ad = adList.get(adIndex);

				adClickURL = ad.getClickURL();
				// A view stored by checkImageResponse on an earlier pass is reused without
				// touching disk or network.
				if (ad.getAdView() != null)
				{
					returnValue = true;
					displayAdNotifier.getDisplayAdResponse(ad.getAdView(), ad);
				}
				else
				{
					File namePath = context.getCacheDir();
					if (namePath != null && namePath.exists() == false)
					{
						namePath.mkdirs();
					}
					// The cached image is named by the ad ID inside the app's cache directory.
					String imagePath = namePath.getPath().concat(
							File.separator + ad.getAdID());

					File imageFile = new File(imagePath);

					// An ad flagged for update loses its cached file so the branches below fetch
					// it again; the flag is cleared at once, so this happens once per flag.
					if (ad.getNeedUpdated() == true)
					{
						if (imageFile.exists() == true)
						{
							imageFile.delete();
						}
						ad.setNeedUpdated(false);
					}

					if (imageFile.exists())
					{
                        InputStream in = null;
                        try
						{
							in = new FileInputStream(imageFile);
							returnValue = checkImageResponse(in, ad);
						}
						catch (FileNotFoundException e)
						{
							e.printStackTrace();
						}
						finally
						{
							if (in != null)
							{
								try
								{
									in.close();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
						}
					}
					else
					{
						// Non-HTML ads are fetched from their image URL, and only a 200 response
						// is decoded; any other status or a null response is just logged.
						if (ad.getFileType() != AdData.AD_TYPE_HTML)
						{
							HttpResponse response = appURLConnection
									.connectToURLForImage(ad.getImageURL(), ""); // for
																					// ImageBanner
							if (response != null
									&& HttpStatus.SC_OK == response
											.getStatusLine().getStatusCode())
							{
								HttpEntity entity = response.getEntity();
								InputStream in = null;
								try
								{
									in = entity.getContent();
									returnValue = checkImageResponse(in, ad);
								}
								catch (IllegalStateException e)
								{
									e.printStackTrace();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
								finally
								{
									try
									{
										if (in != null)
										{
											in.close();
										}
									}
									catch (IOException e)
									{
										e.printStackTrace();
									}
								}
							}
							else
							{
								AppLog.w("ConnectTask", "無法鏈接廣告圖片");
							}

						}
						else
						{
							// The same AppConnection.webView object serves every HTML ad; its form
							// data is cleared before this ad is loaded into it.
							adView = AppConnection.webView;
							AppConnection.webView.clearFormData();
							returnValue = AppConnection.webView.setAdData(ad,
									String.valueOf(adIndex));

							if (returnValue == true)
							{
								adView.setOnClickListener(clickListener(ad,
										String.valueOf(adIndex)));
								displayAdNotifier.getDisplayAdResponse(adView,
										ad);
							}
							else
							{
								displayAdNotifier.getDisplayAdResponseFailed("");
							}
						}
					}
				}
			}
			// Every path that leaves returnValue false, including an empty list, ends with this
			// failure callback.
			if (returnValue == false)
			{
				AppLog.w("ConnectTask", "無法顯示廣告");
				displayAdNotifier.getDisplayAdResponseFailed("無法顯示廣告.");
			}

			// Example: with 3 ads and adIndex 2 it becomes 3 and wraps to 0; with an empty list it
			// goes from 0 to 1 and back to 0.
			adIndex++;
			if (adIndex >= adList.size())
			{
				adIndex = 0;
			}
		}
	}

	/**
	 * Turns the stream into a view, stores it on the ad, attaches the click listener and reports
	 * success. Returns false when the bitmap cannot be decoded or anything throws; the caller owns
	 * and closes the stream.
	 */
	private boolean checkImageResponse(InputStream in, final AdData ad)
	{
		boolean retValue = false;
		try
		{
			// Taken before run increments adIndex, so the click listener reports the position at
			// which this ad was shown.
			final String tempIndex = String.valueOf(adIndex);
			if (ad.getFileType() != AdData.AD_TYPE_GIF)
			{
				adView = new ImageView(context);
				// decodeStream returns null for data it cannot decode, which is treated as an
				// unsupported file.
				bitmapImage = BitmapFactory.decodeStream(in);
				if (bitmapImage != null)
				{
					((ImageView) adView).setImageBitmap(bitmapImage);
					((ImageView) adView).setScaleType(ImageView.ScaleType.FIT_CENTER);
				}
				else
				{
					AppLog.e("NOT SUPPORT", "ad file not support");
					return retValue;
				}
			}
			else
			{
				// GIF ads skip bitmap decoding and are wrapped in a GIFView built from the stream.
				adView = new GIFView(context, in);
			}
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			adView.setLayoutParams(layoutParams);
			// Storing the view on the ad lets the next rotation to this ad take the reuse path in
			// ConnectTask.
			ad.setAdView(adView);
			adView.setOnClickListener(clickListener(ad, tempIndex));
			displayAdNotifier.getDisplayAdResponse(adView, ad);
			retValue = true;
		}
		catch (Exception e)
		{
			AppLog.e(DISPLAY_AD, "Error parsing XML: " + e.toString());
			e.printStackTrace();
		}

		return retValue;
	}

	/**
	 * Reports a click on the ad and opens its address: WebViewActivity for a web address, the app
	 * store otherwise.
	 */
	private View.OnClickListener clickListener(final AdData ad, final String tempIndex)
	{
		return new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// add click to action
				UserInfoData data = new UserInfoData();
				// Action type 2 marks a click on the ad itself; WebViewActivity records type 3 for
				// links followed inside the opened page.
				data.setActionType((short) 2);
				data.setAppID(AppConnection.getAppID());
				data.setAdType((short) 1);
				data.setAdID(ad.getAdID());
				data.setCY("");
				data.setLat("");
				data.setLon("");
				data.setAdLayout(ad.getLayoutNo());
				data.setTime(AppConnection.getTimeNow());
				data.setUserID(AppConnection.getDeviceID());
				data.setContent(ad.getClickURL());

				ActionManager.actionASync(tempIndex, data);

				Log.d(TAG, "243 DisplayAd");
				// 開啓網頁
				Intent intent = null;
				String httpString = "http";

				int havePosition = ad.getClickURL().indexOf(httpString);
				Log.d(TAG,
						havePosition + " " + ad.getClickURL());

				if (havePosition != -1)
				{
					intent = new Intent(context, WebViewActivity.class);
					intent.putExtra("url", ad.getClickURL());
					Log.d(TAG, "260 字串裡有 " + httpString
							+ "。 " + havePosition + " " + ad.getClickURL());
				}
				else
				{
					Log.d(TAG, "260 字串找不到 " + httpString
							+ " 使用market語法。 " + havePosition + " "
							+ ad.getClickURL());
					String sParam = ad.getClickURL();

					try
					{
						intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + sParam));
						// When no app can handle the market scheme, the thrown exception sends
						// control to the catch, which builds the web store page instead.
						if (intent.resolveActivity(context.getPackageManager()) == null)
						{
							throw new ActivityNotFoundException();
						}
						Log.d(TAG,
								"272 Open app with Google Play app market://details?id="
										+ sParam);
					}
					catch (ActivityNotFoundException anfe)
					{
						intent = new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("http://play.google.com/store/apps/details?id="
										+ sParam));
						Log.d(TAG, "283 Open Google Play website");
					}

				}

				// Both kinds of intent carry the ad ID and layout number, which WebViewActivity
				// reads for its own reports.
				intent.putExtra("adid", ad.getAdID());
				intent.putExtra("ad_layout_no", ad.getLayoutNo());

				context.startActivity(intent);

			}

		};
	}
}
