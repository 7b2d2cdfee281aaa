/*
 * Turns camera frames plus face and hand tracking into textures with effects drawn on them, and
 * samples that output into GIF frames. updateFaces and updateHands fill fixed five-slot arrays of
 * landmarks, angles, validity flags and TrackedTarget records. blitAndRender copies the surface
 * into inputFbo, has FaceuEffectDrawer draw once per valid face and returns outputTexture.
 * applyItem stores the chosen effect in a static target for the current RenderMode and loads it
 * from that mode's resource directory, and initGif reapplies that target. GIF capture runs start,
 * then drawGifFrame paced by a 265 ms tick thread, then stop; initGif must supply a callback
 * first, since without an encoder setState changes nothing.
 */
package com.syronix.android.moji.faceu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.aiwks.aw3d.Aw3dApi;
import com.syronix.android.faceu.R;
import com.syronix.android.gif.GifCallback;
import com.syronix.android.gif.GifEncoder;
import com.syronix.android.gif.GifEncoder.GifState;
import com.syronix.android.gif.GifFrameStore;
import com.syronix.android.moji.gif.GifControl;
import com.syronix.android.moji.camera.GlHelper;
import com.syronix.android.moji.faceu.guide.GuideManager;
import com.syronix.android.moji.image.ImageFileUtils;
import com.syronix.android.moji.image.TextureLoader;
import com.syronix.android.faceswap.support.ModelCopier;
import com.syronix.android.faceswap.support.PrefsManager;
import com.syronix.android.util.FaceInfo;
import com.syronix.handgesture.AwHandInfo;
import com.syronix.yuvUtil.YuvEncodeJni;
import com.bralefen.camera.model.FaceItemBean;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;

public class FaceuRender implements GifControl {
    /**
     * Guards the gifRunning writes in start and stop; being static, it is shared by all instances.
     */
    private static Object gifLock = new Object();
    /**
     * The effect targets are static per mode, so a selection outlives an instance and initGif can
     * reload it.
     */
    private static Object realtimeTarget;
    private static Object backgroundTarget;
    private FaceuEffectDrawer renderer = null;
    private boolean faceEnabled = false;
    // up to 5 faces, 95 landmarks each
    private PointF[][] facePoints = null;
    /**
     * Roll, pitch and yaw in degrees for each face slot, filled by the 3D fitting in updateFaces.
     */
    private double[][] faceAngles = new double[5][3];
    /**
     * blitAndRender draws slots in order from 0 and stops at the first invalid one.
     */
    private AtomicBoolean[] faceValid = new AtomicBoolean[5];
    /**
     * Shared by faces and hands: updateFaces writes mouthOpen and updateHands writes label and
     * bounds.
     */
    private TrackedTarget[] faceInfos = new TrackedTarget[5];
    private static Object faceuTarget;
    private Context context;
    private int width;
    private int height;
    private int originX;
    private int originY;
    private int targetWidth;
    private int targetHeight;
    private int inputFbo;
    private int outputTexture;
    /**
     * Static, set once a missing face has reset the effect and cleared when the face returns or
     * the effect is switched off.
     */
    private static boolean effectReset;
    private HandlerThread gifThread;
    private FrameTickHandler gifHandler;
    private boolean gifRunning = false;
    protected boolean gifInitialized = false;
    /**
     * Set by the tick thread and cleared by drawGifFrame, so at most one frame is captured per
     * tick.
     */
    private boolean frameReady;
    private ByteBuffer pixelBuffer;
    private GifEncoder gifEncoder = null;
    private GifState gifState = GifState.IDLE;
    /**
     * Side of the square GIF frame in pixels; start sizes pixelBuffer to 240*240*4 = 230400 bytes.
     */
    private int gifSize = 240;
    private int waterMarkTexture = -1;
    private int[] waterMarkSize = new int[2];
    private RenderMode renderMode;
    /**
     * Counts consecutive frames with no face, compared with 20 in updateFaces.
     */
    private int faceLostFrames = 0;

