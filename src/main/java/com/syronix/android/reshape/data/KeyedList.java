/*
 * Pairs a string key with an untyped list in public, mutable fields.
 */
package com.syronix.android.reshape.data;

import java.util.List;

public class KeyedList {
    public String key;
    public List items;

    public KeyedList(String key, List items) {
        this.key = key;
        this.items = items;
    }
}
