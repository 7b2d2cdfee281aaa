package com.syronix.android.moji.image;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The installed version of this app.
 */
public class AppVersionUtils {

    /** The version name, or null when the package can't be read. */
    public static String getVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? null : info.versionName;
    }

    /** The version code, or 0 when the package can't be read. */
    public static long getVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        // Reads the int versionCode field and widens it to long.
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
