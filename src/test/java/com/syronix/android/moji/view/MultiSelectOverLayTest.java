package com.syronix.android.moji.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;
import android.view.MotionEvent;

import com.syronix.android.moji.image.ScreenUtils;
import com.syronix.android.util.FaceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The face chooser's overlay: faces marked where the fitted photo shows them, a tap picks one. */
@RunWith(RobolectricTestRunner.class)
public class MultiSelectOverLayTest {
    private final List<Integer> picked = new ArrayList<>();

    @Test
    public void aTapInsideAFaceBoxPicksThatFaceForWideAndTallPhotos() {
        FaceInfo[] faces = {face(100, 100, 200, 200), face(400, 500, 500, 600)};
        // Taps are given as multiples of the screen width, the width the photo is fitted to.
        int w = ScreenUtils.getScreenWidth(RuntimeEnvironment.getApplication());
        // A 600x800 photo on a display twice as high as wide fills the width and is centred
        // vertically (w / 3): the faces' centres land at (w / 4, 7w / 12) and (3w / 4, 5w / 4).
        assertEquals(1, tap(faces, 2 * w, 600, 800, 0.75f * w, 1.25f * w));
        assertEquals(0, tap(faces, 2 * w, 600, 800, 0.25f * w, 0.58f * w));
        // (0.5w, 1.8w) lies below the photo, which ends at w/3 + 4w/3 = 5w/3, so no face is
        // picked.
        assertEquals(-1, tap(faces, 2 * w, 600, 800, 0.5f * w, 1.8f * w));
        // A 600x1000 photo on a square display fills the height and is centred horizontally
        // (w / 5): the second face's centre lands at (0.65w, 0.55w).
        assertEquals(1, tap(faces, w, 600, 1000, 0.65f * w, 0.55f * w));
    }

    private static FaceInfo face(int left, int top, int right, int bottom) {
        FaceInfo face = new FaceInfo();
        face.faceRect = new Rect(left, top, right, bottom);
        return face;
    }

    /**
     * height is the display height and w, h are the photo's size. Returns the first picked face's
     * index, or -1 when no face was picked.
     */
    private int tap(FaceInfo[] faces, int height, int w, int h, float x, float y) {
        // Cleared so that each call reports only its own tap.
        picked.clear();
        MultiSelectOverLay overlay = new MultiSelectOverLay(RuntimeEnvironment.getApplication());
        overlay.setListener(new MultiSelectOverLay.FaceSelectListener() {
            @Override
            public void onFaceSelected(boolean isModel, FaceInfo[] selected, int index) {
                picked.add(index);
            }
        });
        overlay.updateFaceRects(faces, height, w, h);
        // Down and up fall on the same point, which makes this a tap rather than a drag.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        return picked.isEmpty() ? -1 : picked.get(0);
    }
}
