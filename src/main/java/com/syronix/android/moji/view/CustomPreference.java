/*
 * Renders a settings row from a custom layout with a title, a right-side tip text and icon, or a
 * switch in their place, plus an optional dot and a tappable title link. Values from XML
 * attributes or setters are stored in fields, and onBindView copies them into the views each time
 * the row is bound; setters that find a bound view also update it at once. The switch's state is
 * filled in through a SwitchBinder and its changes go out through a SwitchCheckListener.
 * showLoading and hideLoading swap the tip and icon for a spinner and need the row to have been
 * bound first.
 */
package com.syronix.android.moji.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.syronix.android.common.R;
import com.syronix.android.moji.image.ImageFileUtils;

public class CustomPreference extends Preference {
    private Drawable icon;
    private String title;
    private String rightTip;
    private boolean hideSwitch;
    /**
     * These views are captured in onBindView and stay null until the first bind, so the setters
     * check them but the loading methods assume them.
     */
    private RelativeLayout rootLayout;
    private TextView rightTipView;
    private ImageView tipIcon;
    private SwitchCheckListener switchListener;
    private SwitchBinder switchBinder;
    /**
     * Non-null exactly while a spinner added by showLoading is in the layout; isLoading reads only
     * this.
     */
    private ProgressView progressView;
    /**
     * Only showRedDot sets this and only onBindView reads it; no code here clears it.
     */
    private boolean redDotVisible;
    /**
     * Kept so the link can be applied again after each bind, because onBindView overwrites the
     * title with plain text.
     */
    private String linkUrl;

    public interface SwitchCheckListener {
        void onToggle(boolean checked);
    }

    public interface SwitchBinder {
        /**
         * Called during bind with the switch and this preference's key, so the caller can set the
         * switch's checked state.
         */
        void bind(Switch switchButton, String key);
    }

    public CustomPreference(Context context) {
        this(context, null);
    }

    public CustomPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CustomPreference);
        title = array.getString(R.styleable.CustomPreference_title);
        rightTip = array.getString(R.styleable.CustomPreference_rightTip);
        icon = array.getDrawable(R.styleable.CustomPreference_icon);
        // Defaults to true when the attribute is absent, so a row shows its tip and icon unless
        // the XML turns the switch on.
        hideSwitch = array.getBoolean(R.styleable.CustomPreference_hideSwitch, true);
        // Returns the typed array to the system pool, so it must not be read after this.
        array.recycle();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        rootLayout = view.findViewById(R.id.custom_root);
        TextView titleView = view.findViewById(R.id.title);
        titleView.setText(title);

        rightTipView = view.findViewById(R.id.right_tip);
        rightTipView.setText(rightTip);

        tipIcon = view.findViewById(R.id.tip_icon);
        tipIcon.setImageDrawable(icon);

        Switch switchView = view.findViewById(R.id.swith);
        // Either the switch shows or the tip and icon do, never both.
        if (hideSwitch) {
            switchView.setVisibility(View.GONE);
        } else {
            rightTipView.setVisibility(View.GONE);
            tipIcon.setVisibility(View.GONE);
            // The binder runs before this bind's change listener is attached, so a checked state
            // it sets is not reported to switchListener by it.
            if (switchBinder != null) {
                switchBinder.bind(switchView, getKey());
            }
            switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The listener is read at toggle time, so one set after binding still receives
                    // events.
                    if (switchListener != null) {
                        switchListener.onToggle(isChecked);
                    }
                }
            });
        }
        // A 12dp square bitmap filled with a solid colour is drawn on each bind; the dot view is
        // only made visible here, never hidden.
        if (redDotVisible) {
            ImageView redDot = view.findViewById(R.id.red_dot);
            redDot.setVisibility(View.VISIBLE);
            int dotSize = ImageFileUtils.dpToPx(getContext(), 12f);
            Bitmap bitmap = Bitmap.createBitmap(dotSize, dotSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
            paint.setColor(Color.parseColor("#F31924"));
            canvas.drawRect(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), paint);
            redDot.setImageBitmap(bitmap);
        }
        // Applies the link again after the title was reset to plain text above.
        if(linkUrl!=null)
            setTitleLink(linkUrl);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The base view is discarded; the custom layout is inflated unattached because the
        // preference framework adds it to the list itself.
        super.onCreateView(parent);
        LayoutInflater factory = LayoutInflater.from(getContext());
        return factory.inflate(R.layout.custom_preference, parent, false);
    }

    public void setRightTip(String string) {
        this.rightTip = string;
        // Before the first bind the value is only stored, and onBindView shows it later.
        if (rightTipView != null) {
            rightTipView.setText(rightTip);
        }
    }

    public void setSwitchListener(SwitchCheckListener switchListener) {
        this.switchListener = switchListener;
    }

    public void setSwitchBinder(SwitchBinder switchBinder) {
        this.switchBinder = switchBinder;
    }

    /**
     * Needs a bound row, since rootLayout, rightTipView and tipIcon are used without null checks.
     * Tip and icon become INVISIBLE rather than GONE, so the row keeps its layout while the
     * spinner sits at the end side.
     */
    public void showLoading() {
        rightTipView.setVisibility(View.INVISIBLE);
        tipIcon.setVisibility(View.INVISIBLE);
        progressView = new ProgressView(getContext());
        progressView.setAutoStart(true);
        progressView.setType(1);
        progressView.setStrokeSize(ImageFileUtils.dpToPx(getContext(), 1f));
        progressView.setStrokeColors(getContext().getColor(R.color.color_design_pink));
        progressView.start2();
        // An 18dp square spinner, 30dp from the end edge and centred vertically in the relative
        // layout.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ImageFileUtils.dpToPx(getContext(), 18f),
                ImageFileUtils.dpToPx(getContext(), 18f));
        params.setMarginEnd(ImageFileUtils.dpToPx(getContext(), 30f));
        params.addRule(RelativeLayout.ALIGN_PARENT_END);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        rootLayout.addView(progressView, params);
    }

    public boolean isLoading() {
        return progressView!=null;
    }

    /**
     * Must follow showLoading, because progressView is used without a null check; it stops the
     * spinner, removes it and makes the tip and icon visible again.
     */
    public void hideLoading() {
        progressView.stop2();
        rootLayout.removeView(progressView);
        progressView = null;
        rightTipView.setVisibility(View.VISIBLE);
        tipIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Takes effect on the next bind, not on the view already shown.
     */
    public void showRedDot() {
       redDotVisible = true;
    }
    /**
     * The url is stored before the checks, so with an empty title or no bound view nothing is
     * drawn now and onBindView applies it later.
     */
    public void setTitleLink(String url){
        linkUrl = url;
        if(!TextUtils.isEmpty(title)&&rootLayout!=null){
            SpannableString s = new SpannableString(title);
            URLSpanInner span = new URLSpanInner(url);
            // Both spans cover the whole title, and LinkMovementMethod below is what makes the
            // link span respond to taps.
            s.setSpan(span, 0, title.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            s.setSpan(new ForegroundColorSpan(Color.parseColor("#E6000000")), 0, title.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            TextView titleView = rootLayout.findViewById(R.id.title);
            titleView.setText(s);
            titleView.setMovementMethod(LinkMovementMethod.getInstance());
        }

    }
}
