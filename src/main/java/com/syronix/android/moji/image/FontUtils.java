/*
 * Gives a text view a named CJK sans-serif typeface in normal style, creating the typeface anew on
 * every call.
 */
package com.syronix.android.moji.image;

import android.graphics.Typeface;
import android.widget.TextView;

public class FontUtils {
    public static void applyFont(TextView textView) {
        String notoSansCJKsc = "NotoSansCJKsc-Regular";
        Typeface tf = Typeface.create(notoSansCJKsc, Typeface.NORMAL);
        textView.setTypeface(tf);
    }
}
