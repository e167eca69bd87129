/*
 * Connects an Android app to an ad server. On the first getInstance it reads the app's manifest
 * metadata and details of the device, builds one query string from them, and at once starts a
 * background request whose XML reply is parsed into adList. Most shared state is static: the
 * singleton, the URL connection, the display helper, the web view, the clock and the identifiers.
 * getInstance must therefore run before getTimeNow, getDisplayAd or the static getters give useful
 * results. The outcome is read from stateCode, not from a callback, and onDestory cancels the
 * request and releases the ad views.
 */
package com.velbetix.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.velbetix.ad.model.AdData;
import com.velbetix.gif.GIFView;
import com.velbetix.web.AdWebView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Singleton built through getInstance; its constructor is private and sends the list request as
 * soon as the object exists.
 */
public class AppConnection {

	/**
	 * Sent as the ver parameter of the list request and copied into libraryVersion for logging.
	 */
	public static final String LIBRARY_VERSION_NUMBER 		= "1.0";
	public static final String SERVICE_URL 					= "https://api.ad-network.example/";
	public static final String CONNECT 						= "AdConnect";

	/**
	 * Appended to SERVICE_URL by ConnectTask to form the address of the ad list request.
	 */
	public static final String CONNECT_URL_PATH 			= "getList.php";
	/**
	 * Sent unchanged as the value of the dt query parameter.
	 */
	public static final String DEVICE_PLATFORM_TYPE 		= "2";
	public static final String NAME_VERSION 				= "ver";
	public static final String NAME_APP_ID 					= "appid";
	public static final String NAME_DEVICE_TYPE 			= "dt";
	public static final String NAME_DEVICE_ID 				= "deviceid";
	public static final String NAME_ACTION_TIME 			= "time";
	public static final String NAME_DEVICE_MAC_ADDRESS 		= "mac";

	private static final String NAME_DEVICE_NAME 			= "dn";
	private static final String NAME_OS_VERSION 			= "osv";
	private static final String NAME_USER_CY_ID 			= "cy";
	private static final String NAME_USER_SIM_SN 			= "simn";
	private static final String NAME_DENSITY_DPI 			= "dpi";
	private static final String NAME_SCREEN_WIDTH_PIXEL 	= "dwpx";
	private static final String NAME_SCREEN_HEIGHT_PIXEL 	= "dhpx";
	private static final String NAME_SCREEN_LAYOUT_SIZE 	= "dlsize";
	private static final String NAME_APP_VERSION 			= "appver";
	private static final String NAME_DISPALY_LAYOUT_HEIGHT 	= "dlh";

	private static final String NAME_LOCATION_LON 			= "lon";
	private static final String NAME_LOCATION_LAT 			= "lat";
	private static final String NAME_LOCATION_ACCURACY 		= "lacc";

	static final String CONTAINS_EXTERNAL_DATA 				= "containsExternalData";
	static final String BASE_REDIRECT_DOMAIN 				= "";

	static final String EXTRA_USER_ID 						= "USER_ID";
	static final String EXTRA_CLIENT_PACKAGE 				= "CLIENT_PACKAGE";
	static final String EXTRA_URL_PARAMS 					= "URL_PARAMS";
	public static final String PREFERENCE 					= "appPrefrences";
	public static final String REFERRAL_URL 				= "InstallReferral";
	public static final String PRIMARY_COLOR 				= "PrimaryColor";

	public static final String EMULATOR_DEVICE_ID 			= "emulatorDeviceId";

	/**
	 * Cleared by onDestory, so the next getInstance builds a new instance and sends a fresh
	 * request.
	 */
	private static AppConnection appConnectInstance 		= null;
	/**
	 * Shared by every instance; ConnectTask reads its responseCode when connectToURL returns null.
	 */
	private static AppURLConnection appURLConnection 		= null;

