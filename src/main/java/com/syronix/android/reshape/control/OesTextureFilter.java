/*
 * Samples an external OES texture and draws it as an ordinary image. The default vertex shader
 * multiplies each texture coordinate by a caller-supplied 4x4 matrix before sampling.
 * getTextureTarget reports the external target to the base class, and setTransformMatrix must
 * supply the matrix before the first draw.
 */
package com.syronix.android.reshape.control;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES30;

public class OesTextureFilter extends BaseGlFilter {

    /**
     * Looked up in onInit and used by every onDraw.
     */
    private int transformMatrixLocation;

    /**
     * Held by reference, not copied, so later changes the caller makes to the same array reach the
     * next draw.
     */
    private float[] transformMatrix;

    public OesTextureFilter(Context context) {
        this(context,
                "\n" +
                        "uniform mat4 transformMatrix;\n" +
                        "attribute vec4 aPosition;\n" +
                        "attribute vec4 aTextureCoord;\n" +
                        "\n" +
                        "varying vec2 textureCoordinate;\n" +
                        "\n" +
                        "void main() {\n" +
                        "    gl_Position = aPosition;\n" +
                        "    textureCoordinate = (transformMatrix * aTextureCoord).xy;\n" +
                        "} \n",
                "#extension GL_OES_EGL_image_external : require\n" +
                        "precision mediump float;\n" +
                        "varying vec2 textureCoordinate;\n" +
                        "uniform samplerExternalOES inputTexture;\n" +
                        "void main() {\n" +
                        "    gl_FragColor = texture2D(inputTexture, textureCoordinate);\n" +
                        "} \n");
    }

    public OesTextureFilter(Context context, String vertexShader, String fragmentShader) {
        super(context, vertexShader, fragmentShader);
    }

    @Override
    public void onInit() {
        super.onInit();
        transformMatrixLocation = GLES30.glGetUniformLocation(programId, "transformMatrix");
    }

    @Override
    public void onDraw() {
        super.onDraw();
        // Uploads one 4x4 matrix, 16 floats from offset 0 of transformMatrix, after super.onDraw()
        // has run.
        GLES30.glUniformMatrix4fv(transformMatrixLocation, 1, false, transformMatrix, 0);
    }

    @Override
    public int getTextureTarget() {
        return GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void setTransformMatrix(float[] mtx) {
        transformMatrix = mtx;
    }
}
