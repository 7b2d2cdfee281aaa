/*
 * Draws detected landmark points as red dots over the input texture. On each draw, getCoordinates
 * copies either the landmarksB or the landmarksC float array from the FaceBuffers singleton into a
 * fixed uniform array, chosen by the static keyPointMode flag. onDraw then uploads that array and
 * two float flags. The fragment shader turns red every fragment within 0.005 texture units of a
 * point. drawPoint then picks between that result and the untouched texture, so the dots show only
 * while data is available.
 */
package com.syronix.android.reshape.control;

import android.content.Context;
import android.opengl.GLES20;

import com.syronix.android.reshape.data.FaceBuffers;

import java.nio.FloatBuffer;
import java.util.Arrays;

public class BodyReshapeFilter extends BaseGlFilter {

    public static boolean debugEnabled;
    /**
     * Static, so switching it changes which landmark set every instance of this filter reads and
     * draws on its next onDraw.
     */
    public static boolean keyPointMode;

    /**
     * These are floats rather than booleans because they go straight into the keyPoint and
     * drawPoint uniforms, where 1.0 means on.
     */
    private float keyPointFlag = 0.0f;
    private float dataAvailable = 0.0f;
    /**
     * Must stay at 30 floats, the size of keyCoordinate in the fragment shader, because onDraw
     * uploads the full length.
     */
    private float[] keyCoordinates = new float[30]; // index 0,2,4,6,8,10 = keypoint X;  index 1,3,5,7,9,11 = keypoint Y
    /**
     * Sized to match bodyCoordinate[36] in the shader, which holds 18 points, and uploaded in
     * full.
     */
    private float[] bodyCoordinates = new float[36]; // index 0,2,4,6,8,10... = keypoint X;  index 1,3,5,7,9,11... = keypoint Y

    /**
     * Filled by onInit from the linked program; GL reports -1 for a name the program does not use.
     */
    private int bodyCoordinateLocation, keyCoordinateLocation, keyPointLocation, drawPointLocation;

    public BodyReshapeFilter(Context context, String vertexShader, String fragmentShader) {
        super(context, vertexShader, fragmentShader);
        resetCoordinates();
    }

    /**
     * -0.1 lies outside the 0..1 texture range, so a reset point is at least 0.1 from every
     * fragment coordinate and never passes the shader's 0.005 distance test.
     */
    public void resetCoordinates() {
        Arrays.fill(keyCoordinates, -0.1f);
        Arrays.fill(bodyCoordinates, -0.1f);
    }

    @Override
    public void onInit() {
        super.onInit();
        // Uniform lookups need a linked program, so they are skipped while programId is -1.
        if (programId != -1) {
            bodyCoordinateLocation = GLES20.glGetUniformLocation(programId, "bodyCoordinate");
            keyCoordinateLocation = GLES20.glGetUniformLocation(programId, "keyCoordinate");
            keyPointLocation = GLES20.glGetUniformLocation(programId, "keyPoint");
            drawPointLocation = GLES20.glGetUniformLocation(programId, "drawPoint");
        }
    }

    @Override
    public void onSizeChanged(int width, int height) {
        super.onSizeChanged(width, height);
    }

    /**
     * Refreshes the array for the current mode and both flags, then returns that array. With no
     * keypoint data the key array is reset to -0.1 so old dots vanish. With no body data the body
     * array keeps its last values and only dataAvailable drops to 0, which hides every dot through
     * the shader's mix.
     */
    public float[] getCoordinates() {
        if (keyPointMode) {
            keyPointFlag = 1.0f;
            if (FaceBuffers.getInstance().landmarksB != null) {
                float[] data = FaceBuffers.getInstance().landmarksB.array();
                // The copy length comes from the source, which must be at most 30 floats; a
                // shorter array fills only the front, and the trailing entries keep earlier
                // values.
                System.arraycopy(data, 0, keyCoordinates, 0, data.length);
                dataAvailable = 1.0f;
            } else {
                Arrays.fill(keyCoordinates, -0.1f);
                dataAvailable = 0.0f;
            }
            return keyCoordinates;
        } else {
            keyPointFlag = 0.0f;
            if (FaceBuffers.getInstance().landmarksC != null) {
                float[] data = FaceBuffers.getInstance().landmarksC.array();
                System.arraycopy(data, 0, bodyCoordinates, 0, data.length);
                dataAvailable = 1.0f;
            } else {
                dataAvailable = 0.0f;
            }

            return bodyCoordinates;
        }
    }

