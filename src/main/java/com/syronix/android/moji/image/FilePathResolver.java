package com.syronix.android.moji.image;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.media.ExifInterface;

import java.io.IOException;

/**
 * Finds the file behind a picked image or video Uri, and the rotation an image is to be shown with.
 */
public class FilePathResolver {

    public static class PathInfo {
        public String path;
        /** Degrees from the image's EXIF data; 0 for a video. */
        public int orientation;
    }

    /** The file of a file or media store Uri, or null when it has none. */
    public static PathInfo resolveFilePath(Context context, Uri uri, boolean isVideo) {
        PathInfo info = new PathInfo();
        if ("file".equals(uri.getScheme())) {
            info.path = uri.getPath();
        } else {
            // Content Uris are looked up through the DATA column, the file path the media store
            // keeps for the row.
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor == null) {
                return null;
            }
            try {
                if (cursor.moveToFirst()) {
                    info.path = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        // Also null when the query found no row or the row has no path.
        if (info.path == null) {
            return null;
        }
        if (!isVideo) {
            try {
                info.orientation = new ExifInterface(info.path).getRotationDegrees();
            } catch (IOException e) {
                // Unreadable EXIF data leaves orientation at 0.
                e.printStackTrace();
            }
        }
        return info;
    }
}
