/*
 * Wraps a native library's string encode/decode. The one-argument forms pass whatever key setKey
 * last stored, which is null until setKey is called.
 */
package com.bralefen.utils;

public class EsUtils {

    static {
        // The library loads when this class is first initialized; if it is missing, initialization
        // fails with UnsatisfiedLinkError.
        System.loadLibrary("es");
    }

    /**
     * volatile makes a key set on one thread visible to encode/decode calls on other threads.
     */
    private static volatile String sKey;

    public static void setKey(String key) {
        sKey = key;
    }

    public static String encode(String original) {
        return encode(original, sKey);
    }

    public static String decode(String encodeStr) {
        return decode(encodeStr, sKey);
    }

    public native static String encode(String original, String key);
    public native static String decode(String encodeStr, String key);

}
