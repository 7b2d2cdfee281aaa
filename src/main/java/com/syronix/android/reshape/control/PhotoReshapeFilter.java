/*
 * Builds a ReshapeFilter with highp fragment precision and records the last constructing context
 * in a static field.
 */
package com.syronix.android.reshape.control;

import android.content.Context;

import com.syronix.android.reshape.util.ReshapeLog;

public class PhotoReshapeFilter extends ReshapeFilter {
    private static Context appContext;
    private static boolean initialized;

    public PhotoReshapeFilter(Context context) {
        this(context, null, null);
    }

    public PhotoReshapeFilter(Context context, String vertexShader, String fragmentShader) {
        // The shader arguments are not used; both shaders always come from ReshapeFilter's
        // builders.
        super(context, ReshapeFilter.createVertexShader(), ReshapeFilter.createFragmentShader("highp"));
        ReshapeLog.logWithTag("kkj", " ReshapePhotoFilter ");
        PhotoReshapeFilter.appContext = context;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
