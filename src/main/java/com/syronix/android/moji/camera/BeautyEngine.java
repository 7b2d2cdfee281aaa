/*
 * Runs each camera frame through a beauty pass and then through three effect renderers, one per
 * RenderMode. It also passes face, hand, size, rotation and guide events on to those renderers.
 * renderFrame draws the beauty pass into textureId under faceLock. It then chains the
 * background-swap, realtime and FACEU renderers over the BACKGROUND region, with each stage taking
 * the previous stage's texture. applyForegroundFilters chains the same three renderers over the
 * FOREGROUNG region in a different order. Guide show and hide events choose which renderer
 * receives the item, and they refresh the background-swap pending flag.
 */
package com.syronix.android.moji.camera;

import android.content.Context;
import android.hardware.Camera;
import android.opengl.GLES20;

import com.syronix.android.faceswap.support.PrefsManager;
import com.syronix.android.gif.GifRenderer;
import com.syronix.android.moji.backgroundSwap.BackgroundSwapManager;
import com.syronix.android.moji.faceu.FaceuRender;
import com.syronix.android.moji.faceu.FaceuRender.DrawRegion;
import com.syronix.android.moji.faceu.FaceuRender.RenderMode;
import com.syronix.android.moji.faceu.guide.GuideManager;
import com.syronix.android.moji.modeui.PreviewLayout;
import com.syronix.android.util.FaceInfo;
import com.syronix.handgesture.AwHandInfo;

public class BeautyEngine extends BeautyShotProcessor implements GuideManager.GuideListener {

    /**
     * Renderers indexed by RenderMode value. The field is null until setupFilters assigns it,
     * which is why the methods below check it first.
     */
    private FaceuRender[] filters;

    public BeautyEngine(Context context, GifRenderer gifRenderer) {
        super(context);
        // This engine becomes the guide listener before setupFilters runs, and each guide callback
        // checks filters for null.
        GuideManager.getInstance().setListener(this);

        setupFilters(context, gifRenderer);
    }

    /**
     * Builds one renderer per RenderMode value 0..2 with no target. It then makes gifRenderer the
     * FACEU slot's GIF encoder listener, and links it back in both directions.
     */
    public void setupFilters(Context context, GifRenderer gifRenderer) {
        filters = new FaceuRender[3];

        for (int i = 0; i < filters.length; i++) {
            // Slot i holds the renderer for the mode whose value is i. Every later lookup such as
            // filters[RenderMode.FACEU.getValue()] relies on that match.
            filters[i] = new FaceuRender(context, RenderMode.fromValue(i));
            filters[i].setFaceEnabled(true);
            filters[i].setFaceuTarget(null);
        }

        filters[RenderMode.FACEU.getValue()].initGif(gifRenderer);
        gifRenderer.setFaceuRender(filters[RenderMode.FACEU.getValue()]);
    }

    @Override
    public void release() {
        super.release();

        if (filters != null) {
            for (int i = 0; i < filters.length; i++) {
                filters[i].destroy();
            }
        }

        // The background-swap textures belong to a shared singleton rather than to any renderer,
        // so they are freed on their own after the renderers.
        BackgroundSwapManager.getInstance().releaseTextures();
    }

    @Override
    public void setCameraRotation(int rotation) {
        super.setCameraRotation(rotation);

        if (filters != null) {
            for (int i = 0; i < filters.length; i++) {
                // Every renderer gets the same orientation, read after super.setCameraRotation has
                // applied the new rotation, together with the current camera id.
                filters[i].setTargetSize(getOrientation(), CameraManager.getInstance().getCameraId());
            }
        }
    }

    /**
     * The frame buffer (and its texture) the effect stages draw into; the preview reads the
     * result from it.
     */
    public void setOutputBuffer(int framebuffer, int texture) {
        if (filters != null) {
            for (int i = 0; i < filters.length; i++) {
                // All three renderers share one output framebuffer and texture pair.
                filters[i].setTextureIds(framebuffer, texture);
            }
        }
    }

    @Override
    public void onSizeChanged(int width, int height) {
        if (filters != null) {
            for (int i = 0; i < filters.length; i++) {
                filters[i].setSize(width, height);
            }
        }
    }

