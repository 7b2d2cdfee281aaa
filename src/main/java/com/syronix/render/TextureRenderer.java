package com.syronix.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.syronix.android.moji.camera.GlHelper;
import com.syronix.android.moji.image.TextureLoader;
import com.syronix.render.gl.TextureProgram;

/**
 * Blends a logo texture over the bottom-right corner of the current framebuffer, at the logo's
 * pixel size. Runs on the GL thread.
 */
public class TextureRenderer {
    private TextureProgram program;
    private int logoWidth;
    private int logoHeight;
    private final float[] mvp = new float[16];

    public void setProgram(TextureProgram program) {
        this.program = program;
    }

    /** Uploads the drawable as a texture and keeps its size for draw. */
    public int loadTexture(Context context, int drawableRes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Turning off density scaling keeps the bitmap at its pixel size, so the logo is drawn 1:1
        // on any screen.
        options.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableRes, options);
        // The sizes are read before the bitmap is recycled; only the texture stays.
        logoWidth = bitmap.getWidth();
        logoHeight = bitmap.getHeight();
        int texture = TextureLoader.loadTexture(bitmap, -1);
        bitmap.recycle();
        return texture;
    }

    public void draw(int texture) {
        if (program == null) {
            return;
        }
        // The viewport is read from GL, so the logo follows whichever target is bound.
        int[] viewport = new int[4];
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
        // A zero-size viewport draws nothing.
        if (viewport[2] <= 0 || viewport[3] <= 0) {
            return;
        }
        // Pixel space of the viewport. Frames keep the picture's top row first (see GlHelper), so
        // the bottom-right corner is at the far end of both axes and the bitmap goes as uploaded.
        Matrix.orthoM(mvp, 0, 0, viewport[2], 0, viewport[3], -1, 1);
        // The unit quad becomes the logo's rectangle. In a 1080×1920 viewport, a 200×80 logo
        // covers x 880 to 1080 and y 1840 to 1920.
        Matrix.translateM(mvp, 0, viewport[2] - logoWidth, viewport[3] - logoHeight, 0);
        Matrix.scaleM(mvp, 0, logoWidth, logoHeight, 1);
        GLES20.glEnable(GLES20.GL_BLEND);
        // GL_ONE for the source expects the logo's colours premultiplied by alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        program.draw(texture, mvp, null, false, 1f);
        // Blending is turned off again for later draws.
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /** Deletes the logo texture; the renderer is done then, so its program goes too. */
    public void deleteTexture(int texture) {
        GlHelper.deleteTextures(new int[]{texture});
        if (program != null) {
            program.release();
        }
    }
}
