/*
 * Base type of a mode's overlay UI, driven through lifecycle and confirm-view calls. Subclasses
 * must implement back handling, creation, showing and hiding the confirm view, and onSingleTop;
 * the other hooks default to doing nothing.
 */
package com.syronix.android.moji.modeui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.ViewGroup;

public abstract class ModeUIBase {
    /**
     * Set by subclass constructors; used to attach views and report actions.
     */
    ModeUIListener listener;

    public abstract boolean onBackPressed();

    public void onStart() {

    }

    public abstract void onCreate(Context context, ViewGroup parent);

    public abstract void hideConfirmView();

    public abstract void showConfirmView(Context context, Bitmap bitmap, String url);

    public abstract boolean onSingleTop();

    public void onStop() {

    }

    public void readIntent(Intent intent) {
    }

    public void setControllerShow(boolean show, int lastMode) {

    }

}
