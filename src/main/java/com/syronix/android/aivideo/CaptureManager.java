/*
 * Holds process-wide capture state through a lazily created singleton: the current captured
 * bitmap, a handler that receives status updates, and the mode and source enums. setBitmap and
 * release recycle the held bitmap, so a caller must not draw a bitmap after replacing it or after
 * release.
 */
package com.syronix.android.aivideo;

import android.graphics.Bitmap;
import android.os.Handler;

public class CaptureManager {
    private Bitmap bitmap;
    private Handler handler;
    private Mode mode = Mode.PREVIEW;
    private Source source = Source.PREVIEW;

    public static CaptureManager getInstance() {
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private static CaptureManager instance = new CaptureManager();
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Posts message code 500 with the status in arg1. When no handler is set, the status is
     * dropped.
     */
    public void sendStatus(int status) {
        if (handler != null) {
            handler.obtainMessage(500, status, 0).sendToTarget();
        }
    }

    /**
     * Recycles the previous bitmap before storing the new one; null is accepted and clears it.
     */
    public void setBitmap(Bitmap bitmap) {
        if (this.bitmap != null && !this.bitmap.isRecycled()) {
            this.bitmap.recycle();
        }
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Recycles the bitmap and drops the handler, so later sendStatus calls do nothing until
     * setHandler is called again.
     */
    public void release() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
        handler = null;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setSource(Source source) {
        this.source = source;
    }

    public Mode getMode() {
        return mode;
    }

    public Source getSource() {
        return source;
    }

    /**
     * 用于区分当前是从预览模式进入还是从gallery模式进入
     */
    public static enum Mode {
        PREVIEW,
        GALLERY
    }

    /**
     * 用于区分拍照图片的来源是"实时镜头"\"本地图片"还是"服务端返回"
     */
    public static enum Source {
        PREVIEW,
        LOCAL,
        ONLINE
    }

}
