/*
 * Shared helpers: dp-to-pixel conversion, float byte size for strides, and an immutable
 * three-float position.
 */
package com.syronix.android.moji.faceu.particle;

import android.content.Context;

public class ParticleUtils {

    public static float dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adds 0.5 but keeps the float, so 40 dp at density 3 gives 120.5.
        return dp * scale + 0.5f;
    }

    public static int BYTES_PER_FLOAT = 4;

    public static class Vector3 {
        public final float positionX, positionY, positionZ;

        public Vector3(float positionX, float positionY, float positionZ) {
            this.positionX = positionX;
            this.positionY = positionY;
            this.positionZ = positionZ;
        }
    }
}
