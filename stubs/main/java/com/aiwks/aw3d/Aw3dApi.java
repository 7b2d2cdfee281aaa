package com.aiwks.aw3d;

/**
 * Stand-in for the 3D head-pose fitting SDK (a native library that is not here). Plain: every fit
 * gives a frontal head, so roll, yaw and pitch read 0 radians.
 */
public class Aw3dApi {

    public static int AW3DFitting(int width, int height, float[] points) {
        return 0;
    }

    public static float AW3DRoll() {
        return 0f;
    }

    public static float AW3DYaw() {
        return 0f;
    }

    public static float AW3DPitch() {
        return 0f;
    }
}
