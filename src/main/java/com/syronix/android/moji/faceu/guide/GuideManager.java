/*
 * Keeps one shared set of guide state: text, a hint, an enabled flag, a dismissed flag, a listener
 * and an anchor view. show, showAnimated, hide and remove do nothing themselves; they only pass
 * the tag to the registered listener and drop the call when there is none. The anchor view's
 * visibility changes are posted to that view's message queue. reset clears the strings, listener
 * and anchor, and also clears the render targets, the face-lost flag in FaceuRender and the hint
 * in FaceuController.
 */
package com.syronix.android.moji.faceu.guide;

import android.view.View;

import com.syronix.android.moji.faceu.FaceuController;
import com.syronix.android.moji.faceu.FaceuRender;

public class GuideManager {

    /**
     * Holder idiom: the instance is built on the first getInstance call, and the JVM's class
     * initialisation makes that creation happen once.
     */
    private static class SingletonHolder {
        private static GuideManager instance = new GuideManager();
    }

    public interface GuideListener {
        void onShowAnimated(Object item, boolean show);

        void onShow(Object item);

        void onHide(Object item);
    }

    private String text;
    private String hint;
    private GuideListener listener;
    private boolean enabled;
    private boolean dismissed;
    private View anchorView;

    public static GuideManager getInstance() {
        return SingletonHolder.instance;
    }

    public static void resetInstance() {
        getInstance().reset();
    }

    /**
     * enabled and dismissed keep their values across reset. Only text, hint, listener, anchor and
     * the FaceuRender and FaceuController state are cleared.
     */
    public void reset() {
        text = null;
        hint = null;
        listener = null;
        anchorView = null;
        FaceuRender.setFaceuTarget(null);
        FaceuRender.setRealtimeTarget(null);
        FaceuRender.setBackgroundTarget(null);
        FaceuRender.clearFaceLostFlag();
        FaceuController.clearHint();
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setListener(GuideListener listener) {
        this.listener = listener;
    }

    /**
     * Same as showAnimated with animation turned off.
     */
    public void show(Object tag) {
        showAnimated(tag, false);
    }

    /**
     * Without a listener the request is silently dropped, so a listener set later never sees
     * earlier calls.
     */
    public void showAnimated(Object tag, boolean needAnimation) {
        if (listener != null) {
            listener.onShowAnimated(tag, needAnimation);
        }
    }

    public void hide(Object tag) {
        if (listener != null) {
            listener.onShow(tag);
        }
    }

    public void remove(Object tag) {
        if (listener != null) {
            listener.onHide(tag);
        }
    }

    public void setEnabled(boolean enable) {
        enabled = enable;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setAnchorView(View view) {
        anchorView = view;
    }

    /**
     * The field is copied into a local so the runnable changes the view captured now, even if
     * setAnchorView or reset replaces the field before it runs. Posting lets this be called from
     * any thread, and a true dismissed flag blocks showing.
     */
    public void showAnchor() {
        if (anchorView != null && !dismissed) {
            final View view = anchorView;
            anchorView.post(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Unlike showAnchor, this ignores the dismissed flag, so hiding always goes through when an
     * anchor is set.
     */
    public void hideAnchor() {
        if (anchorView != null) {
            final View view = anchorView;
            anchorView.post(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * dismissed only gates showAnchor, and reset does not clear it.
     */
    public void setDismissed(boolean dismiss) {
        dismissed = dismiss;
    }

}
