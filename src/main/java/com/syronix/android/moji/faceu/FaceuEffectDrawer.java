/*
 * Draws a loaded face-sticker effect over camera frames with OpenGL ES 2.0, placing each texture
 * by face landmarks, tracked face bounds or a fixed screen spot. loadEffect resets everything,
 * then initializes an ImageManager from the effect id and, when the config names a particle image,
 * a ParticleEffect with its mask bitmap. Each draw call, under the instance lock, maps landmarks
 * into preview space, corrects the head angles for display orientation and camera facing, then
 * renders the enabled textures of the current frame as TexturedSprites. updateTracking feeds
 * face-box movement to the particle effect, using the rect that draw records. Instruction toasts
 * are shown and cancelled by posting to a main-thread handler, and clear or destroy release the GL
 * and bitmap resources.
 */
package com.syronix.android.moji.faceu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.syronix.android.moji.camera.CameraManager;
import com.syronix.android.moji.faceu.particle.ParticleEffect;
import com.syronix.render.gl.TextureProgram;

import java.util.List;

/**
 * loadEffect, draw and clear lock on this instance, so loading or clearing never interleaves with
 * a frame being drawn; updateTracking, releaseResources and the query methods take no lock.
 */
public class FaceuEffectDrawer {
    /**
     * Created lazily by the first loadEffect and kept across later loads (reset only resets it);
     * destroy releases it and sets it back to null.
     */
    private ImageManager effectManager = null;
    private String effectId = null;
    /**
     * 0 means no effect is loaded, 1 means loadEffect succeeded; draw returns -0x11001 while it is
     * 0.
     */
    private int state = 0;
    /**
     * Together with fallbackShape and texture, created lazily on the first draw and dropped by
     * releaseResources, so the next draw rebuilds them in the current GL context.
     */
    private TexturedSprite renderer = null;
    private DrawShape fallbackShape = null;
    /**
     * Only ever set to true by reset in this class; isEnabled reports it.
     */
    private boolean enabled = true;
    private TextureProgram texture = null;
    /**
     * Filled by Matrix.orthoM on every sprite draw and reused to avoid a fresh array per texture.
     */
    private float[] projectionMatrix = new float[16];

    private Context context;

    /**
     * Created in loadEffect only when the config has a particle path; draw and updateTracking use
     * it for particle textures.
     */
    private ParticleEffect drawerHelper;
    private Bitmap maskBitmap;
    /**
     * Last face bounds seen by the particle path; draw seeds it and updateTracking measures
     * movement against it, replacing or clearing it each call.
     */
    private Rect faceRect;

