package com.syronix.android.util;

import android.graphics.PointF;
import android.graphics.Rect;

import com.syronix.android.faceswap.FaceSwapper;

/**
 * One face found by the face detector: its box, its landmarks (x, y interleaved) and attributes.
 */
public class FaceInfo {

    public Rect faceRect;

    /** Landmarks as x0, y0, x1, y1, ... */
    public float[] points;

    /**
     * This field is kept apart from points; getPointsArray counts from points.length instead.
     */
    public int pointsNum;

    /** 1 for female. */
    public int gender;

    /** 1 when smiling. */
    public int smile;

    /** Above 0 when the mouth is open. */
    public int mouthOpen;

    public FaceInfo() {
    }

    /** The box; a face known by its landmarks alone (a face template) gets theirs. */
    public Rect getFaceRect() {
        if (faceRect == null && points != null) {
            // The box is computed again on every call and is not stored in faceRect.
            return FaceSwapper.getInstance().computeBoundingRect(points);
        }
        return faceRect;
    }

    public int getMouthOpen() {
        return mouthOpen;
    }

    /** The landmarks as points. */
    public PointF[] getPointsArray() {
        // Null points gives an empty array; an odd trailing value is dropped, e.g. 7 floats give 3
        // points.
        int count = points == null ? 0 : points.length / 2;
        PointF[] array = new PointF[count];
        for (int i = 0; i < count; i++) {
            array[i] = new PointF(points[2 * i], points[2 * i + 1]);
        }
        return array;
    }
}
