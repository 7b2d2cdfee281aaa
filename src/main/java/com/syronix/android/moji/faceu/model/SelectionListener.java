/*
 * Called with the category the user has picked so its items can be loaded.
 */
package com.syronix.android.moji.faceu.model;

public interface SelectionListener<T> {
    void onSelect(T category);
}