    /**
     * Bound to the main looper so toasts are built and shown on the UI thread even when draw or
     * loadEffect run elsewhere; message 500 shows the text in msg.obj and 501 cancels the current
     * toast.
     */
    private Handler messageHandler = new Handler(Looper.getMainLooper()) {
        // One toast is reused across 500 messages; a 501 cancels it and drops it, so the next 500
        // creates a new one.
        android.widget.Toast toast;

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 500) {
                if (toast == null) {
                    toast = new android.widget.Toast(context);
                }
                // The toast sits at the top, pushed down by a quarter of the screen height: a
                // 1920-pixel-high display gives a 480-pixel offset.
                int height = context.getResources().getDisplayMetrics().heightPixels;
                TextView view = new TextView(context);
                view.setBackgroundColor(Color.TRANSPARENT);
                view.setText((String) msg.obj);
                view.setTextColor(Color.WHITE);
                view.setTextSize(20);
                toast.setView(view);
                toast.setGravity(Gravity.TOP, 0, height / 4);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.show();
            } else if (msg.what == 501) {
                if (toast != null) {
                    toast.cancel();
                    toast = null;
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * The context is kept for the toast handler, the ImageManager and the ParticleEffect.
     */
    public FaceuEffectDrawer(Context ctx) {
        context = ctx;
    }

    /**
     * Returns 0 on success or the nonzero code from reset or ImageManager.initWithGiftInfo; on
     * failure state stays 0, so draw keeps returning -0x11001 until a later load succeeds.
     */
    public int loadEffect(final String effectId, boolean showInstructions) {
        synchronized (this) {
            // Releases the previous effect's GL objects, particle effect and bitmap before the new
            // id is applied.
            int ret = reset();
            if (ret != 0) {
                return ret;
            }

            if (effectManager == null) {
                effectManager = new ImageManager(context);
            }

            this.effectId = effectId;
            ret = effectManager.initWithGiftInfo(this.effectId);
            if (ret != 0) {
                Log.e("FaceuEffectDrawer", "set faceu ID, image manager init faled:" + ret);
                return ret;
            }

            // Marked loaded only after the image manager accepted the id.
            state = 1;

            FaceuInfoManager config = effectManager.getConfig();
            // Any action type of 1 or more means the effect reacts to a user action, so its
            // instruction text is toasted when the caller asks for it.
            if (config.getActionType() >= 1 && showInstructions) {
                messageHandler.obtainMessage(500, config.getInstructions()).sendToTarget();
            }

            if (!TextUtils.isEmpty(config.getParticlePath())) {
                // The particle effect and its mask are created only here; a config without a
                // particle path leaves any particle textures with no helper to draw them.
                drawerHelper = new ParticleEffect(context);
                maskBitmap = BitmapFactory.decodeFile(config.getParticlePath());
            }
        }
        return 0;
    }

    /**
     * Rewrites three landmarks in place as midpoints: 39 becomes the midpoint of 39 and 45, 57 the
     * midpoint of 57 and 51, and 69 the midpoint of 66 and 71. For example, 39 at (100, 200) and
     * 45 at (140, 210) give 39 = (120, 205). A non-empty array must have at least 72 entries; null
     * or empty input is left alone.
     */
    private void adjustLandmarks(PointF[] landmarks) {
        if (landmarks == null || landmarks.length <= 0) {
            return;
        }

        int midLeftEye = 39;
        int midRightEye = 45;
        int midLeftPup = 57;
        int midRightPup = 51;
        int midTopMouth = 66;
        int midDownMouth = 71;
        int centMouth = 69;

        landmarks[midLeftEye].x = (float) (landmarks[midLeftEye].x + landmarks[midRightEye].x) / 2;
        landmarks[midLeftEye].y = (float) (landmarks[midLeftEye].y + landmarks[midRightEye].y) / 2;

        landmarks[midLeftPup].x = (float) (landmarks[midLeftPup].x + landmarks[midRightPup].x) / 2;
        landmarks[midLeftPup].y = (float) (landmarks[midLeftPup].y + landmarks[midRightPup].y) / 2;

        landmarks[centMouth].x = (float) (landmarks[midTopMouth].x + landmarks[midDownMouth].x) / 2;
        landmarks[centMouth].y = (float) (landmarks[midTopMouth].y + landmarks[midDownMouth].y) / 2;
    }


    /**
     * Returns a new array in preview coordinates, leaving the input unchanged. Each point is
     * scaled by preW / 480, so a 720-wide preview gives 1.5, and is then flipped or axis-swapped
     * according to rotation (0 to 3) and isFront (0 for the back camera, any other value for the
     * front one). The same scale is used on both axes, even when x and y are swapped. For a
     * rotation outside 0 to 3 the returned array has only null entries.
     */
    private PointF[] mapLandmarks(PointF[] landmarks, int preW, int preH, int rotation, int isFront) {
        if (landmarks == null || landmarks.length <= 0) {
            return null;
        }


        PointF[] landmarks2 = new PointF[landmarks.length];
        float scale;
        scale = 1.0f * preW / 480;

        // Rotation 3 flips y for the back camera and x for the front one, and rotation 1 does the
        // reverse. For example, with preH 1280 and scale 1.5, a back-camera point at y = 100 maps
        // to 1280 - 150 = 1130.
        if (rotation == 3) {
            if (isFront == 0) {
                for (int i = 0; i < landmarks.length; i++) {
                    landmarks2[i] = new PointF();
                    landmarks2[i].x = landmarks[i].x * scale;
                    landmarks2[i].y = preH - landmarks[i].y * scale;
                }
            } else {
                for (int i = 0; i < landmarks.length; i++) {
                    landmarks2[i] = new PointF();
                    landmarks2[i].x = preW - landmarks[i].x * scale;
                    landmarks2[i].y = landmarks[i].y * scale;
                }
            }

        } else if (rotation == 1) {
            if (isFront == 0) {
                for (int i = 0; i < landmarks.length; i++) {
                    landmarks2[i] = new PointF();
                    landmarks2[i].x = preW - landmarks[i].x * scale;
                    landmarks2[i].y = landmarks[i].y * scale;
                }
            } else {
                for (int i = 0; i < landmarks.length; i++) {
                    landmarks2[i] = new PointF();
                    landmarks2[i].x = landmarks[i].x * scale;
                    landmarks2[i].y = preH - landmarks[i].y * scale;
                }
            }
        } else if (rotation == 2) {
            if (isFront == 0) {
                for (int i = 0; i < landmarks.length; i++) {
                    landmarks2[i] = new PointF();
                    landmarks2[i].x = landmarks[i].y * scale;
                    landmarks2[i].y = landmarks[i].x * scale;
                }
            } else {
                for (int i = 0; i < landmarks.length; i++) {
                    landmarks2[i] = new PointF();
                    landmarks2[i].x = preW - landmarks[i].y * scale;
                    landmarks2[i].y = preH - landmarks[i].x * scale;
                }
            }
        } else if (rotation == 0) {
            if (isFront == 0) {
                for (int i = 0; i < landmarks.length; i++) {
                    landmarks2[i] = new PointF();
                    landmarks2[i].x = preW - landmarks[i].y * scale;
                    landmarks2[i].y = preH - landmarks[i].x * scale;
                }
            } else {
                for (int i = 0; i < landmarks.length; i++) {
                    landmarks2[i] = new PointF();
                    landmarks2[i].x = landmarks[i].y * scale;
                    landmarks2[i].y = landmarks[i].x * scale;
                }
            }
        }

        return landmarks2;
    }

    /**
     * Corrects the {pitch, yaw, roll} triple in place for display rotation and camera facing, in
     * degrees. For example, rotation 3 with the front camera turns angles[0] = 10 into -(10 - 180)
     * = 170 and negates roll. Rotations outside 0 to 3 leave the angles unchanged.
     */
    private void adjustAngles(float[] angles, int rotation, boolean isFront) {
        if (rotation == 3) {
            if (!isFront) {
                angles[1] += 180.0f;
            } else {
                angles[0] = -(angles[0] - 180.0f);
                angles[2] = -angles[2];
            }
        } else if (rotation == 1) {
            if (!isFront) {
                angles[0] -= 180.0f;
            } else {
                angles[1] += 180.0f;
                angles[2] = -angles[2];
            }
        } else if (rotation == 2) {
            if (!isFront) {
                angles[0] = angles[0] - 180.0f;
                angles[2] = angles[2] - 90.0f;
            } else {
                angles[0] = angles[0] * -1;
                angles[1] = angles[1] - 180.0f;
                angles[2] = angles[2] * -1;
                // Roll is first negated, then shifted by -90; the order matters, since shifting
                // first would give a different result.
                angles[2] = angles[2] - 90.0f;
            }
        } else if (rotation == 0) {
            if (!isFront) {
                angles[0] -= 180.0f;
                angles[2] += 90.0f;
            } else {
                angles[0] = -angles[0];
                angles[1] = angles[1] - 180.0f;
                angles[2] = -angles[2];
                angles[2] = angles[2] + 90.0f;
            }
        }
    }

    public boolean isInitialized() {
        return state != 0;
    }

    /**
     * True when a manager exists and its config's fabby type is 1; it does not depend on state.
     */
    public boolean isReady() {
        return effectManager != null && effectManager.getConfig().getFabbyType() == 1;
    }

    /**
     * Needs a loaded manager: it dereferences effectManager without a null check.
     */
    public void resetEffect() {
        effectManager.getConfig().resetAll();
    }

    public boolean isEffectActive() {
        return effectManager != null && effectManager.getConfig().isNeedsMask();
    }

    /**
     * Same label rule as the action check in draw: action types above 1, except 9, match a tracked
     * label two lower, so type 5 matches label 3. Returns false when no manager exists, and action
     * types 0 and 1 never match here.
     */
    private boolean matchesFaceType(TrackedTarget msg) {
        int poseIdx = -1;
        if (effectManager != null) {
            poseIdx = effectManager.getConfig().getActionType();
        } else {
            return false;
        }

        // action types above 1 (except 9) map to a tracked label offset by 2
        if (poseIdx > 1 && poseIdx != 9
                && msg.label == poseIdx - 2) {
            return true;
        }
        return false;
    }

    public void stopEffect() {
        if (effectManager != null) {
            effectManager.getConfig().updateTime();
        }
    }

    /**
     * Renders the textures of the current effect frame for one camera frame, in GL coordinates
     * with the origin at the bottom left, sized frameW by frameH. Returns 0, or a negative code:
     * -0x11001 nothing loaded, -0x11002 no textures, -0x11003 no frame list, -0x11005 unknown
     * anchor type, -0x0017 empty image name, -0x11004 unknown image, -0x30001 an exception while
     * drawing. Needs a current GL context on the calling thread, and the region argument limits
     * which textures are drawn.
     */
    public int draw(PointF[] landmarks, int preW, int preH, int frameW, int frameH,
                    int displayOrientation, double[] angles, int camType, int frameCount,
                    TrackedTarget trackMsg, FaceuRender.DrawRegion region) {
        int lastError = 0;
        synchronized (this) {
            boolean isFront = true;
            if (camType == 1) {
                isFront = true;
            } else {
                isFront = false;
            }

            if (state == 0) {
                return -0x11001;
            }
            FaceuInfoManager config = effectManager.getConfig();
            // Picks a 1-based face slot that cycles with frameCount: with a face count of 2,
            // frameCount 5 gives 5 % 2 + 1 = 2. Only textures whose eface index equals this slot
            // are drawn.
            int face_count = frameCount % config.getSeFaceCount() + 1;
            if (config == null || config.getTextureCount() <= 0) {
                return -0x11002;
            }

            if (texture == null) {
                texture = new TextureProgram();
            }

            if (renderer == null) {
                if (fallbackShape == null) {
                    fallbackShape = new DrawShape(DrawShape.Primitive.RECTANGLE);
                }
                renderer = new TexturedSprite(fallbackShape);
            }

            // Pitch is taken as is, yaw is negated, and roll is negated for the back camera,
            // before adjustAngles applies the orientation correction.
            float ro = (float) angles[0];
            float yaw = (float) (-1 * angles[1]);
            float roll = (isFront ? 1.0f : -1.0f) * (float) angles[2];

            // Frame-to-preview ratio in floating point: a 1080-wide frame over a 720-wide preview
            // gives 1.5.
            float scaleW = 1.0f * frameW / preW;
            float scaleH = 1.0f * frameH / preH;

            // The camera's preview height divides the frame width and its width the frame height,
            // so the camera size is read with its axes swapped; these ratios are used only for the
            // bounds-based anchor (type 4).
            Camera.Size size = CameraManager.getInstance().getPreviewSize();
            float scaleWPreview = 1.0f;
            float scaleHPreview = 1.0f;
            if (size != null) {
                scaleWPreview = 1.0f * frameW / size.height;
            }
            if (size != null) {
                scaleHPreview = 1.0f * frameH / size.width;
            }

            float posX = 0.0f, posY = 0.0f;
            PointF[] landmarks_scaled = mapLandmarks(landmarks, preW, preH, displayOrientation, camType);
            adjustLandmarks(landmarks_scaled);

            float Entx = 0.0f;
            if (landmarks_scaled != null) {
                // Face size is the distance between the two averaged landmarks 57 and 39, divided
                // by cos(pitch) so that tilting the head does not shrink it: a distance of 60 at
                // 60 degrees gives 60 / 0.5 = 120.
                Entx = (float) Math.sqrt((landmarks_scaled[57].x - landmarks_scaled[39].x) * (landmarks_scaled[57].x - landmarks_scaled[39].x) +
                        (landmarks_scaled[57].y - landmarks_scaled[39].y) * (landmarks_scaled[57].y - landmarks_scaled[39].y)) / (float) Math.cos(Math.toRadians(ro));
            }

            float[] myangles = {ro, yaw, roll};
            adjustAngles(myangles, displayOrientation, camType == 1);

            List<String> r = config.getCurrentFrames(frameCount);
            if (r != null) {
                boolean didAction = false;
                int index_fabpose = config.getActionType();
                // The action counts as done when type 1 sees an open mouth, or when a type above 1
                // (other than 9) sees the matching tracked label. A done action enables the
                // frame's textures if none are enabled yet; otherwise the frame's textures are
                // reset.
                if (index_fabpose == 1 && trackMsg.mouthOpen) {
                    didAction = true;
                } else if (index_fabpose > 1 && index_fabpose != 9
                        && trackMsg.label == index_fabpose - 2) {
                    didAction = true;
                }

                if (didAction) {
                    if (!config.isAnyEnabled(frameCount)) {
                        config.setEnabled(frameCount, true);
                    }
                } else {
                    config.resetTexture(frameCount);
                }

                // Standard alpha blending for the sprites; after the loop, blending is disabled
                // and the blend function is set to (ONE, ONE_MINUS_SRC_ALPHA).
                GLES20.glEnable(GLES20.GL_BLEND);
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

                int n_tex = config.getTextureCount();
                int[] textures = new int[n_tex];
                // Texture names are generated on every call and deleted after the loop, so each
                // image is uploaded again each frame and no GL texture outlives this call.
                GLES20.glGenTextures(n_tex, textures, 0);

                // the anchor carries over between textures
                float anchorX = 0.0f, anchorY = 0.0f;

                for (int i = 0; i < n_tex; ++i) {
                    if ((config.getEfaceIndex(i) == face_count) && config.isEnabled(frameCount, i)) {
                        // A BACKGROUND pass skips foreground textures, a FOREGROUNG pass skips
                        // non-foreground ones, and any other region draws both.
                        if ((region != FaceuRender.DrawRegion.BACKGROUND || !config.isForeground(i))
                                && (region != FaceuRender.DrawRegion.FOREGROUNG || config.isForeground(i))) {
                            if (config.isParticle(i)) {
                                // Particle textures go to the particle helper rather than the
                                // sprite path; the first one records the tracked bounds that
                                // updateTracking later compares against.
                                drawerHelper.initialize(frameW, frameH, maskBitmap);
                                if (faceRect == null) {
                                    faceRect = new Rect(trackMsg.bounds);
                                }

                                drawerHelper.draw();
                                continue;
                            }

                            int mid_type = config.getMidType(i);
                            float offset_x = config.getAnchorOffsetX(i);
                            float offset_y = config.getAnchorOffsetY(i);
                            float std_w = config.getAsizeOffsetX(i);
                            float std_h = config.getAsizeOffsetY(i);

                            float ro_temp = myangles[0];
                            float yaw_temp = myangles[1];
                            float roll_temp = myangles[2];
                            float faceSize = Entx;


                            switch (mid_type) {
                                case 0: {
                                    // centre between the eye points
                                    if (landmarks_scaled != null && landmarks_scaled.length > 0) {
                                        anchorX = (float) ((landmarks_scaled[57].x + landmarks_scaled[39].x) / 2) * scaleW;
                                        anchorY = frameH - (float) ((landmarks_scaled[57].y + landmarks_scaled[39].y) / 2) * scaleH;
                                    } else {
                                        continue;
                                    }
                                    break;
                                }
                                case 1: {
                                    // mouth centre
                                    if (landmarks_scaled != null && landmarks_scaled.length > 0) {
                                        anchorX = (float) landmarks_scaled[69].x * scaleW;
                                        anchorY = frameH - (float) landmarks_scaled[69].y * scaleH;
                                    } else {
                                        continue;
                                    }
                                    break;
                                }
                                case 2: {
                                    // fixed position, not bound to the face
                                    if (frameCount != 0) {
                                        continue;
                                    }
                                    anchorX = std_w * config.getMidX(i);
                                    anchorY = std_h * config.getMidY(i);
                                    ro_temp = 0.0f;
                                    yaw_temp = 180.0f;
                                    roll_temp = 0.0f;
                                    break;
                                }
                                case 3: {
                                    if (landmarks_scaled != null && landmarks_scaled.length > 0) {
                                        anchorX = (float) landmarks_scaled[89].x * scaleW;
                                        anchorY = frameH - (float) landmarks_scaled[89].y * scaleH;
                                    } else {
                                        continue;
                                    }
                                    break;
                                }
                                case 4: {
                                    // centre of the tracked bounds
                                    if (trackMsg.bounds == null) {
                                        continue;
                                    }

                                    anchorX = trackMsg.bounds.centerX() * scaleWPreview;
                                    anchorY = trackMsg.bounds.centerY() * scaleHPreview;

                                    // In this mode the sprite scales with the tracked box width
                                    // instead of the landmark face size.
                                    faceSize = Math.abs(trackMsg.bounds.width());
                                    break;
                                }

                                default:
                                    // The switch only records the error; the texture is still
                                    // drawn, using the anchor carried over from the previous
                                    // texture.
                                    lastError = -0x11005;
                                    break;
                            }
                            float scaleRatio = 1.0f;
                            int r_tpye = config.getScaleType(i);
                            // Scale type 1 uses the configured ratio directly; any other type
                            // divides the face size by it, so a face size of 120 with a ratio of
                            // 60 doubles the sprite.
                            if (r_tpye == 1) {
                                scaleRatio = config.getScaleRatio(i);
                            } else {
                                scaleRatio = faceSize / config.getScaleRatio(i);
                            }

                            // The ratios against a 720 x 1280 reference layout; a 1080 x 1920
                            // frame gives 1.5 on both axes.
                            float scaleX = frameW / 720.0f;
                            float scaleY = frameH / 1280.0f;
                            if (mid_type == 2) {
                                anchorX *= scaleRatio;
                                anchorX *= scaleX;

                                // A positive configured y is measured from the top of the frame, a
                                // negative one is measured by its size from the bottom, and zero
                                // centres the sprite vertically. In that last case the scale is
                                // raised so that std_h covers frameH / scaleX: with frameH 1920
                                // and scaleX 1.5 the target is 1280, so std_h 640 doubles
                                // scaleRatio.
                                if (anchorY > 0.0f) {
                                    anchorY *= scaleRatio;
                                    anchorY = frameH - anchorY * (config.isNotScale(i) ? scaleX : scaleY);
                                } else if (anchorY < 0.0f) {
                                    anchorY *= -1;
                                    anchorY *= scaleRatio;
                                    anchorY *= (config.isNotScale(i) ? scaleX : scaleY);
                                } else {
                                    anchorY = frameH / 2;
                                    float height = frameH / scaleX;
                                    if (std_h < height) {
                                        scaleRatio *= (height / std_h);
                                    }
                                }
                            }

                            if (mid_type != 2) {
                                // Zero offsets are replaced by a tiny positive value before use.
                                if (offset_y == 0.0f) {
                                    offset_y = 0.0000001f;
                                }
                                if (offset_x == 0.0f) {
                                    offset_x = 0.0000001f;
                                }

                                // The offset moves the sprite's centre away from the anchor by the
                                // configured offset plus half its size. The sign is reversed on y
                                // because the config measures downward: offset (10, 20) on a 100 x
                                // 60 sprite with scaleW 1.5 and ratio 1 gives (90, -75).
                                posY = scaleW * scaleRatio * (-1 * (offset_y + std_h / 2));
                                posX = scaleW * scaleRatio * (offset_x + std_w / 2);
                            } else {
                                posX = 0.0f;
                                posY = 0.0f;
                            }

                            try {
                                String imageName = r.get(i);
                                if (imageName == null || imageName.isEmpty()) {
                                    lastError = -0x0017;
                                    // These breaks leave the texture loop altogether, so the later
                                    // textures of this frame are skipped, but the cleanup after
                                    // the loop still runs.
                                    break;
                                }

                                ImageManager.ImageInfo item = effectManager.getImage(imageName);
                                if (item == null) {
                                    lastError = -0x11004;
                                    break;
                                }

                                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
                                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);

                                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

                                // Unpack alignment 1 lets the RGBA rows of any image width be read
                                // without padding between them.
                                GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
                                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA,
                                        item.width, item.height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, item.buffer);

                                // Scale type 1 sizes against the 720 x 1280 reference, using the
                                // horizontal ratio on both axes when isNotScale is set; other
                                // types follow the frame-to-preview ratios.
                                if (r_tpye == 1) {
                                    renderer.setScale(std_w * scaleRatio * scaleX, std_h * scaleRatio * (config.isNotScale(i) ? scaleX : scaleY));
                                } else {
                                    renderer.setScale(std_w * scaleRatio * scaleW, std_h * scaleRatio * scaleH);
                                }

                                renderer.setPosition(anchorX, anchorY);
                                renderer.setOffset(posX, posY);
                                renderer.setTextureId(textures[i]);
                                renderer.setRotation(ro_temp, yaw_temp, roll_temp);

                                // The projection maps 0..frameW and 0..frameH straight to the
                                // viewport. Its depth range of plus or minus frameW keeps rotated
                                // sprites from being cut off by the near and far planes.
                                Matrix.orthoM(projectionMatrix, 0, 0, frameW, 0, frameH, -frameW, frameW);
                                // Reading the error flag clears any pending GL error before the
                                // sprite is drawn.
                                GLES20.glGetError();
                                renderer.draw(texture, projectionMatrix);
                            } catch (Exception e) {
                                // Any exception while drawing a texture ends the loop with this
                                // code; the generated textures are still deleted below.
                                lastError = -0x30001;
                                e.printStackTrace();
                                break;
                            }
                        }
                    }
                }

                GLES20.glDeleteTextures(n_tex, textures, 0);
                GLES20.glDisable(GLES20.GL_BLEND);
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            } else {
                return -0x11003;
            }
        }
        return lastError;
    }