    static {
        // A library that fails to load is logged instead of thrown, so the class itself still
        // loads.
        try {
            System.loadLibrary("effect");
            System.loadLibrary("llcore");
            System.loadLibrary("carentry");

        } catch (Error e) {
            Log.e("FaceuRender", "loadlibrary error :" + e);
        }
    }

    /**
     * Preallocates every PointF so that updateFaces copies landmarks in place without allocating
     * on each frame.
     */
    public FaceuRender(Context context, RenderMode mode) {
        this.context = context;
        this.renderMode = mode;
        this.facePoints = new PointF[5][95];
        for (int i = 0; i < 5; i++) {
            faceValid[i] = new AtomicBoolean(false);
            faceInfos[i] = new TrackedTarget();
            this.facePoints[i] = new PointF[95];
            for (int j = 0; j < 95; j++) {
                this.facePoints[i][j] = new PointF();
            }
        }
    }

    public void setTextureIds(int inputId, int outputId) {
        inputFbo = inputId;
        outputTexture = outputId;
    }

    /**
     * Passes the setSize size as the target, so factor is 1 and rows 0 to height, the whole
     * surface, are copied.
     */
    public int renderFrame(int texId, DrawRegion drawRegion, int surfaceFbo) {
        return blitAndRender(texId, drawRegion, surfaceFbo, width, height);
    }

