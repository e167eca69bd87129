/*
 * Sends HTTP GET or POST requests over HttpURLConnection and packs the response body and URL and
 * response details into an HttpURLBean. Each public sendGet and sendPost overload funnels into
 * send, which puts parameters in the query string for GET or in the request body for POST, adds
 * header properties, and then hands the connection to makeContent. makeContent decodes the body in
 * the charset named by Content-Type, or in defaultContentEncoding when none is named, and
 * disconnects afterwards. send empties the caller's parameter and property maps before returning.
 */
package com.quamevo.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class HttpURLgoto {

	/**
	 * Used only when the response's Content-Type names no charset.
	 */
	private String defaultContentEncoding;

	public HttpURLgoto() {
		this.defaultContentEncoding = "UTF-8";
	}

	public HttpURLBean sendGet(String urlString) throws IOException {
		return this.send(urlString, "GET", null, null);
	}

	public HttpURLBean sendGet(String urlString, Map<String, String> params) throws IOException {
		return this.send(urlString, "GET", params, null);
	}

	public HttpURLBean sendGet(String urlString, Map<String, String> params, Map<String, String> propertys) throws IOException {
		return this.send(urlString, "GET", params, propertys);
	}

	public HttpURLBean sendPost(String urlString) throws IOException {
		return this.send(urlString, "POST", null, null);
	}

	public HttpURLBean sendPost(String urlString, Map<String, String> params) throws IOException {
		return this.send(urlString, "POST", params, null);
	}

	public HttpURLBean sendPost(String urlString, Map<String, String> params, Map<String, String> propertys) throws IOException {
		return this.send(urlString, "POST", params, propertys);
	}

	private HttpURLBean send(String urlString, String method, Map<String, String> parameters, Map<String, String> propertys) throws IOException {
		HttpURLConnection urlConnection = null;
		if (method.equalsIgnoreCase("GET") && (parameters != null)) {
			StringBuffer param = new StringBuffer();
			Iterator<String> it = parameters.keySet().iterator();
			for (; it.hasNext();) {
				String key = it.next();
				String start = "?";
				// only the first parameter opens the query string
				if (urlString.contains("?") || param.length() > 0){
					start = "&";
				}
				param.append(start);
				param.append(key).append("=").append(parameters.get(key));
			}
			urlString += param;
		}
		URL url = new URL(urlString);
		urlConnection = (HttpURLConnection) url.openConnection();
		urlConnection.setRequestMethod(method);
		urlConnection.setDoOutput(true);
		urlConnection.setDoInput(true);
		urlConnection.setUseCaches(false);
		// Headers have to be added here, before getOutputStream or getInputStream opens the
		// connection.
		if (propertys != null) {
			Iterator<String> it = propertys.keySet().iterator();
			for (; it.hasNext();) {
				String key = it.next();
				urlConnection.addRequestProperty(key, propertys.get(key));
			}
		}
		// Every pair is prefixed with "&", so {a=1} is sent as "&a=1". getBytes() uses the
		// platform default charset.
		if (method.equalsIgnoreCase("POST") && (parameters != null)) {
			StringBuffer param = new StringBuffer();
			Iterator<String> it = parameters.keySet().iterator();
			for (; it.hasNext();) {
				String key = it.next();
				param.append("&");
				param.append(key).append("=").append(parameters.get(key));
			}
			urlConnection.getOutputStream().write(param.toString().getBytes());
			urlConnection.getOutputStream().flush();
			urlConnection.getOutputStream().close();
		}
		HttpURLBean httpUrlBean = makeContent(urlString, urlConnection);
		// These are the caller's own maps, so they must be refilled before they can be passed to
		// another call.
		if (parameters != null){
			parameters.clear();
		}
		if (propertys != null){
			propertys.clear();
		}
		return httpUrlBean;
	}

	private HttpURLBean makeContent(String urlString, HttpURLConnection urlConn)
			throws IOException {
		HttpURLBean httpUrlBean = new HttpURLBean();
		InputStream in = null;
		try {
			in = urlConn.getInputStream();
			// The body is read in the charset its Content-Type names; Content-Encoding names a
			// compression, not a charset.
			String charset = this.defaultContentEncoding;
			String contentType = urlConn.getContentType();
			if (contentType != null && contentType.toLowerCase(Locale.US).contains("charset=")) {
				// The lowercase copy is only used to find the position; the value is cut from the
				// original string. For example, "text/html; Charset=\"GBK\"; x=y" yields GBK.
				charset = contentType.substring(contentType.toLowerCase(Locale.US).indexOf("charset=") + 8).split(";")[0].replace("\"", "").trim();
			}
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(in, charset), 8192);
			httpUrlBean.contentCollection = new Vector<String>();
			String line = "";
			StringBuffer temp = new StringBuffer();
			while ((line = bufferedReader.readLine()) != null) {
				httpUrlBean.contentCollection.add(line);
				// Lines are rejoined with CRLF whatever their original endings were, and the last
				// line also gets one. An empty body gives "" and an empty vector.
				temp.append(line).append("\r\n");
			}
			bufferedReader.close();
			httpUrlBean.urlString = urlString;
			httpUrlBean.defaultPort = urlConn.getURL().getDefaultPort();
			httpUrlBean.file = urlConn.getURL().getFile();
			httpUrlBean.host = urlConn.getURL().getHost();
			httpUrlBean.path = urlConn.getURL().getPath();
			httpUrlBean.port = urlConn.getURL().getPort();
			httpUrlBean.protocol = urlConn.getURL().getProtocol();
			httpUrlBean.query = urlConn.getURL().getQuery();
			httpUrlBean.ref = urlConn.getURL().getRef();
			httpUrlBean.userInfo = urlConn.getURL().getUserInfo();
			httpUrlBean.content = temp.toString();
			httpUrlBean.contentEncoding = charset;
			httpUrlBean.code = urlConn.getResponseCode();
			httpUrlBean.message = urlConn.getResponseMessage();
			httpUrlBean.contentType = urlConn.getContentType();
			httpUrlBean.method = urlConn.getRequestMethod();
			httpUrlBean.connectTimeout = urlConn.getConnectTimeout();
			httpUrlBean.readTimeout = urlConn.getReadTimeout();
			
			return httpUrlBean;
		} catch (IOException e) {
			throw e;
		} finally {
			// This cleanup runs on success and on failure alike; the connection is disconnected
			// before the stream is closed.
			if (urlConn != null){
				urlConn.disconnect();
			}
			if (in != null){
				in.close();
			}
		}
	}

	public String getDefaultContentEncoding() {
		return this.defaultContentEncoding;
	}

	/**
	 * The new value only affects later responses whose Content-Type names no charset.
	 */
	public void setDefaultContentEncoding(String defaultContentEncoding) {
		this.defaultContentEncoding = defaultContentEncoding;
	}

}
