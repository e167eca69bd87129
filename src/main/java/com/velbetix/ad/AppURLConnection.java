/*
 * Issues blocking HTTP GET requests with Apache HttpClient and records the outcome in the public
 * responseCode field, as either an HTTP status or an AppConnection error code. Each method builds
 * its own DefaultHttpClient with a 15-second connect timeout and a 30-second read timeout, so the
 * calling thread waits for the full exchange. connectToURL returns the body as text, and
 * connectToURLForImage hands back the raw response for the caller to read. getStatus turns a fixed
 * status endpoint into a yes/no answer, and sendinstall records an install event and returns the
 * body minus its first three characters, or a short error code.
 */
package com.velbetix.ad;

import java.net.SocketTimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class AppURLConnection
{

	/**
	 * Holds the last outcome from connectToURL, sendinstall or their error paths: an HTTP status
	 * cast to short, or an AppConnection error code. It starts at ERROR_CODE_INIT,
	 * connectToURLForImage never sets it, and concurrent calls on one instance overwrite each
	 * other's value.
	 */
	public short responseCode = AppConnection.ERROR_CODE_INIT;
	private static final String URL_CONNECTION = "AppURLConnection";


    public AppURLConnection()
	{
	}



	
	/**
	 * Joins baseURL and urlParams, encodes spaces, and returns the response body as a string, or
	 * null when the request throws; the kind of failure is left in responseCode. A non-2xx status
	 * still returns its body, because only a null response counts as no answer.
	 */
	public String connectToURL(String baseURL, String urlParams)
	{
		String returnValue = null;
		try
		{
            // replaceAll takes a regex, but a single space matches literally, so "a b" becomes
            // "a%20b"; no other character is escaped.
            String requestURL = (baseURL + urlParams).replaceAll(" ", "%20");

            AppLog.i(URL_CONNECTION, "baseURL: " + baseURL);
            AppLog.i(URL_CONNECTION, "requestURL: " + requestURL);
            
            HttpGet http = new HttpGet(requestURL);
            HttpParams myParams = new BasicHttpParams();
            // Connect timeout is 15000 ms and socket read timeout is 30000 ms; a stalled read
            // surfaces as the SocketTimeoutException caught below.
            HttpConnectionParams.setConnectionTimeout(myParams, 15000);
            HttpConnectionParams.setSoTimeout(myParams, 30000);
            HttpClient httpClient = new DefaultHttpClient(myParams);
            HttpResponse response = httpClient.execute(http);

            if (response == null)
            {
            	responseCode = AppConnection.ERROR_CODE_CANNOT_CONNECT_SERVER;
                return null;
            }

            responseCode = (short) response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();

            // EntityUtils.toString reads the whole body into memory and consumes the entity's
            // stream.
            returnValue = EntityUtils.toString(entity);
            AppLog.i(URL_CONNECTION, "--------------------");
            AppLog.i(URL_CONNECTION, "response status: " + response.getStatusLine().getStatusCode());
            AppLog.i(URL_CONNECTION, "response size: " + returnValue.length());
            AppLog.i(URL_CONNECTION, "response: ");
            AppLog.i(URL_CONNECTION, returnValue + "");
            AppLog.i(URL_CONNECTION, "--------------------");
		}
		catch (HttpHostConnectException e)
		{
			// The specific catches must come before the generic Exception catch, or Java rejects
			// them as unreachable; in each of them returnValue stays null.
			responseCode = AppConnection.ERROR_CODE_CANNOT_CONNECT_HOST_CONNECT;
		}
		catch (SocketTimeoutException e)
		{
			responseCode = AppConnection.ERROR_CODE_CONNECT_TIMEOUT;
		}
		catch (Exception e)
		{
			responseCode = AppConnection.ERROR_CODE_CANNOT_CONNECT_SERVER;
            AppLog.e(URL_CONNECTION, "Exception: " + e.toString());
            System.out.println("Exception: " + e.toString());
		}

        return returnValue;
    }
    
    
    
    /**
     * Returns the raw HttpResponse without checking its status, or null if building or running the
     * request throws. The caller must read and close the entity content, and responseCode is not
     * touched here.
     */
    public HttpResponse connectToURLForImage(String baseURL, String urlParams)
    {
        HttpResponse response = null;
        try
		{
			String requestURL = (baseURL + urlParams).replaceAll(" ", "%20");

            AppLog.i(URL_CONNECTION, "baseURL: " + baseURL);
            AppLog.i(URL_CONNECTION, "requestURL: " + requestURL);
            
            HttpGet http = new HttpGet(requestURL);
            HttpParams myParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(myParams, 15000);
            HttpConnectionParams.setSoTimeout(myParams, 30000);
            HttpClient httpClient = new DefaultHttpClient(myParams);
            response = httpClient.execute(http);
		}
		catch (Exception e)
		{
            AppLog.e(URL_CONNECTION, "Exception: " + e.toString());
            System.out.println("Exception: " + e.toString());
		}
        return response;
    }
    
    
    /**
     * Queries a fixed status endpoint and returns true only when the body, with its first three
     * characters dropped, is exactly "1". Example: a body of "abc1" becomes "1" and gives true,
     * while "abc10" gives false; a null response or any exception gives false.
     */
    public  boolean getStatus()
    {
        String returnValue = null;
        // This local hides the field of the same name, so the codes set in this method never reach
        // the instance's responseCode.
        short responseCode = AppConnection.ERROR_CODE_INIT;
        try
		{
			String baseURL="https://api.adserver.example/ADStatus.php";
            String requestURL = (baseURL).replaceAll(" ", "%20");

            AppLog.i("URL_CONNECTION_ADStarus", "baseURL: " + baseURL);
            AppLog.i("URL_CONNECTION_ADStarus", "requestURL: " + requestURL);
            
            HttpGet http = new HttpGet(requestURL);
            HttpParams myParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(myParams, 15000);
            HttpConnectionParams.setSoTimeout(myParams, 30000);
            HttpClient httpClient = new DefaultHttpClient(myParams);
            HttpResponse response = httpClient.execute(http);

            
            if (response == null)
            {
            	responseCode = AppConnection.ERROR_CODE_CANNOT_CONNECT_SERVER;
                return false;
            }

            responseCode = (short) response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();

            returnValue = EntityUtils.toString(entity);
            // For a body shorter than three characters substring throws; the generic catch below
            // handles it and the method returns false.
            returnValue=returnValue.substring(3,returnValue.length());
            AppLog.i("URL_CONNECTION_ADStarus", "--------------------");
            AppLog.i("URL_CONNECTION_ADStarus", "response status: " + response.getStatusLine().getStatusCode());
            AppLog.i("URL_CONNECTION_ADStarus", "response size: " + returnValue.length());
            AppLog.i("URL_CONNECTION_ADStarus", "response: ");
            AppLog.i("URL_CONNECTION_ADStarus", returnValue + "");
            AppLog.i("URL_CONNECTION_ADStarus", "--------------------");
		}
		catch (HttpHostConnectException e)
		{
			responseCode = AppConnection.ERROR_CODE_CANNOT_CONNECT_HOST_CONNECT;
		}
		catch (SocketTimeoutException e)
		{
			responseCode = AppConnection.ERROR_CODE_CONNECT_TIMEOUT;
		}
		catch (Exception e)
		{
			responseCode = AppConnection.ERROR_CODE_CANNOT_CONNECT_SERVER;
            AppLog.e("URL_CONNECTION_ADStarus", "Exception: " + e.toString());
            System.out.println("Exception: " + e.toString());
		}
           
    	// Putting the constant first keeps a null returnValue, left by every failure path, from
    	// throwing and turns it into false.
    	if("1".equals(returnValue)){
                return true;
        }
        else{
                return false;
        }
    	

	}
  
    /**
     * Builds a record URL with fixed ver, dt, actiontype 4, cy 4 and ext 5, plus the given ad,
     * device, time and MAC values, and returns the body minus its first three characters. Failures
     * return short codes instead of null: "2" when the host cannot be reached, "1" on a read
     * timeout, "0" for anything else.
     */
    public String sendinstall(String adid,String deviceid ,String mac,String localtime)
    {
		String urlParams  = "https://api.adserver.example/record.php?ver=1.0&dt=2";
    	
    	urlParams = urlParams + "&adid="+adid ;
    	urlParams = urlParams + "&deviceid="+deviceid;
    	urlParams = urlParams + "&time="+localtime;
    	urlParams = urlParams + "&actiontype="+4;
    	urlParams = urlParams + "&mac="+mac;
    	urlParams = urlParams + "&cy=" +4 ;
    	urlParams = urlParams + "&ext=" +5 ;
    	// Only spaces are encoded, so reserved characters such as & or = inside the arguments go
    	// into the query unchanged.
    	urlParams = urlParams.replaceAll(" ", "%20");

		String returnValue = null;

		try
		{
            
            HttpGet http = new HttpGet(urlParams);
            HttpParams myParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(myParams, 15000);
            HttpConnectionParams.setSoTimeout(myParams, 30000);
            HttpClient httpClient = new DefaultHttpClient(myParams);
            HttpResponse response = httpClient.execute(http);

            if (response != null)
            {
            	responseCode = (short) response.getStatusLine().getStatusCode();
            }
            else
            {
            	responseCode = AppConnection.ERROR_CODE_CANNOT_CONNECT_SERVER;
            }

            HttpEntity entity = response.getEntity();

            returnValue = EntityUtils.toString(entity);
            // A body shorter than three characters makes substring throw, which the generic catch
            // turns into "0".
            returnValue=returnValue.substring(3,returnValue.length());
            AppLog.i("URL_CONNECTION_ADStarus", "--------------------");
            AppLog.i("URL_CONNECTION_ADStarus", "install response status: " + response.getStatusLine().getStatusCode());
            AppLog.i("URL_CONNECTION_ADStarus", "install response size: " + returnValue.length());
            AppLog.i("URL_CONNECTION_ADStarus", "install response: ");
            AppLog.i("URL_CONNECTION_ADStarus", returnValue + "");
            AppLog.i("URL_CONNECTION_ADStarus", "--------------------");
		}
		catch (HttpHostConnectException e)
		{
			responseCode = AppConnection.ERROR_CODE_CANNOT_CONNECT_HOST_CONNECT;
			return "2";
		}
		catch (SocketTimeoutException e)
		{
			responseCode = AppConnection.ERROR_CODE_CONNECT_TIMEOUT;
			return "1";
		}
		catch (Exception e)
		{
			responseCode = AppConnection.ERROR_CODE_CANNOT_CONNECT_SERVER;
            AppLog.e("URL_CONNECTION_ADStarus", "install Exception: " + e.toString());
            System.out.println("Exception: " + e.toString());
            return "0";
		}
		return returnValue;
    }
	
}
