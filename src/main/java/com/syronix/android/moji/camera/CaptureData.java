/*
 * Holds one captured bitmap with its rotation and, after detectFaces, a copied and fitted set of
 * face points plus a roll angle in degrees. Callers run detectFaces, give target directory, file
 * name and cache directory through setPaths, then call saveCapture, or saveVideo when no bitmap is
 * held. Visible captures are written as JPEG to the file path and registered through FileScanner.
 * Hidden captures are kept only when exactly one valid face was found: they go under the cache
 * path, named by the roll angle, with the points serialized beside them in a ".pts" file.
 */
package com.syronix.android.moji.camera;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;

import com.aiwks.aw3d.Aw3dApi;
import com.syronix.android.faceswap.codec.VideoDecoder;
import com.syronix.android.moji.image.AppConfig;
import com.syronix.android.moji.image.FileScanner;
import com.syronix.android.moji.image.ImageFileUtils;
import com.syronix.android.util.FaceInfo;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class CaptureData {
    private Bitmap bitmap;
    private final int rotation;
    private int faceCount;
    private int faceAngle;
    private float[] facePoints;
    private String fileDir;
    private String fileName;
    private boolean saved;
    private String cachePath;
    /**
     * Switches saveCapture to the cache directory and makes exactly one detected face a
     * precondition.
     */
    private final boolean hidden;

    public CaptureData(final Bitmap bitmap, final int rotation, final boolean hide) {
        this.bitmap = bitmap;
        // Reduced modulo 360, so 450 becomes 90; negative input stays negative, so -90 stays -90.
        this.rotation = rotation % 360;
        this.faceAngle = 0;
        this.hidden = hide;
    }

    public void release() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        facePoints = null;
        System.gc();
    }

    public void deleteCache() {
        if (cachePath != null) {
            ImageFileUtils.deletePath(cachePath);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
        facePoints = null;
    }

    public boolean isRecycled() {
        return bitmap.isRecycled();
    }

    /**
     * Returns a mutable ARGB_8888 copy at the bitmap's own size.
     */
    public Bitmap copyBitmap(int maxWidth, int maxHeight) {
        return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    public void detectFaces(FaceInfo[] faces) {
        // Reset first so a null array leaves the count at zero. Only a single face gets points and
        // an angle; with two faces the count stays 2 and nothing else changes. If that face has no
        // points, the count stays 1 while facePoints and faceAngle keep their earlier values.
        faceCount = 0;
        if (faces == null) {
            return;
        }
        faceCount = faces.length;
        if (faceCount != 1) {
            return;
        }
        float[] facePoints0 = faces[0].points;
        if (facePoints0 == null || facePoints0.length <= 0) {
            return;
        }

        if (!isValidFace(faces[0].points, faces[0].getFaceRect(), bitmap)) {
            faceCount = 0;
            return;
        }

        // Copied so the array handed to AW3DFitting and kept here is not shared with the caller's
        // FaceInfo.
        facePoints = new float[facePoints0.length];
        System.arraycopy(facePoints0, 0, facePoints, 0, facePoints0.length);
        Aw3dApi.AW3DFitting(bitmap.getWidth(), bitmap.getHeight(), facePoints);
        // AW3DRoll is read after fitting and converted from radians, so 0.5236 becomes 30 degrees
        // after rounding.
        faceAngle = (int) Math.round(Math.toDegrees(Aw3dApi.AW3DRoll()));
    }

    private boolean isValidFace(float[] facePoints, Rect faceRect, Bitmap bitmap) {
        // Needs at least 190 point values and a rect of positive size that is wider than 9% of the
        // bitmap width or taller than 9% of its height; on a 1080-wide bitmap a width of 98 passes
        // and 97 does not.
        if (faceRect == null || facePoints == null || facePoints.length < 190) {
            return false;
        }
        boolean result = false;
        if (faceRect.width() > 0 && faceRect.height() > 0 && (
                faceRect.width() > bitmap.getWidth() * 0.09F || faceRect.height() > 0.09F * bitmap.getHeight())) {
            result = true;
        }
        return result;
    }

    public void setPaths(String dir, String name, String cache) {
        fileDir = dir;
        fileName = name;
        cachePath = cache;
    }

    public int getFaceCount() {
        return faceCount;
    }

    @Override
    public String toString() {
        return "CaptureData faceCount=" + faceCount + ",faceAngle:" + faceAngle + ",\nfile:" + fileDir + "/" + fileName + ",\ncachePath:" + cachePath
                + ",isHidden:" + hidden + ",isRecycle:" + isRecycled();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getFilePath() {
        return fileDir + File.separator + fileName;
    }

    public Uri saveVideo(Context context) {
        // Runs only when no bitmap is held, so this instance refers to a video file already
        // written at fileDir/fileName.
        if (fileDir != null && fileName != null && bitmap == null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
            // The new name is MoJi_ followed by a yyyyMMdd_HHmmss timestamp and .mp4, placed in
            // AppConfig.cameraDir.
            File newFile = new File(AppConfig.cameraDir + "MoJi_" + dateFormat.format(new Date(System.currentTimeMillis())) + ".mp4");
            File findFile = new File(getFilePath());
            findFile.renameTo(newFile);
            // The fields take the new name whatever renameTo returned, so the exists check below
            // decides whether anything is scanned.
            fileDir = newFile.getParent();
            fileName = newFile.getName();

            if (newFile.exists()) {
                VideoDecoder videoDecoder = new VideoDecoder(newFile.getAbsolutePath());
                saved = true;
                return FileScanner.scanFile(context, newFile, videoDecoder.getDuration(), videoDecoder.getWidth(), videoDecoder.getHeight());
            }
        }
        return null;
    }

    public boolean isSaved() {
        return saved;
    }

    public Uri saveCapture(final Context context) {
        // All three paths must have been given through setPaths, and a released bitmap cannot be
        // written.
        if (fileDir == null || fileName == null || cachePath == null) {
            return null;
        }
        if (isRecycled()) {
            return null;
        }

        if (hidden) {
            if (faceCount != 1) {
                return null;
            }
        }

        Uri uri = null;
        String path = this.fileDir;
        String name = this.fileName;
        if (hidden) {
            // Hidden captures are named by the angle, so faceAngle -12 gives file "-12" in
            // cachePath and points in "-12.pts"; two captures with the same angle share one file.
            path = cachePath;
            name = "" + faceAngle;
        }
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(path + File.separator + name);
        // An old file of the same name is deleted; the FileOutputStream below creates the file
        // again either way.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            file.delete();
        }
        Log.d("CaptureData", "saveCaptureData:" + toString());
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The whole JPEG at quality 100 is built in memory before the file is opened.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(stream.toByteArray());
            if (!hidden) {
                // Only visible captures are scanned, with the rotation passed on; hidden ones get
                // a plain file Uri.
                uri = FileScanner.scanFile(context, file, rotation);
                logMediaType(context, uri);
            } else {
                uri = Uri.fromFile(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(fileOutputStream);
            closeQuietly(stream);
        }
        // Set even when the write threw, in which case the returned Uri is null.
        saved = true;

        if (this.hidden && faceCount == 1 && facePoints != null) {
            savePointsToFile(facePoints, path + File.separator + name + ".pts");
        }

        return uri;
    }

    /**
     * Writes the array with Java serialization and returns the resulting file size, or 0 for null
     * or empty input; after a failure it still returns whatever size the file has.
     */
    public static long savePointsToFile(float[] cachePointsData, String filePath) {
        if (cachePointsData == null || filePath == null || cachePointsData.length == 0) {
            return 0;
        }
        FileOutputStream stream = null;
        ObjectOutputStream oos = null;
        try {
            stream = new FileOutputStream(filePath);
            oos = new ObjectOutputStream(stream);
            oos.writeObject(cachePointsData);
        } catch (Exception e) {
            Log.w("CaptureData", "compressToFile e:" + e);
            e.printStackTrace();
        } finally {
            closeQuietly(stream);
            closeQuietly(oos);
        }

        return new File(filePath).length();
    }

    /**
     * Reads back what savePointsToFile wrote; returns null for a null path, a missing file, or any
     * read or cast failure.
     */
    public static float[] loadPointsFromFile(String filePath) {
        if (filePath == null) {
            return null;
        }
        File file = new File(filePath);
        if (!file.exists()) {
            return null;
        }
        float[] data = null;
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            fis = new FileInputStream(filePath);
            ois = new ObjectInputStream(fis);
            data = (float[]) ois.readObject();
        } catch (Exception e) {
            Log.w("CaptureData", "getFloatFromFile e:" + e);
            e.printStackTrace();
        } finally {
            closeQuietly(fis);
            closeQuietly(ois);
        }
        return data;
    }

    /**
     * Only logs: a MIME type outside image/ and application/stitching-preview produces a warning.
     */
    private static void logMediaType(Context context, Uri oriUri) {
        if (oriUri == null) {
            return;
        }
        ContentResolver cr = context.getContentResolver();
        String type = cr.getType(oriUri);
        Log.i("CaptureData", "cr.getType(uri):" + type);
        if (type == null) {
            return;
        }
        if (type.startsWith("image/") || type.startsWith("application/stitching-preview")) {
            return;
        } else {
            Log.w("CaptureData", "Unknown new media with MIME type:" + type + ", uri:" + oriUri);
        }
    }

    /**
     * Swallows every exception from close, so callers may pass streams that failed to open.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null)
                closeable.close();
        } catch (Exception e) {
        }
    }
}
