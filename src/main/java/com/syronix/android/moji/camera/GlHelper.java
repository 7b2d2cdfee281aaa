package com.syronix.android.moji.camera;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.syronix.render.gl.TextureProgram;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayDeque;

/**
 * GL helper of the camera views. The statics make and delete textures and framebuffers. An
 * instance draws textures in pixel coordinates of its viewport (origin at the first row), under
 * a model matrix and an alpha that saveMatrix/restoreMatrix keep on a stack. Frames in the app's
 * framebuffers keep the picture's top row first, as read-back wants, so a draw of such a texture
 * to the screen flips it (the boolean of drawTexture); overlays may blend. composeFrame renders
 * one frame off-screen and reads it back as a Bitmap. All calls run on the GL thread.
 */
public class GlHelper {
    private TextureProgram texture2d;
    private TextureProgram textureOes;
    private final float[] projection = new float[16];
    private float[] model = new float[16];
    private float alpha = 1f;
    private final ArrayDeque<float[]> matrixStack = new ArrayDeque<>();
    private final ArrayDeque<Float> alphaStack = new ArrayDeque<>();
    private final float[] mvp = new float[16];
    private int viewportWidth;
    private int viewportHeight;
    /**
     * -1 means no off-screen frame is held.
     */
    private int captureTexture = -1;
    private int captureFramebuffer = -1;

    public static int createTexture(int target) {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(target, ids[0]);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Clamping to the edge also lets non-power-of-two sizes, such as camera frames, be sampled
        // in GLES 2.0.
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // The texture is unbound so later calls start from no bound texture.
        GLES20.glBindTexture(target, 0);
        return ids[0];
    }

