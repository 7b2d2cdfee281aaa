package com.syronix.android.moji.image;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import com.syronix.android.moji.camera.GlHelper;

import java.nio.ByteBuffer;

/**
 * Uploads bitmaps and RGBA buffers to GL textures and builds shader programs. Runs on the GL
 * thread.
 */
public class TextureLoader {
    private static final String TAG = "TextureLoader";

    /** Uploads the bitmap into reuseId, or into a new texture when reuseId is -1; returns the texture. */
    public static int loadTexture(Bitmap bitmap, int reuseId) {
        int texture = bindTexture(reuseId);
        // Uses the bitmap's own size and format, written into the texture bindTexture just bound.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        return texture;
    }

    /** Uploads width x height RGBA pixels into reuseId, or into a new texture when it is -1. */
    public static int loadTexture(ByteBuffer rgba, int width, int height, int reuseId) {
        int texture = bindTexture(reuseId);
        // rgba must hold width * height * 4 bytes from its position; e.g. 640x480 needs 1,228,800.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgba);
        return texture;
    }

    private static int bindTexture(int reuseId) {
        // -1 asks for a new texture. Any other id is bound and its contents replaced, and the
        // caller keeps owning it.
        int texture = reuseId == -1 ? GlHelper.createTexture(GLES20.GL_TEXTURE_2D) : reuseId;
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        return texture;
    }

    /** Compiles and links the two shaders; returns the program, or 0 when that fails. */
    public static int createProgram(String vertexShader, String fragmentShader) {
        int vs = compileShader(GLES20.GL_VERTEX_SHADER, vertexShader);
        int fs = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        if (vs == 0 || fs == 0) {
            return 0;
        }
        int program = GLES20.glCreateProgram();
        if (program == 0) {
            return 0;
        }
        GLES20.glAttachShader(program, vs);
        GLES20.glAttachShader(program, fs);
        GLES20.glLinkProgram(program);
        // Deleting after the link only flags the shaders; they are freed together with the
        // program, which keeps working.
        GLES20.glDeleteShader(vs);
        GLES20.glDeleteShader(fs);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // On link failure the program is deleted, so 0 is the only failure value callers see.
        if (status[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "link failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            return 0;
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, "compile failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
