/*
 * Plain record of one HTTP exchange: the request URL split into its parts, the timeouts, the
 * status, the content type and encoding, and the body text. The fields are package-private, so
 * classes in this package fill them.
 */
package com.quamevo.http;

import java.util.Vector;

/**
 * 一次HTTP请求的响应：内容及连接信息
 */
public class HttpURLBean {

	String urlString;

	int defaultPort;

	String file;

	String host;

	String path;

	int port;

	String protocol;

	String query;

	String ref;

	String userInfo;

	String contentEncoding;

	String content;

	String contentType;

	int code;

	String message;

	String method;

	int connectTimeout;

	int readTimeout;

	Vector<String> contentCollection;

	public String getContent() {
		return content;
	}
}
