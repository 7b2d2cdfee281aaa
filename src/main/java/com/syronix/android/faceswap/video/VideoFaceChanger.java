/*
 * Blends a prepared face into camera video frames, using each frame's head roll to choose a cached
 * face image and to fade in after that choice changes. initFace must run first; it stores the
 * source face, its base roll and a scale limit. processFrame measures each frame's roll, keeps or
 * changes the path through selectBestPath, and then either queues the frame (up to four entries)
 * or renders it at once. renderFrame runs on a thread pool, turns the NV21 bytes into a bitmap and
 * calls FaceSwapper with a visibility value.
 */
package com.syronix.android.faceswap.video;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.util.Log;

import com.aiwks.aw3d.Aw3dApi;
import com.syronix.android.faceswap.FaceSwapCallback;
import com.syronix.android.faceswap.FaceSwapper;
import com.syronix.android.faceswap.codec.FaceSwapState;
import com.syronix.android.moji.camera.BestFaceFinder;
import com.syronix.android.moji.camera.CaptureData;
import com.syronix.android.moji.image.ThreadPoolHelper;
import com.syronix.android.util.FaceInfo;
import com.syronix.yuvUtil.YuvEncodeJni;

import java.io.File;
import java.util.concurrent.LinkedBlockingDeque;

public class VideoFaceChanger {

    /**
     * Singleton guarded by the FaceSwapper class lock, which getInstance and reset share.
     */
    private static VideoFaceChanger instance = null;

    /**
     * Integer parsed from the chosen cache file name, or the truncated base roll. 0 means nothing
     * has been chosen yet, which is why selectBestPath turns a result of 0 into 1.
     */
    private int bestIndex;
    private String bestPath;
    /**
     * Roll of the source face in degrees, set by initFace and passed to BestFaceFinder.
     */
    private double baseRoll;
    private File modelDir;

    private FaceInfo faceInfo;

    /**
     * Scale limit set in initFace and passed to every swapFace call.
     */
    private float minScale;

    public static VideoFaceChanger getInstance() {
        synchronized (FaceSwapper.class) {
            if (instance == null) {
                synchronized (FaceSwapper.class) {
                    if (instance == null) {
                        instance = new VideoFaceChanger();
                    }
                }
            }
            return instance;
        }
    }

    private static void reset() {
        synchronized (FaceSwapper.class) {
            instance = null;
        }
    }

    private VideoFaceChanger() {

    }

    public void setListener(FaceSwapState listener) {
        this.listener = listener;
    }

    /**
     * <p>desc:换脸</p>
     *
     * @param yuvData    帧数据
     * @param width      帧宽
     * @param height     帧高
     * @param roiPhotoFacePoints 兴趣区域人脸码点
     * @param roiPhoto   兴趣区域图片
     * @param options    渲染参数
     */
    public void processFrame(final int index, byte[] yuvData, int width, int height, Bitmap roiPhoto,
                             float[] roiPhotoFacePoints, FaceSwapCallback options, boolean isOutOfQueue) {

        if (!FaceSwapper.getInstance().checkInputs(yuvData, roiPhoto, options)) {
            return;
        }
        // AW3DRoll is read right after AW3DFitting with this frame's points, and its radian result
        // is converted to degrees.
        Aw3dApi.AW3DFitting(width, height, roiPhotoFacePoints);
        double roll = Math.toDegrees(Aw3dApi.AW3DRoll());

        FrameEntry entry = new FrameEntry();
        entry.options = options;
        entry.yuvData = yuvData;
        entry.width = width;
        entry.height = height;
        entry.points = roiPhotoFacePoints;
        entry.index = index;

        // First frame after initFace or clearState: choose a path and queue the frame.
        if (bestIndex == 0) {
            selectBestPath(roll);
            entry.path = bestPath;
            enqueueFrame(entry, roiPhoto, isOutOfQueue);
            return;
        }

        // A roll within 15 of bestIndex keeps the path; with bestIndex 20, roll 30 keeps it and
        // roll 36 reselects. While a fade is running (pendingFrames > 0), the frame is rendered at
        // once instead of being queued.
        if (Math.abs(bestIndex - roll) < 15) {
            entry.path = bestPath;
            if (pendingFrames <= 0) {
                enqueueFrame(entry, roiPhoto, isOutOfQueue);
            } else {
                renderNext(entry, roiPhoto);
            }
        } else {
            int lastIndex = bestIndex;
            selectBestPath(roll);
            entry.path = bestPath;
            if (lastIndex == bestIndex) {
                if (pendingFrames <= 0) {
                    enqueueFrame(entry, roiPhoto, isOutOfQueue);
                } else {
                    renderNext(entry, roiPhoto);
                }
            } else {
                // A changed path flushes the queue and starts a four-frame fade.
                flushAndRender(entry, roiPhoto);
            }
        }
    }

