/*
 * Receives the running total of bytes downloaded so far, not the size of each chunk.
 */
package com.quamevo.android.base;

/**
 * 下载进度监听
 */
public interface IDownloadProgressListener {

	void onProgressChanged(long downloadedSize);
}
