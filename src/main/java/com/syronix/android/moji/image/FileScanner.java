package com.syronix.android.moji.image;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Registers saved photos, GIFs and videos with the media store, so that the gallery shows them.
 * Each method returns the new entry's content Uri, or null when the store refuses it.
 */
public class FileScanner {

    /** A photo, with the rotation the viewer must apply. */
    public static Uri scanFile(Context context, File file, int rotation) {
        ContentValues values = values(file, "image/jpeg");
        // Degrees, as readExifRotation gives them: 0, 90, 180 or 270.
        values.put(MediaStore.Images.ImageColumns.ORIENTATION, rotation);
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** A GIF of width by height. */
    public static Uri scanFile(Context context, File file, int width, int height) {
        ContentValues values = values(file, "image/gif");
        values.put(MediaStore.MediaColumns.WIDTH, width);
        values.put(MediaStore.MediaColumns.HEIGHT, height);
        // GIFs go into the images table, with no orientation.
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** A video of durationMs milliseconds and width by height. */
    public static Uri scanFile(Context context, File file, long durationMs, int width, int height) {
        ContentValues values = values(file, "video/mp4");
        values.put(MediaStore.Video.VideoColumns.DURATION, durationMs);
        values.put(MediaStore.MediaColumns.WIDTH, width);
        values.put(MediaStore.MediaColumns.HEIGHT, height);
        return context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** The media store rows of the file at path; none once it is no longer registered. */
    public static Cursor query(Context context, String path) {
        // The files table covers images and videos alike. The match is by exact path, so the
        // string must be spelled as it was stored, i.e. the absolute path used when inserting.
        return context.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[]{MediaStore.MediaColumns._ID}, MediaStore.MediaColumns.DATA + "=?",
                new String[]{path}, null);
    }

    /**
     * DATE_ADDED and DATE_MODIFIED are in seconds and DATE_TAKEN in milliseconds, hence the
     * division by 1000 on two of them.
     */
    private static ContentValues values(File file, String mimeType) {
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // Size and modification time are read from the file now, so it must be fully written
        // before any scanFile call.
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.DATE_ADDED, now / 1000);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, now);
        return values;
    }
}
