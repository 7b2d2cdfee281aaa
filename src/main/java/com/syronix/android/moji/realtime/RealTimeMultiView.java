/*
 * Shows a vertical pair of text buttons, multi and single, each with a 36dp icon on top, that
 * switch the real-time face swap between two modes and report the choice to a SelectListener. The
 * multiMode flag is restored from, and written back to, the "key_realtime_mos" preference. When it
 * is true, the multi button shows realtime_multi_un and the single button the current single icon;
 * when false, they show realtime_multi and realtime_single_un. setFaceInfo should be given the
 * detected faces, because a click made while fewer than two faces are known shows a hint toast,
 * once per view.
 */
package com.syronix.android.moji.realtime;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syronix.android.aiphoto.R;
import com.syronix.android.faceswap.support.PrefsManager;
import com.syronix.android.moji.image.ImageFileUtils;
import com.syronix.android.moji.stat.CameraStat;
import com.syronix.android.util.FaceInfo;

import java.util.HashMap;
import java.util.Map;

public class RealTimeMultiView extends LinearLayout implements View.OnClickListener {
    private TextView multiButton;
    private TextView singleButton;
    /**
     * A dot drawn at the start side of the single button until that button is first clicked. It
     * stays null once "key_realtime_single_badge" is set.
     */
    private Drawable singleBadge;
    private boolean multiMode;
    private int iconSize;
    private SelectListener selectListener;
    /**
     * Stays false until setFaceInfo reports two or more faces, so clicks made before then trigger
     * the hint.
     */
    private boolean hasMultipleFaces;
    private boolean hintShown;
    /**
     * Alternates between realtime_single_1 and realtime_single_2 on repeated single clicks. It is
     * not persisted, so a new view starts at realtime_single_1.
     */
    private int singleIconRes = R.drawable.realtime_single_1;

