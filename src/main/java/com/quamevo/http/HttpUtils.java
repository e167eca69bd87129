package com.quamevo.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Http（Get、Post）发送方式的工具类
 *
 */
public class HttpUtils {

	/**
	 * One shared instance serves every static call.
	 */
	static HttpURLgoto urlGo = new HttpURLgoto();
	
	/**
	 * 未实现，始终返回 null
	 * 
	 * @param url(Get)
	 *            表单的action
	 */
    public static InputStream doGetReturnStream(String url)
    {
		return null;
    }
    
    /**
	 * 以Post的方式从服务器取数据，并返回String类型的数据
	 * 
	 * @param url 表单的action
	 * @param param 表单的参数列表
	 */
    public static String doGetSendPost(String uid, String url, Map<String, String> param) throws IOException {
        String str = urlGo.sendPost(url, param).getContent();   
        // Skipped when sendPost throws, so on failure the map keeps its entries.
        param.clear();// POST完成清空数据
		return str;
	}
     
    /**
	 * 以Post 的方式向服务器发送数据
	 * 
	 * @param url
	 *            表单的action
	 * @param param
	 *            表单的参数列表
	 */
    public static void doSendPost(String uid, String url, Map<String, String> param) {
		try {
	 		urlGo.sendPost(url, param);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs even when the post fails, so the caller's map is always emptied.
			param.clear();// POST完成清空数据
		}
	}

	public static String doGetReturnString(String url) throws IOException {
		return urlGo.sendGet(url).getContent();
	}
    
	/**
	 * 以Get的方式向服务器发送数据
	 * 
	 * @param url
	 *            表单的action
	 * @param params
	 *            表单的参数列表
	 * @return String
	 */
    public static String doGetReturnString(String uid, String url, Map<String, String> params) throws IOException {
        String result = urlGo.sendGet(url, params).getContent();
        // Params may be null here; the map is emptied only after a successful get.
        if (params != null) {// 清空列表
        	params.clear();
		}
		return result;
	}

}
