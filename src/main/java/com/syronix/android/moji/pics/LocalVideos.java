/*
 * Reads videos from the device's external media store and keeps only 3gp and mp4 files with
 * positive duration, width and height that still exist on disk. getVideos labels each VideoEntity
 * with its parent folder path. groupByFolder then turns any list of such items into a recent-files
 * album followed by one album per label, and it gives the camera, screenshot and download folders
 * fixed high order values. Thumbnail lookup and duration formatting are standalone helpers used
 * when each item is shown.
 */
package com.syronix.android.moji.pics;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.syronix.android.common.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Video list helper class
 */

public class LocalVideos {

    public static final String TAG = "k";
    /**
     * These folders are compared by exact string against each video's label in groupByFolder, so a
     * video in a subfolder of one of them gets an ordinary timestamp order.
     */
    private static final String DOWNLOAD_DIR = Environment.getExternalStorageDirectory() + File.separator + "Download";
    private static final String SCREENSHOT_DIR = Environment.getExternalStorageDirectory() + File.separator + "Pictures/Screenshots";
    private static final String CAMERA_DIR = Environment.getExternalStorageDirectory() + File.separator + "DCIM/Camera";

    /**
     * Returns null rather than an empty list when the query yields no cursor. A row is dropped
     * when any of duration, width or height is zero or less, when its extension isn't supported,
     * or when its file no longer exists. The cursor is read forward once.
     */
    public static List<MediaEntity> getVideos(Context context) {
        List<MediaEntity> videos = new ArrayList<>();

        String[] projections = new String[]{
                "_data",
                "_id",
                "date_modified",
                "width",
                "height",
                "duration"
        };

        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projections, null, null, null);
        if (cursor == null) {
            return null;
        }

        int videoId;
        String path;
        long duration;
        long lastModified;
        int width;
        int height;
        File file;

        while (cursor.moveToNext()) {
            videoId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
            duration = cursor.getInt(cursor.getColumnIndexOrThrow("duration"));
            lastModified = cursor.getLong(cursor.getColumnIndexOrThrow("date_modified"));
            width = cursor.getInt(cursor.getColumnIndexOrThrow("width"));
            height = cursor.getInt(cursor.getColumnIndexOrThrow("height"));

            //1.can parse
            if (duration <= 0 || width <= 0 || height <= 0) {
                continue;
            }
            //2.supported format
            if (!isSupportedVideo(path)) {
                Log.e(TAG, "cant support : " + path);
                continue;
            }

            VideoEntity entity = new VideoEntity();
            entity.id = videoId;
            entity.path = path;
            entity.duration = duration;
            entity.dateModified = lastModified;
            entity.width = width;
            entity.height = height;

            //3.set label
            file = new File(path);
            // Media store rows can outlive their files, so a row whose file is gone is skipped
            // even though it passed the format test.
            if (!file.exists()) {
                continue;
            }
            File folder = file.getParentFile();
            if (folder != null) {
                // The label is the parent folder's absolute path and is the key groupByFolder
                // groups on. "other" is used only when no parent path is available.
                entity.label = folder.getAbsolutePath();
            }
            if (TextUtils.isEmpty(entity.label)) {
                entity.label = "other";
            }

            videos.add(entity);
        }

