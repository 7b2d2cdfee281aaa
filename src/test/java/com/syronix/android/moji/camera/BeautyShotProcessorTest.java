package com.syronix.android.moji.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A still frame goes through the shot engine on its own thread and comes back to the callback. */
@RunWith(RobolectricTestRunner.class)
public class BeautyShotProcessorTest {

    @Test
    public void processedFrameReachesTheCallbackWithItsSizeAndRotation() throws Exception {
        final byte[] nv21 = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        final int[] got = new int[3];
        final byte[][] data = new byte[1][];
        final CountDownLatch done = new CountDownLatch(1);
        new BeautyShotProcessor(RuntimeEnvironment.getApplication()).processFrame(nv21, 4, 2,
                new BeautyShotProcessor.FrameCallback() {
                    @Override
                    public void onFrameProcessed(byte[] frame, int width, int height, int jpegRotate) {
                        data[0] = frame;
                        got[0] = width;
                        got[1] = height;
                        got[2] = jpegRotate;
                        done.countDown();
                    }
                }, 90);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertArrayEquals(nv21, data[0]);
        assertArrayEquals(new int[]{4, 2, 90}, got);
    }
}
