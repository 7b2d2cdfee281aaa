/*
 * Wraps a direct, native-order float buffer that GL reads vertex attributes from. writeData keeps
 * it in step with the Java array at matching indices.
 */
package com.syronix.android.moji.faceu.particle;

import static android.opengl.GLES20.GL_FLOAT;
import static android.opengl.GLES20.glEnableVertexAttribArray;
import static android.opengl.GLES20.glVertexAttribPointer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class VertexBuffer {

    private final FloatBuffer buffer;

    public VertexBuffer(float[] vertices) {
        buffer = ByteBuffer.allocateDirect(vertices.length * ParticleUtils.BYTES_PER_FLOAT)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(vertices);
    }

    public void bindAttribute(int dataOffset, int attributeLocation, int componentCount, int stride) {
        ((Buffer) buffer).position(dataOffset);
        // The position, in floats, marks where this attribute starts. GL reads the memory at draw
        // time, so whatever the buffer holds then gets drawn.
        glVertexAttribPointer(attributeLocation, componentCount, GL_FLOAT, false, stride, buffer);
        glEnableVertexAttribArray(attributeLocation);
        ((Buffer) buffer).position(0);
    }

    public void writeData(float[] data, int startIndex,int length) {
        ((Buffer) buffer).position(startIndex);
        buffer.put(data,startIndex, length);
        ((Buffer) buffer).position(0);
    }

    public void clear() {
        ((Buffer) buffer).clear();
    }
}