    /**
     * queueCount mirrors the number of entries in frameQueue. pendingFrames counts the fade frames
     * left after a path change.
     */
    private int queueCount;
    private int pendingFrames;

    /**
     * Capacity 4 matches the queueCount limit in enqueueFrame, so add is never called on a full
     * deque.
     */
    private LinkedBlockingDeque<FrameEntry> frameQueue = new LinkedBlockingDeque<>(4);

    private void enqueueFrame(final FrameEntry entry, final Bitmap roiPhoto, boolean isOutOfQueue) {
        if (queueCount < 4) {
            frameQueue.add(entry);
            queueCount++;
        } else {
            // When the queue is full, the oldest frame is rendered at 0.5 and the new one joins
            // the tail, so output lags four calls behind.
            FrameEntry last = frameQueue.pollFirst();
            frameQueue.add(entry);
            renderFrame(last, roiPhoto, 0.5f);
        }
        if (isOutOfQueue) {
            drainQueue(roiPhoto);
        }
    }

    private void flushAndRender(final FrameEntry entry, final Bitmap roiPhoto) {

        FrameEntry last;
        while ((last = frameQueue.pollFirst()) != null) {
            // Visibility rises as the queue empties: with 4 entries queued it goes 0.6, 0.7, 0.8,
            // 0.9, and then the current frame renders at 1.0.
            float visibility = (float) (1 - (queueCount * 0.5f / 5));
            renderFrame(last, roiPhoto, visibility);
            queueCount--;
        }

        renderFrame(entry, roiPhoto, 1.f);
        // The next four frames go through renderNext instead of the queue.
        pendingFrames = 4;
    }

    private void renderNext(final FrameEntry entry, final Bitmap roiPhoto) {

        // Steps down from 0.9 at pendingFrames 4 to 0.6 at 1. Once pendingFrames reaches 0, frames
        // are queued again.
        float visibility = 0.5f + pendingFrames * 0.5f / 5;
        renderFrame(entry, roiPhoto, visibility);

        pendingFrames--;
    }

    void drainQueue(Bitmap roiPhoto) {
        FrameEntry last;
        while ((last = frameQueue.pollFirst()) != null) {
            renderFrame(last, roiPhoto, 0.5f);
            queueCount--;
        }
    }

    /**
     * Resets the queue, the counters and the chosen path, so the next processFrame takes the
     * first-frame branch. Tasks already on the thread pool still run.
     */
    public void clearState() {
        frameQueue.clear();
        queueCount = 0;
        pendingFrames = 0;
        bestIndex = 0;
        bestPath = null;
    }

    public void release() {
        reset();
    }

    private FaceSwapState listener;

