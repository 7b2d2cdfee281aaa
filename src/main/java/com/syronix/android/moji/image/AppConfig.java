package com.syronix.android.moji.image;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * App-wide settings: the server category ids of the material lists, the folders the app writes to,
 * the body-reshape preference keys, and the capture modes of the module camera.
 */
public class AppConfig {

    /** Capture modes of the module camera, sent as the intent extra "type". */
    public enum EditMode {
        AIPHOTO, AIVIDEO, FACESWAP, ANIMATION_FACE
    }

    /** Server category ids: background swap (also its badge), stickers, gesture stickers, real-time swap,
     * online videos, app updates and the bottom-bar promotions. */
    public static String bgSwapCategory = "background";
    /**
     * Copied when the class loads: assigning bgSwapCategory later leaves this at the old id.
     */
    public static String bgSwapBadgeCategory = bgSwapCategory;
    public static String stickerCategory = "sticker";
    public static String gestureCategory = "gesture";
    public static String realtimeCategory = "realtime";
    public static String videoCategory = "video";
    public static String updateCategory = "update";
    public static String barCategory = "bar";

    /** Part of FaceApi's hidden key material; it stays hidden. */
    public static byte[] encodedData = {};

    /** Preference keys of the body-reshape levels, and their defaults in the same order. The level at
     * index 5 is shown as progress minus 50. */
    public static final String[] bodyLevelKeys = {"all_body_level", "body_stature_level", "body_thin_leg_level",
            "body_thin_waist_level", "body_breast_level", "body_thigh_level"};
    /**
     * Must keep the same length and order as bodyLevelKeys.
     */
    public static final int[] bodyLevelDefaults = {50, 0, 0, 0, 0, 50};

    /** Folders, each ending with "/", and the recorder's files. */
    public static String cacheDir;
    public static String thumbCacheDir;
    public static String videoTmpDir;
    public static String cameraDir;
    public static String tmpVideoFile;
    public static String videoFilePath;

    /** Sets the folders for this install; the application calls it at start. */
    public static void init(Context context) {
        File files = context.getExternalFilesDir(null);
        // getExternalFilesDir gives null when external storage is unavailable. The internal files
        // folder then holds the thumbnails and video temps.
        if (files == null) {
            files = context.getFilesDir();
        }
        cameraDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() + "/Camera/";
        // Beside the photos: BestFaceFinder and DeleteService look for a photo's samples in <photo dir>/.swapCache/
        cacheDir = cameraDir + ".swapCache/";
        thumbCacheDir = files.getPath() + "/thumb/";
        videoTmpDir = files.getPath() + "/video/";
        tmpVideoFile = cacheDir + "tmp.mp4";
        videoFilePath = cacheDir + "video.mp4";
        // The result of mkdirs is ignored: a folder that can't be made only shows up at the first
        // write into it.
        for (String dir : new String[]{cacheDir, thumbCacheDir, cameraDir}) {
            new File(dir).mkdirs();
        }
    }

    /** The largest picture, in pixels, that the camera may take on this device. */
    public static int computeMaxPixels(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getMemoryClass is the per-app heap limit in MB. At 256 or more the cap is 4160 x 3120
        // (12,979,200 pixels), otherwise 3264 x 2448 (7,990,272 pixels). Without an
        // ActivityManager the smaller cap applies.
        return am != null && am.getMemoryClass() >= 256 ? 4160 * 3120 : 3264 * 2448;
    }
}
