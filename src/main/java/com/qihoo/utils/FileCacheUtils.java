package com.qihoo.utils;

import com.syronix.android.moji.image.ImageFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A small text cache: one file per key in a folder. A null folder means no cache.
 */
public class FileCacheUtils {

	/**
	 * Returns the text stored under key, or null when there is none or it can't be read.
	 */
	public static String read(String dir, String key) {
		if (dir == null || key == null) {
			return null;
		}
		// The key is used as the file name inside dir.
		File file = new File(dir, key);
		return file.isFile() ? ImageFileUtils.readFileText(file.getPath()) : null;
	}

	/**
	 * Replaces the text stored under key, making the folder when it is missing.
	 */
	public static boolean write(String dir, String key, String data) {
		if (dir == null || key == null || data == null) {
			return false;
		}
		File folder = new File(dir);
		// A failed mkdirs shows up as the IOException below, which returns false.
		folder.mkdirs();
		// Opening the file empties it, so old text is replaced, not appended to.
		try (FileOutputStream out = new FileOutputStream(new File(folder, key))) {
			out.write(data.getBytes("utf-8"));
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean delete(String dir, String key) {
		if (dir == null || key == null) {
			return false;
		}
		// False also when no file exists under key.
		return new File(dir, key).delete();
	}
}