    private void renderFrame(final FrameEntry entry, final Bitmap roiPhoto, final float visibility) {
        ThreadPoolHelper.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Listener state 1 skips the frame inside the task, after it has already been
                // dequeued.
                if (listener != null && listener.getState() == 1) {
                    return;
                }
                Bitmap frameIn = Bitmap.createBitmap(entry.width, entry.height, Bitmap.Config.ARGB_8888);
                YuvEncodeJni.getInstance().yuvToBitmap(entry.yuvData, frameIn, ImageFormat.NV21, entry.width, entry.height, 0);
                float[] points;

                if (entry.path == null) {
                    FaceSwapper.getInstance().setFaceInfo(faceInfo, roiPhoto);
                    FaceSwapper.getInstance().swapFace(
                            frameIn, roiPhoto, entry.points, visibility, minScale, entry.options);
                } else {
                    boolean recycle;
                    Bitmap faceTexture;
                    // A cache image's points sit in a sibling file ending in .pts. Without that
                    // file, the source photo and faceInfo points are used and the photo is not
                    // recycled. A decoded cache image is recycled after the swap.
                    points = CaptureData.loadPointsFromFile(entry.path + ".pts");
                    if (points == null) {
                        recycle = false;
                        faceTexture = roiPhoto;
                        points = faceInfo.points;
                    } else {
                        recycle = true;
                        faceTexture = BitmapFactory.decodeFile(entry.path);
                    }
                    FaceSwapper.getInstance().setFaceLandmarks(points, faceTexture);
                    FaceSwapper.getInstance().swapFace(
                            frameIn, faceTexture, entry.points, visibility, minScale, entry.options);
                    if (recycle) {
                        faceTexture.recycle();
                    }
                }
            }
        });
    }

    /**
     * Looks up the cache nearest the frame roll and parses the last path segment as bestIndex; a
     * path ending in /12 gives 12. A non-numeric segment clears both fields. No match sets
     * bestIndex to the truncated base roll. With modelDir null, only bestPath is cleared and
     * bestIndex is left unchanged.
     */
    private String selectBestPath(double roll) {
        if (modelDir != null) {
            bestPath = BestFaceFinder.findNearestCache(modelDir, (int) baseRoll, (int) roll);
            if (bestPath != null) {
                String[] names = bestPath.split("/");
                try {
                    bestIndex = Integer.parseInt(names[names.length - 1]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    Log.e("VideoFaceChanger", "num error , bestPath : " + bestPath);
                    bestIndex = 0;
                    bestPath = null;
                }
            } else {
                bestIndex = (int) baseRoll;
            }
            if (bestIndex == 0) {
                bestIndex = 1;
            }
            return bestPath;
        } else {
            bestPath = null;
            return null;
        }
    }

    public void initFace(FaceInfo faceInfo, Bitmap roiPhoto) {
        // Null input leaves the previous face and state in place.
        if (faceInfo == null || roiPhoto == null) {
            return;
        }
        this.faceInfo = faceInfo;
        Aw3dApi.AW3DFitting(roiPhoto.getWidth(), roiPhoto.getHeight(), faceInfo.points);
        baseRoll = Math.toDegrees(Aw3dApi.AW3DRoll());
        bestIndex = 0;
        bestPath = null;
        FaceSwapper.getInstance().setFaceInfo(faceInfo, roiPhoto);

        // A mouth ratio above 0.125 gives minScale = 1 - 2 × ratio with a floor of 0.2 (0.25 gives
        // 0.5, 0.5 gives 0.2). Smaller ratios give values from 1.1 at 0.125 up to 2.1 at 0.
        float mouthScale = mouthRatio(this.faceInfo.points);
        if (mouthScale > 0.125f) {
            minScale = 1 - (mouthScale * 2);
            if (minScale < 0.2f) {
                minScale = 0.2f;
            }
        } else {
            minScale = 1.1f + (0.125f - mouthScale) / 0.125f;
        }
        Log.i("VideoFaceChanger", "mouthScale : " + mouthScale + ", minScale : " + minScale);
    }

    private float mouthRatio(float[] points) {
        // ratio between two lip landmark distances
        float baseDistance = distance(points[156], points[157], points[168], points[169]);
        // Points are stored as x,y pairs, so each landmark takes two consecutive entries, and the
        // array needs at least 188 entries.
        float mouthDistance = distance(points[178], points[179], points[186], points[187]);
        return mouthDistance / baseDistance;
    }

    private float distance(float x1, float y1, float x2, float y2) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * 获取最大人脸的位置
     */
    public int indexOfLargestFace(FaceInfo[] faces) {
        // Ranks faces by rect width. Ties keep the earlier index, and an empty array returns 0.
        int result = 0;
        int maxFaceSize = 0;

        for (int i = 0; i < faces.length; i++) {
            FaceInfo face = faces[i];
            int faceSize = face.getFaceRect().width();
            // Check if this face is bigger than the biggest one we found so far.
            if (maxFaceSize == 0 || maxFaceSize < faceSize) {
                result = i;
                maxFaceSize = faceSize;
            }
        }

        return result;
    }

    /**
     * Holds one frame's data until rendering. A null path means the source photo is used as the
     * face.
     */
    class FrameEntry {
        byte[] yuvData;
        float[] points;
        int width;
        int height;
        int index;
        FaceSwapCallback options;
        String path;
    }
}
