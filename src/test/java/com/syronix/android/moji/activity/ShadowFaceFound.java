package com.syronix.android.moji.activity;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.syronix.android.FaceDetectApi;
import com.syronix.android.util.FaceInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The phone's face SDK seeing one face, for the branches that a face opens (the SDK's stand-in
 * finds none): a face in the middle of the picture, its 95 landmarks on an ellipse half as wide
 * as the picture. Tests name it with their class's packages: shadows and instrumentedPackages.
 */
@Implements(value = FaceDetectApi.class, isInAndroidSdk = false)
public class ShadowFaceFound {

    /**
     * Whatever the bytes, every frame yields the one face, sized to the frame.
     */
    @Implementation
    protected static FaceInfo[] faceDetectYUV(byte[] nv21, int width, int height, int orientation) {
        return new FaceInfo[]{face(width, height)};
    }

    @Implementation
    protected static FaceInfo[] faceDetectBitmap(Bitmap bitmap, int sampleSize, int orientation) {
        return new FaceInfo[]{face(bitmap.getWidth(), bitmap.getHeight())};
    }

    static FaceInfo face(int width, int height) {
        FaceInfo face = new FaceInfo();
        // The 190 floats are the 95 landmarks as x, y pairs.
        face.points = new float[190];
        for (int i = 0; i < 95; i++) {
            double angle = 2 * Math.PI * i / 95;
            // Integer division: a 720-wide picture gives center 360 and radius 180, so x runs from
            // 180 to 540.
            face.points[2 * i] = (float) (width / 2 + width / 4 * Math.cos(angle));
            face.points[2 * i + 1] = (float) (height / 2 + height / 5 * Math.sin(angle));
        }
        face.pointsNum = 95;
        // The rect bounds the ellipse exactly; for 720x960 it is (180, 288, 540, 672).
        face.faceRect = new Rect(width / 4, height / 2 - height / 5, width * 3 / 4, height / 2 + height / 5);
        return face;
    }
}
