/*
 * Checked exception signalling that a task was cancelled; it carries no message.
 */
package com.quamevo.exception;

/**
 * 任务被取消
 */
public class CancelledException extends Exception {

	private static final long serialVersionUID = 1L;
}
