package com.syronix.android.moji.render;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;

import com.syronix.android.moji.camera.VideoRecorder;

import java.nio.ByteBuffer;

/**
 * The surface the video frames are drawn into: each frame is read back as RGBA and handed to the
 * recorder's callback as (pixels, width, height, row stride in bytes), the order in which the
 * recorder passes them on to its NV21 conversion.
 */
public class FrameReader implements ImageReader.OnImageAvailableListener {
    private final ImageReader reader;
    private final VideoRecorder.RecordCallback callback;

    public FrameReader(int width, int height, Activity activity, VideoRecorder.RecordCallback callback) {
        this.callback = callback;
        reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        reader.setOnImageAvailableListener(this, new Handler(activity.getMainLooper()));
    }

    public Surface getSurface() {
        return reader.getSurface();
    }

    @Override
    public void onImageAvailable(ImageReader imageReader) {
        Image image = imageReader.acquireLatestImage();
        if (image == null) {
            return;
        }
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        byte[] pixels = new byte[buffer.remaining()];
        buffer.get(pixels);
        int width = image.getWidth();
        int height = image.getHeight();
        int stride = plane.getRowStride();
        image.close();
        callback.onFrame(pixels, width, height, stride);
    }

    public void release() {
        reader.setOnImageAvailableListener(null, null);
        reader.close();
    }
}
