/*
 * Thrown when the save folder cannot be created, is not writable or lacks space for the download.
 */
package com.quamevo.exception;

/**
 * SD卡无法写入或空间不足
 */
public class SDErrorException extends Exception {

	private static final long serialVersionUID = 1L;

	public SDErrorException() {
		super();
	}

	public SDErrorException(String message) {
		super(message);
	}
}
