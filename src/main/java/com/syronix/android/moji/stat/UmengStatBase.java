/*
 * Empty abstract base type; declares no members for subclasses.
 */
package com.syronix.android.moji.stat;

public abstract class UmengStatBase {
}
