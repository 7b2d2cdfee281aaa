/*
 * Builds one shader program per texture target and draws a texture onto the unit square, placed by
 * the caller's MVP matrix. The constructor fills in the sampler type and looks up every location
 * once. draw binds unit 0, sets the uniforms, feeds the fixed buffers and unbinds again, leaving
 * no program or texture bound. release deletes the program and zeroes its id.
 */
package com.syronix.render.gl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.syronix.android.moji.image.TextureLoader;
import com.syronix.android.reshape.util.BufferUtil;

import java.nio.FloatBuffer;

/**
 * GL program that draws a texture (2D or camera OES) on the unit quad (0,0)-(1,1), placed by an
 * MVP matrix, with a texture matrix and an alpha. Create, draw and release on the GL thread.
 */
public class TextureProgram {
    /**
     * The (0,0)-(1,1) positions pass through uMVPMatrix, so the caller's matrix sets both the
     * place and the size; the texture coordinates pass through uTexMatrix first.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            "}\n";
    /**
     * The constructor replaces SAMPLER. Multiplying by uAlpha scales all four channels, which
     * suits premultiplied blending such as GL_ONE, GL_ONE_MINUS_SRC_ALPHA.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform SAMPLER sTexture;\n" +
            "uniform float uAlpha;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord) * uAlpha;\n" +
            "}\n";
    private static final float[] QUAD = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};
    private static final float[] TEX = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};
    /**
     * The same corners with v reversed; flipY uses them to draw the texture upside down.
     */
    private static final float[] TEX_FLIPPED = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

    private final int textureTarget;
    /**
     * Direct buffers at position 0. draw never moves them, so glVertexAttribPointer reads from the
     * start without a rewind.
     */
    private final FloatBuffer quad = BufferUtil.createFloatBuffer(QUAD);
    private final FloatBuffer tex = BufferUtil.createFloatBuffer(TEX);
    private final FloatBuffer texFlipped = BufferUtil.createFloatBuffer(TEX_FLIPPED);
    private final float[] identity = new float[16];
    private int program;
    private int mvpLocation;
    private int texMatrixLocation;
    private int alphaLocation;
    private int positionLocation;
    private int textureCoordLocation;

    public TextureProgram() {
        this(GLES20.GL_TEXTURE_2D);
    }

    /** textureTarget is GL_TEXTURE_2D or GLES11Ext.GL_TEXTURE_EXTERNAL_OES. */
    public TextureProgram(int textureTarget) {
        this.textureTarget = textureTarget;
        Matrix.setIdentityM(identity, 0);
        // Camera frames sampled through GL_TEXTURE_EXTERNAL_OES need samplerExternalOES; every
        // other target gets sampler2D.
        String sampler = textureTarget == GLES11Ext.GL_TEXTURE_EXTERNAL_OES ? "samplerExternalOES" : "sampler2D";
        String fragment = FRAGMENT_SHADER.replace("SAMPLER", sampler);
        // GLSL ES wants the extension directive before the precision statement, so it goes at the
        // very start of the source.
        if (textureTarget == GLES11Ext.GL_TEXTURE_EXTERNAL_OES) {
            fragment = "#extension GL_OES_EGL_image_external : require\n" + fragment;
        }
        program = TextureLoader.createProgram(VERTEX_SHADER, fragment);
        mvpLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        texMatrixLocation = GLES20.glGetUniformLocation(program, "uTexMatrix");
        alphaLocation = GLES20.glGetUniformLocation(program, "uAlpha");
        positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        textureCoordLocation = GLES20.glGetAttribLocation(program, "aTextureCoord");
    }

    /**
     * Draws textureId on the unit quad transformed by mvp; texMatrix may be null (identity).
     * flipY turns the texture upside down. The target's current blending applies.
     */
    public void draw(int textureId, float[] mvp, float[] texMatrix, boolean flipY, float alpha) {
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(textureTarget, textureId);
        GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvp, 0);
        GLES20.glUniformMatrix4fv(texMatrixLocation, 1, false, texMatrix == null ? identity : texMatrix, 0);
        GLES20.glUniform1f(alphaLocation, alpha);
        GLES20.glEnableVertexAttribArray(positionLocation);
        // A stride of 8 bytes is two floats per vertex, the same as tightly packed.
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 8, quad);
        GLES20.glEnableVertexAttribArray(textureCoordLocation);
        GLES20.glVertexAttribPointer(textureCoordLocation, 2, GLES20.GL_FLOAT, false, 8, flipY ? texFlipped : tex);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(textureCoordLocation);
        GLES20.glBindTexture(textureTarget, 0);
        GLES20.glUseProgram(0);
    }

    public void release() {
        // Because the id is zeroed afterwards, a second release deletes nothing.
        if (program > 0) {
            GLES20.glDeleteProgram(program);
        }
        program = 0;
    }
}
