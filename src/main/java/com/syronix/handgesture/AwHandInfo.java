/*
 * Result record for one detected hand: an id, a gesture label from the table below and a bounding
 * Rect.
 */
package com.syronix.handgesture;

import android.graphics.Rect;

public class AwHandInfo {
    public int id; // result id
    public int label; // gesture result
    public Rect handRect; // hand rect
    // label table
    public static final int CLAP_CLOSE = 0;
    public static final int FINGER_START = 1;
    public static final int FINGER_POINT = 2;
    public static final int FIRST = 3;
    public static final int GOOD = 4;
    public static final int HEART_DOUBLE = 5;
    public static final int HEART_SINGLE = 6;
    public static final int HOLD = 7;
    public static final int OTHERS = 8;
    public static final int OK = 9;
    public static final int PISTOL = 10;
    public static final int PALM = 11;
    public static final int ROCK = 12;
    public static final int VOW = 13;
    public static final int YEAH = 14;

    public AwHandInfo() {
        this.id = 0;
        // -1 lies outside the 0 to 14 label table, so it means no gesture has been assigned yet.
        this.label = -1;
        this.handRect = new Rect();
    }

    public void setHandRect(int left, int top, int width, int height) {
        // handRect is public and can be set to null from outside, so it is recreated here before
        // use.
        if (handRect == null) {
            handRect = new Rect();
        }

        // Converts width and height into Rect's right and bottom edges. For example, left 10, top
        // 20, width 30, height 40 gives the Rect (10, 20, 40, 60).
        handRect.set(left, top, left + width, top + height);
    }

    public Rect getHandRect() {
        return handRect;
    }
}
