/*
 * Reads the device's image records from MediaStore into ImageEntity objects and groups them into
 * Album lists. queryImages walks the cursor, drops unusable rows and polls the LoaderThread, so a
 * stopped load returns null. groupByFolder then builds one all-items album followed by one album
 * per parent directory. md5 supplies the folder key stored on each entity.
 */
package com.syronix.android.moji.pics;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.syronix.android.common.R;
import com.syronix.android.moji.image.AppConfig;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class ImageRepository {
	private final static String tag = "f";

	/**
	 * Absolute paths that groupByFolder compares against each entity's label to give these three
	 * folders fixed high order values.
	 */
	private final static String downloadDir = Environment.getExternalStorageDirectory() + File.separator + "Download";
	private final static String screenshotDir = Environment.getExternalStorageDirectory() + File.separator + "Pictures/Screenshots";
	private final static String cameraDir = Environment.getExternalStorageDirectory() + File.separator + "DCIM/Camera";

	public static List<MediaEntity> queryImages(Context context, LoaderThread task) {
		List<MediaEntity> files = new ArrayList<>(); 

		String[] IMAGES_PROJECTION = new String[] {   
				MediaStore.Images.Media.DATA,
				MediaStore.Images.Media._ID, 
				MediaStore.Images.Media.TITLE,
				MediaStore.Images.Media.DISPLAY_NAME,
				MediaStore.Images.Media.DATE_ADDED,
				MediaStore.Images.Media.DATE_MODIFIED,
				MediaStore.Images.Media.WIDTH,
				MediaStore.Images.Media.HEIGHT,
				MediaStore.Images.Media.ORIENTATION 
		}; 

		Cursor images = context.getContentResolver().query( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
				IMAGES_PROJECTION, null, null, null);
		if (images == null) {
			// A null cursor yields null rather than an empty list, the same result as a stopped
			// task, so callers must handle null.
			return null;
		}

		while(images.moveToNext()) {
			int index_data = images.getColumnIndexOrThrow(MediaStore.Images.Media.DATA); 
			int index_id = images.getColumnIndexOrThrow(MediaStore.Images.Media._ID); 
			int index_title = images.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
			int index_dateAdded = images.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED);
			int index_modified = images.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED);
			int index_width = images.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH);
			int index_height = images.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT);
			int index_degrees = images.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION);

			String path = images.getString(index_data); 
			String title = images.getString(index_title); 
			int imageID = images.getInt(index_id); 
			long added = images.getLong(index_dateAdded);
			long modify = images.getLong(index_modified);
			int w = images.getInt(index_width);
			int h = images.getInt(index_height);
			int degrees = images.getInt(index_degrees);
			int type = 0;

			// Rows under the thumbnail cache directory are skipped, as are rows with a
			// non-positive width or height and files no longer on disk.
			String cachePath = AppConfig.thumbCacheDir;
			boolean isCache =!TextUtils.isEmpty(path) && path.startsWith(cachePath);
			if (isCache) {
				Log.e(tag, "this is cache video image , ignore it ." + title);
				continue;
			}

			if (w <= 0 || h <= 0) {
				Log.e(tag, "error : w " + w + " h " + h);
				continue;
			}

			ImageEntity entity = new ImageEntity();
			entity.path = path;
			entity.id = imageID;
			entity.title = title;

			entity.photoType = type;
			entity.dateAdded = added;
			entity.dateModified = modify;
			entity.width = w ;
			entity.height = h;
			entity.orientation = degrees;
			File file = new File(path);
			if (!file.exists()) {
				continue;
			}

			// folder holds the 32-character uppercase MD5 of the path, and label holds the parent
			// directory, which groupByFolder uses as the album key.
			entity.folder = md5(path);
			entity.size = file.length();
			entity.favorite = true;
			File label = file.getParentFile();
			if (label != null) {
				entity.label = label.getAbsolutePath();
			}

			if (TextUtils.isEmpty(entity.label)) {
				entity.label = "other";
			}

			files.add(entity);

			// The stop flag is polled only after a row is kept, so rows skipped above never check
			// it; once it is set, the partial list is discarded and null is returned.
			if (task.isStopped()) {
				Log.e(tag, "task has stopped, we return null ... ");
				files = null; break;
			}
		}

		try {
			images.close();
		} catch (Exception e) {}

		return files;
	}

	/**
	 * Encodes each of the 16 digest bytes as two uppercase hex digits, and returns null if the
	 * encoding or MD5 is unavailable.
	 */
	public static String md5(String input) {
		char[]  md5Digits = {
				'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
		};
		try {
			byte[] bs = input.getBytes("utf-8");
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(bs);
			byte[] md = digest.digest();
			int l = md.length;
			char[] out = new char[l << 1];
			for (int i = 0, j = 0; i < l; i++) {
				// Masking with 0xF0 before the unsigned shift removes the byte's sign extension,
				// e.g. 0xA3 gives indices 10 and 3, producing "A3".
				out[j++] = md5Digits[(0xF0 & md[i]) >>> 4 ];
				out[j++] = md5Digits[0x0F & md[i]];
			}
			return new String(out);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Albums come back in first-seen order without sorting, since order values are only assigned
	 * here. A null list gives an empty list, not just the all-items album.
	 */
	public static <T extends MediaEntity> List<Album> groupByFolder(Context context, List<T> entities) {
		if (entities == null) {
			return new ArrayList<Album>();
		}

		List<Album> folders = new ArrayList<Album>();
		// The first album holds every entity and takes Long.MAX_VALUE, so its order is above all
		// others.
		Album all = new Album();
		all.items = new ArrayList<MediaEntity>();
		all.items.addAll(entities);
		all.path = "last";
		all.name = context.getString(R.string.gallery_recent_files);
		all.order = Long.MAX_VALUE;
		folders.add(all);

		for (T e : entities) {
			Album find = findFolder(e, folders);
			if (find == null) {
				Album f = new Album();
				f.path = e.label;
				File file = new File(f.path);

				f.items = new ArrayList<MediaEntity>();
				f.name = new File(e.label).getName();
				if (TextUtils.equals(f.path, cameraDir)) {
					f.order = Long.MAX_VALUE - 1;
				} else if (TextUtils.equals(f.path, screenshotDir)) {
					f.order = Long.MAX_VALUE - 2;
				} else if (TextUtils.equals(f.path, downloadDir)) {
					f.order = Long.MAX_VALUE - 3;
				} else {
					// Other folders use the directory's last-modified time, which
					// File.lastModified reports as 0 when the directory is missing.
					f.order = file.lastModified();
				}

				f.items.add(e);
				folders.add(f);
			} else {
				find.items.add(e);
			}
		}

		return folders;
	}

	/**
	 * Linear scan comparing album paths with the entity label; if several match, the last one
	 * wins, and the all-items album's path "last" matches a label equal to it.
	 */
	private static Album findFolder(MediaEntity entity, List<Album> folders) {
		Album found = null;
		for (Album album : folders) {
			if (TextUtils.equals(album.path, entity.label)) {
				found = album;
			}
		}
		return found;
	}
}