	/**
	 * Created once in getInstance and never reset, even by onDestory; getDisplayAd hands its work
	 * to it.
	 */
	private static DisplayAd displayAd    = null;
	/**
	 * getTimeNow reuses this one Time object; getInstance creates it before the constructor runs,
	 * because the constructor calls getTimeNow while building the query string.
	 */
	public static Time iTime = null;

	//===================================================================================================
	/** Cache目录 */
	public static String cacheFolder = "";

	/** 应用ID */
	private static String appID = "";

	/** 手机唯一编号 */
	private static String deviceID = "";

	/** 手机MAC地址 */
	private static String deviceMAC = "";

	/** 广告显示面板的布局高度 */
	public static int displayDPI   = 0;
	/**
	 * Screen density factor, read in initMetaData before the panel height, so it is set even when
	 * no panel was given.
	 */
	public static float density = 0;

	/** expression Ad 显示面板 */
	public static RelativeLayout displayPanle = null;
	/**
	 * Created on the first getInstance with that call's context and kept for the life of the
	 * process.
	 */
	public static AdWebView webView = null;

	//===================================================================================================

	public static short ERROR_CODE_INIT 					= -1;
	/**
	 * The only code handleConnectResponse treats as success.
	 */
	public static short ERROR_CODE_SUCCEED 					= 200;
	public static short ERROR_CODE_NULL_DATA_RESPONSE 		= 1001;
	public static short ERROR_CODE_CANNOT_CONNECT_SERVER 	= 1002;
	public static short ERROR_CODE_XML_MISSED_DATA 			= 1003;
	public static short ERROR_CODE_WRONG_DATA_FORMAT 		= 1004;
	public static short ERROR_CODE_NULL_DATA_REQUEST 		= 1005;
	public static short ERROR_CODE_ACTION_CHECK_FAILED 		= 1006;
	public static short ERROR_CODE_CONNECT_TIMEOUT     		= 1007;
	public static short ERROR_CODE_CANNOT_CONNECT_HOST_CONNECT = 1008;

	//===================================================================================================
	// AD List
	public List<AdData> adList;

	//===================================================================================================
	// Private params
	private Context context 								= null;

	/**
	 * Replaced on each runTime call; onDestory cancels whichever task is current.
	 */
	private ConnectTask connectTask 						= null;
	private String clientPackage 							= "";
	private String deviceHWName 							= "";
	private String deviceOSVersion 							= "";
	private String deviceCountryCode 						= "";
	private String deviceLanguage 							= "";
	private String userSimSN 								= "";// SIM
	private String cy										= "";// SIM
	private String deviceScreenDensityDPI 					= "";
	private String deviceScreenLayoutSize 					= "";
	private int deviceScreenWidthInPixel 					= 0;
	private int deviceScreenHeightInPixel 					= 0;
	private String referralURL 								= "";
	private String urlParams 								= "";
	private int primaryColor 								= 0;

	private String appVersion   							= "";
	private String libraryVersion 							= "";
	private String lon                               		= "";
	private String lat                               		= "";
	private String lacc                              		= "";

	/**
	 * Reset to ERROR_CODE_INIT by runTime, then written from the background thread by the XML
	 * handling or ConnectTask. While the request is in flight it still reads INIT.
	 */
	public short stateCode 									= ERROR_CODE_INIT;