    /**
     * Synchronized like updateFaces, updateHands and applyItem, so tracking data and the renderer
     * cannot change in the middle of a draw.
     */
    public synchronized int blitAndRender(int texId, DrawRegion drawRegion, int surfaceFbo, int target_w, int target_h) {
        if (surfaceFbo > 0) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, surfaceFbo);
            // These two bindings override the GL_FRAMEBUFFER one: the blit reads surfaceFbo and
            // writes inputFbo.
            GLES20.glBindFramebuffer(GLES30.GL_DRAW_FRAMEBUFFER, inputFbo);
            GLES20.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, surfaceFbo);
            GLES30.glReadBuffer(GLES30.GL_COLOR_ATTACHMENT0);
            // Matches widths and takes the centered band of rows, clamped to the target; e.g.
            // width 720, height 1280, target 1080x2340 gives factor 1.5, band height 1920, rows
            // 210 to 2130.
            float factor = target_w * 1.0F / width;
            int srcY0 = (target_h - (int) (height * factor)) / 2;
            if (srcY0 < 0)
                srcY0 = 0;
            int srcY1 = (target_h + (int) (height * factor)) / 2;
            if (srcY1 > target_h) {
                srcY1 = target_h;
            }
            GLES30.glBlitFramebuffer(0, srcY0, target_w, srcY1, 0, 0, width, height, GLES20.GL_COLOR_BUFFER_BIT, GLES20.GL_LINEAR);
            // The blit result is read through outputTexture, which is returned even when no effect
            // is drawn.
            texId = outputTexture;
        }
        if (faceEnabled && renderer != null && renderer.isInitialized()) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, inputFbo);
            renderer.stopEffect();
            // With slot 0 invalid, one draw with null landmarks still lets the effect render
            // without a face.
            if (faceValid[0].get()) {
                for (int i = 0; i < facePoints.length; i++) {
                    PointF[] trackPoints = null;
                    if (faceValid[i].get()) {
                        trackPoints = facePoints[i];
                    } else {
                        break;
                    }
                    renderer.draw(trackPoints, originX, originY, width, height, targetWidth, faceAngles[i], targetHeight, i, faceInfos[i], drawRegion);
                }
            } else {
                renderer.draw(null, originX, originY, width, height, targetWidth, faceAngles[0], targetHeight, 0, faceInfos[0], drawRegion);
            }
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            return outputTexture;
        }
        return texId;
    }

    /**
     * Must run on the GL thread; when capture is off it also frees the watermark texture.
     */
    public void drawGifFrame(GlHelper glHelper, int sourceTexture, float[] textureMatrix, int surfaceFbo, int surfaceSize, int oldsurfaceSize) {
        if (!gifRunning) {
            releaseWaterMark();
            return;
        }
        if (!frameReady) {
            return;
        }
        loadWaterMark();
        // Clearing the flag before drawing means another capture waits for the next tick.
        frameReady = false;
        glHelper.saveMatrix();
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, surfaceFbo);
        glHelper.setViewport(surfaceSize, oldsurfaceSize);
        glHelper.drawTexture(sourceTexture, textureMatrix, surfaceSize, oldsurfaceSize);
        glHelper.restoreMatrix();
        if (waterMarkTexture != -1) {
            // x = surfaceSize - width sets it flush right, and y = (old + size)/2 - height puts
            // its far edge on the last row read below, e.g. 280 - height for sizes 240 and 320.
            glHelper.drawOverlay(waterMarkTexture, textureMatrix, waterMarkSize, new int[]{surfaceSize, oldsurfaceSize}, 0, surfaceSize - waterMarkSize[0], (oldsurfaceSize + surfaceSize) / 2 - waterMarkSize[1], true);
        }
        // Only GETDATE captures; an async stop leaves WAITENCODE, so no frames are added after it.
        if (gifRunning && gifState == GifState.GETDATE) {
            pixelBuffer.position(0);
            int offset = 0;
            // Reads the centered square starting at row (oldsurfaceSize - surfaceSize)/2, e.g.
            // rows 40 to 280 for 240 and 320; surfaceSize*surfaceSize*4 bytes must fit in
            // pixelBuffer, so surfaceSize may not exceed gifSize.
            GLES20.glReadPixels(offset, (oldsurfaceSize - surfaceSize) / 2, surfaceSize, surfaceSize, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
            Bitmap bmp = Bitmap.createBitmap(surfaceSize, surfaceSize, Bitmap.Config.ARGB_8888);
            bmp.copyPixelsFromBuffer(pixelBuffer);
            // Each frame is kept as a Bitmap as well as encoded; argbToYuv below uses
            // pixelBuffer.array(), which works because start allocates a heap buffer.
            GifFrameStore.getInstance().frames.add(bmp);
            // The format code 17 is passed through unchanged.
            byte[] data = YuvEncodeJni.getInstance().argbToYuv(pixelBuffer.array(), surfaceSize, surfaceSize, surfaceSize * 4, 17);
            if (gifEncoder != null) {
                gifEncoder.encodeFrame(data);
            }
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }


    @Override
    public void start(int fps) {
        GifFrameStore.getInstance().frames.clear();
        if (pixelBuffer != null) {
            pixelBuffer.clear();
        }
        pixelBuffer = ByteBuffer.allocate(gifSize * gifSize * 4).order(ByteOrder.nativeOrder());
        synchronized (gifLock) {
            gifRunning = true;
        }
        // Without an encoder from initGif this leaves gifState unchanged, and drawGifFrame
        // captures nothing unless it is GETDATE.
        setState(GifState.GETDATE);
        if (gifEncoder != null) {
            gifEncoder.init(gifSize, gifSize, fps);
        }
        gifThread = new HandlerThread("Faceu Gif");
        gifThread.start();
        gifHandler = new FrameTickHandler(gifThread.getLooper(), this);
        gifHandler.sendEmptyMessage(1);

    }

    private void loadWaterMark() {

        // Loads once, and only while the water_mark setting (default 1) is 1; the bitmap is
        // recycled after upload and its size kept for placement.
        if (waterMarkTexture == -1 && PrefsManager.getInstance(context).getIntOrDefault("water_mark", 1, PrefsManager.PrefsType.SETTING) == 1) {
            Bitmap bmp = ImageFileUtils.decodeDensityBitmap(context.getResources(), R.drawable.moji_logo_gif);
            waterMarkTexture = TextureLoader.loadTexture(bmp, -1);
            waterMarkSize[0] = bmp.getWidth();
            waterMarkSize[1] = bmp.getHeight();
            bmp.recycle();
        }
    }

    private void releaseWaterMark() {
        if (waterMarkTexture != -1) {
            GlHelper.deleteTextures(new int[]{waterMarkTexture});
            waterMarkTexture = -1;
        }
    }

    @Override
    public void stop(boolean asyn) {
        Log.d("FaceuRender", "stopGIF--------GIF Stop!");
        synchronized (gifLock) {
            gifRunning = false;
        }
        // A synchronous stop, no capture in progress or no initGif goes straight to IDLE without
        // telling the encoder; otherwise WAITENCODE is passed to it.
        if ((!asyn) || gifState != GifState.GETDATE || !gifInitialized) {
            gifState = GifState.IDLE;
        } else {
            setState(GifState.WAITENCODE);
        }
        if (gifHandler != null)
            gifHandler.removeMessages(1);
        if (gifThread != null) {
            // quitSafely lets messages already due finish and drops later ones; join blocks the
            // caller until the tick thread ends.
            gifThread.quitSafely();
            try {
                gifThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            gifThread = null;
        }
    }

    @Override
    public void setState(String state) {
        // valueOf throws IllegalArgumentException for a name that is not a GifState constant.
        setState(GifState.valueOf(state));
    }

    public void setState(GifState state) {
        // With no encoder the state is left as it was, because it must stay in step with the
        // encoder.
        if (gifEncoder != null) {
            gifState = state;
            gifEncoder.setState(gifState);
        }
    }

    @Override
    public String getState() {
        return gifState.name();
    }

    public void release() {
        Log.d("FaceuRender", "release----");
        if (gifEncoder != null) {
            // The encoder gets IDLE before it is released; pixelBuffer is dropped, so start must
            // run again before capture.
            setState(GifState.IDLE);
            gifEncoder.release();
            gifEncoder = null;
        }
        if (pixelBuffer != null) {
            pixelBuffer.clear();
            pixelBuffer = null;
        }
    }

    public void pauseEffects() {
        // Only shows or hides the guide anchor; the effect itself is reset separately in
        // updateFaces.
        GuideManager.getInstance().showAnchor();
    }

    public void resumeEffects() {
        GuideManager.getInstance().hideAnchor();
    }

    public void selectFace(int index) {
        // Clears every slot's flag and sets only the chosen one; an index outside 0 to 4 changes
        // nothing.
        if (index >= 0 && index < 5) {
            for (int i = 0; i < 5; ++i) {
                faceValid[i].set(false);
            }
            faceValid[index].set(true);
        }
    }

    public synchronized void updateHands(AwHandInfo[] handInfos) {
        // Copies up to five hands into the shared slots and clears the rest to label -1 and null
        // bounds; only slot 0 goes to the renderer.
        int count = handInfos != null && handInfos.length > 0 ? handInfos.length : 0;
        for (int i = 0; i < 5; ++i) {
            if (i < count) {
                faceInfos[i].label = handInfos[i].label;
                faceInfos[i].bounds = new Rect(handInfos[i].getHandRect());
            } else {
                // clear old data
                faceInfos[i].label = -1;
                faceInfos[i].bounds = null;
            }
        }

        if (renderer != null && renderer.isInitialized()) {
            renderer.updateTracking(faceInfos[0], targetWidth, targetHeight);
        }
    }

    public synchronized void updateFaces(FaceInfo[] faceInfos) {
        int noface = 0;
        int lostFaceFrames = 20;
        if (faceInfos == null || faceInfos.length == noface) {
            for (int i = 0; i < 5; ++i) {
                faceValid[i].set(false);
            }
            if (faceEnabled) {
                // The reset path runs only while an effect is active or a realtime target is set,
                // and only once until effectReset clears.
                if ((faceuTarget != null && renderer != null && renderer.isInitialized() && renderer.isEffectActive() || realtimeTarget != null && !TextUtils.isEmpty(realtimeTarget.toString())) && !effectReset) {
                    // The counter starts at 0, so calls 1 to 20 raise it to 20 and the 21st
                    // consecutive empty call pauses and resets the effect.
                    if (faceLostFrames >= lostFaceFrames) {
                        faceLostFrames = 0;
                        pauseEffects();
                        effectReset = true;
                        if (renderer != null) {
                            renderer.resetEffect();
                        }
                    } else {
                        faceLostFrames++;
                    }
                } else if (faceuTarget != null && renderer != null && renderer.isInitialized() && !renderer.isEffectActive() && effectReset) {
                    effectReset = false;
                    resumeEffects();
                } else if (faceuTarget == null && (realtimeTarget == null || TextUtils.isEmpty(realtimeTarget.toString())) && effectReset) {
                    effectReset = false;
                    resumeEffects();
                }
            }
        } else {
            // Any detected face clears the loss count and undoes an earlier reset.
            faceLostFrames = 0;
            if (faceEnabled && effectReset) {
                effectReset = false;
                resumeEffects();
            }
            PointF[] shapes = null;
            for (int i = 0; i < 5; ++i) {
                if (i < faceInfos.length) {
                    faceValid[i].set(true);
                    // Fits with the setSize frame size; the angle getters take no arguments, so
                    // they are read right after each fitting and converted from radians to
                    // degrees.
                    Aw3dApi.AW3DFitting(width, height, faceInfos[i].points);
                    faceAngles[i][0] = Math.toDegrees(Aw3dApi.AW3DRoll());
                    faceAngles[i][1] = Math.toDegrees(Aw3dApi.AW3DPitch());
                    faceAngles[i][2] = Math.toDegrees(Aw3dApi.AW3DYaw());
                    shapes = faceInfos[i].getPointsArray();
                    this.faceInfos[i].mouthOpen = faceInfos[i].getMouthOpen() > 0;
                    // Points past 95 are ignored; if a shape has fewer, the remaining entries keep
                    // earlier values.
                    for (int j = 0; j < shapes.length && j < 95; j++) {
                        facePoints[i][j].set(shapes[j]);
                    }
                } else {
                    // clear old data
                    this.faceInfos[i].mouthOpen = false;
                    faceValid[i].set(false);
                }
            }
        }
    }

    /**
     * Creates the drawer lazily; returns -1 for an empty path, otherwise the drawer's result,
     * where 0 means success.
     */
    private int loadEffect(String effectDir, boolean b) {
        if (TextUtils.isEmpty(effectDir)) {
            return -1;
        }
        if (renderer == null) {
            renderer = new FaceuEffectDrawer(context);
        }
        int rt = renderer.loadEffect(effectDir, b);
        if (rt != 0) {
            return rt;
        }
        return 0;
    }

    public void applyItem(Object item, boolean b) {
        // Same lock as blitAndRender, so the old drawer is not destroyed mid-draw.
        synchronized (this) {
            if (renderer != null) {
                renderer.destroy();
            }
            renderer = null;
            switch (renderMode) {
                case FACEU:
                    FaceuRender.setFaceuTarget(item);
                    break;
                case REALTIME:
                    FaceuRender.setRealtimeTarget(item);
                    break;
                case BACKGGROUND_SWAP:
                    FaceuRender.setBackgroundTarget(item);
                    break;
            }
            // Only a FaceItemBean, through getId_ct, or a String names an effect directory; if it
            // is missing, renderer stays null and blitAndRender passes frames through.
            if (item instanceof FaceItemBean) {
                final FaceItemBean target = (FaceItemBean) item;
                if (target != null) {
                    String effectDir = getResourceDir() + File.separator + target.getId_ct();
                    File dir = new File(effectDir);
                    if (dir.exists()) {
                        loadEffect(effectDir, b);
                    }
                }
            } else if (item instanceof String) {
                final String target = (String) item;
                if (target != null) {
                    String effectDir = getResourceDir() + File.separator + target;
                    File dir = new File(effectDir);
                    if (dir.exists()) {
                        loadEffect(effectDir, b);
                    }
                }
            }
        }
    }

    public boolean isReady() {
        if (renderer == null || !renderer.isReady()) {
            return false;
        }
        return true;
    }

    private String getResourceDir() {
        String resDirPath = null;
        switch (renderMode) {
            case FACEU:
                resDirPath = ModelCopier.getFaceEffDir(context);
                break;
            case REALTIME:
                resDirPath = ModelCopier.getRealtimeDir(context);
                break;
            case BACKGGROUND_SWAP:
                resDirPath = ModelCopier.getBgSwapDir(context);
                break;
        }
        return resDirPath;
    }

    public static void clearFaceLostFlag() {
        effectReset = false;
    }

    public void initGif(GifCallback cb) {
        // Creates the encoder once per initialized cycle, and only with a callback; destroy clears
        // gifInitialized so the next call builds a new one.
        if (!gifInitialized) {
            if (cb != null) {
                gifInitialized = true;
                gifEncoder = new GifEncoder(cb);
                gifState = GifState.IDLE;
            }
        }

        // reload data
        noop();
        // Reapplying destroys the drawer and loads the saved target for this mode again.
        switch (renderMode) {
            case FACEU:
                if (faceuTarget != null) {
                    applyItem(faceuTarget, false);
                }
                break;
            case REALTIME:
                if (realtimeTarget != null) {
                    applyItem(realtimeTarget, false);
                }
                break;
            case BACKGGROUND_SWAP:
                if (backgroundTarget != null) {
                    applyItem(backgroundTarget, false);
                }
                break;
        }
    }

    public void destroy() {
        if (gifInitialized) {
            gifInitialized = false;
            // An active capture is stopped synchronously, ending in IDLE, before the encoder and
            // buffer are released, and the effect goes last.
            if (gifState == GifState.GETDATE) {
                stop(false);
            }
            release();
        }
        releaseEffect();
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setOrigin(int x, int y) {
        this.originX = x;
        this.originY = y;
    }

    public void setTargetSize(int width, int height) {
        this.targetWidth = width;
        this.targetHeight = height;
    }

    public int releaseEffect() {
        if (renderer != null) {
            renderer.destroy();
            renderer = null;
        }
        return 0;
    }

    public void setFaceEnabled(boolean enabled) {
        this.faceEnabled = enabled;
    }

    public static void setFaceuTarget(Object target) {
        faceuTarget = target;
    }

    public static void setRealtimeTarget(Object target) {
        realtimeTarget = target;
    }

    private int noop() {
        return 0;
    }

    public static void setBackgroundTarget(Object target) {
        backgroundTarget = target;
    }

    private static class FrameTickHandler extends Handler {

        private WeakReference<FaceuRender> owner;

        FrameTickHandler(Looper looper, FaceuRender faceuRender) {
            super(looper);
            owner = new WeakReference<>(faceuRender);
        }

        @Override
        public void handleMessage(Message msg) {
            FaceuRender faceuRender = owner.get();
            if (faceuRender != null && msg.what == 1) {
                // Holds the renderer weakly so pending ticks do not keep it alive; it reschedules
                // itself until stop removes message 1.
                faceuRender.frameReady = true;
                sendEmptyMessageDelayed(1, 265);
            }
        }
    }


    public enum DrawRegion {
        ALL,
        BACKGROUND,
        FOREGROUNG
    }

    public enum RenderMode {
        FACEU(2),
        REALTIME(1),
        BACKGGROUND_SWAP(0);

        private int value;

        RenderMode(int v) {
            this.value = v;
        }

        public int getValue() {
            return this.value;
        }

        public static RenderMode fromValue(int value) {
            // Wraps by the number of modes: 4 gives 1, REALTIME, while a negative value such as -1
            // stays -1 and falls through to FACEU.
            value = value%values().length;
            switch (value) {
                case 0:
                    return  BACKGGROUND_SWAP;
                case 1:
                    return REALTIME;
                case 2:
                    return FACEU;
            }
            return FACEU;
        }
    }
}
