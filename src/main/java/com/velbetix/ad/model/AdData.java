/*
 * Holds one ad's state: its ID, click and image URLs, file type from the AD_TYPE constants, the
 * view showing it, an update flag, a layout number and a status. ActionManager reads and writes
 * lastActionTime through the shared ad list to throttle repeat type 2 actions, where 0 means no
 * action has been recorded yet.
 */
package com.velbetix.ad.model;

import android.view.View;

public class AdData{
	public static final short AD_TYPE_NONE = 0; 
	public static final short AD_TYPE_GIF = 1;
	public static final short AD_TYPE_BMP = 2; 
	public static final short AD_TYPE_PNG = 3;
	public static final short AD_TYPE_JPG = 4;
	public static final short AD_TYPE_HTML = 5;
	private String adID = null;
	private String clickURL = null;
	private String imageURL = null;
	private boolean needUpdated = false;
	private short fileType = AD_TYPE_NONE;
	private View adView = null;
	private long lastActionTime = 0;
	/**
	 * Layout number and status start as "0" rather than null.
	 */
	private String layoutNo = "0";
	private String status = "0";
	
	/**
	 * A null or empty ID is replaced by the fixed default "82", so after this setter runs getAdID
	 * does not return null or an empty string.
	 */
	public void setAdID(String _adID){
		adID = _adID;
		if(_adID == null || _adID.length() == 0){
			adID = "82";
		}
	}
	public String getAdID(){
		return adID;
	}
	public void setClickURL(String _clickURL){
		clickURL = _clickURL;
	}
	public String getClickURL(){
		return clickURL;
	}
	public void setImageURL(String _imageURL){
		imageURL = _imageURL;
	}
	public String getImageURL(){
		return imageURL;
	}
	public void setNeedUpdated(boolean _needUpdated){
		needUpdated = _needUpdated;
	}
	public boolean getNeedUpdated(){
		return needUpdated;
	}
	public void setFileType(short _fileType){
		fileType = _fileType;
	}
	public short getFileType(){
		return fileType;
	}
	public void setAdView(View _adView){
		adView = _adView;
	}
	public View getAdView(){
		return adView;
	}
	public void setLastActionTime(long _lastActionTime){
		lastActionTime = _lastActionTime;
	}
	public long getLastActionTime(){
		return lastActionTime;
	}
	public void setLayoutNo(String _layoutNo){
		layoutNo = _layoutNo;
	}
	public String getLayoutNo(){
		return layoutNo;
	}
	public void setStatus(String _status){
		status = _status;
	}
}
