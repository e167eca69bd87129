/*
 * Static helpers built around a Context or Activity. They read device and package details, build
 * and create directories on external storage, read manifest meta-data, and launch browser and
 * installer intents. The storage helpers first check isSDCardEnable and return null or 0 when
 * external storage is not mounted writable. The name, meta-data and database-version reads swallow
 * failures and fall back to an empty string or a calendar-derived number. getVersionCode and
 * installApk throw to their caller instead.
 */
package com.quamevo.android.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Calendar;
import java.util.HashMap;

public class AndroidUtil {

	/**
	 * 获取手机信息(Simcard,手机号码,手机型号等等)
	 * @param activity 
	 */
	@SuppressLint("MissingPermission")
	public static HashMap<String,String> getLocalInfo(Activity activity)
	{
		// Any value TelephonyManager reports as null is stored as a null entry, so callers must
		// check each value and not only whether the key is present.
		HashMap<String,String> hm=new HashMap<String, String>();
		TelephonyManager tm = (TelephonyManager)activity.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		//取得SimCard序列号
		hm.put("simSerialNumber",tm.getSimSerialNumber());
		//取得手机号码
		hm.put("phoneNum", tm.getLine1Number());
		//取得手机机型
		hm.put("phoneModel", Build.MODEL);
		//取得手机系统版本号
		hm.put("release", Build.VERSION.RELEASE);
		//获得SDK版本
		hm.put("SDK", Build.VERSION.SDK);
		//获得imei
		hm.put("deviceId", tm.getDeviceId());
		return hm;
	}

	
	/**
	 * 如果为null则为"null"
	 * 获取mac地址
	 * @param context 
	 * @return String
	 */
	public static String getLocalMacAddress(Context context) {
		WifiManager wifi = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		String mac = info.getMacAddress();
		if(mac == null)mac = "null";
		return mac;
	}

	
	public static int getVersionCode(Context context) throws Exception {
		PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
				context.getPackageName(), PackageManager.GET_SIGNATURES);
		// A negative versionCode is thrown rather than returned, so callers get either a
		// non-negative code or an exception; an unknown package also surfaces as an exception from
		// getPackageInfo.
		if(packageInfo.versionCode < 0) {
			throw new Exception("版本号大小超出范围");
		}
		return packageInfo.versionCode;
	}
	

	@SuppressLint("WrongConstant")
	public static String getVersionName(Context context){
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_SIGNATURES);
			return packageInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any lookup failure yields an empty string, while a successful lookup returns versionName
		// as stored.
		return "";
	}
	
	/**
	 * 浏览器打开URL
	 * @param activity 
	 */
	public static void openUrl(Activity activity,String url)
	{
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// startActivity throws ActivityNotFoundException when no installed app handles the parsed
		// URI, and this method does not catch it.
		activity.startActivity(intent);
	}
	
	  /**
	 * @Description 检查SD卡是否有效
     */
    public static boolean isSDCardEnable(){
    	// Gives true only when the state equals MEDIA_MOUNTED; every other state, including
    	// MEDIA_MOUNTED_READ_ONLY, gives false.
    	return  Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) &&  
		  !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY);  
    }
    
    public static String getGameResourcePath(String gameSimpleName) {
    	if (isSDCardEnable()) {
    		LogUtil.i(AndroidUtil.class.getSimpleName(), "Environment.getExternalStorageDirectory():[" + Environment.getExternalStorageDirectory() + "]");
    		// Builds <storage root>/<gameSimpleName>/resource, for example /sdcard/abc/resource
    		// for the name abc on a root of /sdcard.
    		File file = new File(Environment.getExternalStorageDirectory() + File.separator + gameSimpleName + File.separator + "resource");
    		if (!file.exists()) {
    			boolean isSucc = file.mkdirs();
    			LogUtil.i(AndroidUtil.class.getSimpleName(), "创建mnt/sdcard/" + gameSimpleName + "/resource目录是否成功:" + isSucc);
    			// A failed mkdirs returns null, as does unwritable storage below, so callers must
    			// treat null as meaning no usable directory.
    			return isSucc ? file.getAbsolutePath() : null;
    		}else {
				return file.getAbsolutePath();
			}
		}
    	return null;
    }
	/**
	 * 获取包路径
	 */
	public static String getPackagePath(Context context) {
		ApplicationInfo applicationInfo = context.getApplicationInfo();
		// sourceDir is the path of the installed package file (the APK), not the app's data
		// directory.
		return applicationInfo.sourceDir;
	}

	/**
	 * 获取游戏存储文件夹路径
	 * @param simpleName 如yingjie,shiquan
	 */
	public static String getGameExternalStorageDirectory(Context context,
			String simpleName) {
		// Passing an empty gameName makes the overload stop at the simpleName folder.
		return getGameExternalStorageDirectory(context, simpleName, "");
	}
	
	 /**
     * 获取游戏存储数据的文件夹路径：如mnt/sdcard/shiquan/ShiQuanReloaded/
     * 目录不存在时创建，创建失败或SD卡不可用返回null
     */
	public static String getGameExternalStorageDirectory(Context context,
			String simpleName, String gameName) {
		if (isSDCardEnable()==false) {
			return null;
		}
		StringBuilder builder = new StringBuilder();
		// With simpleName x and gameName abc on root /sdcard this yields /sdcard/x/abc/; with an
		// empty gameName it yields /sdcard/x/, where the second separator supplies the trailing
		// slash.
		builder.append(Environment.getExternalStorageDirectory())
				.append(File.separator).append(simpleName)
				.append(File.separator).append(gameName)
				.append((gameName != null && gameName.length() > 0) ? File.separator : "");
		File file = new File(builder.toString());
		if (!file.exists()) {
			Log.i(AndroidUtil.class.getSimpleName(), file.getAbsolutePath() + "目录不存在,马上创建");
			boolean flag = file.mkdirs();
			if (!flag) {
				return null;
			}
		}
		// Returns the built string rather than file.getAbsolutePath(), so the trailing separator
		// stays for callers that append file names directly.
		return builder.toString();
	}

	

	/**
	 * 从AndroidManifest.xml文件中取出自定义的name=metadata
	 * 
	 * @param context
	 */
	public static String getApplicationMetaDataFromAndroidManifestFile(Context context,String Key) {
		String metaDataValue = "";
		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			Bundle bundle = appInfo.metaData;
			// String.valueOf turns an absent key's null into the text "null", which the check
			// below maps back to an empty string; integer or boolean meta-data comes back in its
			// text form.
			metaDataValue = String.valueOf(bundle.get(Key));
			LogUtil.i(AndroidUtil.class.getSimpleName(), metaDataValue);
			if (metaDataValue == null || "null".equals(metaDataValue)) {
				metaDataValue = "";
			}
		} catch (Exception e) {
			// A missing meta-data bundle makes bundle.get throw inside the try, so that case also
			// ends in an empty string.
			e.printStackTrace();
			return "";
		}
		return metaDataValue;
	}

	/**
	 * 获取数据库版本，读取AndroidManifest.xml中<meta-data>里DBVersionKey对应的值；
	 * 读取失败时返回 日+月+年
	 * @param context
	 * @param DBVersionKey
	 */
	public static int getDBVersion(Context context, String DBVersionKey) {
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = appInfo.metaData;
			LogUtil.i(AndroidUtil.class.getSimpleName(), "bundle=" + bundle);
			// Bundle.getInt gives 0 when the key is absent or not an int, so the fallback below
			// applies only when the lookup throws, such as when the app has no meta-data bundle.
			return bundle.getInt(DBVersionKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Adds the three fields as plain numbers with MONTH zero-based: day 15 of March (index 2)
		// adds 17 to the year, so different dates can produce the same number.
		return Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + Calendar.getInstance().get(Calendar.MONTH) + Calendar.getInstance().get(Calendar.YEAR);
	}

	/**
	 * 安装apk
	 * @param apkFile
	 * @throws FileNotFoundException
	 */
	public static void installApk(Activity activity, File apkFile) throws FileNotFoundException {
		// A null or nonexistent file is rejected before any intent is built.
		if(apkFile == null || apkFile.exists() == false) {
			throw new FileNotFoundException("文件不存在");
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Android 7 and later refuse file:// addresses outside the app: the installer gets a content:// one
		Uri apkUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apkFile) : Uri.fromFile(apkFile);
		intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
		// Lets the installer read the content URI, which it could not open otherwise on the
		// FileProvider path.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.startActivity(intent);
	}
	
	/**
	 * 获取SD卡剩余的空间(字节)
	 */
	@SuppressWarnings("deprecation")
	public static long getFreeSpaceOnSd() {
		if (AndroidUtil.isSDCardEnable()) {
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			// Multiplying by 1L first makes the product a long: 1,000,000 blocks of 4096 bytes is
			// 4,096,000,000, beyond the int maximum of 2,147,483,647.
			return stat.getAvailableBlocks() * 1L * stat.getBlockSize();
		}
		// 0 also stands for unmounted storage, so callers cannot tell that case from a full card.
		return 0;
	}
	
	public static void readSystem(){
		try{
			File path=Environment.getRootDirectory();					//获取根目录:									/system
			StatFs sf=new StatFs(path.getPath());
			long blockSize=sf.getBlockSize();
			long blockCount=sf.getBlockCount();
			long availCount=sf.getAvailableBlocks();
			// The values are long, so blockSize*blockCount is computed in long before the
			// division; dividing by 1024 truncates to whole KB, e.g. 1,000 blocks of 4096 bytes
			// gives 4000KB.
			Log.d(AndroidUtil.class.getSimpleName(),"block大小:"+blockSize+",block数目:"+blockCount+",总大小:"+blockSize*blockCount/1024+"KB");
			Log.d(AndroidUtil.class.getSimpleName(),"可用的block数目:"+availCount+",可用大小:"+availCount*blockSize/1024+"KB");
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
