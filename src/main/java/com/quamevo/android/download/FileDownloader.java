/*
 * Downloads one HTTP file into a local file using several threads. The constructor asks the server
 * for the size with a plain request and checks the target folder. download() then sets the file's
 * length, splits it into equal byte ranges and runs one DownloadThread per range with a Range
 * header, joining them all. Each thread writes only its own slice and adds to a shared,
 * synchronized byte count that feeds the listener. A volatile flag lets shutdowmDownload() stop
 * every thread between buffer reads.
 */
package com.quamevo.android.download;

import android.content.Context;

import com.quamevo.android.base.IDownloadProgressListener;
import com.quamevo.exception.SDErrorException;
import com.quamevo.exception.ServerNoResponseException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 多线程下载：每个线程下载文件的一段（HTTP Range），写入保存文件的对应位置
 */
public class FileDownloader {

	/**
	 * Connect and read timeout for every connection, in milliseconds: 15 seconds.
	 */
	private static final int TIMEOUT = 15000;

	private final String downloadUrl;

	private final File saveFile;

	private final int threadNum;

	/**
	 * Length from the server's Content-Length, set once in the constructor and always positive
	 * once the constructor returns.
	 */
	private long fileSize;

	/**
	 * Bytes written so far across all threads; read and changed only under this object's lock.
	 */
	private long downloadSize;

	/**
	 * Checked by each thread before every read; volatile so a stop set from another thread is seen
	 * without locking.
	 */
	private volatile boolean shutdowm = false;

