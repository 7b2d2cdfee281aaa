/*
 * Process-wide singleton holding the landmark, map and row buffers that detection fills. allocate
 * replaces each buffer with a fresh one prefilled with a sentinel value, sizing the maps from
 * bufWidth x bufHeight (192x192), and release sets the Buffer fields and rowBuffers to null, both
 * inside LOCK. Between release and the next allocate those fields are null.
 */
package com.syronix.android.reshape.data;

import java.lang.reflect.Array;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;

public class FaceBuffers {
    /**
     * Read only when INSTANCE is built during class initialization, so changing it later does not
     * resize these buffers.
     */
    public static int defaultSize = 192;
    public static final Object LOCK = new Object();
    private static FaceBuffers INSTANCE = new FaceBuffers();
    public int counter = 0;
    public volatile boolean ready = false;
    private int bufWidth = defaultSize;
    private int bufHeight = defaultSize;
    private float confidence = 0.0f;
    private float[][] rowBuffers;
    private int orientation;
    public float threshold;
    private int detectMode = 0;
    public FloatBuffer landmarksA;
    public FloatBuffer landmarksB;
    public IntBuffer mapBuffer;
    public int[] indexMap;
    public FloatBuffer landmarksC;

    private FaceBuffers() {
    }

    public static FaceBuffers getInstance() {
        return INSTANCE;
    }

    public void allocate() {
        synchronized (LOCK) {
            if (this.mapBuffer != null) {
                ((Buffer) this.mapBuffer).clear();
            }
            // 36864 ints for the default 192x192, each -1; clear on the old buffer only resets its
            // position and limit before it is replaced.
            this.mapBuffer = IntBuffer.allocate(this.bufWidth * this.bufHeight);
            Arrays.fill(this.mapBuffer.array(), -1);
            if (this.landmarksA != null) {
                ((Buffer) this.landmarksA).clear();
            }
            // landmarksA, landmarksC and landmarksB hold 22, 36 and 30 floats, each set to -0.1;
            // 36 matches the 18 coordinate pairs copyLandmarks writes.
            this.landmarksA = FloatBuffer.allocate(22);
            Arrays.fill(this.landmarksA.array(), -0.1f);
            if (this.landmarksC != null) {
                ((Buffer) this.landmarksC).clear();
            }
            this.landmarksC = FloatBuffer.allocate(36);
            Arrays.fill(this.landmarksC.array(), -0.1f);
            if (this.landmarksB != null) {
                ((Buffer) this.landmarksB).clear();
            }
            this.landmarksB = FloatBuffer.allocate(30);
            Arrays.fill(this.landmarksB.array(), -0.1f);
            // Three rows of 37 floats, each -1.
            this.rowBuffers = (float[][]) Array.newInstance(Float.TYPE, 3, 37);
            for (int i = 0; i < 3; i++) {
                Arrays.fill(this.rowBuffers[i], -1.0f);
            }
        }
        // indexMap is rebuilt outside LOCK, and release leaves it in place.
        this.indexMap = new int[this.bufWidth * this.bufHeight];
        Arrays.fill(this.indexMap, -1);
    }

    public int getOrientation() {
        return this.orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setConfidence(float confidence) {
        this.confidence = confidence;
    }

    public void setDetectMode(int mode) {
        this.detectMode = mode;
    }

    public void release() {
        synchronized (LOCK) {
            if (this.mapBuffer != null) {
                ((Buffer) this.mapBuffer).clear();
                this.mapBuffer = null;
            }
            if (this.landmarksA != null) {
                ((Buffer) this.landmarksA).clear();
                this.landmarksA = null;
            }
            if (this.landmarksB != null) {
                ((Buffer) this.landmarksB).clear();
                this.landmarksB = null;
            }
            if (this.landmarksC != null) {
                ((Buffer) this.landmarksC).clear();
                this.landmarksC = null;
            }
            if (this.rowBuffers != null) {
                this.rowBuffers = (float[][]) null;
            }
        }
    }
}