    @Override
    public void onDraw() {
        super.onDraw();
        // Refreshes the arrays and flags before any upload, so the uniforms below match this
        // frame's FaceBuffers state.
        getCoordinates();
        if (keyPointMode) {
            if (keyCoordinateLocation != -1) {
                // The count equals the array length, 30 here or 36 below, matching the uniform
                // array sizes declared in the fragment shader.
                GLES20.glUniform1fv(keyCoordinateLocation, keyCoordinates.length, FloatBuffer.wrap(keyCoordinates));
            }
        } else {
            if (bodyCoordinateLocation != -1) {
                GLES20.glUniform1fv(bodyCoordinateLocation, bodyCoordinates.length, FloatBuffer.wrap(bodyCoordinates));
            }
        }

        if (keyCoordinateLocation != -1) {
            GLES20.glUniform1f(keyPointLocation, keyPointFlag);
        }
        // drawPoint is the mix weight: 0.0 outputs the plain texture and 1.0 outputs the texture
        // with dots.
        if (drawPointLocation != -1) {
            GLES20.glUniform1f(drawPointLocation, dataAvailable);
        }
    }

    /**
     * Passes the vertex position through and hands the xy of the texture coordinate to the
     * fragment stage unchanged.
     */
    public static String getVertexShader() {
        return "attribute vec4 aPosition;\n" +
                "attribute vec4 aTextureCoord;\n" +
                "varying vec2 textureCoordinate;\n" +
                "\n" +
                "void main() {\n" +
                "    gl_Position = aPosition;\n" +
                "    textureCoordinate = aTextureCoord.xy;\n" +
                "}";
    }

    /**
     * Only the array selected by keyPoint == 1.0 is tested. Example: with a point at (0.5, 0.5), a
     * fragment at (0.503, 0.5) is 0.003 away, which is below 0.005, so it turns red.
     */
    public static String getFragmentShader() {
        return "precision lowp float;\n" +
                "\n" +
                "varying vec2 textureCoordinate;  \n" +
                "uniform sampler2D inputTexture; \n" +
                "uniform float keyCoordinate[30]; \n" +
                "uniform float bodyCoordinate[36]; \n" +
                "uniform float keyPoint;\n" +
                "uniform float drawPoint;\n" +
                "\n" +
                "void main() {\n" +
                "    vec4 color = texture2D(inputTexture, textureCoordinate);\n" +
                "    if(keyPoint == 1.0){\n" +
                "       for(int i = 0; i < 15; i++) {" +
                "           vec2 vv = vec2(keyCoordinate[2*i], keyCoordinate[2*i+1]);" +
                "           float dis = distance(vv, textureCoordinate);" +
                "           if(dis < 0.005) color = vec4(1.0, 0.0, 0.0, 1.0);" +
                "       }" +
                "    }else{\n" +
                "       for(int i = 0; i < 18; i++) {" +
                "           vec2 vv = vec2(bodyCoordinate[2*i], bodyCoordinate[2*i+1]);" +
                "           float dis = distance(vv, textureCoordinate);" +
                "           if(dis < 0.005) color = vec4(1.0, 0.0, 0.0, 1.0);" +
                "       }" +
                "    }\n" +
                "    gl_FragColor = mix(texture2D(inputTexture, textureCoordinate), color, drawPoint);\n" +
                "}";
    }
}