	/**
	 * Rounds half up for positive input: 10 dip at density 1.5 gives 15 + 0.5 = 15.5, truncated to
	 * 15 px.
	 */
	public static int dip2px(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

	/**
	 * Inverse of dip2px with the same rounding: 15 px at density 1.5 gives 10 + 0.5, truncated to
	 * 10 dip.
	 */
	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * initMetaData must run first, because the query string copies the fields it fills. If it
	 * returned early, the pairs are still sent, with empty or zero values.
	 */
	private AppConnection(Context ctx) {
		this.context = ctx;
		initMetaData();
		cacheFolder = context.getCacheDir().getPath();
		// Pairs are joined with '&' in a fixed order. The last pair, dlh, has no trailing
		// separator, so the string reads "?ver=1.0&appid=...&dlh=<panel height>".
		StringBuffer paramsString = new StringBuffer("?");
		paramsString.append(NAME_VERSION + "=" + LIBRARY_VERSION_NUMBER + "&");
		paramsString.append(NAME_APP_ID + "=" + appID + "&");
		paramsString.append(NAME_DEVICE_TYPE + "=" + DEVICE_PLATFORM_TYPE + "&");
		paramsString.append(NAME_APP_VERSION + "=" + appVersion + "&");
		paramsString.append(NAME_ACTION_TIME + "=" + getTimeNow() + "&");
		paramsString.append(NAME_DEVICE_ID + "=" + deviceID + "&");
		paramsString.append(NAME_DEVICE_MAC_ADDRESS + "=" + deviceMAC + "&");
		paramsString.append(NAME_LOCATION_LON + "=" + lon + "&");
		paramsString.append(NAME_LOCATION_LAT + "=" + lat + "&");
		paramsString.append(NAME_LOCATION_ACCURACY + "=" + lacc + "&");
		paramsString.append(NAME_DEVICE_NAME + "=" + deviceHWName + "&");
		paramsString.append(NAME_USER_CY_ID + "=" + cy + "&");
		paramsString.append(NAME_USER_SIM_SN + "=" + userSimSN + "&");
		paramsString.append(NAME_OS_VERSION + "=" + deviceOSVersion + "&");
		paramsString.append(NAME_DENSITY_DPI + "=" + deviceScreenDensityDPI + "&");
		paramsString.append(NAME_SCREEN_WIDTH_PIXEL + "=" + deviceScreenWidthInPixel + "&");
		paramsString.append(NAME_SCREEN_HEIGHT_PIXEL + "=" + deviceScreenHeightInPixel + "&");
		paramsString.append(NAME_SCREEN_LAYOUT_SIZE + "=" + deviceScreenLayoutSize + "&");
		// displayDPI holds the panel's layout height in pixels, or 0 when no panel was available
		// during initMetaData.
		paramsString.append(NAME_DISPALY_LAYOUT_HEIGHT + "=" + AppConnection.displayDPI);
		urlParams = paramsString.toString();
		// The request starts inside the constructor, so building the singleton and sending the
		// first list request happen together.
		runTime();
	}

	/**
	 * Only the first panel ever passed is kept. Passing it before the first construction lets
	 * initMetaData read its height.
	 */
	public static AppConnection getInstance(Context context, RelativeLayout dPanle) {
		if (displayPanle == null) {
			displayPanle = dPanle;
		}
		return getInstance(context);
	}

	/**
	 * The order matters: iTime and appURLConnection must exist before the constructor, which
	 * timestamps the request and starts the task. Later calls return the cached instance, and
	 * their context is ignored.
	 */
	public static AppConnection getInstance(Context context) {
		if (AppConnection.iTime == null) {
			AppConnection.iTime = new Time(Time.getCurrentTimezone());
		}
		if (appURLConnection == null) {
			appURLConnection = new AppURLConnection();
		}
		if (appConnectInstance == null) {
			appConnectInstance = new AppConnection(context);
		}
		if (AppConnection.webView == null) {
			AppConnection.webView = new AdWebView(context);
		}
		if (displayAd == null) {
			displayAd = new DisplayAd(context);
		}

		return appConnectInstance;
	}

	/**
	 * Time months are zero-based, hence the + 1. No field is zero-padded, so a minute of 7 appears
	 * as "7", not "07".
	 */
	public static String getTimeNow() {
		AppConnection.iTime.setToNow();
		StringBuffer tempTime = new StringBuffer();
		tempTime.append(AppConnection.iTime.year);
		tempTime.append("-");
		tempTime.append(AppConnection.iTime.month + 1);
		tempTime.append("-");
		tempTime.append(AppConnection.iTime.monthDay);
		tempTime.append(" ");
		tempTime.append(AppConnection.iTime.hour);
		tempTime.append(":");
		tempTime.append(AppConnection.iTime.minute);
		tempTime.append(":");
		tempTime.append(AppConnection.iTime.second);
		return tempTime.toString();
	}

	public static String getAppID() {
		return appID;
	}

	public static String getDeviceID() {
		return deviceID;
	}

	public static String getDeviceMacAddress() {
		return deviceMAC;
	}

	public List<AdData> getAdList() {
		return adList;
	}

	/**
	 * Colons in the address become hyphens. A null address from WifiInfo is replaced by "0" so the
	 * query never carries the word null.
	 */
	public static String getMacAddress(Context context) {
		// 获取mac地址：
		String macAddress = "";
		WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInf = wifiMan.getConnectionInfo();

		macAddress = wifiInf.getMacAddress();
		if (macAddress != null) {
			macAddress = macAddress.replaceAll(":", "-");
		} else {
			macAddress = "0";
		}
		return macAddress;
	}

	/**
	 * Fills the instance fields and the static identifiers from the manifest, the device and saved
	 * preferences. A missing app id or client package returns before any device data is read.
	 */
	private void initMetaData() {
		PackageManager manager = context.getPackageManager();
		try {
			ApplicationInfo info = manager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

			if (info != null && info.metaData != null) {
				// VELBETIX_ID is tried first, and APP_ID is used when it is absent or empty.
				String metaDataValue = info.metaData.getString("VELBETIX_ID");
				// ========================VelbeTix ID = app_id=================================
				if (metaDataValue == null || "".equals(metaDataValue)) {
					metaDataValue = info.metaData.getString("APP_ID");
				}
				if (metaDataValue == null || metaDataValue.equals("")) {
					AppLog.e(CONNECT, "APP_ID can't be empty.");
					return;
				} else {
					appID = metaDataValue.trim();
				}

				// === package_id = velbetix_package
				metaDataValue = info.metaData.getString("VELBETIX_PACKAGE");
				// This early return leaves appVersion, device, location and screen fields at their
				// empty defaults, and the constructor still sends them.
				if (metaDataValue == null || metaDataValue.equals("")) {
					AppLog.e(CONNECT, "CLIENT_PACKAGE is missing.");
					return;
				} else {
					clientPackage = metaDataValue;
				}

				PackageInfo packageInfo = manager.getPackageInfo(context.getPackageName(), 0);
				// ================== APPVER = appver =================

				appVersion = packageInfo.versionName;
				deviceHWName = Build.MODEL;
				deviceOSVersion = Build.VERSION.RELEASE;
				deviceCountryCode = Locale.getDefault().getCountry();
				deviceLanguage = Locale.getDefault().getLanguage();
				libraryVersion = LIBRARY_VERSION_NUMBER;
				// The preferences file holds the generated fallback device id, the primary colour
				// and the referral URL read below.
				SharedPreferences settings = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
				deviceMAC = getMacAddress(this.context);

				// A DEVICE_ID in the manifest overrides every generated identifier, and the SIM
				// data is then not read.
				metaDataValue = info.metaData.getString("DEVICE_ID");
				if (metaDataValue != null && !metaDataValue.equals("")) {
					deviceID = metaDataValue;
					AppLog.i(CONNECT, "Using manifest device id = " + deviceID);
				} else {
					TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
					if (telephonyManager != null) {

						DeviceUuidFactory duf = new DeviceUuidFactory(context);
						deviceID = duf.getDeviceUuid().toString();

						// Fallback path: deviceID is set to "0", so parseInt yields 0 and the EDID
						// branch always runs when this block is entered.
						if (deviceID == null || deviceID.length() == 0) {
							AppLog.e(CONNECT, "Device id is null or empty.");
							deviceID = "0";
							try {
								Integer devTag = Integer.parseInt(deviceID = deviceID.toLowerCase());
								if (devTag == 0) {
									StringBuffer buff = new StringBuffer();
									buff.append("EDID-");
									// if there is no stored device id, create
									// it
									String deviceId = settings.getString(AppConnection.EMULATOR_DEVICE_ID, null);
									// The generated id is saved under EMULATOR_DEVICE_ID, so later
									// launches reuse the same value instead of creating a new one.
									if (deviceId == null || deviceId.equals("")) {
										String symbols = "1234567890abcdefghijklmnopqrstuvw";
										for (int i = 0; i < 32; i++) {
											// random() times 100 gives 0 to 99, and % 30 keeps
											// indices 0 to 29. A draw of 0.73 gives 73, then index
											// 13, which is 'd'. Only the first 30 symbols can
											// appear.
											int randomChar = (int) (Math.random() * 100);
											randomChar = randomChar % 30;
											buff.append(symbols.charAt(randomChar));
										}
										deviceID = buff.toString().toLowerCase();
										SharedPreferences.Editor editor = settings.edit();
										editor.putString(AppConnection.EMULATOR_DEVICE_ID, deviceID);
										editor.commit();
									} else {
										deviceID = deviceId;
									}
								}
							} catch (NumberFormatException e) {

							}
						}
						this.cy = telephonyManager.getSimOperator();
						try {
							// A SecurityException leaves userSimSN empty, and the request still
							// goes out.
							this.userSimSN = telephonyManager.getSimSerialNumber();
						} catch (SecurityException e) {
							// Android 10 and later keep the SIM serial from apps without the privileged permission
						}
					} else {
						// Reached only when no telephony service exists. SIM operator and serial
						// then stay empty.
						deviceID = "wrong_device_ID";
					}
				}

				// Any exception, such as a SecurityException when location permission is missing,
				// leaves lon, lat and lacc empty.
				try {
					LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
					if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) // the GPS service provider is enabled in Settings of the device
							|| locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {// the network service provider is enabled in Settings of the device
						// The GPS fix is preferred, and the network fix is used only when GPS has
						// none cached. Both can be null, which getLocation ignores.
						Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
						if (location == null) {
							location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
						}
						getLocation(location);
					}
				} catch (Exception e) {

				}

				// A failure here, including a null displayPanle, leaves the later screen fields at
				// their defaults. density is assigned before the panel is read, so it survives a
				// missing panel.
				try {
					DisplayMetrics metrics = new DisplayMetrics();
					WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
					windowManager.getDefaultDisplay().getMetrics(metrics);

					Configuration configuration = context.getResources().getConfiguration();

					this.deviceScreenDensityDPI = metrics.densityDpi + "";
					this.deviceScreenHeightInPixel = metrics.heightPixels;
					this.deviceScreenWidthInPixel = metrics.widthPixels;
					// Masking screenLayout keeps only the size class: 1 small, 2 normal, 3 large,
					// 4 xlarge, and 0 when undefined.
					this.deviceScreenLayoutSize = (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) + "";

					AppLog.w("===============", this.deviceScreenDensityDPI + "  " + this.deviceScreenLayoutSize);

					density = context.getResources().getDisplayMetrics().density;
					displayDPI = displayPanle.getLayoutParams().height;
				} catch (Exception e) {

				}

				AppLog.i(CONNECT,"primaryColor: [" + primaryColor + "]");
				AppLog.i(CONNECT,"PRIMARY_COLOR: [" + PRIMARY_COLOR + "]");
				// A stored colour replaces the field. When none is stored it stays 0.
				primaryColor = settings.getInt(PRIMARY_COLOR, 0);

				String tempReferralURL = settings.getString(REFERRAL_URL, null);
				// An empty stored referral is ignored, so referralURL keeps its empty default.
				if (tempReferralURL != null && !tempReferralURL.equals("")) {
					referralURL = tempReferralURL;
				}
				String productName = Build.PRODUCT;
				AppLog.i(CONNECT, "Metadata successfully loaded");
				AppLog.i(CONNECT, "APP_ID = [" + appID + "]");
				AppLog.i(CONNECT, "CLIENT_PACKAGE = [" + clientPackage + "]");
				AppLog.i(CONNECT, "deviceID: [" + deviceID + "]");
				AppLog.i(CONNECT, "deviceName: [" + deviceHWName + "]");
				AppLog.i(CONNECT, "libraryVersion: [" + libraryVersion + "]");
				AppLog.i(CONNECT, "deviceOSVersion: [" + deviceOSVersion + "]");
				AppLog.i(CONNECT, "COUNTRY_CODE: [" + deviceCountryCode + "]");
				AppLog.i(CONNECT, "LANGUAGE_CODE: [" + deviceLanguage + "]");
				AppLog.i(CONNECT, "referralURL: [" + referralURL + "]");
				AppLog.i(CONNECT, "primaryColor: [" + primaryColor + "]");
				AppLog.i(CONNECT, "primaryColor: [" + Integer.toHexString(primaryColor) + "]");

			} else {
				AppLog.e(CONNECT, "Add APP_ID to AndroidManifest.xml file.");
			}
		} catch (PackageManager.NameNotFoundException e1) {
			AppLog.e(CONNECT, "Add APP_ID to AndroidManifest.xml file.");
		}
	}

