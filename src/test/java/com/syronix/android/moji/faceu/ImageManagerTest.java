/*
 * Writes sticker folders into a JUnit temporary folder and loads them through ImageManager. Each
 * folder holds a config JSON that names an image set and its frame count, plus PNG frames drawn
 * with java.awt. writePng makes every frame 3x2, so the width and height checks show whether a
 * frame was actually decoded. Each test releases the manager at its end.
 */
package com.syronix.android.moji.faceu;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImageManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A sticker folder (config + imageName/imageNameN.png) is loaded and its frames decoded at their size. */
    @Test
    public void decodesStickerFramesFromFolder() throws Exception {
        File sticker = tmp.newFolder("sticker");
        File frames = new File(sticker, "hat");
        frames.mkdirs();
        writePng(new File(frames, "hat0.png"), 0xffff0000);
        writePng(new File(frames, "hat1.png"), 0x8000ff00);
        try (FileWriter config = new FileWriter(new File(sticker, "config"))) {
            // mframeCount 2 matches the two files hat0.png and hat1.png, each named as imageName
            // followed by its index.
            config.write("{\"ID\":\"hat\",\"texture\":[{\"imageName\":\"hat\",\"mframeCount\":2}]}");
        }

        ImageManager manager = new ImageManager(RuntimeEnvironment.getApplication());
        // initWithGiftInfo returns 0 when the whole sticker loads.
        assertEquals(0, manager.initWithGiftInfo(sticker.getPath()));
        // Frames are looked up by their full file path under the sticker folder.
        ImageManager.ImageInfo frame = manager.getImage(new File(frames, "hat1.png").getPath());

        // 3 and 2 are the fixed size writePng draws. hat1's half-transparent green does not change
        // the decoded size.
        assertEquals(3, frame.width);
        assertEquals(2, frame.height);
        manager.release();
    }

    /** A sticker with a missing frame fails with -65556, and a complete sticker loaded next on the same manager still loads. */
    @Test
    public void aStickerWithAMissingFrameLeavesTheNextStickerLoadable() throws Exception {
        File broken = tmp.newFolder("broken");
        File good = tmp.newFolder("good");
        for (File sticker : new File[]{broken, good}) {
            File frames = new File(sticker, "hat");
            frames.mkdirs();
            writePng(new File(frames, "hat0.png"), 0xffff0000);
            writePng(new File(frames, "hat1.png"), 0x8000ff00);
            try (FileWriter config = new FileWriter(new File(sticker, "config"))) {
                // broken declares 3 frames, but only hat0.png and hat1.png exist, so hat2.png is
                // missing. good declares the 2 frames it has.
                config.write("{\"ID\":\"hat\",\"texture\":[{\"imageName\":\"hat\",\"mframeCount\":"
                        + (sticker == broken ? 3 : 2) + "}]}");
            }
        }

        ImageManager manager = new ImageManager(RuntimeEnvironment.getApplication());
        assertEquals(-65556, manager.initWithGiftInfo(broken.getPath()));
        // The failed load must leave nothing behind that would stop the next load on the same
        // manager from returning 0.
        assertEquals(0, manager.initWithGiftInfo(good.getPath()));
        // The frame from the good sticker decodes at writePng's width of 3.
        assertEquals(3, manager.getImage(new File(good, "hat/hat1.png").getPath()).width);
        manager.release();
    }

    /**
     * Fills all 6 pixels with one ARGB value. TYPE_INT_ARGB keeps the alpha, so 0x80 stays half
     * transparent in the PNG.
     */
    private static void writePng(File file, int argb) throws Exception {
        BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 2; y++) {
            for (int x = 0; x < 3; x++) {
                image.setRGB(x, y, argb);
            }
        }
        ImageIO.write(image, "png", file);
    }
}
