/*
 * Shows one in-place dialog by inflating a layout, filling it from a DialogParams object and
 * adding it as a full-size child of a caller-supplied ViewGroup instead of a separate window. A
 * single static view reference tracks the dialog, so at most one is shown through this helper at a
 * time; showDialog, removeDialog and dismissDialog all read and clear it. Callers build params
 * with createParams or createParamsFromRes and pass them to showDialog. The sure and cancel
 * buttons remove the view before calling the listener, and removal calls must get the same
 * container, since removeView is called on it.
 */
package com.syronix.android.moji.dialog;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syronix.android.common.R;
import com.syronix.android.moji.image.ImageFileUtils;
import com.syronix.android.moji.image.ScreenUtils;

public class StyleDialogHelper {
    /**
     * The dialog currently attached by showDialog, or null; it is cleared on removal or when the
     * view detaches from its window.
     */
    private static  View dialogView;

    /**
     * Returns true when a dialog was showing and has now been removed from the container, false
     * when none was showing.
     */
    public static boolean dismissDialog(final ViewGroup container) {
        if (dialogView != null) {
            removeDialog(container);
            return true;
        }
        return false;
    }

    /**
     * If a dialog is already shown, this only removes it and returns, so a second call closes the
     * dialog instead of replacing it with the new params.
     */
    public static void showDialog(Context context, final ViewGroup container, DialogParams params, final boolean dismissWithTap, final DialogClickListener listener) {
        if (dialogView != null) {
            removeDialog(container);
            return;
        }

        // Inflated with a null parent, so the root's XML layout params are not applied; addView
        // supplies the container layout params later.
        dialogView = LayoutInflater.from(context).inflate(R.layout.syronix_style_dialog, null);
        dialogView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {}

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Drop the static reference once the view leaves its window, e.g. when the screen is destroyed.
                if (dialogView == v) {
                    dialogView = null;
                }
            }
        });
        ImageView logoView = dialogView.findViewById(R.id.dialog_icon);
        TextView titleView = dialogView.findViewById(R.id.dialog_title);
        TextView contentView = dialogView.findViewById(R.id.dialog_content);
        TextView cancelView = dialogView.findViewById(R.id.dialog_cancel);
        TextView sureView = dialogView.findViewById(R.id.dialog_sure);

        // Pushes the card down by a quarter of the screen height and insets it 20dp on each side;
        // on a 2400px tall screen the top margin is 600px.
        FrameLayout container_layout = dialogView.findViewById(R.id.dialog_root);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) container_layout.getLayoutParams();
        if (lp != null) {
            int sideMargin = ImageFileUtils.dpToPx(context, 20);
            lp.setMargins(sideMargin, ScreenUtils.getScreenHeight(context)/4, sideMargin, 0);
        }

        // The icon is always set, while a null title or content hides its view instead.
        logoView.setImageResource(params.iconRes);
        if (null != params.title) {
            titleView.setText(params.title);
        } else {
            titleView.setVisibility(View.GONE);
        }
        if (null != params.content) {
            contentView.setText(params.content);
            // Spannable content gets a link movement method so clickable spans respond to taps,
            // and it is aligned to the text start.
            if (params.content instanceof SpannableString) {
                contentView.setMovementMethod(LinkMovementMethod.getInstance());
                contentView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            }
        } else {
            contentView.setVisibility(View.GONE);
        }
        cancelView.setText(params.cancelText);
        sureView.setText(params.sureText);

        // Both buttons share one color state list: white while activated, the dialog text color
        // otherwise; the empty state set matches any state, so it must come last.
        int titleColorBase = context.getColor(R.color.share_dialog_text_color);
        int[] stateColor = new int[] { Color.WHITE, titleColorBase };
        int[][] state = new int[][] { new int[] { android.R.attr.state_activated }, new int[] { } };
        ColorStateList titleColorStateList = new ColorStateList(state, stateColor);
        cancelView.setTextColor(titleColorStateList);
        sureView.setTextColor(titleColorStateList);

        // The activated flag picks which of the two colors each button shows.
        cancelView.setActivated(params.cancelActivated);
        sureView.setActivated(params.sureActivated);

        // Match-parent sizing makes the root cover the whole container, which lets it catch
        // background taps when dismissWithTap is set.
        container.addView(dialogView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The view is removed before the listener runs, so the static reference is already null
        // and the listener can open a new dialog.
        sureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeDialog(container);
                if (listener != null) {
                    listener.onSure();
                }
            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeDialog(container);
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });

        // consume taps on the dialog body so they don't reach the dismissing background
        container_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {}
        });

        if (dismissWithTap) {
            // The full-screen root closes the dialog on a background tap without calling either
            // listener method.
            dialogView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeDialog(container);
                }
            });
        }
    }



    /**
     * Waits for the title's next layout, then shows the view with id line and sets its top margin
     * to 39dp (30 + 9) below the title's bottom edge. The listener removes itself, so this runs
     * once per call, and the line's layout params must be FrameLayout params for the cast to
     * succeed.
     */
    public static void alignDividerLine(final ViewGroup viewGroup) {
        if (viewGroup == null) {
            return;
        }
        final TextView titleView = viewGroup.findViewById(R.id.dialog_title);
        if (titleView == null) {
            return;
        }

        titleView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (titleView == null || viewGroup == null) {
                    return;
                }
                titleView.removeOnLayoutChangeListener(this);
                View line = viewGroup.findViewById(R.id.line);
                line.setVisibility(View.VISIBLE);

                FrameLayout.LayoutParams lineLP = (FrameLayout.LayoutParams) line.getLayoutParams();
                // bottom is the title's bottom edge relative to its parent; a title ending at
                // 200px at density 2 gives 200 + 60 + 18 = 278px.
                lineLP.topMargin = bottom + ImageFileUtils.dpToPx(viewGroup.getContext(), 30)
                        + ImageFileUtils.dpToPx(viewGroup.getContext(), 9);
                line.setLayoutParams(lineLP);
            }
        });


    }
    
    /**
     * Needs the same container the dialog was added to; the static reference is cleared whenever
     * it was non-null.
     */
    public static boolean removeDialog(ViewGroup container) {
        if (dialogView != null) {
            container.removeView(dialogView);
            dialogView = null;
            return true;
        }
        return false;
    }


    public static DialogParams createParams(int iconRes, CharSequence title, CharSequence content, CharSequence cancelText, CharSequence sureText, boolean cancelActivated, boolean sureActivated) {
        DialogParams params = new DialogParams();
        params.iconRes = iconRes;
        params.title = title;
        params.content = content;
        params.cancelText = cancelText;
        params.sureText = sureText;
        params.cancelActivated = cancelActivated;
        params.sureActivated = sureActivated;
        return params;
    }

    /**
     * A resource id of 0 or below means absent: title and content become null, which hides their
     * views, while button texts become empty strings so the buttons stay visible.
     */
    public static DialogParams createParamsFromRes(Context context, int iconRes, int titleRes, int contentRes, int cancelTextRes, int sureTextRes, boolean cancelActivated, boolean sureActivated) {
        CharSequence title = titleRes > 0 ? context.getString(titleRes) : null;
        CharSequence content = contentRes > 0 ? context.getString(contentRes) : null;
        CharSequence cancelText = cancelTextRes > 0 ? context.getString(cancelTextRes) : "";
        CharSequence sureText = sureTextRes > 0 ? context.getString(sureTextRes) : "";
        return createParams(iconRes, title, content, cancelText, sureText,cancelActivated, sureActivated);
    }
    
    /**
     * Both the fields and the constructor are package-private, so code outside this package gets
     * instances only through the factory methods.
     */
    public static class DialogParams {
        int iconRes;
        CharSequence title;
        CharSequence content;
        CharSequence cancelText;
        CharSequence sureText;
        boolean cancelActivated;
        boolean sureActivated;

        DialogParams() {}
    }

    /**
     * Either method is called after the dialog has already been removed; neither is called when
     * the dialog closes by a background tap or through removeDialog.
     */
    public interface DialogClickListener {
        void onSure();
        void onCancel();
    }
}
