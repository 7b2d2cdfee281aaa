/*
 * Builds a device identifier as the MD5 hex of a fixed prefix, the ANDROID_ID setting and the
 * serial property, and caches it in a static field. getDeviceId simply delegates to
 * computeDeviceId. getDeviceIdOrDefault is separate and only ever yields a constant string. md5
 * and getUtf8Bytes are general helpers used by that computation.
 */
package com.bralefen.utils;

import android.provider.Settings;
import android.text.TextUtils;

import com.syronix.android.moji.AppImpl;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DeviceIdUtils {
    /**
     * Read only by getDeviceIdOrDefault, which fills it with a constant the first time it is
     * empty.
     */
    private static String mDeviceIDStr;

    /**
     * Null until the first successful computation, then reused by every later call.
     */
    private static String cachedDeviceId;

    public static String getDeviceId() {
        return computeDeviceId();
    }

    public static String getDeviceIdOrDefault() {
        if (TextUtils.isEmpty(mDeviceIDStr)) {
            mDeviceIDStr = "android_phone_deviceId";
        }

        return mDeviceIDStr;
    }

    public static String computeDeviceId() {
        if (null != cachedDeviceId) {
            return cachedDeviceId;
        }

        // Only a success is cached; when an exception occurs this returns "" without storing it,
        // so the next call tries again.
        try {
            // String concatenation turns a null setting or serial into the text "null" rather than
            // failing.
            cachedDeviceId = md5("android_phone_deviceId" + Settings.System.getString(AppImpl.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID) + getSerialNumber());
            return cachedDeviceId;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Reads the "ro.serialno" system property through reflection on the SystemProperties class,
     * returning null if any reflective step throws.
     */
    private static String getSerialNumber() {
        String serial = null;
        try {
            Class classType = Class.forName("android.os.SystemProperties");
            Method get = classType.getMethod("get", String.class);
            serial = (String) get.invoke(classType, "ro.serialno");
        } catch (Exception ignored) {

        }
        return serial;
    }

    public static byte[] getUtf8Bytes(String string) {
        try {
            return string.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default charset.
            return string.getBytes();
        }
    }

    public static String md5(String string) {
        try {
            MessageDigest hash = MessageDigest.getInstance("MD5");
            hash.update(getUtf8Bytes(string));
            byte[] result = hash.digest();
            StringBuffer sb = new StringBuffer(64);
            for (int i = 0; i < result.length; i++) {
                // Masks to 0–255 because Java bytes are signed; for example, byte -1 becomes 255,
                // which is "ff".
                int resultValue = result[i] & 0xff;
                // Pads single hex digits so each byte gives two characters: 10 gives "0a". A
                // 16-byte digest therefore yields 32 characters.
                if (resultValue < 16) {
                    sb.append("0");
                }
                sb.append(Integer.toHexString(resultValue));
            }
            return sb.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when MD5 is unavailable.
        return "";
    }

    public static String getPlatformCode() {
        return "7";
    }
}
