package com.syronix.android.moji.image;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.net.Uri;
import android.support.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Names and writes the photos, videos and GIFs that the camera saves to the gallery folder.
 */
public class MediaFileUtils {

    public static String newImagePath() {
        return newPath(".jpg");
    }

    public static String newVideoPath() {
        return newPath(".mp4");
    }

    public static String newGifPath() {
        return newPath(".gif");
    }

    /**
     * A path in the camera folder named for the current time, e.g. MoJi_20190102_030405_678.jpg,
     * that no file has yet (callers copy onto it with Files.copy).
     */
    private static String newPath(String extension) {
        new File(AppConfig.cameraDir).mkdirs();
        // Locale.US keeps the digits ASCII whatever the device language.
        String name = AppConfig.cameraDir + "MoJi_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        String path = name + extension;
        // Saves within the same millisecond get _1, _2 and so on.
        for (int i = 1; new File(path).exists(); i++) {
            path = name + "_" + i + extension;
        }
        return path;
    }

    /** Writes the encoder's chunks in order to path; returns the file's Uri, or null if it can't be written. */
    public static Uri writeGif(ArrayList<byte[]> encodedChunks, String path) {
        File file = new File(path);
        // getParentFile is null for a bare file name, so path must include a folder.
        file.getParentFile().mkdirs();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            for (byte[] chunk : encodedChunks) {
                out.write(chunk);
            }
            return Uri.fromFile(file);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Closed on every path. After a failed write, the partial file stays on disk.
            ImageFileUtils.closeQuietly(out);
        }
    }

    /** The rotation in degrees (0, 90, 180 or 270) that the JPEG's EXIF orientation asks for. */
    public static int readExifRotation(byte[] jpeg) {
        try {
            return new ExifInterface(new ByteArrayInputStream(jpeg)).getRotationDegrees();
        } catch (IOException e) {
            e.printStackTrace();
            // Unreadable EXIF data counts as no rotation.
            return 0;
        }
    }

    /**
     * Saves the middle of an NV21 frame of w by h as a JPEG at path. The kept part has the preview's
     * ratio (height over width): a frame taller than that loses rows at top and bottom, a wider one
     * loses columns at both sides.
     */
    public static void saveCroppedJpeg(String path, byte[] nv21, int w, int h, float ratio, int quality)
            throws IOException {
        Rect rect = new Rect(0, 0, w, h);
        // E.g. 1280x720 with ratio 1.0: 0.5625 is not above 1, so left = (1280 - 720) / 2 = 280,
        // and the kept part is 720x720 from x 280.
        if (h * 1.0f / w > ratio) {
            rect.top = (h - (int) (w * ratio)) / 2;
            rect.bottom = h - rect.top;
        } else {
            rect.left = (w - (int) (h / ratio)) / 2;
            rect.right = w - rect.left;
        }
        YuvImage image = new YuvImage(nv21, ImageFormat.NV21, w, h, null);
        FileOutputStream out = new FileOutputStream(path);
        try {
            // compressToJpeg returns false rather than throwing; this turns it into an
            // IOException, so callers see one failure path.
            if (!image.compressToJpeg(rect, quality, out)) {
                throw new IOException("JPEG compression failed");
            }
        } finally {
            ImageFileUtils.closeQuietly(out);
        }
    }
}
