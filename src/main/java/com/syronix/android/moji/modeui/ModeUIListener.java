/*
 * Callbacks a mode UI uses to attach and detach its views at a TOP, BOTTOM or ROOT anchor and to
 * report user actions.
 */
package com.syronix.android.moji.modeui;

import android.view.View;

public interface ModeUIListener {
    void attachView(View view, Anchor anchor);

    void detachView(View view, Anchor anchor);

    void setFaceRectShow(boolean show);

    void onConfirm();

    void onRemake();

    void onConfirmHidden();

    void onPeopleClick();

    void onDismiss();

    enum Anchor {
        TOP, BOTTOM, ROOT
    }
}
