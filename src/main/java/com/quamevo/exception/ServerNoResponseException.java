/*
 * Thrown when the server answers with a status other than 200 or gives no usable file size.
 */
package com.quamevo.exception;

/**
 * 服务器没有有效的响应
 */
public class ServerNoResponseException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServerNoResponseException() {
		super();
	}

	public ServerNoResponseException(String message) {
		super(message);
	}
}
