/*
 * Native setup and finalize do nothing. A compress call quantises each NV21 pixel to an index
 * (r*7+g)*6+b with r and b in 0..5 and g in 0..6, so white gives (35+6)*6+5 = 251, and the palette
 * maps 251 back to 255,255,255. The format, quality, row-size, size-limit and temp-buffer
 * arguments are not used either.
 */
package com.dalrira.android.gifcompress;

import com.syronix.yuvUtil.ShadowYuvEncodeJni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the GIF encoder library cximg behind GifCompress, as a Robolectric shadow. It
 * encodes for real: each compressToGif call writes one complete GIF89a stream of the NV21 frame
 * (header and 13-byte screen descriptor, a graphic control extension with delay 0, the image with
 * a 256-entry local colour table of a 6x7x6 colour cube, LZW data, trailer). The colour-count and
 * mode-size arguments are not used.
 */
@Implements(value = GifCompress.class, isInAndroidSdk = false)
public class ShadowGifCompress {

    @Implementation
    protected static void native_setup() {
    }

    @Implementation
    protected static void native_finalize() {
    }

    @Implementation
    protected static boolean nativeCompressToGif(byte[] nv21, int format, int width, int height, int quality,
                                                 int[] rowSizes, int maxSize, OutputStream stream, byte[] temp,
                                                 int outMaxModesize) {
        int[] argb = ShadowYuvEncodeJni.nv21ToArgb(nv21, width, height);
        byte[] indices = new byte[argb.length];
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            int r = ((c >> 16 & 0xff) * 5 + 127) / 255;
            int g = ((c >> 8 & 0xff) * 6 + 127) / 255;
            int b = ((c & 0xff) * 5 + 127) / 255;
            indices[i] = (byte) ((r * 7 + g) * 6 + b);
        }
        try {
            stream.write(new byte[]{'G', 'I', 'F', '8', '9', 'a'});
            writeShort(stream, width);
            writeShort(stream, height);
            stream.write(new byte[]{0, 0, 0});
            stream.write(new byte[]{0x21, (byte) 0xf9, 4, 0, 0, 0, 0, 0});
            stream.write(0x2c);
            writeShort(stream, 0);
            writeShort(stream, 0);
            writeShort(stream, width);
            writeShort(stream, height);
            stream.write(0x87);
            for (int i = 0; i < 256; i++) {
                int r = i < 252 ? i / 42 * 51 : 0;
                int g = i < 252 ? i / 6 % 7 * 255 / 6 : 0;
                int b = i < 252 ? i % 6 * 51 : 0;
                stream.write(new byte[]{(byte) r, (byte) g, (byte) b});
            }
            writeLzw(stream, indices);
            stream.write(0x3b);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void writeShort(OutputStream out, int value) throws IOException {
        out.write(value & 0xff);
        out.write(value >> 8 & 0xff);
    }

    /** GIF LZW with 8-bit pixels: codes from 9 to 12 bits, a clear code when the table is full. */
    private static void writeLzw(OutputStream out, byte[] indices) throws IOException {
        int clear = 256;
        int end = 257;
        out.write(8);
        SubBlocks bits = new SubBlocks(out);
        Map<Integer, Integer> table = new HashMap<>();
        int next = end + 1;
        int width = 9;
        bits.write(clear, width);
        int prefix = indices[0] & 0xff;
        for (int i = 1; i < indices.length; i++) {
            int k = indices[i] & 0xff;
            Integer code = table.get(prefix << 8 | k);
            if (code != null) {
                prefix = code;
                continue;
            }
            bits.write(prefix, width);
            if (next < 4096) {
                table.put(prefix << 8 | k, next++);
                if (next > 1 << width && width < 12) {
                    width++;
                }
            } else {
                bits.write(clear, width);
                table.clear();
                next = end + 1;
                width = 9;
            }
            prefix = k;
        }
        bits.write(prefix, width);
        bits.write(end, width);
        bits.flush();
        out.write(0);
    }

    /** Packs codes least significant bit first into data sub-blocks of up to 255 bytes. */
    private static class SubBlocks {
        private final OutputStream out;
        private final byte[] block = new byte[255];
        private int count;
        private int buffer;
        private int bitCount;

        SubBlocks(OutputStream out) {
            this.out = out;
        }

        void write(int code, int width) throws IOException {
            buffer |= code << bitCount;
            bitCount += width;
            while (bitCount >= 8) {
                put(buffer & 0xff);
                buffer >>>= 8;
                bitCount -= 8;
            }
        }

        private void put(int value) throws IOException {
            block[count++] = (byte) value;
            if (count == 255) {
                out.write(count);
                out.write(block, 0, count);
                count = 0;
            }
        }

        void flush() throws IOException {
            if (bitCount > 0) {
                put(buffer & 0xff);
                buffer = 0;
                bitCount = 0;
            }
            if (count > 0) {
                out.write(count);
                out.write(block, 0, count);
                count = 0;
            }
        }
    }
}
