/*
 * Static bridge that answers queries about storage paths, network state, device identifiers and
 * game metadata, and triggers platform actions such as restarts, installs, alarms, mail and
 * browser intents. Almost every method goes through the activity held in mActivity, so setContext
 * must run before them or they throw NullPointerException. Metadata getters and the uid and token
 * setters forward to the GameInfo singleton instead. Work that must touch UI is moved onto a UI
 * thread, either by mActivity.runOnUiThread or by the class-level Handler. Alarms deliver
 * broadcasts to NotificationBroadcastReceiver, and the payment and chat screens start as separate
 * activities that read back the extras passed here.
 */
package com.quamevo.android.jni;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.dortano.android.receiver.NotificationBroadcastReceiver;
import com.quamevo.android.bean.GameInfo;
import com.quamevo.android.hjsg.GmChat;
import com.quamevo.android.hjsg.HJSG;

import java.io.File;
import java.io.IOException;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ZCJniHelper {
    
    /**
     * Shared activity reference used by nearly every method; it is null until setContext runs and
     * is replaced on each later call.
     */
    private static HJSG mActivity = null;
    
    public static void setContext(HJSG context) {
        mActivity = context;
    }

    public static String getPackagePath(){
        return GameInfo.getInstance().getPackagePath();
    }

    public static int getFreeSpaceOnSd() {
        // Divides the GameInfo value by 1024 twice, e.g. 3,221,225,472 becomes 3072; the int cast
        // drops any remainder.
        return (int) (GameInfo.getInstance().getFreeSpaceOnSd() / 1024 / 1024);
    }
    
    public static String getGameExternalStorageDirectory() {
        return GameInfo.getInstance().getGameExternalStorageDirectory();
    }

    /** 获取files目录的上级目录（应用数据目录） */
    public static String getGoogleExternalStorageDirectory() {
        // Cuts the files path at its last slash, e.g. /data/user/0/pkg/files becomes
        // /data/user/0/pkg.
        return mActivity.getFilesDir().getAbsolutePath().substring(0,mActivity.getFilesDir().getAbsolutePath().lastIndexOf('/'));
    }
    
    public static String getExternalAssertPath(){
    	String packageName = mActivity.getPackageName();
		File sdPath = Environment.getExternalStorageDirectory();
		// Only builds a path string from the external storage root and the package name; no
		// directory is created here.
		File externalPath =new File(sdPath.toString()+"/Android/data/"+packageName);
		Log.e("Java：新加的资源路径：",externalPath.toString());
		return externalPath.toString();
	}

    public static String getObbDownloadPath(){
        String packageName = mActivity.getPackageName();
        File sdPath = Environment.getExternalStorageDirectory();
        // InstallApp reads the APK from this directory, so both methods depend on the same layout.
        File downloadPath =new File(sdPath.toString()+"/Android/obb/"+packageName);
        Log.e("Java：obb文件下载路径：",downloadPath.toString());
        return downloadPath.toString();
    }


    
    public static  String _getPackageName()
   	{
   		return mActivity.getPackageName();
   	}
    
    
    
    public static int getConnectedType() {
        int result = -1; // 返回-1 没有连接网络
        //获得手机所有连接管理对象
        ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        //获得网络连接信息
        NetworkInfo info = cm.getActiveNetworkInfo();
        //判断手机是否连接网络
        if (info != null && info.isAvailable()) { //当前没有网络情况下 info=null

            result = info.getType(); // 0 表示流量 1表示wifi
        }
        return result;
    }
    
    
    public static String getLibPath() {
		// native 库目录
		String So_File_Path = mActivity.getApplicationInfo().nativeLibraryDir;
		Log.e("so库目录：",So_File_Path);
		return So_File_Path;
	}
    
    public static void RestartApp(){
    	// Starts this package's launch activity in a new task and then kills the current process,
    	// so no code after a call to this method runs in the old process.
    	Intent intent = mActivity.getPackageManager().getLaunchIntentForPackage(mActivity.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mActivity.startActivity(intent);
        android.os.Process.killProcess(android.os.Process.myPid()); 
    }


    public static void InstallApp(){
        // The file name joins a fixed prefix with the version string returned by native code; the
        // APK must already exist at that path.
        File apkfile = new File(getObbDownloadPath()+"/HJSG-TW-TRA-"+Java_Call_cPlusPlus.getApkVersion()+".apk");
        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            //参数1 上下文, 参数2 Provider主机地址 和配置文件中保持一致   参数3  共享的文件
            Uri apkUri = FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".fileprovider", apkfile);
            //添加这一句表示对目标应用临时授权该Uri所代表的文件
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
        }
        mActivity.startActivity(intent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }
    
    
    public static native int nativeApplayPatch(String oldFile,String newFile,String patchFile);
    
    
    
    
    
    
    
    
    //应用存储路径
    public static String getStoragePath(){
    	return mActivity.getFilesDir().getAbsolutePath();
    }
    
  //从java端弹出Toast提示
    public static void ShowToast(final String text) {
		
		
		// The worker thread only posts to mHandler; the toast itself runs on the Looper thread
		// that mHandler is bound to, so this method can be called from threads that have no
		// Looper.
		Thread thread=new Thread(new Runnable(){
			@Override
			public void run(){
				
				mHandler.post(new Runnable(){
                    @Override
                    public void run(){
                    	  Toast.makeText(mActivity, text,Toast.LENGTH_LONG).show();



                    }
                });
			}
			});
		
		//要在ui线程中实现toast，所以要有handler
		thread.start();  	
	}
    
    //java 端启动线程，需要使用Handler传给主线程去弹窗和跳转
    static	Handler mHandler=new Handler();
    
   //获取mac地址
    public static String getMacAddr(){
    	try{
    		// 获取到当前所有的NetworkInterface
    		List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
    		for(NetworkInterface nif : all){
    			//判断是否为wlan0 的mac地址
    			if(! nif.getName().equalsIgnoreCase("wlan0")){
    				continue;
    			}
    			byte[] macBytes = nif.getHardwareAddress();
    			// A wlan0 interface without a readable hardware address yields an empty string
    			// rather than the fallback.
    			if (macBytes == null){
    				return "";
    			}
    			
    		StringBuilder mac = new StringBuilder();
    		for(byte b : macBytes){
    			// Each byte becomes two uppercase hex digits plus a colon, e.g. bytes 0x0A and
    			// 0xFF give 0A:FF: before the trailing colon is removed below.
    			mac.append(String.format("%02X:",b));
    			}
    			if(mac.length() > 0 ){
    				mac.deleteCharAt(mac.length() -1);
    			}
    			return mac.toString();
    			
    			}
    	}catch(Exception e){
    		
    	}
    	//默认值
    	return "02:00:00:00:00:00";
    }
    
    //获取渠道
    public static String getGameChannel() {
        return GameInfo.getInstance().getGameChannel();
    }
    //获取遊戲版本號
    public static String getGameVersionCode() {
        return GameInfo.getInstance().getVersionCode();
    }
    
    //获取遊戲版本名稱
    public static String getGameVersionName() {
        return GameInfo.getInstance().getVersionName();
    }
    //获取IMEI
    public static String getIMEI() {
        Log.i(ZCJniHelper.class.getSimpleName(), "IMEI=" + GameInfo.getInstance().getIMEI());
        return GameInfo.getInstance().getIMEI();
    }
    //设置uid
    public static void setUserUid(String uid) {
        GameInfo.getInstance().setUid(uid);
    }
    //设置userToken
    public static void setUserToken(String Token) {
        GameInfo.getInstance().setToken(Token);
    }
    //获取遊戲包名
    public static String getGameName() {
        Log.i(ZCJniHelper.class.getSimpleName(), "getGameName=" + GameInfo.getInstance().getGameName());
        return GameInfo.getInstance().getGameName();
    }

    public static void gotoGooglePlay() {
    	mActivity.runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			// A market: URI opens the installed store app's page for this package; if no app
    			// handles that scheme, startActivity throws ActivityNotFoundException.
    			final String url = "market://details?id=" + mActivity.getPackageName();
    			Log.i(ZCJniHelper.class.getSimpleName(), "url=" + url);
    			Uri uri = Uri.parse(url);
    			Intent it = new Intent(Intent.ACTION_VIEW, uri);
    			mActivity.startActivity(it);
    		}
    	});
	}

    public static void googlePay(String commodityId){
    	// Payment requests pass unchanged to the activity's own methods.
    	mActivity.googlePay(commodityId);
	}

    public static void googlePlay_2(String Order_id, String Item_id, String Callback){
        mActivity.googlePlay_2(Order_id, Item_id, Callback);
    }

    public static void setupGooglePayAfterUserLoginedGame(String obj){
	}

    public static void showNotification(String canCancel){
        // Formats the current time as text and parses year, month and day back out to set the
        // alarm for tomorrow at 00:00:00 local time.
        Date currentTime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateString = formatter.format(currentTime);

        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, Integer.valueOf(dateString.substring(0, 4)));
        // Calendar months are zero-based, hence the minus one; the day gets plus one, and
        // Calendar's lenient default rolls an overflow such as day 32 into the next month.
        c.set(Calendar.MONTH, Integer.valueOf(dateString.substring(5, 7))-1);
        c.set(Calendar.DAY_OF_MONTH, Integer.valueOf(dateString.substring(8, 10))+1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);

        SimpleDateFormat bikeDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        System.out.println("bike--will-" + ">" + bikeDate.format(c.getTime()));
        AlarmManager am = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi;
        // Both branches build the same PendingIntent identity, with request code 0 and the same
        // receiver, so a later cancel call matches the alarm set earlier; API 31 and above require
        // an explicit mutability flag such as FLAG_IMMUTABLE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pi = PendingIntent.getBroadcast(mActivity, 0, new Intent(mActivity, NotificationBroadcastReceiver.class), PendingIntent.FLAG_IMMUTABLE | 4194304);
        }else{
            pi = PendingIntent.getBroadcast(mActivity, 0, new Intent(mActivity, NotificationBroadcastReceiver.class), 4194304);
        }
        // Only the exact string cancel removes the alarm; any other value schedules it to repeat
        // daily from the next midnight, replacing an earlier alarm with the same PendingIntent.
        if(canCancel.equals("cancel")) {
            am.cancel(pi);
            System.out.println("bike--->cancel-->");
        } else{
            System.out.println("bike--->setRepeating-->");
            am.setRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
        }
    }

    public static void showNewGiftNotification() {
        int nexDay = 0;
        // Schedules four one-shot alarms at 10:00 on days 1, 6, 14 and 29 after today; each
        // carries its loop index, 0 to 3, in the index extra.
        for(int i = 0; i < 4; i++) {
            if (i == 0) {
                nexDay = 1;
            }
            if (1 == i) {
                nexDay = 6;
            }
            if (2 == i) {
                nexDay = 14;
            }
            if (3 == i) {
                nexDay = 29;
            }
            Calendar c = Calendar.getInstance();
            c.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR));
            c.set(Calendar.MONTH, Calendar.getInstance().get(Calendar.MONTH));
            // Adding nexDay to the day of month relies on Calendar leniency, e.g. day 20 plus 14
            // gives 34, which rolls into the following month.
            c.set(Calendar.DAY_OF_MONTH, Calendar.getInstance().get(Calendar.DATE) + nexDay);
            c.set(Calendar.HOUR_OF_DAY, 10);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);

            SimpleDateFormat bikeDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            System.out.println("bike--will-" + ">" + bikeDate.format(c.getTime()));
            AlarmManager am = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);

            Intent intent = new Intent(mActivity, NotificationBroadcastReceiver.class);
            intent.putExtra("index", i);

            PendingIntent pi;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Using nexDay as the request code keeps the four PendingIntents distinct;
                // FLAG_UPDATE_CURRENT refreshes their extras, and am.set replaces any earlier
                // alarm for the same PendingIntent, so repeated calls do not stack.
                pi = PendingIntent.getBroadcast(mActivity, nexDay, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }else{
                pi = PendingIntent.getBroadcast(mActivity, nexDay, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
        }
    }

    public static void feedback(){
        //要发送邮件的参数
        String[] emailReceiver = new String[]{"feedback@mail.example"};

        //用隐式意图来发送邮件
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        // A mailto: URI with ACTION_SENDTO limits the handlers to mail apps; the recipients go in
        // EXTRA_EMAIL, and subject and body start empty.
        intent.putExtra(Intent.EXTRA_SUBJECT, "");
        intent.putExtra(Intent.EXTRA_TEXT, "");
        intent.putExtra(Intent.EXTRA_EMAIL, emailReceiver);
        mActivity.startActivity(Intent.createChooser(intent, "发送邮件"));
    }

    public static void registerAdjust() {
        mActivity.registerAdjust();
	}

    public static void firstGuidAdjust() {
        mActivity.firstGuidAdjust();
    }

    public static void guidEndAdjust() {
        mActivity.guidEndAdjust();
    }

    public static void setAdId(String adId){
        mAdId = adId;
    }

    /**
     * Ad identifier stored by setAdId; getAdId returns null until it has been set.
     */
    public static String mAdId;

    public static String getAdId(){
        return mAdId;
    }

    public static String getAnId() {
        // Reads the ANDROID_ID secure setting through the activity's ContentResolver.
        return Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static void logRegister(){
        // logRegister, logCreateRole and logLogin only print to standard output.
        System.out.println("zhouxun  register 3");

    }

    public static void logCreateRole(){
        System.out.println("zhouxun  logCreateRole 3");

    }


    public static void logLogin(){
        System.out.println("zhouxun  logLogin 3");

    }

    public static int getTWChannel(){
        System.out.println("zhouxun  getTWChannel googlepay");
        return 0;

    }

    public static void startNowPay(String URL,int PayType) {
        // The __URL and __PayType keys must match what NowPay_H5.onCreate reads; a PayType of 1
        // makes it open the URL in an external app, and any other value shows its bundled page.
        Intent NowPay_Intent = new Intent(mActivity, NowPay_H5.class);
        NowPay_Intent.putExtra("__URL", URL);
        NowPay_Intent.putExtra("__PayType",PayType);
        mActivity.startActivity(NowPay_Intent);
    }

    public static void openUrl(String url) {
        Uri content_uri = Uri.parse(url);
        // The URL opens in whichever app handles its scheme; if there is none, startActivity
        // throws ActivityNotFoundException.
        Intent intent = new Intent(Intent.ACTION_VIEW, content_uri);
        mActivity.startActivity(intent);
    }

    public static void startGmChat(){
        Intent GmChat_Intent = new Intent(mActivity, GmChat.class);
        // Passes the activity's libFileName to GmChat under the __LibName key.
        GmChat_Intent.putExtra("__LibName",mActivity.libFileName);
        mActivity.startActivity(GmChat_Intent);
    }

    //在私有目录建一个标记文件，新建成功后重启应用
    @SuppressLint("LongLogTag")
    public static void addFlagFile(){
        File file = new File(ZCJniHelper.getStoragePath()+"/one.two");
        // The restart happens only when the flag file was absent, so once the file exists later
        // calls do nothing; if createNewFile throws IOException, the app is not restarted.
        if(!file.exists()){
            try {
                boolean Status= file.createNewFile();
                Log.i("sss", "创建标记文件状态："+(Status?"成功":"失败"));
                // RestartApp runs even when createNewFile returns false, since only the status log
                // depends on that result.
                ZCJniHelper.RestartApp();
            } catch (IOException e) {
            }
        }
    }

}
