package com.syronix.android.moji.faceu;

/**
 * The shape a TexturedSprite draws its texture on. A rectangle is the unit square of the
 * texture program, turned and scaled about its centre.
 */
public class DrawShape {
    public enum Primitive {RECTANGLE}

    /**
     * The pivot: draw moves the unit square by minus this before scaling, so scaling and turns
     * happen about the square's middle.
     */
    final float centerX;
    final float centerY;

    public DrawShape(Primitive primitive) {
        centerX = 0.5f;
        centerY = 0.5f;
    }
}
