package com.syronix.android.moji.image;

/**
 * Build-wide switches of this app variant.
 */
public class DeviceUtils {

    /** True for this variant: FaceApi uses the primary server and key, the sticker panel shows the
     * app's own server tabs only, and the faceu catalogue SDK is not used. */
    public static boolean enabled = true;

    /** Platform of the build; 3 keeps GIF text unrotated. */
    public static int platformType = 0;
}
