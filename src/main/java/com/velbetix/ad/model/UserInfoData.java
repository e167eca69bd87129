/*
 * Mutable record of one ad action to report. Every field is set through a setter, and each starts
 * with a non-null default.
 */
package com.velbetix.ad.model;

/**
 * One action to report to the ad server: an impression (1), a click (2), a landing-page link (3)
 * or an install (4).
 */
public class UserInfoData {
	/**
	 * Action code as listed in the class comment; 0 until it is set.
	 */
	private short actionType = 0;
	private String appID = "";
	private short adType = 0;
	private String adID = "";
	private String cy = "";
	private String lat = "";
	private String lon = "";
	/**
	 * The layout defaults to "0", while the other strings default to empty.
	 */
	private String adLayout = "0";
	/**
	 * Time is kept as text; its format is left to the caller.
	 */
	private String time = "";
	private String userID = "";
	private String content = "";

	public void setActionType(short _actionType){
		actionType = _actionType;
	}
	public short getActionType(){
		return actionType;
	}
	public void setAppID(String _appID){
		appID = _appID;
	}
	public String getAppID(){
		return appID;
	}
	public void setAdType(short _adType){
		adType = _adType;
	}
	public short getAdType(){
		return adType;
	}
	public void setAdID(String _adID){
		adID = _adID;
	}
	public String getAdID(){
		return adID;
	}
	public void setCY(String _cy){
		cy = _cy;
	}
	public void setLat(String _lat){
		lat = _lat;
	}
	public void setLon(String _lon){
		lon = _lon;
	}
	public void setAdLayout(String _adLayout){
		adLayout = _adLayout;
	}
	public String getAdLayout(){
		return adLayout;
	}
	public void setTime(String _time){
		time = _time;
	}
	public String getTime(){
		return time;
	}
	public void setUserID(String _userID){
		userID = _userID;
	}
	public void setContent(String _content){
		content = _content;
	}
	public String getContent(){
		return content;
	}
}
