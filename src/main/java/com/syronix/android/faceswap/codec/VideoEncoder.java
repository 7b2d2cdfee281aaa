package com.syronix.android.faceswap.codec;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

/**
 * The raw colour format of the H.264 encoder, and the conversions between the app's NV21 frames
 * and the codecs' YUV 4:2:0 layouts (semi-planar U,V or planar Y,U,V).
 */
public class VideoEncoder {
    static final String MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    /**
     * Shared by every FrameQueue; stays semi-planar until selectColorFormat runs.
     */
    private static int colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;

    /**
     * Picks the encoder input format: wanted when an AVC encoder takes it, else the first 4:2:0
     * planar or semi-planar format one takes. Returns the format kept for FrameQueue.
     */
    public static int selectColorFormat(int wanted) {
        int fallback = -1;
        MediaCodecInfo[] infos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
        for (MediaCodecInfo info : infos) {
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (!type.equalsIgnoreCase(MIME)) {
                    continue;
                }
                for (int format : info.getCapabilitiesForType(type).colorFormats) {
                    if (format == wanted) {
                        colorFormat = wanted;
                        return colorFormat;
                    }
                    // Only the first 4:2:0 format of any AVC encoder is kept as the fallback.
                    if (fallback == -1 && isYuv420(format)) {
                        fallback = format;
                    }
                }
            }
        }
        // When no AVC encoder lists a 4:2:0 format, wanted is kept anyway.
        colorFormat = fallback != -1 ? fallback : wanted;
        return colorFormat;
    }

    static int getColorFormat() {
        return colorFormat;
    }

    static boolean isYuv420(int format) {
        return format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
                || format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
    }

    /** Writes a width x height NV21 frame into out in the given codec format. */
    static void fromNv21(byte[] nv21, byte[] out, int width, int height, int format) {
        // out must hold width * height * 3 / 2 bytes; 4 x 2 gives 8 luma bytes and 2 each of U and
        // V, 12 in all.
        int ySize = width * height;
        int quarter = ySize / 4;
        System.arraycopy(nv21, 0, out, 0, ySize);
        // Any format other than planar is written as semi-planar.
        boolean planar = format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        for (int i = 0; i < quarter; i++) {
            // NV21 interleaves V before U; both codec layouts put U first.
            byte v = nv21[ySize + 2 * i];
            byte u = nv21[ySize + 2 * i + 1];
            if (planar) {
                out[ySize + i] = u;
                out[ySize + quarter + i] = v;
            } else {
                out[ySize + 2 * i] = u;
                out[ySize + 2 * i + 1] = v;
            }
        }
    }

    /**
     * A width x height NV21 frame from decoder output in the given format, whose rows are stride
     * bytes apart and whose chroma starts after sliceHeight rows.
     */
    static byte[] toNv21(byte[] src, int width, int height, int stride, int sliceHeight, int format) {
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int row = 0; row < height; row++) {
            // Copies width bytes of each row and skips the stride padding.
            System.arraycopy(src, row * stride, nv21, row * width, width);
        }
        // Chroma starts after sliceHeight padded rows: stride 1088 and slice height 1088 put it at
        // 1,183,744.
        int chroma = stride * sliceHeight;
        boolean planar = format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        int out = width * height;
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                byte u;
                byte v;
                if (planar) {
                    // Planar U and V rows are stride / 2 apart; V starts a quarter of the luma
                    // area after U.
                    u = src[chroma + row * stride / 2 + col];
                    v = src[chroma + chroma / 4 + row * stride / 2 + col];
                } else {
                    u = src[chroma + row * stride + 2 * col];
                    v = src[chroma + row * stride + 2 * col + 1];
                }
                nv21[out++] = v;
                nv21[out++] = u;
            }
        }
        return nv21;
    }
}
