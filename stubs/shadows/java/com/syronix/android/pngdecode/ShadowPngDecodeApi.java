package com.syronix.android.pngdecode;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the PNG decoder (native library aw_jni_pngdecode) behind pngDecodeApi, as a
 * Robolectric shadow. It decodes for real with javax.imageio: init opens the file and gives a
 * handle (0 when it is no readable image), decode writes the pixels as RGBA rows into the buffer.
 */
@Implements(value = pngDecodeApi.class, isInAndroidSdk = false)
public class ShadowPngDecodeApi {
    private static final Map<Long, BufferedImage> images = new HashMap<>();
    private static long nextHandle = 1;

    @Implementation
    protected long init(String path) {
        BufferedImage image;
        try {
            image = ImageIO.read(new File(path));
        } catch (IOException e) {
            return 0L;
        }
        if (image == null) {
            return 0L;
        }
        synchronized (images) {
            long handle = nextHandle++;
            images.put(handle, image);
            return handle;
        }
    }

    @Implementation
    protected int width(long handle) {
        return image(handle).getWidth();
    }

    @Implementation
    protected int height(long handle) {
        return image(handle).getHeight();
    }

    /** Callers pass (handle, buffer, its size in bytes, 0); returns 0, or -1 when it is too small. */
    @Implementation
    protected int decode(long handle, ByteBuffer buffer, int size, int flags) {
        BufferedImage image = image(handle);
        int w = image.getWidth();
        int h = image.getHeight();
        if (size < w * h * 4) {
            return -1;
        }
        int p = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = image.getRGB(x, y);
                buffer.put(p++, (byte) (c >> 16));
                buffer.put(p++, (byte) (c >> 8));
                buffer.put(p++, (byte) c);
                buffer.put(p++, (byte) (c >>> 24));
            }
        }
        return 0;
    }

    @Implementation
    protected int release(long handle) {
        synchronized (images) {
            images.remove(handle);
        }
        return 0;
    }

    private static BufferedImage image(long handle) {
        synchronized (images) {
            return images.get(handle);
        }
    }
}
