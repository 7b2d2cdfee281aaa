package com.syronix.android.gif;

import android.graphics.ImageFormat;
import android.util.Log;

import com.dalrira.android.gifcompress.GifCompress;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes an animated GIF from NV21 frames. While the state is GETDATE the frames are queued; the
 * change to WAITENCODE encodes them on a worker thread, each through GifCompress (one complete
 * GIF per frame), joins them into one looping GIF with the frame delay, and reports to the
 * callback. IDLE drops frames.
 */
public class GifEncoder {
    public enum GifState {IDLE, GETDATE, WAITENCODE}

    private static final String TAG = "GifEncoder";
    private static final byte[] LOOP_FOREVER = {0x21, (byte) 0xff, 0x0b, 'N', 'E', 'T', 'S', 'C', 'A', 'P', 'E',
            '2', '.', '0', 0x03, 0x01, 0x00, 0x00, 0x00};

    private final GifCallback callback;
    private final List<byte[]> frames = new ArrayList<>();
    private GifState state = GifState.IDLE;
    private GifCompress compress;
    private int width;
    private int height;
    /** Frame delay in hundredths of a second. */
    private int delay = 10;

    public GifEncoder(GifCallback callback) {
        this.callback = callback;
    }

    /** Frames of width x height from now on, shown at fps frames a second; drops queued frames. */
    public synchronized void init(int width, int height, int fps) {
        // A new GifCompress only when the size changes; replacing it also ends an encoding still
        // using the old one.
        if (compress == null || width != this.width || height != this.height) {
            if (compress != null) {
                compress.release();
            }
            compress = new GifCompress(ImageFormat.NV21, width, height, 100, null);
        }
        this.width = width;
        this.height = height;
        if (fps > 0) {
            // Delay in hundredths: 30 fps gives 3 (30 ms); above 100 fps it stays 1.
            delay = Math.max(1, 100 / fps);
        }
        frames.clear();
    }

    public synchronized void setDelay(int delay) {
        this.delay = delay;
    }

    public synchronized void encodeFrame(byte[] nv21) {
        // The array is kept, not copied; changing it later changes the queued frame.
        if (state == GifState.GETDATE && nv21 != null) {
            frames.add(nv21);
        }
    }

    public synchronized void setState(GifState state) {
        this.state = state;
        if (state == GifState.WAITENCODE) {
            // The worker gets its own copy of the frames, the encoder and the delay, so later
            // setDelay, init or new frames don't change this run.
            final List<byte[]> queued = new ArrayList<>(frames);
            final GifCompress encoder = compress;
            final int frameDelay = delay;
            frames.clear();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    encode(queued, encoder, frameDelay);
                }
            }, "GifEncoder").start();
        } else if (state == GifState.IDLE) {
            frames.clear();
        }
    }

    private void encode(List<byte[]> queued, GifCompress encoder, int frameDelay) {
        ArrayList<byte[]> buffers = new ArrayList<>();
        try {
            for (int i = 0; i < queued.size(); i++) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                boolean done;
                synchronized (this) {
                    // release() or a new capture ends this encoding without a report.
                    if (state != GifState.WAITENCODE || compress != encoder) {
                        return;
                    }
                    // Under the lock so release cannot free the encoder during a call.
                    done = encoder.compressToGif(queued.get(i), 256, out, 4096);
                }
                if (!done) {
                    callback.onEncodeError();
                    return;
                }
                byte[] gif = out.toByteArray();
                if (buffers.isEmpty()) {
                    // The first frame GIF also gives the animation's header.
                    buffers.add(head(gif));
                }
                buffers.add(frame(gif, frameDelay));
                // Percent done: with 3 frames, 33, 66, then 100.
                callback.onEncode((i + 1) * 100 / queued.size());
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "encode failed", e);
            callback.onEncodeError();
            return;
        }
        if (!buffers.isEmpty()) {
            // The trailer byte that ends the file; a run without frames gets no chunks at all.
            buffers.add(new byte[]{0x3b});
        }
        callback.onEncodeOver(buffers);
    }

    /** The screen of the animation: the frame GIF's signature and size, no global colours, loops. */
    private static byte[] head(byte[] gif) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 10 bytes: signature and version (6), then width and height (4).
        out.write(gif, 0, 10);
        // Zero flags, background and aspect bytes: no global colour table.
        out.write(new byte[]{0, 0, 0}, 0, 3);
        out.write(LOOP_FOREVER, 0, LOOP_FOREVER.length);
        return out.toByteArray();
    }

    /**
     * The blocks of one frame GIF as a frame of the animation: its graphic control extension
     * (one is added when missing) with the delay, and its image, which carries the GIF's global
     * colour table as a local one when it has none of its own. Other extensions are left out.
     */
    private static byte[] frame(byte[] gif, int delay) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int flags = gif[10] & 0xff;
        int pos = 13;
        int globalStart = pos;
        // A table is 3 << (n + 1) bytes: n = 7 gives 768, 256 colours.
        int globalSize = (flags & 0x80) != 0 ? 3 << ((flags & 7) + 1) : 0;
        pos += globalSize;
        boolean control = false;
        // Walks the blocks until the trailer byte 0x3b.
        while (pos < gif.length && gif[pos] != 0x3b) {
            int start = pos;
            if (gif[pos] == 0x21) {
                int label = gif[pos + 1] & 0xff;
                pos = skipSubBlocks(gif, pos + 2);
                if (label == 0xf9 && !control) {
                    byte[] block = new byte[pos - start];
                    System.arraycopy(gif, start, block, 0, block.length);
                    // The delay sits little-endian at bytes 4 and 5: 10 becomes 10, 0.
                    block[4] = (byte) delay;
                    block[5] = (byte) (delay >> 8);
                    out.write(block, 0, block.length);
                    control = true;
                }
            } else if (gif[pos] == 0x2c) {
                // Only the first control extension is used; a missing one is added with its flag
                // bytes zero.
                if (!control) {
                    out.write(new byte[]{0x21, (byte) 0xf9, 4, 0, (byte) delay, (byte) (delay >> 8), 0, 0}, 0, 8);
                }
                int imageFlags = gif[pos + 9] & 0xff;
                int localSize = (imageFlags & 0x80) != 0 ? 3 << ((imageFlags & 7) + 1) : 0;
                // The separator with the position and size fields, without the flags byte.
                out.write(gif, pos, 9);
                if (localSize == 0 && globalSize > 0) {
                    // The global table moves in as the local one, its size bits copied, since the
                    // animation header has no global table.
                    out.write(imageFlags | 0x80 | (flags & 7));
                    out.write(gif, globalStart, globalSize);
                } else {
                    out.write(imageFlags);
                }
                // Skips the flags and any local table; pos then points at the LZW code size byte,
                // which skipSubBlocks steps over.
                pos += 10 + localSize;
                int end = skipSubBlocks(gif, pos + 1);
                // From after the flags: the image's own local table if any, the code size and the
                // image data.
                out.write(gif, start + 10, end - start - 10);
                return out.toByteArray();
            } else {
                break;
            }
        }
        // Reached on the trailer, an unknown block or the end of data; encode catches it and
        // reports an error.
        throw new IllegalArgumentException("no image in the frame GIF");
    }

    /** The position after the sub-blocks that start at pos and their terminator. */
    private static int skipSubBlocks(byte[] gif, int pos) {
        while (gif[pos] != 0) {
            pos += (gif[pos] & 0xff) + 1;
        }
        return pos + 1;
    }

    public synchronized void release() {
        state = GifState.IDLE;
        frames.clear();
        if (compress != null) {
            compress.release();
            compress = null;
        }
    }
}
