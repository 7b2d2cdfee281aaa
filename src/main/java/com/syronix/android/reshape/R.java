package com.syronix.android.reshape;

public final class R {

    public static final class drawable {
        public static final int logo_cam_aiwork = 2131165511;
    }
}
