/*
 * Keeps particles in a fixed-size ring of 19 interleaved floats each. addParticle fills a slot in
 * the Java array and copies it into the VertexBuffer. update shifts every slot's position and
 * point size. bindAttributes points each shader attribute at its offset within the 76-byte stride.
 * It must run with the program in use and before draw, which issues one point per stored particle.
 */
package com.syronix.android.moji.faceu.particle;

import android.graphics.Color;
import android.opengl.GLES20;

public class ParticleBatch {

    private final float[] data;
    private final VertexBuffer buffer;

    // stride in bytes between consecutive particles
    private static final int stride = (3 + 3 + 4 + 3 + 3 + 2 + 1) * ParticleUtils.BYTES_PER_FLOAT;

    private final int capacity;
    /**
     * Next slot to write. It wraps to 0 at capacity, so once the batch is full each new particle
     * overwrites the oldest; with capacity 2000, the 2001st particle lands in slot 0.
     */
    private int head;
    private int count;

    public ParticleBatch(int capacity) {
        data = new float[capacity * (3 + 3 + 4 + 3 + 3 + 2 + 1)];
        buffer = new VertexBuffer(data);
        this.capacity = capacity;
    }

    public void addParticle(ParticleUtils.Vector3 position, float[] direction, int color, float particleStartTime, float pointSize, float sx, float easeX) {
        addParticle(position,direction,color, particleStartTime,  pointSize, new float[] { sx ,0f,0f}, new float[] { easeX ,0f,0f});
    }

    /**
     * Slot layout in floats: 0–2 position, 3–5 direction, 6–9 RGBA in 0..1, 10 point size, 11–13
     * start angle (sx), 14–16 angle increment (easeX), 17 start time, and 18 a second copy of the
     * point size that update reads as a per-particle scale.
     */
    public void addParticle(ParticleUtils.Vector3 position, float[] direction, int color, float particleStartTime, float pointSize, float[] sx, float[] easeX) {
        final int particleOffset = head * (3 + 3 + 4 + 3 + 3 + 2 + 1);
        int currentOffset = particleOffset;
        head++;
        if (count < capacity) count++;
        if (head == capacity) head = 0;

        // these are the elements for our shader attributes
        // if you add elements to the shader, add them here as well
        data[currentOffset++] = position.positionX;
        data[currentOffset++] = position.positionY;
        data[currentOffset++] = position.positionZ;

        data[currentOffset++] = direction[0];
        data[currentOffset++] = direction[1];
        data[currentOffset++] = direction[2];

        // Channels arrive as 0–255 ints, so 180 becomes about 0.706.
        data[currentOffset++] = Color.red(color) / 255f;
        data[currentOffset++] = Color.green(color) / 255f;
        data[currentOffset++] = Color.blue(color) / 255f;
        data[currentOffset++] = Color.alpha(color) / 255f;

        data[currentOffset++] = pointSize;

        data[currentOffset++] = sx[0];
        data[currentOffset++] = sx[1];
        data[currentOffset++] = sx[2];

        data[currentOffset++] = easeX[0];
        data[currentOffset++] = easeX[1];
        data[currentOffset++] = easeX[2];


        data[currentOffset++] = particleStartTime;
        data[currentOffset] = pointSize;
        // Copies 18 floats, from the slot start, into the same indices of the buffer.
        buffer.writeData(data, particleOffset, currentOffset - particleOffset);
    }

    public void reset() {
        head = 0;
        count = 0;
    }

    /**
     * Walks every slot in the array, filled or not. Each slot moves by its stored size times posX,
     * posY and posZ, with factor size/particleSize*4; a 20 px particle with particleSize 40 moves
     * 2×posX. Changes add up across calls. Slots never written hold size 0 and stay put.
     */
    public void update(float posX,float posY,float posZ,float particleSize) {
        for(int i = 0;i<data.length;i+=(3 + 3 + 4 + 3 + 3 + 2 + 1)){
            data[i] += (data[i+18]/particleSize*4) * posX;
            data[i+1] += (data[i+18]/particleSize*4) *  posY;
            data[i+2] +=(data[i+18]/particleSize*4)  *posZ;
            buffer.writeData(data, i,3);
            // Point size also grows by size*1.5*posZ; the compound assignment narrows the double
            // product back to float.
            data[i + 3+3+4] +=  (data[i+18] *1.5 * posZ);
            buffer.writeData(data, i + 3+3+4,1);
        }

    }

    /**
     * Offsets are in floats and must match the layout written by addParticle.
     */
    public void bindAttributes(ParticleProgram particleProgram) {
        buffer.bindAttribute(0, particleProgram.getPositionLocation(), 3, stride);
        buffer.bindAttribute(3, particleProgram.getDirectionLocation(), 3, stride);
        buffer.bindAttribute(6, particleProgram.getColorLocation(), 4, stride);
        buffer.bindAttribute(10, particleProgram.getPointSizeLocation(), 1, stride);
        buffer.bindAttribute(11, particleProgram.getStartAngleLocation(), 3, stride);
        buffer.bindAttribute(14, particleProgram.getAngleIncLocation(), 3, stride);
        buffer.bindAttribute(17, particleProgram.getStartTimeLocation(), 1, stride);
    }

    /**
     * Slots fill from 0 and count stops at capacity, so 0..count-1 covers every stored particle,
     * even after head wraps.
     */
    public void draw() {
        android.opengl.GLES20.glDrawArrays(GLES20.GL_POINTS, 0, count);
    }

    public void release(){
        buffer.clear();
    }


}
