/*
 * Wraps the native hand-gesture library for camera preview frames. start loads the model from the
 * hand-gesture dir once, detect runs it on a frame and maps each hand rectangle into preview
 * coordinates, and stop frees the native state. start, stop and detect are synchronized, so no
 * frame is processed while the model loads or is destroyed. detect returns null until a start has
 * succeeded. rotation stays 0 until setRotation stores the camera-adjusted angle.
 */
package com.syronix.android.moji.gesture;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Log;

import com.syronix.android.faceswap.support.ModelCopier;
import com.syronix.android.moji.camera.CameraManager;
import com.syronix.handgesture.AwHandGestureApi;
import com.syronix.handgesture.AwHandInfo;

public class HandGestureDetector {
    private boolean initialized;
    /**
     * Frame size given to start; detect passes it for every frame and uses it to map the
     * rectangles.
     */
    private int width;
    private int height;
    private int rotation;

    public synchronized void start(Context context, int width, int height) {
        if (initialized) {
            return;
        }
        // The size is stored only when start proceeds; calling start again while initialized keeps
        // the earlier size.
        this.height = height;
        this.width = width;
        int ret = AwHandGestureApi.init(ModelCopier.getHandGestureDir(context) + "/hg88.bin");
        Log.d("gesture", "gesture ret : " + ret);
        // Only a loaded model (0) marks the detector started; a failed load is tried again on the
        // next start.
        initialized = ret == 0;
    }

    public synchronized void stop() {
        if (!initialized) {
            return;
        }

        // The flag is cleared before destroy, so a later start loads the model again.
        initialized = false;
        AwHandGestureApi.destroy();
    }

    public void setRotation(int rotation) {
        this.rotation = CameraManager.getCameraOrientation(CameraManager.getInstance().getCameraId(), rotation);
    }

    public synchronized AwHandInfo[] detect(byte[] data) {
        if (!initialized) {
            return null;
        }
        AwHandInfo[] hands = AwHandGestureApi.detect(data, width, height, 4, rotation, 1, 2, 0.4f);
        // A null result passes through unchanged. Otherwise each hand's rect is rewritten in
        // place, using the front-camera tables whenever the back camera is not active.
        if (hands != null) {
            for (AwHandInfo hand : hands) {
                rotateRect(hand.handRect, width, height, rotation,
                        !CameraManager.getInstance().isBackCamera());
            }
        }
        return hands;
    }

    // Maps a rectangle from detector coordinates to preview coordinates for the given rotation.
    private void rotateRect(Rect src, int w, int h, int angle, boolean flip) {
        // Every corner starts at 0, so an angle the switches do not list gives an empty rect at
        // the origin.
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        // Front camera: the mapping depends on whether the front sensor reports 90 degrees, and
        // any other orientation uses the second table. Example: with orientation 90, angle 90, h
        // 720 and src.left 100, left becomes 620 while top keeps src.top.
        if (flip) {
            Camera.CameraInfo info =
                    new Camera.CameraInfo();
            Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, info);
            if (90 == info.orientation) {
                switch (angle % 360) {
                    case 0:
                        left = src.top;
                        top = src.left;
                        right = src.bottom;
                        bottom = src.right;
                        break;
                    case 90:
                        left = h - src.left;
                        top = src.top;
                        right = h - src.right;
                        bottom = src.bottom;
                        break;
                    case 180:
                        left = h - src.top;
                        top = w - src.left;
                        right = h - src.bottom;
                        bottom = w - src.right;
                        break;
                    case 270:
                        left = src.left;
                        top = w - src.top;
                        right = src.right;
                        bottom = w - src.bottom;
                        break;
                    default:
                        break;
                }
            } else {
                switch (angle % 360) {
                    case 0:
                        left = h - src.top;
                        top = w - src.left;
                        right = h - src.bottom;
                        bottom = w - src.right;
                        break;
                    case 90:
                        left = src.left;
                        top = w - src.top;
                        right = src.right;
                        bottom = w - src.bottom;
                        break;
                    case 180:
                        left = src.top;
                        top = src.left;
                        right = src.bottom;
                        bottom = src.right;
                        break;
                    case 270:
                        left = h - src.left;
                        top = src.top;
                        right = h - src.right;
                        bottom = src.bottom;
                        break;
                    default:
                        break;
                }
            }
        } else {
            // Back camera: angle is used without % 360, so only exactly 0, 90, 180 or 270 map.
            // Example: with angle 0, h 720 and src.top 50, left becomes 670 and top takes
            // src.left.
            switch (angle) {
                case 0:
                    left = h - src.top;
                    top = src.left;
                    right = h - src.bottom;
                    bottom = src.right;
                    break;
                case 90:
                    left = src.left;
                    top = src.top;
                    right = src.right;
                    bottom = src.bottom;
                    break;
                case 180:
                    left = src.top;
                    top = w - src.left;
                    right = src.bottom;
                    bottom = w - src.right;
                    break;
                case 270:
                    left = h - src.left;
                    top = w - src.top;
                    right = h - src.right;
                    bottom = w - src.bottom;
                    break;

                default:
                    break;
            }
        }
        // The result is written back into src, so the caller's AwHandInfo rect changes in place.
        src.left = left;
        src.top = top;
        src.right = right;
        src.bottom = bottom;
    }
}