        try {
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "getVideos error : " + e.getMessage());
        }

        return videos;
    }

    /**
     * Decides by extension alone, ignoring case: "/x/Clip.MP4" gives "mp4" and passes. With no
     * dot, lastIndexOf returns -1, so the whole path becomes the suffix and fails the check. A
     * trailing dot gives an empty suffix, which also fails.
     */
    private static boolean isSupportedVideo(String videoPath) {
        if (TextUtils.isEmpty(videoPath)) {
            return false;
        }
        String suffix = videoPath.substring(videoPath.lastIndexOf(".") + 1, videoPath.length());
        if (TextUtils.isEmpty(suffix)) {
            return false;
        }
        suffix = suffix.toLowerCase();

        if (TextUtils.equals("3gp", suffix)) {
            return true;
        }

        if (TextUtils.equals("mp4", suffix)) {
            return true;
        }

        return false;
    }

    /**
     * The returned list always starts with the recent album, which holds every source item and has
     * order Long.MAX_VALUE. One album per distinct label follows in first-seen order. A null
     * source gives an empty list with no recent album. Each item is cast to VideoEntity, so every
     * element must be one. The list isn't sorted here; order only carries the ranking value.
     */
    public static <T extends MediaEntity> List<Album> groupByFolder(Context context, List<T> source) {
        if (source == null) {
            return new ArrayList<>();
        }
        List<Album> albums = new ArrayList<>();

        //0.set most recently used
        Album mruAlbum = new Album();
        mruAlbum.items = new ArrayList<>();
        mruAlbum.items.addAll(source);

        mruAlbum.path = "last";
        mruAlbum.name = context.getString(R.string.gallery_recent_files);
        mruAlbum.order = Long.MAX_VALUE;
        albums.add(mruAlbum);

        Album folder;
        for (T item : source) {
            final VideoEntity video = (VideoEntity) item;

            //1.find the folder
            folder = findFolder(video, albums);
            //2.create if not found
            if (folder == null) {
                folder = new Album();
                folder.path = video.label;
                File dir = new File(folder.path);
                folder.items = new ArrayList<>();
                folder.name = new File(video.label).getName();
                // Camera, screenshot and download get values just below the recent album and above
                // any real modification time. Other folders use the directory's lastModified,
                // which is 0 when the directory can't be read.
                if (TextUtils.equals(folder.path, CAMERA_DIR)) {
                    folder.order = Long.MAX_VALUE - 1;
                } else if (TextUtils.equals(folder.path, SCREENSHOT_DIR)) {
                    folder.order = Long.MAX_VALUE - 2;
                } else if (TextUtils.equals(folder.path, DOWNLOAD_DIR)) {
                    folder.order = Long.MAX_VALUE - 3;
                } else {
                    folder.order = dir.lastModified();
                }
                folder.items.add(video);
                albums.add(folder);
            } else {
                folder.items.add(video);
            }
        }

        return albums;
    }

    /**
     * A linear scan that returns the last album whose path equals the label, or null. The recent
     * album's path "last" is compared too.
     */
    private static Album findFolder(MediaEntity media, List<Album> albums) {
        Album result = null;
        for (Album folder : albums) {
            if (TextUtils.equals(folder.path, media.label)) {
                result = folder;
            }
        }
        return result;
    }

    /**
     * Asks the media store for a MINI_KIND thumbnail by video id. Any exception is logged and null
     * is returned, so callers must handle null.
     */
    public static Bitmap getThumbnail(Context context, int videoId) {
        Bitmap image = null;
        try {
            image = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), videoId, MediaStore.Video.Thumbnails.MINI_KIND, null);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "e : " + e.getMessage());
        }
        return image;
    }

    /*
     * duration in seconds, formatted as mm:ss or hh:mm:ss
     * (capped at 99:59:59)
     */
    public static String formatDuration(long duration) {
        // Zero or negative input gives 00:00. Under an hour the result is mm:ss, e.g. 125 gives 2
        // minutes and 5 seconds, shown as 02:05. Otherwise the seconds are what remains after
        // whole hours and minutes: 3725 gives 62 minutes, which is 1 hour and 2 minutes, and
        // 3725-3600-120 = 5, so the result is 01:02:05. From 100 hours (360000) the capped string
        // is returned.
        if (duration <= 0) {
            return "00:00";
        }

        String result = null;
        int seconds = (int) duration;
        int minutes = seconds / 60;

        if (minutes < 60) {
            seconds = seconds % 60;
            result = twoDigits(minutes) + ":" + twoDigits(seconds);
        } else {
            int hours = minutes / 60;
            if (hours > 99) {
                return "99:59:59";
            }

            minutes = minutes % 60;
            seconds = (int) (duration - hours * 3600 - minutes * 60);
            result = twoDigits(hours) + ":" + twoDigits(minutes) + ":" + twoDigits(seconds);
        }

        return result;
    }

    /**
     * Pads only 0 to 9 with a leading zero, so 5 becomes 05. Negatives and values of 10 or more
     * are printed unchanged, so 42 stays 42.
     */
    private static String twoDigits(int n) {
        return (n >= 0 && n < 10) ? "0" + Integer.toString(n) : n + "";
    }
}
