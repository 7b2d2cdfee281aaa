package com.syronix.android.moji.render;

import android.content.Context;
import android.os.ConditionVariable;
import android.os.Handler;

/**
 * A GL preview view that hands its rendered frames to the video recorder: once the mask is on,
 * each frame goes to the video handler as message 17 (width, height, texture id).
 */
public interface SurfaceHost {
    Context getContext();

    int getWidth();

    int getHeight();

    /** Runs r on the view's GL thread. */
    void queueEvent(Runnable r);

    /** Starts handing each rendered frame to the video handler. */
    void enableMask();

    /** Stops handing frames on and frees the frame copy. */
    void clearMask();

    boolean isRecording();

    boolean isBeautyReady();

    void setVideoHandler(Handler handler);

    void setVideoSurfaceRecording(boolean recording);

    void setConditionVariable(ConditionVariable condition);
}