    /**
     * The origin is set to the preview size.
     */
    @Override
    public void onPreviewSizeChanged(int previewWidth, int previewHeight) {
        if (filters != null) {
            for (int i = 0; i < filters.length; i++) {
                filters[i].setOrigin(previewWidth, previewHeight);
            }
        }
    }

    @Override
    public int renderFrame(int cameraTextureId, float[] texMatrix, int textureId, int imgTextureId, int[] inSize, float hue) {
        // The output size is taken to be the same as the input size.
        return renderFrame(cameraTextureId, texMatrix, textureId, imgTextureId, inSize, inSize, hue);
    }

    /**
     * Returns the texture of the last effect stage, or -1 when the input is rejected.
     */
    public int renderFrame(int cameraTextureId, float[] texMatrix, int textureId, int imgTextureId, int[] inSize, int[] outSize, float hue) {
        // Any non-positive input or output dimension, or a negative texture id, rejects the frame
        // before anything is drawn.
        if (inSize[0] <= 0 || inSize[1] <= 0 || outSize[0] <= 0 || outSize[1] <= 0 || imgTextureId < 0
                || textureId < 0) {
            return -1;
        }

        if (texMatrix == null) {
            // A null matrix falls back to the base class's identity transform.
            texMatrix = IDENTITY_MATRIX;
        }

        GLES20.glViewport(0, 0, outSize[0], outSize[1]);

        // faceLock keeps faceInfos from changing while the first face's points are read. The whole
        // effect chain runs under the same lock.
        synchronized (faceLock) {

            float[] pointsArray = null;
            if (faceInfos != null && faceInfos.length > 0) {
                pointsArray = faceInfos[0].points;
            }

            // The front camera always uses drawBeauty. The back camera uses it only when the first
            // face has at least one point value, and otherwise uses drawBeautyAlt; for example, a
            // back-camera frame with no faces goes to drawBeautyAlt.
            if (CameraManager.getInstance().getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                faceBeauty.drawBeauty(cameraTextureId, texMatrix, textureId, inSize, outSize, hue);
            } else {

                if (pointsArray != null && pointsArray.length >= 1) {
                    faceBeauty.drawBeauty(cameraTextureId, texMatrix, textureId, inSize, outSize, hue);
                } else {
                    faceBeauty.drawBeautyAlt(cameraTextureId, texMatrix, textureId, inSize, outSize, hue);
                }
            }

            // With all three slots present, the method returns the FACEU output from inside this
            // block. The afterDraw and finishDraw calls and the imgTextureId return below run only
            // when the renderers are missing.
            if (filters != null && filters.length >= 3) {
                // When the shared background image loads, the swap renderer blits that texture at
                // its own width and height over imgTextureId. Otherwise it renders imgTextureId
                // with textureId, which the beauty pass has just drawn into.
                int texture_background = BackgroundSwapManager.getInstance().loadTexture()
                        ? filters[RenderMode.BACKGGROUND_SWAP.getValue()].blitAndRender(imgTextureId,
                        DrawRegion.BACKGROUND, BackgroundSwapManager.getInstance().getTextureId(),
                        BackgroundSwapManager.getInstance().getWidth(), BackgroundSwapManager.getInstance().getHeight())
                        : filters[RenderMode.BACKGGROUND_SWAP.getValue()].renderFrame(imgTextureId,
                        DrawRegion.BACKGROUND, textureId);

                // From here on, each stage takes the previous stage's texture and gets -1 instead
                // of a second texture id.
                int texture_rt = filters[RenderMode.REALTIME.getValue()].renderFrame(texture_background,
                        DrawRegion.BACKGROUND, -1);

                return filters[RenderMode.FACEU.getValue()].renderFrame(texture_rt, DrawRegion.BACKGROUND, -1);
            }
        }

        GlHelper.afterDraw();
        GlHelper.finishDraw();
        return imgTextureId;
    }

    /**
     * Realtime runs first, then FACEU, then background swap. With fewer than three renderers, the
     * input texture comes back unchanged.
     */
    public int applyForegroundFilters(int imgTextureId, int textureId) {
        if (filters == null || filters.length < 3) {
            return imgTextureId;
        }

        int texture_rt = filters[RenderMode.REALTIME.getValue()]
                .renderFrame(imgTextureId, DrawRegion.FOREGROUNG, textureId);

        int texture_faceu = filters[RenderMode.FACEU.getValue()].renderFrame(texture_rt, DrawRegion.FOREGROUNG, -1);

        return filters[RenderMode.BACKGGROUND_SWAP.getValue()].renderFrame(texture_faceu, DrawRegion.FOREGROUNG, -1);
    }

