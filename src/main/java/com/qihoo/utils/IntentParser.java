/*
 * Wraps each typed Intent extra getter, and in the nested BundleParser each Bundle getter, in a
 * try block. A null Intent or Bundle, or any exception the lookup throws, then yields a fallback
 * instead of propagating. Object and array getters fall back to null, and getters taking a default
 * fall back to that default. BundleParser getters for primitives that take no default fall back to
 * 0. Every method is static and keeps no state, taking the key first and the container last, so
 * callers cannot tell a missing key from a failed lookup.
 */
package com.qihoo.utils;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.SparseArray;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 简化从Intent和Bundle中取值
 */
public class IntentParser {

    /**
     * Returns null both when the key is absent and when the lookup throws, including the
     * NullPointerException raised for a null intent.
     */
    public static boolean[] getBooleanArrayExtra(String name, Intent intent) {
        try {
            return intent.getBooleanArrayExtra(name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The default doubles as the failure value, so a caller passing false cannot separate a stored
     * false from a missing key or a null intent.
     */
    public static boolean getBooleanExtra(String name, boolean defaultValue, Intent intent) {
        try {
            return intent.getBooleanExtra(name, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Gives the nested Bundle stored under name, or null; BundleParser can then read inside it
     * with the same fallback rules.
     */
    public static Bundle getBundleExtra(String name, Intent intent) {
        try {
            return intent.getBundleExtra(name);
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] getByteArrayExtra(String name, Intent intent) {
        try {
            return intent.getByteArrayExtra(name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The supplied default comes back unchanged on any caught exception, e.g. getByteExtra("k",
     * (byte) 5, null) returns 5.
     */
    public static byte getByteExtra(String name, byte defaultValue, Intent intent) {
        try {
            return intent.getByteExtra(name, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static char[] getCharArrayExtra(String name, Intent intent) {
        try {
            return intent.getCharArrayExtra(name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * As with the other primitive getters, pick a default that cannot be a real stored value if
     * absence must be detected.
     */
    public static char getCharExtra(String name, char defaultValue, Intent intent) {
        try {
            return intent.getCharExtra(name, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static CharSequence[] getCharSequenceArrayExtra(String name, Intent intent) {
        try {
            return intent.getCharSequenceArrayExtra(name);
        } catch (Exception e) {
            return null;
        }
    }

    public static ArrayList<CharSequence> getCharSequenceArrayListExtra(String name, Intent intent) {
        try {
            return intent.getCharSequenceArrayListExtra(name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Null here means absent or failed; nothing converts the value to String, so styled text comes
     * back as stored.
     */
    public static CharSequence getCharSequenceExtra(String name, Intent intent) {
        try {
            return intent.getCharSequenceExtra(name);
        } catch (Exception e) {
            return null;
        }
    }

    public static double[] getDoubleArrayExtra(String name, Intent intent) {
        try {
            return intent.getDoubleArrayExtra(name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A null intent returns defaultValue, e.g. passing -1.0 yields -1.0.
     */
    public static double getDoubleExtra(String name, double defaultValue, Intent intent) {
        try {
            return intent.getDoubleExtra(name, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Returns the whole extras Bundle in one call; a null intent gives null, as an intent without
     * extras does.
     */
    public static Bundle getExtras(Intent intent) {
        try {
            return intent.getExtras();
        } catch (Exception e) {
            return null;
        }
    }

    public static float[] getFloatArrayExtra(String name, Intent intent) {
        try {
            return intent.getFloatArrayExtra(name);
        } catch (Exception e) {
            return null;
        }
    }

    public static float getFloatExtra(String name, float defaultValue, Intent intent) {
        try {
            return intent.getFloatExtra(name, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static int[] getIntArrayExtra(String name, Intent intent) {
        try {
            return intent.getIntArrayExtra(name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * getIntExtra("page", -1, null) returns -1 because the NullPointerException from the null
     * intent is caught.
     */
    public static int getIntExtra(String name, int defaultValue, Intent intent) {
        try {
            return intent.getIntExtra(name, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static ArrayList<Integer> getIntegerArrayListExtra(String name, Intent intent) {
        try {
            return intent.getIntegerArrayListExtra(name);
        } catch (Exception e) {
            return null;
        }
    }

    public static long[] getLongArrayExtra(String name, Intent intent) {
        try {
            return intent.getLongArrayExtra(name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same default-on-failure rule for long values.
     */
    public static long getLongExtra(String name, long defaultValue, Intent intent) {
        try {
            return intent.getLongExtra(name, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static Parcelable[] getParcelableArrayExtra(String name, Intent intent) {
        try {
            return intent.getParcelableArrayExtra(name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * T is inferred from the caller's target type; any cast to it happens at the call site,
     * outside this try, so a wrong element type is not caught here.
     */
    public static <T extends Parcelable> ArrayList<T> getParcelableArrayListExtra(String name, Intent intent) {
        try {
            return intent.getParcelableArrayListExtra(name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The result is cast to T where the caller assigns it, so a ClassCastException from a
     * mismatched type escapes this catch.
     */
    public static <T extends Parcelable> T getParcelableExtra(String name, Intent intent) {
        try {
            return intent.getParcelableExtra(name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the value untyped; the caller's cast to a concrete class also sits outside this try.
     */
    public static Serializable getSerializableExtra(String name, Intent intent) {
        try {
            return intent.getSerializableExtra(name);
        } catch (Exception e) {
            return null;
        }
    }

    public static short[] getShortArrayExtra(String name, Intent intent) {
        try {
            return intent.getShortArrayExtra(name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same default-on-failure rule for short values.
     */
    public static short getShortExtra(String name, short defaultValue, Intent intent) {
        try {
            return intent.getShortExtra(name, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static String[] getStringArrayExtra(String name, Intent intent) {
        try {
            return intent.getStringArrayExtra(name);
        } catch (Exception e) {
            return null;
        }
    }

    public static ArrayList<String> getStringArrayListExtra(String name, Intent intent) {
        try {
            return intent.getStringArrayListExtra(name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * No default overload exists for strings here, so null is the only signal of absence or
     * failure.
     */
    public static String getStringExtra(String name, Intent intent) {
        try {
            return intent.getStringExtra(name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same pattern for Bundle values. Primitive getters that take no default return 0 on failure,
     * and Bundle also returns 0 for a missing key, so the two cases look alike.
     */
    public static class BundleParser {

        /**
         * Untyped access: returns whatever object is stored under key, leaving the type decision
         * to the caller.
         */
        public static Object get(String key, Bundle bundle) {
            try {
                return bundle.get(key);
            } catch (Exception e) {
                return null;
            }
        }

        @SuppressLint("NewApi")
        public static IBinder getBinder(String key, Bundle bundle) {
            try {
                return bundle.getBinder(key);
            } catch (Exception e) {
                return null;
            }
        }

        public static boolean getBoolean(String key, boolean defaultValue, Bundle bundle) {
            try {
                return bundle.getBoolean(key, defaultValue);
            } catch (Exception e) {
                return defaultValue;
            }
        }

        public static boolean[] getBooleanArray(String key, Bundle bundle) {
            try {
                return bundle.getBooleanArray(key);
            } catch (Exception e) {
                return null;
            }
        }

        public static Bundle getBundle(String key, Bundle bundle) {
            try {
                return bundle.getBundle(key);
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Falls back to 0, e.g. getByte("k", null) returns 0.
         */
        public static byte getByte(String key, Bundle bundle) {
            try {
                return bundle.getByte(key);
            } catch (Exception e) {
                return 0;
            }
        }

        /**
         * Declared to return the boxed Byte, unlike the other default-taking getters; the catch
         * path boxes defaultValue.
         */
        public static Byte getByte(String key, byte defaultValue, Bundle bundle) {
            try {
                return bundle.getByte(key, defaultValue);
            } catch (Exception e) {
                return defaultValue;
            }
        }

        public static byte[] getByteArray(String key, Bundle bundle) {
            try {
                return bundle.getByteArray(key);
            } catch (Exception e) {
                return null;
            }
        }

        public static char getChar(String key, char defaultValue, Bundle bundle) {
            try {
                return bundle.getChar(key, defaultValue);
            } catch (Exception e) {
                return defaultValue;
            }
        }

        /**
         * Falls back to the char with code 0, the same value Bundle gives for a missing key.
         */
        public static char getChar(String key, Bundle bundle) {
            try {
                return bundle.getChar(key);
            } catch (Exception e) {
                return 0;
            }
        }

        public static char[] getCharArray(String key, Bundle bundle) {
            try {
                return bundle.getCharArray(key);
            } catch (Exception e) {
                return null;
            }
        }

        public static CharSequence getCharSequence(String key, Bundle bundle) {
            try {
                return bundle.getCharSequence(key);
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * The annotation covers the default-taking getCharSequence overload of Bundle; the catch
         * returns defaultValue.
         */
        @SuppressLint("NewApi")
        public static CharSequence getCharSequence(String key, CharSequence defaultValue, Bundle bundle) {
            try {
                return bundle.getCharSequence(key, defaultValue);
            } catch (Exception e) {
                return defaultValue;
            }
        }

        public static CharSequence[] getCharSequenceArray(String key, Bundle bundle) {
            try {
                return bundle.getCharSequenceArray(key);
            } catch (Exception e) {
                return null;
            }
        }

        public static ArrayList<CharSequence> getCharSequenceArrayList(String key, Bundle bundle) {
            try {
                return bundle.getCharSequenceArrayList(key);
            } catch (Exception e) {
                return null;
            }
        }

        public static double getDouble(String key, double defaultValue, Bundle bundle) {
            try {
                return bundle.getDouble(key, defaultValue);
            } catch (Exception e) {
                return defaultValue;
            }
        }

        /**
         * The literal 0 in the catch widens to 0.0.
         */
        public static double getDouble(String key, Bundle bundle) {
            try {
                return bundle.getDouble(key);
            } catch (Exception e) {
                return 0;
            }
        }

        public static double[] getDoubleArray(String key, Bundle bundle) {
            try {
                return bundle.getDoubleArray(key);
            } catch (Exception e) {
                return null;
            }
        }

        public static float getFloat(String key, float defaultValue, Bundle bundle) {
            try {
                return bundle.getFloat(key, defaultValue);
            } catch (Exception e) {
                return defaultValue;
            }
        }

        /**
         * The literal 0 in the catch widens to 0.0f.
         */
        public static float getFloat(String key, Bundle bundle) {
            try {
                return bundle.getFloat(key);
            } catch (Exception e) {
                return 0;
            }
        }

        public static float[] getFloatArray(String key, Bundle bundle) {
            try {
                return bundle.getFloatArray(key);
            } catch (Exception e) {
                return null;
            }
        }

        public static int getInt(String key, int defaultValue, Bundle bundle) {
            try {
                return bundle.getInt(key, defaultValue);
            } catch (Exception e) {
                return defaultValue;
            }
        }

        /**
         * Returns 0 on failure, so a stored 0 and a null bundle read the same; use the overload
         * with a default to tell them apart.
         */
        public static int getInt(String key, Bundle bundle) {
            try {
                return bundle.getInt(key);
            } catch (Exception e) {
                return 0;
            }
        }

        public static int[] getIntArray(String key, Bundle bundle) {
            try {
                return bundle.getIntArray(key);
            } catch (Exception e) {
                return null;
            }
        }

        public static ArrayList<Integer> getIntegerArrayList(String key, Bundle bundle) {
            try {
                return bundle.getIntegerArrayList(key);
            } catch (Exception e) {
                return null;
            }
        }

        public static long getLong(String key, long defaultValue, Bundle bundle) {
            try {
                return bundle.getLong(key, defaultValue);
            } catch (Exception e) {
                return defaultValue;
            }
        }

        /**
         * The literal 0 in the catch widens to 0L.
         */
        public static long getLong(String key, Bundle bundle) {
            try {
                return bundle.getLong(key);
            } catch (Exception e) {
                return 0;
            }
        }

        public static long[] getLongArray(String key, Bundle bundle) {
            try {
                return bundle.getLongArray(key);
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * T is inferred at the call site, so a mismatched stored type fails in the caller's
         * assignment, not inside this try.
         */
        public static <T extends Parcelable> T getParcelable(String key, Bundle bundle) {
            try {
                return bundle.getParcelable(key);
            } catch (Exception e) {
                return null;
            }
        }

        public static Parcelable[] getParcelableArray(String key, Bundle bundle) {
            try {
                return bundle.getParcelableArray(key);
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Element type T is unchecked; a wrong element class surfaces only when the caller reads
         * an element.
         */
        public static <T extends Parcelable> ArrayList<T> getParcelableArrayList(String key, Bundle bundle) {
            try {
                return bundle.getParcelableArrayList(key);
            } catch (Exception e) {
                return null;
            }
        }

        public static Serializable getSerializable(String key, Bundle bundle) {
            try {
                return bundle.getSerializable(key);
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * The constant 0 narrows to short at compile time, so the catch needs no cast.
         */
        public static short getShort(String key, Bundle bundle) {
            try {
                return bundle.getShort(key);
            } catch (Exception e) {
                return 0;
            }
        }

        public static short getShort(String key, short defaultValue, Bundle bundle) {
            try {
                return bundle.getShort(key, defaultValue);
            } catch (Exception e) {
                return defaultValue;
            }
        }

        public static short[] getShortArray(String key, Bundle bundle) {
            try {
                return bundle.getShortArray(key);
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Returns the stored sparse array keyed by int; the element type T is unchecked, like the
         * other generic getters.
         */
        public static <T extends Parcelable> SparseArray<T> getSparseParcelableArray(String key, Bundle bundle) {
            try {
                return bundle.getSparseParcelableArray(key);
            } catch (Exception e) {
                return null;
            }
        }

        public static String getString(String key, Bundle bundle) {
            try {
                return bundle.getString(key);
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Lint's API-level check for the default-taking getString is suppressed; the catch returns
         * defaultValue.
         */
        @SuppressLint("NewApi")
        public static String getString(String key, String defaultValue, Bundle bundle) {
            try {
                return bundle.getString(key, defaultValue);
            } catch (Exception e) {
                return defaultValue;
            }
        }

        public static String[] getStringArray(String key, Bundle bundle) {
            try {
                return bundle.getStringArray(key);
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Last getter: null for an absent key, a null bundle or any thrown exception.
         */
        public static ArrayList<String> getStringArrayList(String key, Bundle bundle) {
            try {
                return bundle.getStringArrayList(key);
            } catch (Exception e) {
                return null;
            }
        }
    }
}
