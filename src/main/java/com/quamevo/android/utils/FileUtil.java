package com.quamevo.android.utils;

/**
 * 文件名工具
 */
public class FileUtil {

	/**
	 * 去掉扩展名的文件名，如 a.b.apk 得 a.b
	 */
	public static String getFileNameNoEx(String filename) {
		if (filename != null) {
			int dot = filename.lastIndexOf('.');
			if (dot > 0) {
				return filename.substring(0, dot);
			}
		}
		return filename;
	}
}
