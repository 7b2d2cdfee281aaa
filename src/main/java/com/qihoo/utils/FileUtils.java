package com.qihoo.utils;

import java.io.File;

public class FileUtils {

	/**
	 * Deletes a file, or a folder with everything in it. Returns whether the path is gone.
	 */
	public static boolean deleteFolder(String path) {
		return path != null && delete(new File(path));
	}

	private static boolean delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		return file.delete() || !file.exists();
	}
}
