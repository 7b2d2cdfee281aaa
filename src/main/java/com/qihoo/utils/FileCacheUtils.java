package com.qihoo.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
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
		File file = new File(dir, key);
		if (!file.isFile()) {
			return null;
		}
		try (FileInputStream in = new FileInputStream(file)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toString("utf-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Replaces the text stored under key, making the folder when it is missing.
	 */
	public static boolean write(String dir, String key, String data) {
		if (dir == null || key == null || data == null) {
			return false;
		}
		File folder = new File(dir);
		folder.mkdirs();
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
		return new File(dir, key).delete();
	}
}
