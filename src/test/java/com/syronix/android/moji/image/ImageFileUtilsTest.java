/*
 * Checks that ImageFileUtils decodes a PNG from a file URI and delivers the Bitmap to a
 * main-looper Handler as the message object. The test writes the file, makes the call, then polls
 * the looper until a message arrives.
 */
package com.syronix.android.moji.image;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The application sets Fresco up so that it decodes here, where no native library loads. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageFileUtilsTest {

    @Test
    public void decodesAPictureToTheHandler() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File png = new File(context.getCacheDir(), "picture.png");
        FileOutputStream out = new FileOutputStream(png);
        // An 8x6 blank bitmap is written as a PNG; PNG ignores the quality argument of 100.
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        final List<Object> received = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                received.add(msg.obj);
            }
        };
        ImageFileUtils.fetchBitmapToHandler(handler, 7, Uri.fromFile(png), 0, 0, context);
        // Waits up to 500 rounds of 10 ms, about 5 s. Each round idles the main looper, so a
        // message posted there from another thread gets handled here.
        for (int i = 0; i < 500 && received.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If nothing arrived in time, get(0) throws IndexOutOfBoundsException instead of failing
        // the assertion.
        Bitmap bitmap = (Bitmap) received.get(0);
        // Comparing "8x6" strings puts both dimensions in one failure message.
        assertEquals(8 + "x" + 6, bitmap.getWidth() + "x" + bitmap.getHeight());
    }
}
