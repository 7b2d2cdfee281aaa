/*
 * Abstract base for described members. An index, a name and a type come either from the
 * constructor or are parsed lazily from a '-'-separated descriptor string held in b. toString
 * renders through the subclass's a(h), and b(h) caches each rendering in a softly referenced
 * three-slot array keyed by style.i. If creating that cache ever throws, a static flag switches
 * caching off for all instances.
 */
package org.a.a.b.b;

import java.lang.ref.SoftReference;
import java.util.StringTokenizer;

abstract class f implements org.a.a.a.d {
    static String[] k = new String[0];
    static Class[] l = new Class[0];
    /**
     * Shared by every instance; set false once cache creation fails, and never set back to true.
     */
    private static boolean a = true;

    private interface a_2 {
        public String a(int i);
        public void a(int i, String str);
    }

    /**
     * Three-slot string cache behind a SoftReference, so the garbage collector may drop it under
     * memory pressure.
     */
    private static final class b_2 implements a_2 {
        private SoftReference a;

        public b_2() {
            b();
        }

        @Override
        public String a(int i) {
            String[] strings = a();
            // A cleared reference reads as a miss, so the caller recomputes.
            if (strings == null) {
                return null;
            }
            return strings[i];
        }

        @Override
        public void a(int i, String str) {
            String[] strings = a();
            // Recreates the array after it was collected so the store still succeeds.
            if (strings == null) {
                strings = b();
            }
            strings[i] = str;
        }

        private String[] a() {
            return (String[]) a.get();
        }

        private String[] b() {
            // Indexes passed in must be 0–2.
            String[] strings = new String[3];
            a = new SoftReference(strings);
            return strings;
        }
    }

    String g;
    a_2 i;
    private String b;
    int e = -1;
    ClassLoader j = null;
    String f;
    Class h_2;

    f(int index, String name, Class type) {
        e = index;
        f = name;
        h_2 = type;
    }

    /**
     * The first call only creates the cache and computes; later calls return the cached string, or
     * compute and store it on a miss.
     */
    String b(h style) {
        String str;
        if (a) {
            if (i != null) {
                str = i.a(style.i);
            } else {
                try {
                    i = new b_2();
                    str = null;
                } catch (Throwable t) {
                    // Disables caching globally, so the store below is skipped.
                    a = false;
                    str = null;
                }
            }
        } else {
            str = null;
        }
        if (str == null) {
            // Delegates formatting to the subclass.
            str = a(style);
        }
        if (a) {
            // Stores the result, including a freshly computed one, under this style's slot.
            i.a(style.i, str);
        }
        return str;
    }

    protected abstract String a(h style);

    public final String toString() {
        return b(h.k);
    }

    public int d() {
        // Lazily parses segment 0 as hexadecimal, unless an index was supplied.
        if (e == -1) {
            e = b(0);
        }
        return e;
    }

    public String e() {
        if (f == null) {
            f = a(1);
        }
        return f;
    }

    public Class f() {
        if (h_2 == null) {
            h_2 = c(2);
        }
        return h_2;
    }

    public String g() {
        if (g == null) {
            g = f().getName();
        }
        return g;
    }

    private ClassLoader a() {
        if (j == null) {
            j = getClass().getClassLoader();
        }
        return j;
    }

    // Returns the i-th '-'-separated segment of the descriptor string.
    String a(int i) {
        // 45 is '-'. Example: with b = "1a-foo-bar", a(1) skips past the first dash to return
        // "foo", and a(2) finds no further dash and so takes the rest, "bar".
        int indexOf = b.indexOf(45);
        int start = 0;
        while (i > 0) {
            i--;
            start = indexOf + 1;
            indexOf = b.indexOf(45, start);
        }
        if (indexOf == -1) {
            indexOf = b.length();
        }
        return b.substring(start, indexOf);
    }

    int b(int i) {
        // Hex parsing: "1a" gives 26; a non-hex segment throws NumberFormatException.
        return Integer.parseInt(a(i), 16);
    }

    Class c(int i) {
        // Passes segment i and the lazily obtained class loader of this class to b_2.a.
        return org.a.a.b.b.b_2.a(a(i), a());
    }

    Class[] d(int i) {
        String segment = a(i);
        // Splits on ':' and resolves one entry per token; for example, "x:y" gives two entries,
        // and an empty segment gives an empty array.
        StringTokenizer stringTokenizer = new StringTokenizer(segment, ":");
        int countTokens = stringTokenizer.countTokens();
        Class[] classes = new Class[countTokens];
        for (int index = 0; index < countTokens; index++) {
            classes[index] = org.a.a.b.b.b_2.a(stringTokenizer.nextToken(), a());
        }
        return classes;
    }
}
