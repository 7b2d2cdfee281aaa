/*
 * Converts decoded YUV frames to ARGB bitmaps with the RenderScript YUV-to-RGB intrinsic. Both
 * methods share one input and one output allocation. These are created on the first call from that
 * call's buffer length or frame size and reused afterwards. So every later call must pass frames
 * of the same size and use the same method. Each call copies the data in, runs the intrinsic into
 * the output allocation and copies the result into a new bitmap.
 */
package com.syronix.android.videoedit.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.util.Log;

/**
 * General helper class to convert YUV buffer to Bitmap.
 */
class YuvToBitmapConverter {
    /**
     * One RenderScript context and one intrinsic per converter, created in the constructor and
     * kept for every conversion.
     */
    private RenderScript renderScript;
    private ScriptIntrinsicYuvToRGB yuvToRgbScript;
    private Allocation inputAllocation;
    private Allocation outputAllocation;

    YuvToBitmapConverter(Context context) {
        renderScript = RenderScript.create(context);

        yuvToRgbScript = ScriptIntrinsicYuvToRGB.create(renderScript,
                Element.U8_4(renderScript));
    }

    Bitmap nv21ToBitmap(byte[] imageData, int width, int height) {
        // The input is a flat byte allocation sized to the first buffer (a 4×2 NV21 frame is 12
        // bytes); the output holds width × height RGBA pixels.
        if (inputAllocation == null) {
            Log.i("YUVToBitmap", "len = " + imageData.length);
            Type.Builder YUVTypeBuilder = new Type.Builder(renderScript, Element.U8(renderScript));
            YUVTypeBuilder.setX(imageData.length);
            inputAllocation = Allocation.createTyped(renderScript, YUVTypeBuilder.create(),
                    Allocation.USAGE_SCRIPT);

            Type.Builder rgbaTypeBuilder = new Type.Builder(renderScript, Element.RGBA_8888(renderScript)).setX(width).setY(height);
            outputAllocation = Allocation.createTyped(renderScript, rgbaTypeBuilder.create(), Allocation.USAGE_SCRIPT);
        }

        // Relies on imageData having the length that was used when the allocation was created.
        inputAllocation.copyFrom(imageData);

        yuvToRgbScript.setInput(inputAllocation);
        yuvToRgbScript.forEach(outputAllocation);

        // Each call makes a new bitmap, so the caller owns the one returned.
        Bitmap bmpout = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        outputAllocation.copyTo(bmpout);

        return bmpout;
    }

    Bitmap yv12ToBitmap(byte[] data, int width, int height) {
        if (inputAllocation == null) {
            Type.Builder YUVTypeBuilder = new Type.Builder(renderScript, Element.YUV(renderScript));
            // Here the input is a YUV-typed allocation in YV12 layout, sized by frame dimensions
            // rather than by buffer length.
            YUVTypeBuilder.setX(width).setY(height).setYuvFormat(ImageFormat.YV12);
            inputAllocation = Allocation.createTyped(renderScript, YUVTypeBuilder.create(), Allocation.USAGE_SCRIPT);
            outputAllocation = Allocation.createTyped(renderScript, Type.createXY(renderScript, Element.RGBA_8888(renderScript), width, height));
        }

        inputAllocation.copyFrom(data);

        yuvToRgbScript.setInput(inputAllocation);
        yuvToRgbScript.forEach(outputAllocation);
        Bitmap bitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        outputAllocation.copyTo(bitmap);

        return bitmap;
    }
}