    @Override
    public void onFrameRendered(GlHelper glHelper, int textureId, float[] texMatrix, int inWidth, int inHeight,
                                int cameraId) {
        // Only the FACEU renderer draws GIF frames, and the length check guards its slot.
        if (filters != null && filters.length > RenderMode.FACEU.getValue()) {
            filters[RenderMode.FACEU.getValue()].drawGifFrame(glHelper, textureId, texMatrix, inWidth, inHeight, cameraId);
        }
    }

    @Override
    public void setFaceInfos(FaceInfo[] faceInfos, int frameWidth, int frameHeight, int displayWidth, int displayHeight) {
        // The base class keeps the faces for the beauty pass, and every renderer receives the same
        // array.
        super.setFaceInfos(faceInfos, frameWidth, frameHeight, displayWidth, displayHeight);

        if (filters != null) {
            for (int i = 0; i < filters.length; i++) {
                filters[i].updateFaces(faceInfos);
            }
        }
    }

    /**
     * Hand results go only to the renderers; the base class is not told about them here.
     */
    public void onHandDetected(AwHandInfo[] handInfos) {
        if (filters != null) {
            for (int i = 0; i < filters.length; i++) {
                filters[i].updateHands(handInfos);
            }
        }
    }

    public void setRealtimeParam(int type) {
        // Only the realtime renderer's face selection changes, and type is passed through as it
        // is.
        if (filters != null && filters[RenderMode.REALTIME.getValue()] != null) {
            filters[RenderMode.REALTIME.getValue()].selectFace(type);
        }
    }

    @Override
    protected int getDetectMode() {
        // GIF capture mode always uses the 4:3 value and ignores the saved ratio. Other modes
        // return the saved ratio, or 4:3 when none is saved; for example, NORMAL with a saved 1:1
        // returns the 1:1 value.
        if (PrefsManager.getInstance(context).getIntOrDefault("key_aiphoto_mode", PreviewLayout.CaptureMode.NORMAL.getCode(), PrefsManager.PrefsType.SETTING) == PreviewLayout.CaptureMode.GIF.getCode()) {
            return PreviewLayout.AspectRatio.LEVEL_4_3.getValue();
        } else {
            return PrefsManager.getInstance(context).getIntOrDefault("key_aiphoto_ratio", PreviewLayout.AspectRatio.LEVEL_4_3.getValue(), PrefsManager.PrefsType.SETTING);
        }
    }

    /**
     * True when either the FACEU renderer or the realtime renderer reports ready. The
     * background-swap renderer is not consulted, and missing slots count as not ready.
     */
    private boolean initBeautyEngine() {
        boolean isEngineValid = false;

        if (filters != null && filters.length > RenderMode.FACEU.getValue()) {
            isEngineValid |= filters[RenderMode.FACEU.getValue()].isReady();
        }

        if (filters != null && filters.length > RenderMode.REALTIME.getValue()) {
            isEngineValid |= filters[RenderMode.REALTIME.getValue()].isReady();
        }

        return isEngineValid;
    }

    @Override
    public void onShowAnimated(Object item, boolean replay) {
        if (filters != null && filters.length > RenderMode.FACEU.getValue()) {
            filters[RenderMode.FACEU.getValue()].applyItem(item, replay);
            // After the item is applied, the background-swap pending flag follows whether either
            // effect renderer is ready.
            BackgroundSwapManager.getInstance().setPending(initBeautyEngine());
        }
    }

    @Override
    public void onShow(Object item) {
        if (filters != null && filters.length > RenderMode.REALTIME.getValue()) {
            filters[RenderMode.REALTIME.getValue()].applyItem(item, false);
            BackgroundSwapManager.getInstance().setPending(initBeautyEngine());
        }
    }

    @Override
    public void onHide(Object item) {
        if (filters != null && filters.length > RenderMode.BACKGGROUND_SWAP.getValue()) {
            // Hiding passes the item to the background-swap renderer with replay off, and the
            // pending flag is left unchanged.
            filters[RenderMode.BACKGGROUND_SWAP.getValue()].applyItem(item, false);
        }
    }

}
