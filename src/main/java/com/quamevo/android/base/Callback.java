/*
 * Hook through which a finished asynchronous call hands back its value.
 */
package com.quamevo.android.base;

/**
 * 异步调用结束后的回调
 */
public interface Callback<T> {

	void onCallback(T pCallbackValue);
}
