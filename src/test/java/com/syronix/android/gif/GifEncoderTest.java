package com.syronix.android.gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syronix.android.moji.image.MediaFileUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

@RunWith(RobolectricTestRunner.class)
public class GifEncoderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Frames queued while capturing become one looping GIF, a frame each, with the delay asked for. */
    @Test
    public void joinsFramesIntoOneAnimatedGif() throws Exception {
        final ArrayList<byte[]> result = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        GifEncoder encoder = new GifEncoder(new GifCallback() {
            public void onEncode(int progress) {
            }

            public void onEncodeOver(ArrayList<byte[]> buffers) {
                result.addAll(buffers);
                done.countDown();
            }

            public void onEncodeError() {
                done.countDown();
            }
        });
        encoder.init(4, 4, 5);
        encoder.setDelay(10);
        encoder.setState(GifEncoder.GifState.GETDATE);
        for (int y : new int[]{0, 255, 0}) {
            byte[] nv21 = new byte[4 * 4 * 3 / 2];
            Arrays.fill(nv21, 0, 16, (byte) y);
            Arrays.fill(nv21, 16, nv21.length, (byte) 128);
            encoder.encodeFrame(nv21);
        }
        encoder.setState(GifEncoder.GifState.WAITENCODE);
        assertTrue(done.await(10, TimeUnit.SECONDS));

        File gif = tmp.newFile("a.gif");
        MediaFileUtils.writeGif(result, gif.getPath());
        ImageInputStream in = ImageIO.createImageInputStream(gif);
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(in);
        assertEquals(3, reader.getNumImages(true));
        assertEquals(0xffffff, reader.read(1).getRGB(2, 2) & 0xffffff);
        assertEquals(0, reader.read(2).getRGB(2, 2) & 0xffffff);
        IIOMetadata frame = reader.getImageMetadata(2);
        Element control = (Element) ((Element) frame.getAsTree(frame.getNativeMetadataFormatName()))
                .getElementsByTagName("GraphicControlExtension").item(0);
        assertEquals("10", control.getAttribute("delayTime"));
        IIOMetadata stream = reader.getStreamMetadata();
        assertEquals(4, Integer.parseInt(((Element) ((Element) stream.getAsTree(stream.getNativeMetadataFormatName()))
                .getElementsByTagName("LogicalScreenDescriptor").item(0)).getAttribute("logicalScreenWidth")));
        in.close();
    }
}
