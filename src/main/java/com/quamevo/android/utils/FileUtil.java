/*
 * Small helpers for file names and stream copying.
 */
package com.quamevo.android.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件工具
 */
public class FileUtil {

	/**
	 * 去掉扩展名的文件名，如 a.b.apk 得 a.b
	 */
	public static String getFileNameNoEx(String filename) {
		if (filename != null) {
			int dot = filename.lastIndexOf('.');
			// dot > 0 leaves a name that starts with a dot, such as .nomedia, whole, and a name
			// with no dot comes back unchanged.
			if (dot > 0) {
				return filename.substring(0, dot);
			}
		}
		return filename;
	}

	/**
	 * 把 in 的内容全部写入 out，然后关闭两者
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			// Both streams are closed even when reading or writing fails, so callers hand over
			// freshly opened streams and must not reuse them.
			out.close();
			in.close();
		}
	}
}