	/**
	 * Copies longitude, latitude and accuracy as decimal strings. A null location leaves the three
	 * fields unchanged.
	 */
	private void getLocation(Location location) {
		// 没有可用的位置时不处理
		if (location != null) {
			// 获取经度
			Double longitude = location.getLongitude();
			// 获取纬度
			Double latitude = location.getLatitude();
			// 获取精度信息
			float lAccuracy = location.getAccuracy();

			this.lon = String.valueOf(longitude);
			this.lat = String.valueOf(latitude);
			this.lacc = String.valueOf(lAccuracy);
		}
	}

	/**
	 * Each call resets stateCode and starts a new task. adList is created only once, so ads from
	 * earlier replies stay in it.
	 */
	public void runTime() {
		stateCode = ERROR_CODE_INIT;
		if (adList == null) {
			adList = new ArrayList<AdData>();
		}
		this.connectTask = new ConnectTask();
		connectTask.execute();

	}

	/**
	 * Returns null on any parse or encoding error and marks stateCode as a format error. The
	 * caller must check for null.
	 */
	private Document buildDocument(String xml) {
		Document document = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// refuse DTDs and entity expansion where the parser supports it
			try {
				// Rejects DOCTYPE declarations where the parser knows this feature. On parsers
				// that lack it, the exception is swallowed and parsing goes on.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (Exception e) {

			}
			factory.setExpandEntityReferences(false);
			InputStream is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			DocumentBuilder documentBuilder = factory.newDocumentBuilder();
			document = documentBuilder.parse(is);

		} catch (Exception e) {
			AppLog.e(CONNECT, "buildDocument exception: " + e.toString());
			stateCode = ERROR_CODE_WRONG_DATA_FORMAT;
		}
		return document;
	}



	/**
	 * The result is the code set by the last recognised child of the last ad node. Two ads where
	 * only the first lacks its id text give SUCCEED. An empty or childless list returns INIT or
	 * MISSED_DATA.
	 */
	public short getNodeData(NodeList nodeList) {

		short returnValue = ERROR_CODE_INIT;
		if (nodeList != null) {
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);
				if (node != null) {
					AdData ad = new AdData();
					// Every parsed ad is appended, even one with no recognised fields, and is
					// flagged for update.
					ad.setNeedUpdated(true);
					if (node.getChildNodes().getLength() <= 0) {
						returnValue = ERROR_CODE_XML_MISSED_DATA;
					}

					// Children with other names, such as whitespace text between elements, leave
					// returnValue unchanged.
					for (int j = 0; j < node.getChildNodes().getLength(); j++) {
						Node tempNode = node.getChildNodes().item(j);

						if ("id".equals(tempNode.getNodeName())) {
							if (tempNode.hasChildNodes()) {
								Node nID = tempNode.getChildNodes().item(0);
								ad.setAdID(nID.getNodeValue());
								returnValue = ERROR_CODE_SUCCEED;
							} else {
								returnValue = ERROR_CODE_XML_MISSED_DATA;
							}
						} else if ("ClickURL".equals(tempNode.getNodeName())) {
							if (tempNode.hasChildNodes()) {
								Node nClickURL = tempNode.getChildNodes().item(0);
								ad.setClickURL(nClickURL.getNodeValue());
								returnValue = ERROR_CODE_SUCCEED;
							} else {
								returnValue = ERROR_CODE_XML_MISSED_DATA;
							}

						} else if ("Image".equals(tempNode.getNodeName())) {
							if (tempNode.hasChildNodes()) {
								Node nImageURL = tempNode.getChildNodes().item(0);
								ad.setImageURL(nImageURL.getNodeValue());
								returnValue = ERROR_CODE_SUCCEED;
							} else {
								returnValue = ERROR_CODE_XML_MISSED_DATA;
							}

						} else if ("LayoutNo".equals(tempNode.getNodeName())) {
							if (tempNode.hasChildNodes()) {
								Node nLayoutNo = tempNode.getChildNodes().item(0);
								ad.setLayoutNo(nLayoutNo.getNodeValue());
								returnValue = ERROR_CODE_SUCCEED;
							} else {
								returnValue = ERROR_CODE_XML_MISSED_DATA;
							}

						} else if ("FileType".equals(tempNode.getNodeName())) {
							if (tempNode.hasChildNodes()) {
								Node nFileType = tempNode.getChildNodes().item(0);
								// Non-numeric or out-of-range text makes Short.valueOf throw,
								// which is swallowed, so the type falls back to 0: "3" gives 3,
								// "abc" gives 0.
								short typeValue = 0;
								try {
									if (nFileType.getNodeValue() != null) {
										typeValue = Short.valueOf(nFileType.getNodeValue());
									}

								} catch (Exception e) {

								}
								ad.setFileType(typeValue);
								returnValue = ERROR_CODE_SUCCEED;
							} else {
								returnValue = ERROR_CODE_XML_MISSED_DATA;
							}

						} else if ("Status".equals(tempNode.getNodeName())) {
							if (tempNode.hasChildNodes()) {
								Node nStatus = tempNode.getChildNodes().item(0);
								short typeValue = 0;
								try {
									if (nStatus.getNodeValue() != null) {
										typeValue = Short.valueOf(nStatus.getNodeValue());
									}
								} catch (Exception e) {

								}
								// The status goes through a short first, so "03" is stored as "3"
								// and unparsable text as "0".
								ad.setStatus(String.valueOf(typeValue));
								returnValue = ERROR_CODE_SUCCEED;
							} else {
								returnValue = ERROR_CODE_XML_MISSED_DATA;
							}

						}
					}

					adList.add(ad);
				} else {
					returnValue = ERROR_CODE_NULL_DATA_RESPONSE;
				}
			}

		} else {
			returnValue = ERROR_CODE_NULL_DATA_RESPONSE;
		}
		return returnValue;
	}



	@Override
	public void finalize() {
	}

	/**
	 * Cancels the pending request and drops the singleton. The static helpers, the web view and
	 * the panel are kept.
	 */
	public void onDestory() {

		if (connectTask != null) {
			connectTask.cancel(true);
			connectTask = null;
		}
		appConnectInstance = null;
		// clean view
		// 清除绑定的资源
		if (adList != null) {
			for (int i = 0; i < adList.size(); i++) {
				AdData ad = adList.get(i);
				// Non-GIF ads lose their view reference. GIF views are stopped with finished() but
				// stay attached to their ad.
				if (ad.getFileType() != AdData.AD_TYPE_GIF) {
					if (ad.getAdView() != null) {
						ad.setAdView(null);
					}
				} else {
					if (ad.getAdView() != null) {
						GIFView view = (GIFView) ad.getAdView();
						view.finished();
					}
				}
			}
		}
		AppLog.i(CONNECT, "Cleaning resources.");
	}

	// first time use, login, after get ad list
	private boolean handleConnectResponse(String response) {
		// Strip out bad characters from beginning of response.
		int responseStart = response.indexOf("<");
		// Drops any bytes before the first '<'. When no '<' exists (-1) or it is already first
		// (0), the text is left as is.
		if (responseStart > 0) {
			response = response.substring(responseStart);
		}
		Document document = buildDocument(response);
		if (document != null) {
			// Overwrites the format code from buildDocument only when parsing succeeded. Otherwise
			// buildDocument has already set stateCode.
			stateCode = getNodeData(document.getElementsByTagName("ad"));
			System.out.print("stateCode = " + stateCode);

			if (stateCode == ERROR_CODE_SUCCEED) {
				AppLog.i(CONNECT, "Successfully connected to server.");
				return true;
			}
			AppLog.e(CONNECT, " Connect call failed.");
		}
		return false;
	}


	// every time show a new Ad
	public synchronized void getDisplayAd(DisplayAdNotifier notifier) {
		// ================ 取得要显示的广告URL ==============
		String displayAdURLParams = "";
		displayAd.getDisplayAdDataFromServer(SERVICE_URL, displayAdURLParams, notifier);

	}


	/**
	 * Runs the list request off the main thread. It has no onPostExecute, so callers observe the
	 * outcome only through stateCode and adList.
	 */
	private class ConnectTask extends AsyncTask<Void,Void,Boolean> {

		// Do the long-running work in here
		@Override
		protected Boolean doInBackground(Void... params) {

			boolean returnValue = false;
			// urlParams was fixed when the instance was built, so the time value in it is the
			// construction time, not the time of this request.
			String result = AppConnection.appURLConnection.connectToURL((SERVICE_URL + CONNECT_URL_PATH), urlParams);
			if (result != null) {
				result = result.trim();
				returnValue = AppConnection.this.handleConnectResponse(result);
			} else {
				// With no body to parse, the connection's own response code becomes the state.
				AppConnection.this.stateCode = AppConnection.appURLConnection.responseCode;
			}
			return returnValue;
		}
	}

	/**
	 * Overwrites the static deviceID with the factory UUID, bypassing the manifest DEVICE_ID and
	 * the stored fallback id.
	 */
	public static String getDID(Context context) {
		DeviceUuidFactory duf = new DeviceUuidFactory(context);
		return deviceID = duf.getDeviceUuid().toString();
	}


	/**
	 * Same unpadded format as getTimeNow, but it builds its own Time and does not depend on iTime,
	 * so it works before getInstance.
	 */
	public static String getPhoneTime() {
		Time t = new Time();
		t.setToNow();

		StringBuffer tempTime = new StringBuffer();
		tempTime.append(String.valueOf(t.year));
		tempTime.append("-");
		tempTime.append(String.valueOf((t.month + 1)));
		tempTime.append("-");
		tempTime.append(String.valueOf(t.monthDay));
		tempTime.append(" ");
		tempTime.append(String.valueOf(t.hour));
		tempTime.append(":");
		tempTime.append(String.valueOf(t.minute));
		tempTime.append(":");
		tempTime.append(String.valueOf(t.second));

		return tempTime.toString();
	}



}