    /**
     * Moves the particle effect by how much the tracked box moved since the last call. It works
     * only after a particle texture has been drawn, because faceRect and drawerHelper must both be
     * set. If the box is missing or its label does not match the action type, faceRect is cleared
     * and particles are emitted, so the next draw seeds a fresh rect.
     */
    public void updateTracking(TrackedTarget trackTarget, int displayOrientation, int cameraFacing) {
        if (faceRect == null || drawerHelper == null) {
            return;
        }
        if (trackTarget.bounds != null && matchesFaceType(trackTarget)) {
            float flipAngle = 1.0f;
            // The width change is negated for orientation 0 with a non-front camera, for
            // orientation 1 always, and for orientation 2 with the front camera; other cases keep
            // it as is.
            switch (displayOrientation) {
                case 0: {
                    if (cameraFacing != Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        flipAngle = -1.0f;
                    }
                }
                break;
                case 1:
                    flipAngle = -1.0f;
                    break;
                case 2: {
                    if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        flipAngle = -1.0f;
                    }
                }
                break;
            }
            // The arguments are the shifts of the centre and the change in width: going from
            // centre (100, 200) and width 80 to centre (110, 190) and width 90 at orientation 1
            // gives (10, -10, -10).
            drawerHelper.setPosition(trackTarget.bounds.centerX() - faceRect.centerX(),
                    trackTarget.bounds.centerY() - faceRect.centerY(),
                    (trackTarget.bounds.width() - faceRect.width()) * flipAngle);
            faceRect = new Rect(trackTarget.bounds);
        } else {
            faceRect = null;
            drawerHelper.emitParticles();
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Drops the sprite and shape so the next draw recreates them, and releases the texture
     * program, particle effect and mask bitmap. It does not lock on its own and does not touch
     * state or the image manager; reset calls it inside the lock.
     */
    public int releaseResources() {
        fallbackShape = null;
        renderer = null;
        if (texture != null) {
            texture.release();
            texture = null;
        }

        if (drawerHelper != null) {
            drawerHelper.release();
            drawerHelper = null;
        }

        if (maskBitmap != null) {
            if (!maskBitmap.isRecycled()) {
                maskBitmap.recycle();
                maskBitmap = null;
            }
        }

        return 0;
    }

    /**
     * Returns the drawer to its unloaded state while keeping the manager object for reuse; it
     * always returns 0, and callers must hold the instance lock.
     */
    private int reset() {
        effectId = null;
        if (effectManager != null) {
            effectManager.reset();
        }
        releaseResources();
        state = 0;
        enabled = true;
        return 0;
    }

    public int clear() {
        synchronized (this) {
            return reset();
        }
    }

    /**
     * Unlike clear, this also cancels any visible toast and releases the image manager for good.
     * projectionMatrix is set to null here.
     */
    public void destroy() {
        clear();
        messageHandler.obtainMessage(501).sendToTarget();
        projectionMatrix = null;
        if (effectManager != null) {
            effectManager.release();
            effectManager = null;
        }
    }
}
