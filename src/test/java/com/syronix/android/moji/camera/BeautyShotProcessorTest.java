/*
 * Exercises BeautyShotProcessor in two ways. processFrame is given a tiny NV21 buffer and a
 * callback, waited on with a latch because the result arrives on another thread. The constructor
 * is checked for reading stored beauty levels from PrefsManager into their own fields.
 */
package com.syronix.android.moji.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syronix.android.faceswap.support.PrefsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A still frame goes through the shot engine on its own thread and comes back to the callback. */
@RunWith(RobolectricTestRunner.class)
public class BeautyShotProcessorTest {

    @Test
    public void processedFrameReachesTheCallbackWithItsSizeAndRotation() throws Exception {
        // 12 bytes is exactly a 4x2 NV21 frame: 8 luma bytes plus 4 interleaved chroma bytes,
        // width * height * 3 / 2.
        final byte[] nv21 = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        // The slots hold width, height and jpegRotate in that order, as the callback reports them.
        final int[] got = new int[3];
        final CountDownLatch done = new CountDownLatch(1);
        new BeautyShotProcessor(RuntimeEnvironment.getApplication()).processFrame(nv21, 4, 2,
                new BeautyShotProcessor.FrameCallback() {
                    @Override
                    public void onFrameProcessed(byte[] frame, int width, int height, int jpegRotate) {
                        got[0] = width;
                        got[1] = height;
                        got[2] = jpegRotate;
                        done.countDown();
                    }
                }, 90);
        // await returns false after 5 seconds with no callback, and the test then fails.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The size passes through unchanged as 4x2, and the 90 passed as processFrame's last
        // argument comes back as jpegRotate.
        assertArrayEquals(new int[]{4, 2, 90}, got);
    }

    @Test
    public void aNewStartAppliesEachStoredLevelToItsOwnSlot() {
        PrefsManager prefs = PrefsManager.getInstance(RuntimeEnvironment.getApplication());
        prefs.putInt("beauty_level", 50, PrefsManager.PrefsType.SETTING);
        prefs.putInt("beauty_eye_level", 90, PrefsManager.PrefsType.SETTING);
        BeautyShotProcessor processor = new BeautyShotProcessor(RuntimeEnvironment.getApplication());
        // eyeLevel gets the 90 stored under beauty_eye_level rather than the 50 under
        // beauty_level, so each key lands in its own field.
        assertEquals(90, (int) ReflectionHelpers.getField(processor, "eyeLevel"));
    }
}
