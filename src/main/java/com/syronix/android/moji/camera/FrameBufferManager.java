/*
 * Manages texture-backed GL framebuffers on the current context: a ring of bufferCount input
 * framebuffers, a fixed pair of output framebuffers, and a read-back ring that shrinks frames to
 * 480 pixels wide and reads them through pixel pack buffers. configureInput and configureOutput
 * create or rebuild their sets when the size changes. initReadBackBuffers sets up the read-back
 * ring, and readPixels is then called once per frame. Read-back is pipelined: the first
 * bufferCount-1 calls return null, and each later call returns the pixels read bufferCount-1 calls
 * earlier. release frees every set.
 */
package com.syronix.android.moji.camera;

import android.opengl.GLES20;
import android.opengl.GLES30;
import android.util.Log;

import com.syronix.android.FaceDetectApi;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

public class FrameBufferManager {
    
    /**
     * Slot count for both the input ring and the read-back ring; it cannot change after
     * construction.
     */
    private final int bufferCount;
    
    private int inputWidth;
    private int inputHeight;
    private IntBuffer inputTextures;
    /* 创建的FBO缓存对象数量为bufferCount个，但每个FBO对应的索引放在该数组中 */
    private IntBuffer inputFramebuffers;
    /* 当前FBO索引 */
    private int inputIndex;
    /* 记录输入帧数量，并以此作为缓冲区不足的判断依据 */
    private int inputCount;

    private int outputWidth;
    private int outputHeight;
    private IntBuffer outputTextures;
    private IntBuffer outputFramebuffers;

    private IntBuffer pboIds;
    private int readWidth;
    private int readHeight;
    private ByteBuffer readBackBuffer;
    private IntBuffer readTextures;
    private IntBuffer readFramebuffers;
    private int readIndex;
    private int pboWriteIndex;
    /* pbo大小 */
    private int pboSize;

    private int readBackCount;

    /**
     * The same array is returned by every bindInputFramebuffer call, so each call overwrites the
     * previous result.
     */
    private int[] bindTargets = new int[2];

    public FrameBufferManager(int bufferCount) {
        this.bufferCount = bufferCount;
        readBackCount = 0;
        inputCount = 0;
    }

    public boolean configureInput(int width, int height) {
        // Returns true only when buffers were rebuilt, which also restarts the ring at slot 0 with
        // no frames counted.
        if (inputFramebuffers == null || inputWidth != width || inputHeight != height) {
            releaseInputBuffers();
            inputWidth = width;
            inputHeight = height;
            inputTextures = GlHelper.createTextures(GLES20.GL_TEXTURE_2D, bufferCount);
            for (int i = 0; i < bufferCount; i++) {
                GlHelper.allocateTexture(inputTextures.get(i), GLES20.GL_TEXTURE_2D, inputWidth, inputHeight);
            }
            inputFramebuffers = GlHelper.createFramebuffers(inputTextures, bufferCount);
            inputIndex = 0;
            inputCount = 0;
            return true;
        } else {
            return false;
        }
    }

    private void releaseInputBuffers() {
        if (inputTextures != null) {
            GlHelper.deleteTextures(inputTextures, bufferCount);
            inputTextures = null;
        }
        if (inputFramebuffers != null) {
            GlHelper.deleteFramebuffers(inputFramebuffers, bufferCount);
            inputFramebuffers = null;
        }
        Log.d("FrameBufferManager", "destroyInputBuffers");
    }

    public boolean configureOutput(int width, int height) {
        if (outputWidth != width || outputHeight != height || outputFramebuffers == null) {
            releaseOutputBuffers();
            outputWidth = width;
            outputHeight = height;
            // Exactly two output textures and framebuffers are made, so getOutputTexture and
            // getOutputFramebuffer accept only 0 or 1.
            outputTextures = GlHelper.createTextures(GLES20.GL_TEXTURE_2D, 2);
            for (int i = 0; i < 2; i++) {
                GlHelper.allocateTexture(outputTextures.get(i), GLES20.GL_TEXTURE_2D, outputWidth, outputHeight);
            }
            outputFramebuffers = GlHelper.createFramebuffers(outputTextures, 2);
            return true;
        } else {
            return false;
        }
    }

