package com.syronix.android.moji.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaFileUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void newPathsAreFreshFilesInTheCameraFolder() {
        String photo = MediaFileUtils.newImagePath();
        String video = MediaFileUtils.newVideoPath();
        assertTrue(photo.startsWith(AppConfig.cameraDir) && photo.endsWith(".jpg"));
        assertTrue(video.startsWith(AppConfig.cameraDir) && video.endsWith(".mp4"));
        assertTrue(new File(photo).getParentFile().isDirectory());
        assertTrue(new File(photo).mkdir());
        assertNotEquals(photo, MediaFileUtils.newImagePath());
    }

    @Test
    public void savedFilesAreRegisteredWithTheMediaStore() throws Exception {
        // the GIF check page's save: chunks written in order, then registered with its size
        String path = MediaFileUtils.newGifPath();
        Uri fileUri = MediaFileUtils.writeGif(new ArrayList<>(Arrays.asList(new byte[]{'G', 'I'}, new byte[]{'F'})), path);
        File gif = new File(path);
        assertEquals(Uri.fromFile(gif), fileUri);
        assertArrayEquals(new byte[]{'G', 'I', 'F'}, Files.readAllBytes(gif.toPath()));
        assertNotNull(FileScanner.scanFile(context, gif, 240, 320));
        ContentValues values = lastInsert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        assertEquals(gif.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("image/gif", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals(320, (int) values.getAsInteger(MediaStore.MediaColumns.HEIGHT));

        assertNotNull(FileScanner.scanFile(context, gif, 90));
        assertEquals(90, (int) lastInsert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                .getAsInteger(MediaStore.Images.ImageColumns.ORIENTATION));
        assertNotNull(FileScanner.scanFile(context, gif, 1500L, 240, 320));
        assertEquals(1500L, (long) lastInsert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
                .getAsLong(MediaStore.Video.VideoColumns.DURATION));
    }

    private ContentValues lastInsert(Uri table) {
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(context.getContentResolver()).getInsertStatements();
        ShadowContentResolver.InsertStatement insert = inserts.get(inserts.size() - 1);
        assertEquals(table, insert.getUri());
        return insert.getContentValues();
    }
}
