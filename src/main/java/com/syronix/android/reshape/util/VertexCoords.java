package com.syronix.android.reshape.util;

/**
 * Full-screen quad for GL_TRIANGLE_STRIP (bottom-left, bottom-right, top-left, top-right) and its
 * texture coordinates: plain, mirrored (the default for face orientation 3) and the mirrored set
 * turned by 90, 180 and 270 degrees (orientations 2, 1 and 0).
 */
public class VertexCoords {
    /**
     * Two floats per vertex, four vertices, drawn as one strip.
     */
    public static float[] vertexCoords = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    public static float[] textureCoords = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};
    /**
     * Mirrored: the bottom-left vertex samples (1, 0), so x runs from 1 to 0.
     */
    public static float[] defaultTexCoords = {1f, 0f, 0f, 0f, 1f, 1f, 0f, 1f};
    public static float[] rotated90TexCoords = {0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f};
    public static float[] rotated180TexCoords = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};
    public static float[] rotated270TexCoords = {1f, 1f, 1f, 0f, 0f, 1f, 0f, 0f};
}
