package com.syronix.android.gif;

import java.util.ArrayList;

/**
 * What a GifEncoder reports: progress in percent while it encodes, then the chunks of the
 * animated GIF (written one after the other they make the file), or an error.
 */
public interface GifCallback {
    void onEncode(int progress);

    /**
     * An empty list when no frames were queued.
     */
    void onEncodeOver(ArrayList<byte[]> buffers);

    void onEncodeError();
}
