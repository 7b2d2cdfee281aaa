/*
 * Coordinates a face swap between a source image and a result bitmap with detected target faces,
 * using the FaceSwapper singleton and reporting through FaceSwapListener. The source image and its
 * points are loaded from an item folder under the face-swap directory. setResultBitmap must come
 * before setTargetFaces, which fits Aw3dApi to the target points to get its roll. A swap starts
 * from setSourceFaces, from setTargetFaces or from a seek-bar commit once the needed inputs are
 * set. An optional mask path swaps onto a cached image chosen by both rolls. start and stop
 * bracket FaceSwapper's lifetime, and release recycles both bitmaps and clears references.
 */
package com.syronix.android.faceswap.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.aiwks.aw3d.Aw3dApi;
import com.syronix.android.FaceDetectApi;
import com.syronix.android.faceswap.FaceSwapCallback;
import com.syronix.android.faceswap.FaceSwapper;
import com.syronix.android.faceswap.support.ModelCopier;
import com.syronix.android.moji.cache.TabImageCache;
import com.syronix.android.moji.camera.BestFaceFinder;
import com.syronix.android.moji.camera.CaptureData;
import com.syronix.android.moji.image.ImageFileUtils;
import com.syronix.android.moji.image.ThreadPoolHelper;
import com.syronix.android.moji.view.VerticalComposeSeekBar;
import com.syronix.android.util.FaceInfo;
import com.syronix.yuvUtil.YuvEncodeJni;
import com.bralefen.camera.model.FaceItemBean;

import java.io.File;
import java.nio.ByteBuffer;

public class FaceSwapController {

    private final static String TAG = "a";
    private File maskFile;
    private FaceSwapListener listener;
    private FaceInfo[] targetFaces;
    private int targetFaceIndex;
    private Bitmap sourceBitmap;
    private FaceInfo[] sourceFaces;
    private int sourceFaceIndex;
    private Bitmap resultBitmap;
    private VerticalComposeSeekBar seekBar;
    private Context context;
    private double rollDegrees;
    /**
     * Passes the cache's next item to the listener, or null when onNoItem reports there is none.
     */
    private TabImageCache.NextItemListener faceItemListener = new TabImageCache.NextItemListener() {
        @Override
        public void onItemReady(FaceItemBean faceItemBean) {
            if (listener != null) {
                listener.onFaceItemSelected(faceItemBean);
            }
        }

        @Override
        public void onNoItem() {
            if (listener != null) {
                listener.onFaceItemSelected(null);
            }
        }
    };

    /**
     * Registers as the cache's item listener, sets intensity 0.5 with high quality off, then
     * re-creates the face detector.
     */
    public FaceSwapController(Context context) {
        this.context = context;
        TabImageCache.getInstance().setNextItemListener(faceItemListener);
        FaceSwapper.getInstance().setIntensity(0.5f);
        FaceSwapper.getInstance().setHighQuality(false);
        initFaceDetector();
    }