    private void releaseOutputBuffers() {
        if (outputTextures != null) {
            GlHelper.deleteTextures(outputTextures, 2);
            outputTextures = null;
        }
        if (outputFramebuffers != null) {
            GlHelper.deleteFramebuffers(outputFramebuffers, 2);
            outputFramebuffers = null;
        }
        Log.d("FrameBufferManager", "destroyOutputBuffers");
    }

    public int getOutputWidth() {
        return outputWidth;
    }

    public int getOutputHeight() {
        return outputHeight;
    }

    public int getOutputTexture(int index) {
        return outputTextures.get(index);
    }

    public int getOutputFramebuffer(int index) {
        return outputFramebuffers.get(index);
    }

    /*
     * 绑定当前inputIndex下的FBO，并将inputIndex后移
     * @return [0]为绑定的FBO，[1]为-1表示缓冲区尚未填满，为1表示已填满
     */
    public int[] bindInputFramebuffer() {
        // The index moves on after binding, so getInputTexture then returns the slot that will be
        // overwritten next; once the ring is full, that slot holds the oldest frame. With
        // bufferCount 3 the flags run -1, -1, 1, 1 and so on.
        bindTargets[0] = inputFramebuffers.get(inputIndex);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, bindTargets[0]);
        if (inputCount < bufferCount - 1) {
            advanceInputIndex();
            ++inputCount;
            bindTargets[1] = -1;
        } else {
            advanceInputIndex();
            bindTargets[1] = 1;
        }
        return bindTargets;
    }

    public int getInputTexture() {
        return inputTextures.get(inputIndex);
    }

    public int getInputFramebuffer() {
        return inputFramebuffers.get(inputIndex);
    }

    public int getInputWidth() {
        return inputWidth;
    }

    public int getInputHeight() {
        return inputHeight;
    }

    public int getReadWidth() {
        return readWidth;
    }

    public int getReadHeight() {
        return readHeight;
    }

    private void advanceInputIndex() {
        inputIndex = (inputIndex + 1) % bufferCount;
    }

    public boolean initReadBackBuffers(int cameraWidth, int cameraHeight) {
        // Returns false once buffers exist, or when the camera size is not larger than the current
        // read size. release keeps readWidth at 480, so rebuilding after release needs a camera
        // wider than 480.
        if (pboIds != null || cameraWidth <= readWidth || cameraHeight <= readHeight) {
            return false;
        }

        releaseReadBackBuffers();
        final int READ_BACK_MAX_WIDTH = 480;
        readWidth = READ_BACK_MAX_WIDTH;
        /* 保持比例根据宽度计算缩放后的高度 */
        readHeight = (int) (READ_BACK_MAX_WIDTH * (cameraHeight * 1.0f / cameraWidth));
        /* 高度保持为偶数 */
        if ((readHeight % 2) != 0) {
            ++readHeight;
        }

        // RGBA needs 4 bytes per pixel, so 480x270 needs 518400 bytes per buffer.
        pboSize = readWidth * readHeight * 4;
        pboIds = IntBuffer.allocate(bufferCount);
        GLES30.glGenBuffers(bufferCount, pboIds);
        pboWriteIndex = inputIndex;
        // readIndex starts one slot behind pboWriteIndex, so the buffer mapped in each call is the
        // one filled bufferCount-1 calls before.
        readIndex = (pboWriteIndex + bufferCount - 1) % bufferCount;
        readBackCount = 0;
        for (int i = 0; i < bufferCount; i++) {
            GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pboIds.get(i));
            // A null data pointer only reserves storage of pboSize bytes in each pack buffer.
            GLES30.glBufferData(GLES30.GL_PIXEL_PACK_BUFFER, pboSize, null, GLES30.GL_STATIC_READ);
        }
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);

        // Only its array is used, which a direct buffer need not have on every VM.
        readBackBuffer = ByteBuffer.allocate(pboSize).order(ByteOrder.nativeOrder());

        // One reduced-size texture and framebuffer per slot, used as blit targets and as the
        // source of glReadPixels.
        readTextures = GlHelper.createTextures(GLES20.GL_TEXTURE_2D, bufferCount);
        for (int i = 0; i < bufferCount; i++) {
            GlHelper.allocateTexture(readTextures.get(i), GLES20.GL_TEXTURE_2D, readWidth, readHeight);
        }
        readFramebuffers = GlHelper.createFramebuffers(readTextures, bufferCount);
        return true;
    }

    public byte[] readPixels(int inputTexture, int oriWidth, int oriHeight) {
        // The blit and the read below both use readFramebuffers at readIndex, so the shrunken
        // frame is what lands in the pack buffer.
        blitToInput(inputTexture, oriWidth, oriHeight);

        /* 通过索引readIndex绑定读缓冲区的FBO和PBO */
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, readFramebuffers.get(readIndex));
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pboIds.get(readIndex));
        // With a pack buffer bound, the read goes into that buffer, not into client memory.
        FaceDetectApi.glReadPixels(0, 0, readWidth, readHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE);

        // Warm-up: until bufferCount-1 buffers hold a frame, nothing is mapped. With bufferCount 3
        // the first two calls return null.
        if (readBackCount < bufferCount - 1) {
            advanceReadBack();
            ++readBackCount;
            return null;
        }

        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pboIds.get(pboWriteIndex));

        readBackBuffer.clear();
        readBackBuffer.position(0);
        // Copies the mapped range into the backing array of readBackBuffer. The returned array is
        // the same object on every call and is overwritten by the next call.
        FaceDetectApi.glMapCopyBufferRange(GLES30.GL_PIXEL_PACK_BUFFER, 0, pboSize, GLES30.GL_MAP_READ_BIT, readBackBuffer.array());
        GLES30.glUnmapBuffer(GLES30.GL_PIXEL_PACK_BUFFER);

        advanceReadBack();
        return readBackBuffer.array();
    }

    private void blitToInput(int inputTexture, int oriWidth, int oriHeight) {
        /* 缩小到绑定了读缓冲区FBO(readFramebuffers)的纹理中 */
        GLES20.glBindFramebuffer(GLES30.GL_DRAW_FRAMEBUFFER, readFramebuffers.get(readIndex));
        // The inputTexture argument is bound as the read framebuffer, so it must name a
        // framebuffer whose first color attachment holds the frame.
        GLES20.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, inputTexture);
        GLES30.glReadBuffer(GLES30.GL_COLOR_ATTACHMENT0);
        // The full oriWidth x oriHeight source is scaled with linear filtering onto readWidth x
        // readHeight.
        GLES30.glBlitFramebuffer(0, 0, oriWidth, oriHeight, 0, 0, readWidth, readHeight,
                GLES30.GL_COLOR_BUFFER_BIT, GLES30.GL_LINEAR);
    }

    private void advanceReadBack() {
        // Unbinding the pack buffer keeps later glReadPixels calls made elsewhere from being
        // redirected into a pixel buffer.
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
        readIndex = (readIndex + 1) % bufferCount;
        // Both indices advance together, which keeps the one-slot gap set in initReadBackBuffers.
        pboWriteIndex = (pboWriteIndex + 1) % bufferCount;
    }

    private void releaseReadBackBuffers() {
        if (pboIds != null) {
            GLES30.glDeleteBuffers(bufferCount, pboIds);
            pboIds = null;
        }

        if (readTextures != null) {
            GlHelper.deleteTextures(readTextures, bufferCount);
            readTextures = null;
        }

        if (readFramebuffers != null) {
            GlHelper.deleteFramebuffers(readFramebuffers, bufferCount);
            readFramebuffers = null;
        }

        if (readBackBuffer != null) {
            readBackBuffer.clear();
            readBackBuffer = null;
        }
        Log.d("FrameBufferManager", "destroyReadBackBuffers");
    }

    public void release() {
        // Every handle is set back to null, so later configure and init calls create new objects
        // on the current context.
        releaseReadBackBuffers();
        releaseInputBuffers();
        releaseOutputBuffers();
    }
}
