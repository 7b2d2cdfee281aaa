/*
 * Lets a view ask its presenter to retry from a given state.
 */
package com.syronix.android.moji.model;

public interface FragPresenter<T> {

    void onRetry(T state);
}
