package com.syronix.android.moji.image;

import android.graphics.Bitmap;

public class Constants {

    /** Format of the photos the camera saves. */
    public static final Bitmap.CompressFormat IMAGE_FORMAT = Bitmap.CompressFormat.JPEG;
}
