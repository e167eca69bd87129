/*
 * Records ad-related user actions by sending them as query parameters to a remote endpoint. This
 * happens either on the caller's thread through actionSync or on a background AsyncTask through
 * actionASync. Both paths first run actionCheck, which can veto an action: type 4 is refused once
 * a marker file named after the app ID exists in the cache folder, and type 2 is refused when the
 * same ad saw an action within acceptMinute minutes. actionUrlParams builds the query string from
 * UserInfoData, and checkResponse decides success. After a background request succeeds,
 * actionSucceed writes the marker file for type 4, which is what blocks later type 4 actions.
 */
package com.velbetix.ad.controller;

import android.net.Uri;
import android.os.AsyncTask;

import com.velbetix.ad.AppConnection;
import com.velbetix.ad.AppLog;
import com.velbetix.ad.AppURLConnection;
import com.velbetix.ad.model.AdData;
import com.velbetix.ad.model.UserInfoData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class ActionManager {
	/**
	 * Throttle window in whole minutes for type 2 actions; actionCheck compares the truncated
	 * minute count of the gap against it, so a gap of 179,999 ms (2 minutes) is refused while
	 * 180,000 ms (3 minutes) is allowed.
	 */
	private static int acceptMinute = 2;
	public static final String ACTION_AD_ID = "adid";
	public static final String ACTION_AD_LAYOUT = "adlayout";
	public static final String ACTION_ACT_TYPE = "actiontype";
	public static final String ACTION_AD_TYPE = "adtype";
	public static final String ACTION_CONTENT = "content";
	/**
	 * Holds the most recently started background task; each actionASync call replaces it with a
	 * new one.
	 */
	static ConnectActionTask connectTask = null;

	/**
	 * Sends the record request off the caller's thread; setData and setCommand must run before
	 * execute because doInBackground reads both fields.
	 */
	private static class ConnectActionTask extends AsyncTask<Void, Void, Boolean> {
		private UserInfoData _data;
		private Object _command;
		
		public void setData(UserInfoData tdata){
			_data = tdata;
		}
		public void setCommand(Object tcommand){
			_command = tcommand;
		}
		
		/**
		 * Posts to the second record endpoint, not the one actionSync uses. A non-empty response
		 * is judged by checkResponse and routed to actionSucceed on success or actionFailed
		 * otherwise, while an empty or null response is only logged as a connect error.
		 */
		protected Boolean doInBackground(Void ... tparams){
			short returnValue = AppConnection.ERROR_CODE_INIT;
			
			if(null == _data){
				returnValue = AppConnection.ERROR_CODE_NULL_DATA_REQUEST;
			}
			
			AppURLConnection aConnection = new AppURLConnection();
			String _params = actionUrlParams(_data);			
	        System.out.println("action = " + _params);
			String responseString = aConnection.connectToURL("https://api.adserver.example/record2.php",_params);
			
			if(null != responseString && responseString.length() != 0){				
				returnValue = checkResponse(responseString);							
				AppLog.i("ConnectTask",responseString);	
				if(returnValue == AppConnection.ERROR_CODE_SUCCEED)
				{
					actionSucceed(_command, _data);
					return true;
				}else {
					actionFailed(_command, _data);
					return false;
				}
				
			}else{	
				AppLog.w("ConnectTask","connect error");
				return true;
			}
		}
	}
	
	//write a new file.
	public static short initWriteFile(String fileURL,String str) {
		// Returns 0 when the whole string was written and 1 when the file cannot be opened or
		// written. The file is created or truncated, try-with-resources closes the stream on both
		// paths, and getBytes uses the platform default charset.
		short returnCode = 0;		
		try (FileOutputStream fos = new FileOutputStream(fileURL)) {
			byte[] data = str.getBytes();
			fos.write(data);
		} catch (FileNotFoundException e) {
			AppLog.d("TestFile", "File not found.");
			returnCode = 1;
		} catch (IOException e) {
			AppLog.d("TestFile", "File write error.");
			returnCode = 1;
		}
		return returnCode;
	}
	
	/**
	 * Returns ERROR_CODE_ACTION_CHECK_FAILED to veto an action and ERROR_CODE_INIT to let it
	 * through; types 1, 3 and any other value pass unchecked. _data must be non-null because its
	 * action type is read first.
	 */
	public static short actionCheck(Object _command, UserInfoData _data){
		long tempTimes = 0;
		long msGaps = 0;
		short returnValue = AppConnection.ERROR_CODE_INIT;
		
		switch(_data.getActionType()){
			case 4:
				// An empty cache folder turns off the type 4 check, so the action proceeds.
				if(AppConnection.cacheFolder.length() > 0){
					File tempFile = new File(AppConnection.cacheFolder + File.separator + AppConnection.getAppID());
					if(tempFile.exists()){						
						returnValue = AppConnection.ERROR_CODE_ACTION_CHECK_FAILED;
						break;
					}
				}
				break;
				
			case 2:
				long lastActionTime = 0;
				AdData tempAdData = null;
				try{
					// For type 2 the command must be a String holding the ad's index in the shared
					// ad list. A non-String, unparsable, negative or out-of-range value is
					// swallowed by the catch, leaving tempAdData null and lastActionTime 0, which
					// lets the action through.
					int adIndex = Integer.parseInt((String) _command);
					List<AdData> _adList=AppConnection.getInstance(null).getAdList();
		            if(_adList.size() > 0 && adIndex < _adList.size()){
		            	tempAdData = _adList.get(adIndex);		            	
		            	lastActionTime = tempAdData.getLastActionTime();
		            }
		        }catch(Exception _e){
		        }
		        // A zero time means no earlier action: the current time is stored on the ad and
		        // the action is allowed.
		        if(lastActionTime == 0){
		        	lastActionTime = System.currentTimeMillis();
		            if(null != tempAdData){
		            	tempAdData.setLastActionTime(lastActionTime);
		            }
		        }else{
		        	tempTimes = System.currentTimeMillis();
		        	msGaps = tempTimes - lastActionTime;
		        	// Example: a last action at 1,000,000 ms and now 1,150,000 ms gives a 150,000
		        	// ms gap, 2 whole minutes, which is within acceptMinute, so the action is
		        	// refused and the stored time stays unchanged. Only an accepted action moves
		        	// the stored time forward, and a zero or negative gap is accepted.
		        	if(msGaps > 0 && ((msGaps/1000/60)<=acceptMinute)){
		        		returnValue = AppConnection.ERROR_CODE_ACTION_CHECK_FAILED;
		        	}else if(null != tempAdData){
		        		tempAdData.setLastActionTime(tempTimes);
		        	}
		        }
		        
				break;
			case 1:
				break;
			case 3:
				break;
			default:
				break;
		}
		
        return returnValue;
	}
	
	/**
	 * Builds a query string starting with '?'. Types 1 and 2 get the shared fields ending with
	 * mac, and type 3 adds a trailing content field passed through Uri.encode. Any other type
	 * yields just '?', and values other than content are appended without encoding.
	 */
	public static String actionUrlParams(UserInfoData _data){
		StringBuffer _params = new StringBuffer("?");
		
		switch(_data.getActionType()){
			case 1:
			case 2:
				_params.append("ver=1.0&");
				_params.append("appid=" + _data.getAppID() + "&");
				_params.append("adid=" + _data.getAdID() + "&");
				_params.append("deviceid="+ AppConnection.getDeviceID() +"&");
				_params.append("time=" + _data.getTime() + "&");
				_params.append("adlayout=" + _data.getAdLayout() + "&");
				_params.append("actiontype=" + _data.getActionType() + "&");
				_params.append("adtype=" + _data.getAdType()+ "&");
				
				_params.append("dt=2&");
				_params.append("mac=" + AppConnection.getDeviceMacAddress());
				break;
			case 3:
				_params.append("ver=1.0&");
				_params.append("appid=" + _data.getAppID() + "&");
				_params.append("adid=" + _data.getAdID() + "&");
				_params.append("deviceid="+ AppConnection.getDeviceID() +"&");
				_params.append("time=" + _data.getTime() + "&");
				_params.append("adlayout=" + _data.getAdLayout() + "&");
				_params.append("actiontype=" + _data.getActionType() + "&");
				_params.append("adtype=" + _data.getAdType()+ "&");
				
				_params.append("dt=2&");
				_params.append("mac=" + AppConnection.getDeviceMacAddress() + "&");
				_params.append("content=" + Uri.encode(_data.getContent()));
				break;
		}
		return _params.toString();
	}
	
	/**
	 * Blocks the caller while it requests the first record endpoint. It returns the null-data
	 * code, the check-failed code, the checkResponse result, or the connection's responseCode on
	 * an empty response, and unlike the background path it never calls actionSucceed or
	 * actionFailed.
	 */
	public static short actionSync(Object _command, UserInfoData _data){
		short returnValue = AppConnection.ERROR_CODE_INIT;
		String responseString = null;
		
		if(null == _data){
			return AppConnection.ERROR_CODE_NULL_DATA_REQUEST;
		}
		
		if(actionCheck(_command,_data) == AppConnection.ERROR_CODE_ACTION_CHECK_FAILED){
			return AppConnection.ERROR_CODE_ACTION_CHECK_FAILED;
		}
		
		AppURLConnection aConnection = new AppURLConnection();
		String _params = actionUrlParams(_data);			
        System.out.println("action = " + _params);
        
        responseString = aConnection.connectToURL("https://api.adserver.example/record.php",_params);
		
		if(null != responseString && responseString.length() != 0){				
			returnValue = checkResponse(responseString);							
		}else{	
			AppLog.w("ConnectTask","connect error");
			returnValue = aConnection.responseCode;
		}
		
		return returnValue;
	}
	
	/**
	 * Returns ERROR_CODE_INIT as soon as the task is queued, so the caller learns only of a vetoed
	 * action, not how the request ends. actionCheck runs on the caller's thread, so the type 2
	 * timestamp is updated before any request is sent.
	 */
	public static short actionASync(Object _command, UserInfoData _data){
		short returnValue = AppConnection.ERROR_CODE_INIT;
		
		if(actionCheck(_command,_data) == AppConnection.ERROR_CODE_ACTION_CHECK_FAILED){
			return AppConnection.ERROR_CODE_ACTION_CHECK_FAILED;
		}
		
		connectTask = new ConnectActionTask();
		connectTask.setData(_data);
		connectTask.setCommand(_command);
		connectTask.execute();
		
		return returnValue;
	}
	
	/**
	 * For a type 4 success, creates the marker file holding the action's time if the cache folder
	 * is set and the file is absent; that file is what makes actionCheck refuse later type 4
	 * actions. The background task ignores the return value.
	 */
	private static short actionSucceed(Object _command, UserInfoData _data){		
		switch(_data.getActionType()){
			case 4:
				if(AppConnection.cacheFolder.length() > 0){
					File tempFile = new File(AppConnection.cacheFolder + File.separator + AppConnection.getAppID());
					if(!tempFile.exists()){						
						if(initWriteFile(AppConnection.cacheFolder + File.separator + AppConnection.getAppID(), _data.getTime()) == 0){
							AppLog.d("actionManage","write init file succeed");	        		
						}else{
							AppLog.d("actionManage","write init file wrong");
						}
					}
				}
				break;
			case 2:
				break;
			case 1:
				break;
			case 3:
				break;
			default:
				break;
		}

		return 1;
	}
	
	private static short actionFailed(Object _command, UserInfoData _data){		
		switch(_data.getActionType()){
			case 4:
				break;
			case 2:
				break;
			case 1:
				break;
			case 3:
				break;
			default:
				break;
		}

		return 0;
	}
	
	/**
	 * Any response containing the character '1' anywhere counts as success and anything else as a
	 * wrong data format; for example "1" and "ok:10" succeed, while "0" does not.
	 */
	private static short checkResponse(String response){
		short result = AppConnection.ERROR_CODE_WRONG_DATA_FORMAT;
		
		int strIndex = response.indexOf("1");
    	if (strIndex >= 0)
        {
    		result = AppConnection.ERROR_CODE_SUCCEED;
        }
		
		return result;
	}
}