    public void bindSeekBar(VerticalComposeSeekBar seekBar) {
        this.seekBar = seekBar;
        // Binding raises the intensity to 0.6 before any drag; a drag maps slider value v to
        // intensity 1 - v, e.g. v = 0.25 gives 0.75.
        FaceSwapper.getInstance().setIntensity(0.6f);
        this.seekBar.setOnDataChangeListener(new VerticalComposeSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(float v) {
                FaceSwapper.getInstance().setIntensity(1 - v);
            }

            @Override
            public void onProgressCommitted() {
                // Only a commit re-runs the swap, and only when all four inputs exist, so dragging
                // alone just stores the intensity.
                if (resultBitmap != null && targetFaces != null && sourceBitmap != null && sourceFaces != null) {
                    runSwap();
                }
            }
        });
    }

    /**
     * Decoding and point reading run on a pool thread. The setters are then called on the UI
     * thread.
     */
    public void loadFaceItem(final FaceItemBean item) {
        // The id is recorded before loading starts, so it is kept even if decoding later fails.
        TabImageCache.getInstance().setLastItemId(item.id);
        ThreadPoolHelper.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // release nulls context, so a task queued before it returns without touching the
                // controller.
                if (context == null) {
                    return;
                }
                String folder = ModelCopier.getFaceSwapDir(context) + File.separator + item.getId_ct();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inMutable = true;
                final Bitmap b = BitmapFactory.decodeFile(folder + "/image.jpg", options);
                // A missing or undecodable image.jpg ends the load silently and leaves the
                // previous source in place.
                if (b == null) {
                    return;
                }
                float[] points = ImageFileUtils.readPointPairs(folder + "/pts0.txt");
                final FaceInfo info = new FaceInfo();
                info.points = points;
                // setSourceBitmap updates the seek bar's view, and Android views must be touched
                // on the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        setSourceBitmap(b);
                        setSourceFaces(new FaceInfo[]{info}, 0);
                    }
                });
            }
        });
    }

    public void setSourceBitmap(Bitmap sourceBitmap) {
        // The old bitmap is recycled when replaced, so callers must not keep using one they passed
        // earlier; passing the same bitmap again recycles it.
        if (this.sourceBitmap != null && !this.sourceBitmap.isRecycled()) {
            this.sourceBitmap.recycle();
        }
        this.sourceBitmap = sourceBitmap;
        if (seekBar != null && this.sourceBitmap != null) {
            seekBar.setBottomView(this.sourceBitmap);
        }
    }

    public void setSourceFaces(FaceInfo[] sourceFaces, int index) {
        this.sourceFaces = sourceFaces;
        sourceFaceIndex = index;
        if (listener != null) {
            // A null array is reported as zero faces.
            listener.onFaceCountChanged(sourceFaces == null ? 0 : sourceFaces.length);
        }
        // Callers should set the source bitmap first, since runSwap reads it without a check;
        // loadFaceItem keeps that order.
        if (resultBitmap != null && targetFaces != null) {
            runSwap();
        }
    }

    public Bitmap getSourceBitmap() {
        return sourceBitmap;
    }

    public FaceInfo[] getSourceFaces() {
        return sourceFaces;
    }

    public Bitmap getResultBitmap() {
        return resultBitmap;
    }

    public FaceInfo[] getTargetFaces() {
        return targetFaces;
    }

    /**
     * The previous result bitmap is not recycled here; release recycles only the last one set.
     */
    public void setResultBitmap(Bitmap resultBitmap) {
        this.resultBitmap = resultBitmap;
        if (seekBar != null && resultBitmap != null) {
            seekBar.setTopView(resultBitmap);
        }
    }

    /**
     * index must be valid for targetFaces when a result bitmap exists; with getFaceTest only
     * gender detection runs, and without a source, onError(3) is sent.
     */
    public void setTargetFaces(FaceInfo[] targetFaces, int index, boolean getFaceTest) {
        this.targetFaces = targetFaces;
        targetFaceIndex = index;
        if (resultBitmap != null) {
            FaceSwapper.getInstance().setFaceInfo(this.targetFaces[targetFaceIndex], resultBitmap);
            // The fit on the target points yields a roll in radians, stored as rollDegrees;
            // runSwap later fits the source the same way and compares the two rolls.
            Aw3dApi.AW3DFitting(resultBitmap.getWidth(), resultBitmap.getHeight(), this.targetFaces[targetFaceIndex].points);
            rollDegrees = Math.toDegrees(Aw3dApi.AW3DRoll());
            if (getFaceTest) {
                detectSex(FaceSwapper.getInstance().computeNormalizedCenter(this.targetFaces[targetFaceIndex].points, resultBitmap));
            } else if (sourceBitmap != null && sourceFaces != null) {
                runSwap();
            } else {
                if (listener != null) {
                    listener.onError(3);
                }
            }
        }
    }

    /**
     * A null path turns off the mask lookup in runSwap.
     */
    public void setMaskPath(String maskPath) {
        if (maskPath != null) {
            maskFile = new File(maskPath);
        } else {
            maskFile = null;
        }
    }

    /**
     * Holds the FaceDetectApi class lock throughout, shrinks the result bitmap, converts it to
     * YUV, retries detection, and then stores the chosen face's gender in TabImageCache; pts is
     * the normalized centre used to pick the face.
     */
    private void detectSex(float[] pts) {
        byte[] yuv = null;
        synchronized (FaceDetectApi.class) {
            long s = System.currentTimeMillis();
            Matrix m = new Matrix();
            // Both scale factors use the width, which keeps the aspect ratio; e.g. 968x1292
            // becomes 242x323.
            m.postScale(242 / (float) resultBitmap.getWidth(), 242 / (float) resultBitmap.getWidth());
            Bitmap bm = Bitmap.createBitmap(resultBitmap, 0, 0, resultBitmap.getWidth(), resultBitmap.getHeight(), m, true);
            int width = bm.getWidth();
            // Dimensions are rounded up to even, e.g. 323 to 324, and the buffer is sized for the
            // padded frame at 4 bytes per pixel.
            if ((width % 2) != 0) width += 1;
            int height = bm.getHeight();
            if ((height % 2) != 0) height += 1;
            ByteBuffer buffer = ByteBuffer.allocate(width * height * 4);
            buffer.position(0);
            bm.copyPixelsToBuffer(buffer);
            yuv = YuvEncodeJni.getInstance().argbToYuv(buffer.array(), width, height, 4 * width, 17);
            FaceInfo[] info = null;
            // Up to 50 attempts with a 3 ms pause stop at the first non-empty result.
            for (int i = 0; i < 50; i++) {
                info = FaceDetectApi.faceDetectYUV(yuv, width, height, 0);
                try {
                    Thread.sleep(3);
                } catch (Exception e) {
                }
                if (info != null && info.length > 0) {
                    break;
                }
            }
            if (info == null || info.length == 0) {//无脸
            } else {//找到脸，再检测几次，直到出现 gender 为 1 的人脸
                // The loop exits with whatever the last attempt returned, so info can be empty
                // again here even after a hit.
                outer:
                for (int i = 0; i < 15; i++) {
                    info = FaceDetectApi.faceDetectYUV(yuv, width, height, 0);
                    try {
                        Thread.sleep(3);
                    } catch (Exception e) {
                    }
                    if (info != null && info.length > 0) {
                        for (FaceInfo f : info) {
                            if (f.gender == 1) break outer;
                        }
                    }
                }
            }
            // With no face, gender 1 is stored; otherwise findClosestFace picks the face nearest
            // pts.
            if (info == null || info.length == 0) {
                TabImageCache.getInstance().setGender(context, 1);
            } else {
                int best = FaceSwapper.getInstance().findClosestFace(info, width, height, pts);
                TabImageCache.getInstance().setGender(context, info[best].gender);
            }
            Log.i(TAG, "sex detect width : " + width + ", height : " + height + ", info : " + (info == null ? 0 : info.length) + ", time : " + (System.currentTimeMillis() - s));
            // The detector is destroyed and re-created after every gender check.
            initFaceDetector();
            bm.recycle();
        }
    }

    public void setListener(FaceSwapListener listener) {
        this.listener = listener;
    }

    /**
     * Fits the source points to get its roll and, when a mask file is set, picks a cached image by
     * both rolls. It then gives FaceSwapper the chosen target image and points and swaps
     * asynchronously. Requires sourceBitmap, sourceFaces and a valid sourceFaceIndex.
     */
    private void runSwap() {
        if (listener != null) {
            listener.onStart();
        }
        Aw3dApi.AW3DFitting(sourceBitmap.getWidth(), sourceBitmap.getHeight(), sourceFaces[sourceFaceIndex].points);
        double sourceRoll = Math.toDegrees(Aw3dApi.AW3DRoll());
        String maskFilePath = null;
        if (maskFile != null) {
            maskFilePath = BestFaceFinder.findNearestCache(maskFile, (int) rollDegrees, (int) sourceRoll);
        }
        if (targetFaces == null) return;
        float[] dstFacePoints = targetFaces[targetFaceIndex].points;
        Bitmap dstBitmap = resultBitmap;
        // recycle is true only when a mask image was decoded here; resultBitmap is never recycled
        // by the callback.
        final boolean recycle;
        if (maskFilePath != null) {
            dstFacePoints = CaptureData.loadPointsFromFile(maskFilePath + ".pts");
            // Without a points file, the mask image is ignored and the result bitmap with the
            // target face points is used.
            if (dstFacePoints == null) {
                dstFacePoints = targetFaces[targetFaceIndex].points;
                dstBitmap = resultBitmap;
                recycle = false;
            } else {
                dstBitmap = BitmapFactory.decodeFile(maskFilePath);
                recycle = true;
            }
        } else {
            recycle = false;
        }
        FaceSwapper.getInstance().setFaceLandmarks(dstFacePoints, dstBitmap);
        FaceSwapper.getInstance().setMode(1);
        final Bitmap target = dstBitmap;
        // Both callback paths recycle the decoded mask image once the swap reports back.
        FaceSwapper.getInstance().swapAsync(sourceBitmap, dstBitmap, sourceFaces[sourceFaceIndex].points, new FaceSwapCallback() {
            @Override
            public void onResult(Bitmap bitmap) {
                if (listener != null) {
                    listener.onResult(bitmap);
                }
                if (recycle) {
                    target.recycle();
                }
            }

            @Override
            public void onProgress(int i) {
                if (listener != null) {
                    listener.onError(i);
                }
                if (recycle) {
                    target.recycle();
                }
            }
        });
    }

    public void attach() {
        // Asks the cache for the next item, which arrives through faceItemListener.
        TabImageCache.getInstance().showNextItem(context);
    }

    /**
     * Afterwards context is null, so queued loadFaceItem tasks return early and initFaceDetector
     * only destroys the detector.
     */
    public void release() {
        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            sourceBitmap.recycle();
        }
        if (resultBitmap != null && !resultBitmap.isRecycled()) {
            resultBitmap.recycle();
        }
        listener = null;
        sourceFaces = null;
        targetFaces = null;
        context = null;
        seekBar = null;
        TabImageCache.getInstance().clear();
    }

    public void start() {
        FaceSwapper.getInstance().init(context);
    }

    public void stop() {
        FaceSwapper.getInstance().release();
    }

    /**
     * Destroy comes first, so each call starts from a fresh detector; with a null context the
     * detector is left destroyed.
     */
    private void initFaceDetector() {
        FaceDetectApi.qkFaceDetectDestroy();
        if (context != null) {
            FaceDetectApi.qkFaceDetectInit(ModelCopier.getFaceModelsDir(context), 3, -1);
        }
    }

    public interface FaceSwapListener {
        void onStart();

        void onError(int code);

        void onResult(Bitmap bitmap);

        void onFaceItemSelected(FaceItemBean item);

        void onFaceCountChanged(int count);
    }
}