    /** Gives texture an empty RGBA store of width x height. */
    public static void allocateTexture(int texture, int target, int width, int height) {
        GLES20.glBindTexture(target, texture);
        // With null data, the contents are undefined until something is drawn into it.
        GLES20.glTexImage2D(target, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindTexture(target, 0);
    }

    /** A framebuffer with texture as its colour attachment. */
    public static int createFramebuffer(int texture) {
        int[] ids = new int[1];
        GLES20.glGenFramebuffers(1, ids, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, ids[0]);
        // The attachment is bound as GL_TEXTURE_2D, so texture must be a 2D texture, not an OES
        // one.
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return ids[0];
    }

    public static IntBuffer createTextures(int target, int count) {
        IntBuffer textures = IntBuffer.allocate(count);
        for (int i = 0; i < count; i++) {
            textures.put(i, createTexture(target));
        }
        return textures;
    }

    public static IntBuffer createFramebuffers(IntBuffer textures, int count) {
        IntBuffer framebuffers = IntBuffer.allocate(count);
        for (int i = 0; i < count; i++) {
            framebuffers.put(i, createFramebuffer(textures.get(i)));
        }
        return framebuffers;
    }

    public static void deleteTextures(int[] textures) {
        GLES20.glDeleteTextures(textures.length, textures, 0);
    }

    public static void deleteTextures(IntBuffer textures, int count) {
        // The buffer is read from its position, so it is reset to hand over all count names.
        textures.position(0);
        GLES20.glDeleteTextures(count, textures);
    }

    public static void deleteFramebuffers(int[] framebuffers) {
        GLES20.glDeleteFramebuffers(framebuffers.length, framebuffers, 0);
    }

    public static void deleteFramebuffers(IntBuffer framebuffers, int count) {
        framebuffers.position(0);
        GLES20.glDeleteFramebuffers(count, framebuffers);
    }

    /** Waits until every GL command has run. */
    public static void finish() {
        GLES20.glFinish();
    }

    /** Undoes what a draw left bound: program, texture and framebuffer. */
    public static void afterDraw() {
        GLES20.glUseProgram(0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /** Sends the queued GL commands on. */
    public static void finishDraw() {
        GLES20.glFlush();
    }

    public void init() {
        texture2d = new TextureProgram(GLES20.GL_TEXTURE_2D);
        textureOes = new TextureProgram(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        resetMatrix();
    }

    public void release() {
        finishCompose();
        if (texture2d != null) {
            texture2d.release();
            textureOes.release();
        }
        texture2d = null;
        textureOes = null;
    }

    public void setViewport(int width, int height) {
        viewportWidth = width;
        viewportHeight = height;
        GLES20.glViewport(0, 0, width, height);
        // Bottom 0 and top height put pixel y 0 on the framebuffer's first row, which glReadPixels
        // returns first.
        Matrix.orthoM(projection, 0, 0, width, 0, height, -1, 1);
    }

    public void clear() {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    }

    public void saveMatrix() {
        // A copy is pushed, so later translate and scale calls do not change the saved matrix.
        matrixStack.push(model.clone());
        alphaStack.push(alpha);
    }

    public void restoreMatrix() {
        // The two stacks are pushed and popped together. A restore with nothing saved leaves the
        // matrix and alpha as they are.
        if (!matrixStack.isEmpty()) {
            model = matrixStack.pop();
            alpha = alphaStack.pop();
        }
    }

    /** Identity model matrix and full alpha. */
    public void resetMatrix() {
        Matrix.setIdentityM(model, 0);
        alpha = 1f;
    }

    public void translate(float x, float y) {
        Matrix.translateM(model, 0, x, y, 0f);
    }

    public void scale(float x, float y, float z) {
        Matrix.scaleM(model, 0, x, y, z);
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    /**
     * Draws a texture of width x height content over the whole viewport, keeping its aspect
     * (the overflow is cropped evenly on both sides).
     */
    public void drawTexture(int texture, float[] texMatrix, int width, int height) {
        drawTexture(texture, texMatrix, width, height, false);
    }

    public void drawTexture(int texture, float[] texMatrix, int width, int height, boolean flipY) {
        drawFilled(texture2d, texture, texMatrix, width, height, flipY);
    }

    /** As drawTexture, for the camera's OES texture. */
    public void drawOesTexture(int texture, float[] texMatrix, int width, int height) {
        drawOesTexture(texture, texMatrix, width, height, false);
    }

    public void drawOesTexture(int texture, float[] texMatrix, int width, int height, boolean flipY) {
        drawFilled(textureOes, texture, texMatrix, width, height, flipY);
    }

    private void drawFilled(TextureProgram program, int texture, float[] texMatrix, int width, int height, boolean flipY) {
        // An empty size draws nothing and avoids a division by zero.
        if (width <= 0 || height <= 0) {
            return;
        }
        // The larger scale covers the viewport. For a 1280x720 texture in 1080x1920, the scales
        // are 0.84 and 2.67, so 2.67 is used: drawn 3413 wide at x = -1167.
        float scale = Math.max(viewportWidth / (float) width, viewportHeight / (float) height);
        float drawWidth = width * scale;
        float drawHeight = height * scale;
        draw(program, texture, texMatrix, (viewportWidth - drawWidth) / 2, (viewportHeight - drawHeight) / 2,
                drawWidth, drawHeight, 0, flipY, false);
    }

    /**
     * Draws a size[0] x size[1] texture with its box's corner at pixel (x, y) of a surface[0] x
     * surface[1] target, turned by rotation degrees about its centre (90 and 270 swap the box),
     * alpha-blended when blend.
     */
    public void drawOverlay(int texture, float[] texMatrix, int[] size, int[] surface, int rotation, int x, int y, boolean blend) {
        // The viewport is switched to the surface and is not set back afterwards.
        if (surface[0] != viewportWidth || surface[1] != viewportHeight) {
            setViewport(surface[0], surface[1]);
        }
        // Rotation is a multiple of 90. A negative value such as -90 also counts as turned.
        boolean turned = rotation % 180 != 0;
        float boxWidth = turned ? size[1] : size[0];
        float boxHeight = turned ? size[0] : size[1];
        draw(texture2d, texture, texMatrix, x, y, boxWidth, boxHeight, rotation, false, blend);
    }

    /** Draws the unit-quad program into the box (x, y, w, h) of the viewport, turned inside it. */
    private void draw(TextureProgram program, int texture, float[] texMatrix, float x, float y,
                      float w, float h, int rotation, boolean flipY, boolean blend) {
        // After release, draws do nothing.
        if (program == null) {
            return;
        }
        float[] local = model.clone();
        // Read bottom-up: the unit quad is centred on the origin, scaled to the unturned box,
        // turned, then moved to the box's centre.
        Matrix.translateM(local, 0, x + w / 2, y + h / 2, 0f);
        Matrix.rotateM(local, 0, rotation, 0f, 0f, 1f);
        boolean turned = rotation % 180 != 0;
        // A turned quad is scaled h by w, so after the turn it fills the w x h box.
        Matrix.scaleM(local, 0, turned ? h : w, turned ? w : h, 1f);
        Matrix.translateM(local, 0, -0.5f, -0.5f, 0f);
        Matrix.multiplyMM(mvp, 0, projection, 0, local, 0);
        if (blend) {
            GLES20.glEnable(GLES20.GL_BLEND);
            // With GL_ONE for the source, the texture's colours are taken as already multiplied by
            // its alpha.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }
        program.draw(texture, mvp, texMatrix, flipY, alpha);
        if (blend) {
            // Blending is switched off again so later draws overwrite.
            GLES20.glDisable(GLES20.GL_BLEND);
        }
    }

    /**
     * Renders texture (an OES camera texture when oes) into an off-screen frame of
     * frameSize[0] wide, cropped to height/width ratio when that is above 0, stamps the watermark
     * (when its texture is not -1) in the bottom-left corner of the picture as shown turned by
     * orientation degrees, and reads the frame back top row first.
     */
    public Bitmap composeFrame(int texture, int waterMarkTexture, float[] texMatrix, int[] waterMarkSize,
                               int[] frameSize, boolean oes, int orientation, float ratio) {
        // The frame is never smaller than 1x1.
        int width = Math.max(1, frameSize[0]);
        int height = Math.max(1, frameSize[1]);
        if (ratio > 0) {
            // Ratio is height/width. A 1080x1920 frame with ratio 4/3 becomes 1080x1440. The
            // height is never above frameSize[1], and the fill draw crops evenly top and bottom.
            height = Math.max(1, Math.min(height, Math.round(width * ratio)));
        }
        // Any frame from a previous call is freed. The new one stays held until the next call or
        // release.
        finishCompose();
        captureTexture = createTexture(GLES20.GL_TEXTURE_2D);
        allocateTexture(captureTexture, GLES20.GL_TEXTURE_2D, width, height);
        captureFramebuffer = createFramebuffer(captureTexture);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, captureFramebuffer);
        // The screen viewport is kept so it can be set back after the read-back, but only if one
        // was set.
        int screenWidth = viewportWidth;
        int screenHeight = viewportHeight;
        setViewport(width, height);
        clear();
        // Saving and resetting keeps the caller's matrix and alpha out of the frame. They are
        // restored after the watermark.
        saveMatrix();
        resetMatrix();
        if (oes) {
            // The camera texture stands upright in GL's bottom-up rows; read-back wants top-down.
            drawOesTexture(texture, texMatrix, frameSize[0], frameSize[1], true);
        } else {
            drawTexture(texture, texMatrix, frameSize[0], frameSize[1], false);
        }
        if (waterMarkTexture != -1 && waterMarkSize != null) {
            // As the app stamps its logo elsewhere: 90 and 270 swap, and the corner is the one
            // that is bottom-left once the picture is shown turned.
            int turn = ((orientation % 360) + 360) % 360;
            int degree = turn % 180 == 0 ? turn : (turn + 180) % 360;
            boolean turned = degree % 180 != 0;
            int boxWidth = turned ? waterMarkSize[1] : waterMarkSize[0];
            int boxHeight = turned ? waterMarkSize[0] : waterMarkSize[1];
            // Rows run top first, so y = height - boxHeight is the picture's bottom. At 0 degrees,
            // a 200x80 mark in 1080x1440 lands at x 0, y 1360.
            int x = degree == 180 || degree == 270 ? width - boxWidth : 0;
            int y = degree == 0 || degree == 270 ? height - boxHeight : 0;
            drawOverlay(waterMarkTexture, null, waterMarkSize, new int[]{width, height}, degree, x, y, true);
        }
        restoreMatrix();
        // The buffer holds 4 bytes per pixel: 1080x1440 needs 6,220,800 bytes.
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        // The screen is bound again before the viewport is restored.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        if (screenWidth > 0 && screenHeight > 0) {
            setViewport(screenWidth, screenHeight);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The buffer is rewound so the copy starts at the first pixel. GL's RGBA bytes match
        // ARGB_8888's in-memory byte order, so no swizzle is needed.
        pixels.position(0);
        bitmap.copyPixelsFromBuffer(pixels);
        return bitmap;
    }

    /** Frees the off-screen frame of the last composeFrame; safe to call at any time. */
    public void finishCompose() {
        // The texture is freed with the framebuffer; composeFrame always makes the two together.
        if (captureFramebuffer != -1) {
            deleteFramebuffers(new int[]{captureFramebuffer});
            deleteTextures(new int[]{captureTexture});
        }
        captureFramebuffer = -1;
        captureTexture = -1;
    }
}
