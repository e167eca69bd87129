/*
 * Extracts every entry of a zip file into a folder, creating folders as it goes.
 */
package com.quamevo.android.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 解压zip
 */
public class ZipUtil {

	/**
	 * 把 zipPath 解压到 folder
	 * 
	 * @param deleteZip 解压后是否删除zip
	 * @return 每个条目都写入成功时为 true
	 */
	public static boolean unZip(String zipPath, String folder, boolean deleteZip) throws IOException {
		ZipFile zip = new ZipFile(zipPath);
		try {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// Entry names are used as paths relative to folder, so a name such as a/b.png
				// lands in a subfolder.
				File target = new File(folder, entry.getName());
				if (entry.isDirectory()) {
					if (!target.isDirectory() && !target.mkdirs()) {
						// Stops at the first folder that cannot be created and returns false,
						// leaving earlier entries in place and the zip not deleted.
						return false;
					}
					continue;
				}
				// Parents are created here too, because a zip may list a file before, or without,
				// its folder entry.
				File parent = target.getParentFile();
				if (!parent.isDirectory() && !parent.mkdirs()) {
					return false;
				}
				FileUtil.copy(zip.getInputStream(entry), new FileOutputStream(target));
			}
		} finally {
			zip.close();
		}
		// The zip is deleted only after every entry was written.
		if (deleteZip) {
			new File(zipPath).delete();
		}
		return true;
	}
}