    public RealTimeMultiView(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        setOrientation(VERTICAL);
        // Must be set before either drawable setter runs, since both use it for the icon bounds.
        iconSize = ImageFileUtils.dpToPx(context, 36);
        multiMode = PrefsManager.getInstance(context).getBooleanOrDefault(
                "key_realtime_mos", true,
                PrefsManager.PrefsType.CACHE);
        multiButton = new TextView(context);
        multiButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        multiButton.setText(R.string.aiphoto_realtime_multi);
        multiButton.setTextColor(Color.WHITE);
        multiButton.setShadowLayer(2, 0, 0, getContext().getColor(R.color.color_preview_text_shader));
        // multiButton has to exist before this call, which sets its compound drawables.
        setMultiDrawable(multiMode ? R.drawable.realtime_multi_un : R.drawable.realtime_multi);
        multiButton.setOnClickListener(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.END;
        boolean singleBadgeShown = PrefsManager.getInstance(context).getBooleanOrDefault(
                "key_realtime_single_badge", false, PrefsManager.PrefsType.CACHE);
        // The badge must be prepared before setSingleDrawable below, which draws it beside the
        // single icon.
        if (!singleBadgeShown) {
            singleBadge = context.getDrawable(R.drawable.aiphoto_badge_icon);
            singleBadge.setBounds(0, 0, ImageFileUtils.dpToPx(getContext(), 6.f),
                    ImageFileUtils.dpToPx(getContext(), 6.f));
        }
        singleButton = new TextView(context);
        singleButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        singleButton.setText(R.string.aiphoto_realtime_single);
        singleButton.setTextColor(Color.WHITE);
        singleButton.setShadowLayer(2, 0, 0, getContext().getColor(R.color.color_preview_text_shader));
        setSingleDrawable(multiMode ? singleIconRes : R.drawable.realtime_single_un);
        singleButton.setOnClickListener(this);
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams1.topMargin = ImageFileUtils.dpToPx(context, 24);
        layoutParams1.gravity = Gravity.END;
        addView(multiButton, layoutParams);
        addView(singleButton, layoutParams1);
    }

    public void setFaceInfo(FaceInfo[] infos) {
        // A null array counts as no faces.
        hasMultipleFaces = infos != null && infos.length >= 2;
    }

    private void showMultiHint() {
        // The hint shows at most once per view instance.
        if (!hintShown) {
            hintShown = true;
            TextView textView = new TextView(getContext());
            textView.setText(R.string.aiphoto_realtime_mulit_hint);
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(14);
            textView.setShadowLayer(2, 0, 0, getContext().getColor(R.color.color_preview_text_shader));
            textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            Toast toast = new Toast(getContext());
            toast.setView(textView);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    @Override
    public void onClick(View v) {
        // The hint does not block the click; the mode change below still happens.
        if (!hasMultipleFaces) {
            showMultiHint();
        }

        if (v.equals(multiButton)) {
            // Acts only while multiMode is true, so a second tap on multi does nothing and reports
            // nothing.
            if (multiMode) {
                multiMode = false;
                setMultiDrawable(R.drawable.realtime_multi);
                setSingleDrawable(R.drawable.realtime_single_un);
                PrefsManager.getInstance(getContext()).putBoolean(
                        "key_realtime_mos", multiMode, PrefsManager.PrefsType.CACHE);
                if (selectListener != null) {
                    selectListener.onMultiSelected();
                }
                reportMultiClick();
            }
        } else if (v.equals(singleButton)) {
            // The first single click saves the preference and drops the badge. setSingleDrawable
            // below then redraws the button without it.
            if (singleBadge != null) {
                PrefsManager.getInstance(getContext()).putBoolean(
                        "key_realtime_single_badge", true, PrefsManager.PrefsType.CACHE);
                singleBadge = null;
            }
            int singleType;
            // Type 0 means switching over from the other mode. Type 1, below, means the mode was
            // already active and only the icon changes.
            if (!multiMode) {
                singleType = 0;
                multiMode = true;
                setMultiDrawable(R.drawable.realtime_multi_un);
                setSingleDrawable(singleIconRes);
                PrefsManager.getInstance(getContext()).putBoolean(
                        "key_realtime_mos", multiMode, PrefsManager.PrefsType.CACHE);
            } else {
                singleType = 1;
                // Alternates between the two single icons on each repeated click, and
                // onSingleSelected still fires every time.
                if (singleIconRes == R.drawable.realtime_single_1) {
                    singleIconRes = R.drawable.realtime_single_2;
                } else {
                    singleIconRes = R.drawable.realtime_single_1;
                }
                setSingleDrawable(singleIconRes);
            }
            reportSingleClick(singleType);
            if (selectListener != null) {
                selectListener.onSingleSelected();
            }
        }
    }

    private void setMultiDrawable(int resId) {
        Drawable multiDrawable = getContext().getDrawable(resId);
        multiDrawable.setBounds(0, 0, iconSize, iconSize);
        multiButton.setCompoundDrawables(null, multiDrawable, null, null);
    }

    private void setSingleDrawable(int resId) {
        Drawable singleDrawable = getContext().getDrawable(resId);
        singleDrawable.setBounds(0, 0, iconSize, iconSize);
        // Relative placement puts the badge on the start side, which follows layout direction,
        // with the icon on top.
        singleButton.setCompoundDrawablesRelative(singleBadge, singleDrawable, null, null);
    }

    public void setSelectListener(SelectListener listener) {
        this.selectListener = listener;
    }

    private void reportMultiClick() {
        CameraStat.onEvent("beauty_shot_click_realtime_faceswap_multi");
    }

    private void reportSingleClick(int index) {
        Map<String, String> params = new HashMap<>();
        // The type goes into the event as a string, "0" or "1".
        params.put("type", index + "");
        CameraStat.onEvent("beauty_shot_click_realtime_faceswap_single", params);
    }

    public interface SelectListener {
        void onMultiSelected();
        void onSingleSelected();
    }
}
