/*
 * Computes the MD5 checksum of a file by streaming it in 8 KB chunks, so a large file never has to
 * fit in memory.
 */
package com.quamevo.android.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 文件的MD5校验值
 */
public class MD5Utils {

	/**
	 * @return 小写十六进制的MD5
	 */
	public static String generateFileMD5(String path) throws IOException, NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		InputStream in = new FileInputStream(path);
		try {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				digest.update(buffer, 0, len);
			}
		} finally {
			in.close();
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : digest.digest()) {
			// %02x keeps leading zeros and prints negative bytes unsigned, so the result is always
			// 32 characters; byte 0x0A gives "0a".
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
