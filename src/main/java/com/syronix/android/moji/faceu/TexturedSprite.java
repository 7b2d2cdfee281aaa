package com.syronix.android.moji.faceu;

import android.opengl.Matrix;

import com.syronix.render.gl.TextureProgram;

/**
 * A texture drawn on a shape at a position: scaled to setScale pixels, turned about its centre
 * (the first angle about the screen's z axis, the second about x, the third about y, in degrees)
 * and then moved by the offset from the position to its centre, which turns with it.
 */
public class TexturedSprite {
    private final DrawShape shape;
    private final float[] model = new float[16];
    private final float[] mvp = new float[16];
    private float scaleX = 1f;
    private float scaleY = 1f;
    private float positionX;
    private float positionY;
    private float offsetX;
    private float offsetY;
    private float rotationZ;
    private float rotationX;
    private float rotationY;
    private int textureId;

    public TexturedSprite(DrawShape shape) {
        this.shape = shape;
    }

    public void setScale(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public void setPosition(float x, float y) {
        positionX = x;
        positionY = y;
    }

    public void setOffset(float x, float y) {
        offsetX = x;
        offsetY = y;
    }

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    public void setRotation(float ro, float yaw, float roll) {
        rotationZ = ro;
        rotationX = yaw;
        rotationY = roll;
    }

    public void draw(TextureProgram program, float[] projection) {
        // android.opengl.Matrix multiplies each step on the right, so vertices meet these steps
        // last to first. The square is centred on the shape's centre, scaled, moved by the offset,
        // turned about y, then x, then z, and placed at the position. The offset comes before the
        // turns, so it turns with the sprite.
        Matrix.setIdentityM(model, 0);
        Matrix.translateM(model, 0, positionX, positionY, 0f);
        Matrix.rotateM(model, 0, rotationZ, 0f, 0f, 1f);
        Matrix.rotateM(model, 0, rotationX, 1f, 0f, 0f);
        Matrix.rotateM(model, 0, rotationY, 0f, 1f, 0f);
        Matrix.translateM(model, 0, offsetX, offsetY, 0f);
        Matrix.scaleM(model, 0, scaleX, scaleY, 1f);
        Matrix.translateM(model, 0, -shape.centerX, -shape.centerY, 0f);
        // Projection is on the left, so it acts after the whole model transform.
        Matrix.multiplyMM(mvp, 0, projection, 0, model, 0);
        program.draw(textureId, mvp, null, false, 1f);
    }
}
