/*
 * Holds one process-wide record of device and app details (storage directory, free space, MAC
 * address, channel, version, package path, label and account fields) behind an eagerly created
 * singleton. initGameInfo gathers most values from the Context and AndroidUtil and writes them
 * into the shared instance. uid and token are set only through their setters. Every field starts
 * as an empty string, and free space as 0, so getters called before initGameInfo return empty
 * values rather than null. The values are snapshots taken at init time, and nothing here refreshes
 * them afterwards.
 */
package com.quamevo.android.bean;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.quamevo.android.utils.AndroidUtil;

import java.io.Serializable;

/**
 * 从Activity中用户的唯一性等信息的持久化单例类
 */
public class GameInfo implements Serializable {
    private static final long serialVersionUID = 4780851353633494437L;

    /**
     * Created when the class loads, so getInstance never returns null and needs no lazy setup.
     */
    private static GameInfo gameInfo = new GameInfo();

    private String macAddr = "";

    private String versionCode = "";

    private String versionName = "";

    private String uid = "";// 账户id

    private String token = "";// 账户token

    private String channel = "";// 渠道id

    private String iMEI = "";// 手机唯一标识码

    private String gameName = "";

    private String gameExternalStorageDirectory = "";

    /**
     * Captured once by initGameInfo and not updated as the available space changes.
     */
    private long freeSpaceOnSd; // SD卡可用空间字节大小

    private String packagePath = ""; // apk包路径

    /**
     * Private, so outside code reaches the record only through getInstance.
     */
    private GameInfo() {

    }

    /**
     * @Title: getPackagePath
     * @Description:apk包路径
     * @return String 返回类型
     */
    public String getPackagePath() {
        return packagePath;
    }

    /**
     * @Title: setPackagePath
     * @Description:apk包路径
     * @param packagePath apk包路径
     */
    public void setPackagePath(String packagePath) {
        this.packagePath = packagePath;
    }

    /**
     * 外部存储目录
     * 
     * @Title: getGameExternalStorageDirectory
     * @return String 返回类型
     */
    public String getGameExternalStorageDirectory() {
        return gameExternalStorageDirectory;
    }

    public void setGameExternalStorageDirectory(String gameExternalStorageDirectory) {
        this.gameExternalStorageDirectory = gameExternalStorageDirectory;
    }

    /**
     * SD卡可用空间
     * 
     * @Title: getFreeSpaceOnSd
     * @return long 返回类型
     */
    public long getFreeSpaceOnSd() {
        return freeSpaceOnSd;
    }

    /**
     * @Title: setFreeSpaceOnSd 
     * @param freeSpaceOnSd SD卡可用空间
     */
    public void setFreeSpaceOnSd(long freeSpaceOnSd) {
        this.freeSpaceOnSd = freeSpaceOnSd;
    }

    public String getGameName() {
        return gameName;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    /**
     * @return the iMEI
     */
    public String getIMEI() {
        return iMEI;
    }

    /**
     * @param imei the iMEI to set
     */
    public void setIMEI(String imei) {
        iMEI = imei;
    }

    /**
     * @return the uid
     */
    public String getUid() {
        return uid;
    }

    /**
     * @param _uid the uid to set
     */
    public void setUid(String _uid) {
        uid = _uid;
    }

    /**
     * @return the token
     */
    public String getToken() {
        return token;
    }

    /**
     * @param _token the token to set
     */
    public void setToken(String _token) {
        token = _token;
    }

    /**
     * @return the versionName
     */
    public String getVersionName() {
        return versionName;
    }

    /**
     * @param _versionName the versionName to set
     */
    public void setVersionName(String _versionName) {
        versionName = _versionName;
    }

    /**
     * @return the macAddr
     */
    public String getMacAddr() {
        return macAddr;
    }

    /**
     * @param _macAddr the macAddr to set
     */
    public void setMacAddr(String _macAddr) {
        macAddr = _macAddr;
    }

    /**
     * @return the versionCode
     */
    public String getVersionCode() {
        return versionCode;
    }

    public String getGameChannel() {
        return channel;
    }

    public void setGameChannel(String _channel) {
        channel = _channel;
    }

    /**
     * @param _versionCode the versionCode to set
     */
    public void setVersionCode(String _versionCode) {
        versionCode = _versionCode;
    }

    public static GameInfo getInstance() {

        return gameInfo;
    }

    /**
     * Writes through getInstance() rather than this, so the shared singleton is filled and
     * returned whichever instance the call is made on. Call it once a Context is available and
     * before reading the getters.
     */
    public GameInfo initGameInfo(Context context, String gameSimpleName) {
        String externalStorageDir = AndroidUtil.getGameExternalStorageDirectory(context, gameSimpleName);
        // A null or empty directory is stored as "", which keeps the getter's non-null default.
        if (TextUtils.isEmpty(externalStorageDir)) {
            externalStorageDir = "";
        }
        getInstance().setGameExternalStorageDirectory(externalStorageDir);
        getInstance().setFreeSpaceOnSd(AndroidUtil.getFreeSpaceOnSd());
        getInstance().setMacAddr(AndroidUtil.getLocalMacAddress(context));
        // Read from the manifest meta-data key UMENG_CHANNEL and stored exactly as returned,
        // without the empty-string fallback used for the directory.
        String channel = AndroidUtil.getApplicationMetaDataFromAndroidManifestFile(context, "UMENG_CHANNEL");
        // 渠道
        getInstance().setGameChannel(channel);
        // If reading the version code throws, the error is logged and 0 is kept, so getVersionCode
        // then returns "0".
        int versionCode = 0;
        try {
            versionCode = AndroidUtil.getVersionCode(context);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(GameInfo.class.getSimpleName(), "获取versionCode失败");
        }
        getInstance().setPackagePath(context.getPackageCodePath());
        getInstance().setVersionCode(String.valueOf(versionCode));
        getInstance().setVersionName(AndroidUtil.getVersionName(context));
        // The application label as the package manager loads it, with surrounding whitespace
        // trimmed.
        getInstance().setGameName(context.getApplicationInfo().loadLabel(context.getPackageManager()).toString().trim());
        // 设备标识始终使用固定占位值
        String phoneid = "NoDeviceId";
        getInstance().setIMEI(phoneid);
        // Logged under the caller's Context class name rather than this class's name.
        Log.i(context.getClass().getSimpleName(), "channel is [" + channel + "],GameExternalStorageDirectory=" + externalStorageDir + "-->freeSpaceOnSd="
                + getInstance().getFreeSpaceOnSd() + ",packagePath=" + getInstance().getPackagePath());
        return getInstance();
    }

}
