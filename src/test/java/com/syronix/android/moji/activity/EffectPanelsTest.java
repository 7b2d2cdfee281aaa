/*
 * Drives the camera screen through its effect panels with the CameraStart helpers and checks what
 * the panels show and store. The first test opens the sticker panel and checks its tabs and the
 * empty Mine page. It then picks an own photo from the background panel, waits for the background
 * selection and clears it with the X tab. The second test checks, for background, real-time swap
 * and sticker items alike, that deleting one item removes only its own folder. Each test assigns
 * the screen field, and the teardown runs on it afterwards.
 */
package com.syronix.android.moji.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syronix.android.faceswap.support.ModelCopier;
import com.syronix.android.moji.R;
import com.syronix.android.moji.backgroundSwap.BackgroundSwapManager;
import com.syronix.android.moji.faceu.FaceuRender;
import com.syronix.android.moji.faceu.FaceuStickerManager;
import com.syronix.android.moji.faceu.model.SlideTabView;
import com.syronix.android.moji.image.AppConfig;
import com.syronix.android.moji.model.EmptyView;
import com.syronix.android.moji.realtime.RealTimeCache;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.function.Consumer;

/** Sticker, real-time swap and background panels, run from the start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EffectPanelsTest {
    /**
     * Set by each test so that the teardown can close the activity it launched.
     */
    private ActivityController<PhotoCameraActivity> screen;

    @After
    public void leave() {
        // Runs the controller down through pause, stop and destroy in the lifecycle order Android
        // expects.
        screen.pause().stop().destroy();
    }

    @Test
    public void tabsShowMineIsEmptyAndOwnPhotoIsTheBackgroundUntilX() throws Exception {
        // A sticker installed on disk: the folder scan finds it, but the Mine list is kept in the
        // encrypted cache, whose key is hidden.
        assertTrue(new File(ModelCopier.getFaceEffDir(RuntimeEnvironment.getApplication()), "star_7_1").mkdirs());
        screen = CameraStart.launch();
        PhotoCameraActivity camera = screen.get();
        View window = camera.getWindow().getDecorView();

        camera.findViewById(R.id.bottom_faceu).performClick();
        CameraStart.settle(camera);
        // Finds the tab strip by layout position: the second child of the parent of the X tab.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) CameraStart.shown(window, R.id.tab_blank).getParent()).getChildAt(1);
        assertTrue(tabs instanceof SlideTabView);
        // Each tab is a group whose first child is its label, so the first tab's label is read
        // here.
        View mine = ((ViewGroup) tabs.getChildAt(0)).getChildAt(0);
        assertEquals("Mine", ((TextView) mine).getText().toString());
        assertEquals("Hot", ((TextView) ((ViewGroup) tabs.getChildAt(1)).getChildAt(0)).getText().toString());
        mine.performClick();
        CameraStart.settle(camera);
        ViewPager pages = (ViewPager) CameraStart.shown(window, R.id.viewPager);
        // The Mine tab is page 0 of the pager.
        assertEquals(0, pages.getCurrentItem());
        // The Mine list is empty even though a sticker folder exists on disk, so its page shows
        // the empty view.
        assertTrue(CameraStart.find(pages, EmptyView.class).isShown());
        // Cancelling delete mode with nothing installed leaves the empty page as it is.
        CameraStart.shown(window, R.id.delete_cancel).performClick();
        assertTrue(CameraStart.find(pages, EmptyView.class).isShown());
        camera.onBackPressed();
        CameraStart.settle(camera);

        // The background panel's "My photo" cell opens the face gallery for request 111.
        camera.findViewById(R.id.bottom_finish).performClick();
        CameraStart.settle(camera);
        CameraStart.shown(window, R.id.grid_image).performClick();
        // Peeking leaves the started activity in the shadow's queue.
        ShadowActivity.IntentForResult pick = shadowOf(camera).peekNextStartedActivityForResult();
        assertEquals(111, pick.requestCode);
        assertEquals(FaceGalleryActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals(FaceuRender.RenderMode.BACKGGROUND_SWAP.getValue(), pick.intent.getIntExtra("renderType", -1));
        // The picked photo's result data points at own.jpg in the camera folder.
        Activity gallery = CameraStart.pickOwnPhoto(camera);
        assertEquals(new File(AppConfig.cameraDir, "own.jpg").getPath(), shadowOf(gallery).getResultIntent().getData().getPath());
        // The selection is set after work off the main thread, so this polls up to 300 times,
        // about 3 s, idling the main looper each time to run what that work posts back.
        for (int i = 0; i < 300 && !BackgroundSwapManager.getInstance().hasSelectedItem(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(BackgroundSwapManager.getInstance().hasSelectedItem());
        CameraStart.settle(camera);
        // The X tab clears the background.
        CameraStart.shown(window, R.id.tab_blank).performClick();
        // Checked straight after the click, so clearing the background takes effect at once.
        assertFalse(BackgroundSwapManager.getInstance().hasSelectedItem());
    }

    /** A download of id 1 in each effect panel replaces folder 1_5 and leaves folder 12_3 of another item. */
    @Test
    public void aDownloadOfId1LeavesFolder12AloneInEachPanel() throws Exception {
        screen = CameraStart.launch();
        // The activity itself serves as the Context for the item folders and managers.
        Context app = screen.get();
        BackgroundSwapManager backgrounds = BackgroundSwapManager.getInstance();
        // Each panel gets its own folder, registration call and delete call; the same checks then
        // run on all three.
        replaceId1(ModelCopier.getBgSwapDir(app), backgrounds::addId,
                () -> backgrounds.deleteItem(app, BackgroundSwapManager.createItem(app, "1_5")));
        assertTrue(backgrounds.containsId("12_3"));
        assertFalse(backgrounds.containsId("1_5"));
        RealTimeCache swaps = RealTimeCache.getInstance();
        replaceId1(ModelCopier.getRealtimeDir(app), swaps::addCachedId,
                () -> swaps.deleteItem(app, RealTimeCache.createLocalItem(app, "1_5")));
        assertTrue(swaps.isAvailable("12_3"));
        assertFalse(swaps.isAvailable("1_5"));
        FaceuStickerManager stickers = FaceuStickerManager.getInstance();
        replaceId1(ModelCopier.getFaceEffDir(app), stickers::addInstalled,
                () -> stickers.deleteItem(app, FaceuStickerManager.createItem(app, "1_5")));
        assertTrue(stickers.isInstalled("12_3"));
        assertFalse(stickers.isInstalled("1_5"));
    }

    /**
     * Creates and registers the folders 12_3 and 1_5 in dir, deletes the item 1_5, then checks
     * that 12_3 is still a folder and 1_5 is gone. The name 12_3 begins with the same character as
     * 1_5, so a delete that matched on that leading text alone would remove both. mkdirs returns
     * false for a folder that already exists, so dir must not hold either name beforehand.
     */
    private static void replaceId1(String dir, Consumer<String> install, Runnable delete) {
        for (String name : new String[] {"12_3", "1_5"}) {
            assertTrue(new File(dir, name).mkdirs());
            install.accept(name);
        }
        delete.run();
        assertTrue("folder 12_3 of " + dir + " is gone", new File(dir, "12_3").isDirectory());
        assertFalse(new File(dir, "1_5").exists());
    }
}