	/**
	 * 向服务器获取文件大小，并检查保存目录是否可写、空间是否足够
	 */
	public FileDownloader(Context context, String downloadUrl, File saveFile, int threadNum)
			throws IOException, ServerNoResponseException, SDErrorException {
		this.downloadUrl = downloadUrl;
		this.saveFile = saveFile;
		// A count below 1 is raised to 1, so the range split below never divides by zero.
		this.threadNum = threadNum < 1 ? 1 : threadNum;

		// The size request has no Range header, so a 200 answer carries the full length.
		HttpURLConnection conn = open(null);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new ServerNoResponseException("response code " + conn.getResponseCode());
			}
			// getContentLength gives -1 when the header is missing or too large for an int, which
			// the check below turns into an error.
			fileSize = conn.getContentLength();
		} finally {
			// Disconnecting in finally releases the connection even when the status check throws.
			conn.disconnect();
		}
		if (fileSize <= 0) {
			throw new ServerNoResponseException("unknown file size");
		}

		// getAbsoluteFile first, so a bare relative name still has a parent folder rather than
		// null.
		File folder = saveFile.getAbsoluteFile().getParentFile();
		// mkdirs also fails when a plain file sits at that path, so such a path is refused here.
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new SDErrorException("cannot create " + folder);
		}
		// Room is needed for the whole file because download() sets its full length up front.
		if (!folder.canWrite() || folder.getUsableSpace() < fileSize) {
			throw new SDErrorException("cannot write " + fileSize + " bytes to " + folder);
		}
	}

	/**
	 * Only opens the connection; the request is sent when the caller first asks for the response
	 * code.
	 */
	private HttpURLConnection open(String range) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		if (range != null) {
			conn.setRequestProperty("Range", range);
		}
		return conn;
	}

	/**
	 * 开始下载，直到下载完成或被停止
	 * 
	 * @return 已下载的字节数
	 */
	public long download(final IDownloadProgressListener listener) throws Exception {
		// Setting the full length first lets every thread seek to its own offset and write without
		// growing the file.
		RandomAccessFile file = new RandomAccessFile(saveFile, "rw");
		try {
			file.setLength(fileSize);
		} finally {
			file.close();
		}
		// Ceiling division: 100001 bytes over 3 threads gives blocks of 33334, so the ranges are
		// 0-33333, 33334-66667 and 66668-100000.
		long block = (fileSize + threadNum - 1) / threadNum;
		DownloadThread[] threads = new DownloadThread[threadNum];
		for (int i = 0; i < threadNum; i++) {
			long start = i * block;
			// The last range is cut at the file end. With more threads than bytes a range comes
			// out empty: 2 bytes over 3 threads gives block 1, and thread 2 gets start 2, end 1,
			// which it skips.
			long end = Math.min(fileSize, start + block) - 1;
			threads[i] = new DownloadThread(start, end, listener);
			threads[i].start();
		}
		// Every thread is joined before errors are looked at, so no thread is still writing when
		// this method returns.
		for (DownloadThread thread : threads) {
			thread.join();
		}
		for (DownloadThread thread : threads) {
			// After a stop, thread errors are ignored and the partial count is returned. Otherwise
			// the exception of the first failed thread, in range order, is rethrown.
			if (thread.error != null && !shutdowm) {
				throw thread.error;
			}
		}
		// Without a stop or an error this equals fileSize, since each thread read its range to the
		// end.
		return getDownloadSize();
	}

	/**
	 * Synchronized so concurrent threads lose no updates. The listener is called inside the lock,
	 * so calls come one at a time and the totals never decrease.
	 */
	private synchronized void append(int len, IDownloadProgressListener listener) {
		downloadSize += len;
		if (listener != null) {
			listener.onProgressChanged(downloadSize);
		}
	}

	/**
	 * Fetches one inclusive byte range [start, end] and writes it at the same offsets of the save
	 * file.
	 */
	private class DownloadThread extends Thread {

		private final long start;

		private final long end;

		private final IDownloadProgressListener listener;

		/**
		 * Set by run() on any failure and read by download() after join, which makes the write
		 * visible to it.
		 */
		private Exception error;

		DownloadThread(long start, long end, IDownloadProgressListener listener) {
			this.start = start;
			this.end = end;
			this.listener = listener;
		}

		@Override
		public void run() {
			// An empty range from the split leaves nothing to fetch.
			if (start > end) {
				return;
			}
			HttpURLConnection conn = null;
			RandomAccessFile file = null;
			try {
				conn = open("bytes=" + start + "-" + end);
				int code = conn.getResponseCode();
				// Accepts 206, or 200 only when this range is the whole file, because a server
				// that ignores Range then sends exactly these bytes.
				if (code != HttpURLConnection.HTTP_PARTIAL && !(code == HttpURLConnection.HTTP_OK && start == 0 && end == fileSize - 1)) {
					throw new IOException("range " + start + "-" + end + " answered " + code);
				}
				InputStream in = conn.getInputStream();
				file = new RandomAccessFile(saveFile, "rw");
				// Each thread opens its own handle and seeks to its offset, so threads never share
				// a file position.
				file.seek(start);
				byte[] buffer = new byte[8192];
				long left = end - start + 1;
				int len;
				// Reads at most what is left, so extra bytes from the server cannot spill into the
				// next range. The stop flag is checked before each read.
				while (!shutdowm && left > 0 && (len = in.read(buffer, 0, (int) Math.min(buffer.length, left))) != -1) {
					file.write(buffer, 0, len);
					left -= len;
					append(len, listener);
				}
				in.close();
				// The stream ended before the range was complete; this is not an error after a
				// stop.
				if (left > 0 && !shutdowm) {
					throw new IOException("range " + start + "-" + end + " ended early");
				}
			} catch (Exception e) {
				// Kept for download() to rethrow, so the thread itself ends without throwing.
				error = e;
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
				if (file != null) {
					try {
						file.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Threads stop after their current buffer, and download() then returns the partial count.
	 */
	public void shutdowmDownload() {
		shutdowm = true;
	}

	public boolean isShutdowm() {
		return shutdowm;
	}

	/**
	 * True once the shared count reaches the size the server reported.
	 */
	public boolean isDownloadFinished() {
		return getDownloadSize() == fileSize;
	}

	private synchronized long getDownloadSize() {
		return downloadSize;
	}

	public long getFileSize() {
		return fileSize;
	}

	public File getSaveFile() {
		return saveFile;
	}
}
