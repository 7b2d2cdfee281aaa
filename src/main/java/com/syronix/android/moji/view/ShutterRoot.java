/*
 * A FrameLayout that stacks a full-size ShutterButton under two centred mode icons (gif and
 * video), turns the button's callbacks into icon and tip updates, and forwards them to a
 * ShutterListener. The capture mode is applied either at once through setUIMode or through
 * animateUIMode, which runs a 200 ms icon animation and then applies the same final state; both
 * set the button's maximum progress for that mode. A press goes through a countdown when a
 * CountDownListener is set and the stored "key_count_down" setting is positive: triggerCapture
 * builds one CountdownView, hands it to the listener, and fires the shutter when it finishes. The
 * recording tip TextView is built lazily by showTip inside a parent the caller supplies, so every
 * use of tipView checks for null. Most other public methods pass straight through to the button.
 */
package com.syronix.android.moji.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.SpannedString;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syronix.android.common.R;
import com.syronix.android.faceswap.support.PrefsManager;
import com.syronix.android.moji.image.FontUtils;
import com.syronix.android.moji.image.ImageFileUtils;
import com.syronix.android.moji.image.ScreenUtils;
import com.syronix.android.moji.modeui.PreviewLayout;
import com.syronix.android.moji.modeui.PreviewLayout.CaptureMode;

/**
 * Root layout of shutter UI.
 */
public class ShutterRoot extends FrameLayout {

    private static final String TAG = "ShutterRoot";

    /**
     * Maximum progress values given to the button per mode: GIF for GIF, AI_VIDEO for AIVIDEO, and
     * VIDEO both for VIDEO and for any other mode.
     */
    private static final int GIF_MAX_DURATION = 5000;
    private static final int VIDEO_MAX_DURATION = 60000;
    private static final int AI_VIDEO_MAX_DURATION = 15500;

    private ShutterButton shutterButton;
    private ImageView gifIcon;
    private ImageView videoIcon;
    private CountdownView countDownView;
    private CountDownListener countDownListener;
    private ShutterListener shutterListener;
    /**
     * Stays null until showTip runs, and is added to the parent passed to showTip rather than to
     * this layout.
     */
    private TextView tipView;

    public ShutterRoot(Context context) {
        this(context, null);
    }

    public ShutterRoot(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShutterRoot(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        // The icons take 72% of this 72dp size, so at 72 px each icon side is round(51.84) = 52
        // px.
        int iconSize = ImageFileUtils.dpToPx(context, 72);

        // add shutter button.
        shutterButton = new ShutterButton(context);
        // The button fills the whole layout, and the icons sit centred on it.
        LayoutParams buttonLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        buttonLp.gravity = Gravity.CENTER;

        // add gif icon
        gifIcon = new ImageView(context);
        LayoutParams gifLp = new LayoutParams(
                Math.round(iconSize * 0.72f),
                Math.round(iconSize * 0.72f));
        gifLp.gravity = Gravity.CENTER;
        gifIcon.setScaleType(ImageView.ScaleType.CENTER);
        gifIcon.setImageResource(R.drawable.shutter_bottom_gif);

        // add video icon
        videoIcon = new ImageView(context);
        LayoutParams videLp = new LayoutParams(
                Math.round(iconSize * 0.72f),
                Math.round(iconSize * 0.72f));
        videLp.gravity = Gravity.CENTER;
        videoIcon.setImageResource(R.drawable.shutter_bottom_video);
        // Starting at translationX 0 keeps the video icon centred; animateUIMode later slides it
        // sideways from this position.
        videoIcon.setTranslationX(0);

        // Views added later draw on top, so this order puts both icons over the button.
        addView(shutterButton, buttonLp);
        addView(gifIcon, gifLp);
        addView(videoIcon, videLp);

        shutterButton.setShutterListener(new ShutterButton.ShutterListener() {
            @Override
            public void onRecordStart(CaptureMode mode, boolean pauseResume) {
                // AIVIDEO reuses the gif icon slot to show the pause image; the video icon stays
                // hidden in that mode.
                if (mode == CaptureMode.GIF) {
                    gifIcon.setImageResource(R.drawable.shutter_bottom_gif_pause);
                } else if (mode == CaptureMode.VIDEO) {
                    videoIcon.setImageResource(R.drawable.shutter_bottom_video_pause);
                    if (tipView != null) {
                        tipView.setVisibility(VISIBLE);
                    }
                } else if (mode == CaptureMode.AIVIDEO) {
                    gifIcon.setVisibility(VISIBLE);
                    if (tipView != null) {
                        tipView.setVisibility(VISIBLE);
                    }
                    gifIcon.setImageResource(R.drawable.shutter_bottom_gif_pause);
                }

                if (shutterListener != null) {
                    shutterListener.onRecordStart();
                }
            }

            @Override
            public void onRecordStop(CaptureMode mode) {
                // Stopping restores the idle icon for GIF and VIDEO. For AIVIDEO it hides the gif
                // slot and stops the tip's spans before the listener hears onRecordStop.
                if (mode == CaptureMode.GIF) {
                    gifIcon.setImageResource(R.drawable.shutter_bottom_gif);
                } else if (mode == CaptureMode.VIDEO) {
                    if (tipView != null) {
                        tipView.setVisibility(INVISIBLE);
                        stopJumpingTip();
                    }
                    videoIcon.setImageResource(R.drawable.shutter_bottom_video);
                } else if (mode == CaptureMode.AIVIDEO) {
                    if (tipView != null) {
                        tipView.setVisibility(INVISIBLE);
                        stopJumpingTip();
                    }
                    gifIcon.setVisibility(INVISIBLE);
                }

                if (shutterListener != null) {
                    shutterListener.onRecordStop();
                }
            }

            @Override
            public void onRecordCancel(CaptureMode mode) {
                // Only the video icon is reset here, and the cancel is reported to the listener as
                // onRecordPause.
                if (mode == CaptureMode.VIDEO) {
                    videoIcon.setImageResource(R.drawable.shutter_bottom_video);
                }
                if (shutterListener != null) {
                    shutterListener.onRecordPause();
                }
            }

            @Override
            public void onRecordPause(CaptureMode mode) {
                // A pause resets the icons and tip in the same way as a stop, but the listener
                // receives onModeSwitchEnd instead.
                if (mode == CaptureMode.GIF) {
                    gifIcon.setImageResource(R.drawable.shutter_bottom_gif);
                } else if (mode == CaptureMode.VIDEO) {
                    if (tipView != null) {
                        tipView.setVisibility(INVISIBLE);
                        stopJumpingTip();
                    }
                    videoIcon.setImageResource(R.drawable.shutter_bottom_video);
                } else if (mode == CaptureMode.AIVIDEO) {
                    if (tipView != null) {
                        tipView.setVisibility(INVISIBLE);
                        stopJumpingTip();
                    }
                    gifIcon.setVisibility(INVISIBLE);
                }
                if (shutterListener != null) {
                    shutterListener.onModeSwitchEnd();
                }
            }

            @Override
            public void onTakePicture(boolean fromPress) {
                Log.d(TAG, "onCapture " + fromPress);
                // Only a press can start the countdown, and only when a CountDownListener is set
                // and the setting is above zero. Any other capture is reported at once through
                // onCaptureEnd.
                if (fromPress && countDownListener != null && PrefsManager.getInstance(getContext())
                        .getInt("key_count_down", PrefsManager.PrefsType.SETTING) > 0) {
                    // Start countdown when shutter button is pressed.
                    triggerCapture();
                } else {
                    if (shutterListener != null) {
                        shutterListener.onCaptureEnd();
                    }
                }
            }

            @Override
            public void onLongPress(boolean pressed) {
                Log.d(TAG, "doContinuePictures " + pressed);
                if (shutterListener != null) {
                    shutterListener.onContinuePicturesChanged(pressed);
                }
            }

            @Override
            public void onCountDown() {
                triggerCapture();
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldWidth, int oldHeight) {
        super.onSizeChanged(w, h, oldWidth, oldHeight);
        Log.d(TAG, "onSizeChanged " + w + "x" + h);
    }

    /**
     * Show count down UI, or perform shutter action directly if shutter is not ready.
     */
    public void triggerCapture() {
        // When the button is ready, the countdown view is created only if none exists, so repeated
        // calls while one is alive do nothing. When the button is not ready, the shutter fires
        // immediately. A finished countdown fires the shutter and reports dismissal, but it does
        // not clear countDownView. dismissCountDown must run before another countdown can start.
        if (shutterButton.isShutterReady()) {
            if (countDownView == null) {
                countDownView = new CountdownView(getContext());
                countDownView.setMenu(new CountdownView.CountdownFinishedListener() {
                    @Override
                    public void onCountdownFinished() {
                        stopCapture();
                        if (countDownListener != null) {
                            countDownListener.onCountDownDismiss(countDownView);
                        }
                    }
                });
                if (countDownListener != null) {
                    countDownListener.onCountDownShow(countDownView);
                }
            }
        } else {
            stopCapture();
        }
    }

    /**
     * Trigger shutter action.
     */
    public void stopCapture() {
        shutterButton.performShutter();
    }

    /**
     * Return true if count down is running.
     */
    public boolean isCountDownShowing() {
        // Returns false once dismissCountDown has cleared the field, even if the view had been
        // running.
        return (countDownView != null && countDownView.isRunning());
    }

    /**
     * Dismiss count down UI.
     */
    public void dismissCountDown(ViewGroup container) {
        if (countDownView != null) {
            countDownView.hide(container);
            // Clearing the field lets the next triggerCapture build a fresh CountdownView.
            countDownView = null;
        }
    }

    /**
     * Set {@link ShutterListener} to receive shutter actions.
     */
    public void setShutterListener(ShutterListener listener) {
        this.shutterListener = listener;
    }

    /**
     * Set {@link CountDownListener} to handle countdown UI show and dismiss actions.
     */
    public void setCountDownListener(CountDownListener listener) {
        countDownListener = listener;
        // The button's countdown handling is enabled exactly when a listener exists to show the
        // countdown view.
        shutterButton.setCountDownEnabled(listener != null);
    }

    /**
     * 是否支持连拍照片
     * Enable continue pictures
     */
    public void enableContinuePictures() {
        shutterButton.setContinuePictures(true);
    }

    /**
     * 是否支持连接照片
     * Disable continue pictures
     */
    public void disableContinuePictures() {
        shutterButton.setContinuePictures(false);
    }

    public void setMaxProgress(int maxProgress) {
        shutterButton.setMaxProgress(maxProgress);
    }

    /**
     * Set current capture mode.
     *
     * @param mode Capture mode that {@link #shutterButton} should refer to.
     */
    public void setUIMode(CaptureMode mode) {
        shutterButton.setUIMode(mode);
        // The button's mode is set first, then the icons, alpha, rotation and max progress are
        // forced to their final state for that mode.
        setShutterModeView(mode);
    }

    private void setShutterModeView(CaptureMode mode) {
        // Each branch sets alpha, rotation and translation explicitly, so an icon left half-faded
        // by an interrupted animation ends in a clean state.
        if (mode == CaptureMode.GIF) {
            gifIcon.setVisibility(VISIBLE);
            gifIcon.setAlpha(1);
            gifIcon.setRotation(0);
            gifIcon.setImageResource(R.drawable.shutter_bottom_gif);
            videoIcon.setVisibility(INVISIBLE);
            shutterButton.setMaxProgress(GIF_MAX_DURATION);

        } else if (mode == CaptureMode.VIDEO) {
            gifIcon.setVisibility(INVISIBLE);
            videoIcon.setVisibility(VISIBLE);
            videoIcon.setAlpha(1);
            videoIcon.setTranslationX(0);
            shutterButton.setMaxProgress(VIDEO_MAX_DURATION);

        } else if (mode == CaptureMode.AIVIDEO) {
            gifIcon.setVisibility(VISIBLE);
            gifIcon.setAlpha(1);
            gifIcon.setRotation(0);
            // In AIVIDEO the gif slot is visible but has no image (resource 0) until recording
            // starts and sets the pause image.
            gifIcon.setImageResource(0);
            videoIcon.setVisibility(INVISIBLE);
            shutterButton.setMaxProgress(AI_VIDEO_MAX_DURATION);

        } else {
            // Any other mode hides and zeroes both icons but still uses the video maximum.
            gifIcon.setVisibility(INVISIBLE);
            videoIcon.setVisibility(INVISIBLE);
            gifIcon.setAlpha(0);
            videoIcon.setAlpha(0);
            shutterButton.setMaxProgress(VIDEO_MAX_DURATION);
        }
    }

    public void animateUIMode(PreviewLayout previewLayout) {
        ObjectAnimator gifAnim;
        ObjectAnimator gifRotate;
        ObjectAnimator videoAnim;
        ObjectAnimator videoTranslate;
        // For GIF, the gif icon fades in while rotating from -90 to 0 degrees. The video icon
        // fades out while sliding left by half of (button width + icon width); for example, a 200
        // px button and a 52 px icon give -(252)/2 = -126 px with integer division.
        if (previewLayout.getCaptureMode() == CaptureMode.GIF) {
            gifAnim = ObjectAnimator.ofFloat(gifIcon, "alpha", 0, 1);
            gifRotate = ObjectAnimator.ofFloat(gifIcon, "rotation", -90, 0);
            videoAnim = ObjectAnimator.ofFloat(videoIcon, "alpha", videoIcon.getAlpha(), 0.01f, 0);
            videoTranslate = ObjectAnimator.ofFloat(videoIcon, "translationX", videoIcon.getTranslationX()
                    , -(shutterButton.getWidth() + videoIcon.getWidth()) / 2);
            gifAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    // The icon is made visible when the fade starts, because an INVISIBLE view
                    // would not show the animated alpha.
                    gifIcon.setVisibility(VISIBLE);
                }
            });
            shutterButton.setMaxProgress(GIF_MAX_DURATION);

        } else if (previewLayout.getCaptureMode() == CaptureMode.VIDEO) {
            // VIDEO reverses the GIF case: the gif icon fades out and turns to -90 degrees, and
            // the video icon fades in while sliding from the left offset back to 0.
            gifAnim = ObjectAnimator.ofFloat(gifIcon, "alpha", gifIcon.getAlpha(), 0);
            gifRotate = ObjectAnimator.ofFloat(gifIcon, "rotation", gifIcon.getRotation(), -90);
            videoAnim = ObjectAnimator.ofFloat(videoIcon, "alpha", 0, 0.1f, 1);
            videoTranslate = ObjectAnimator.ofFloat(videoIcon, "translationX"
                    , -(shutterButton.getWidth() + videoIcon.getWidth()) / 2, 0);
            videoAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    videoIcon.setVisibility(VISIBLE);
                }
            });
            shutterButton.setMaxProgress(VIDEO_MAX_DURATION);

        } else {
            // For every other mode both icons fade out. The video animators start 10 ms later than
            // the gif ones.
            gifAnim = ObjectAnimator.ofFloat(gifIcon, "alpha", gifIcon.getAlpha(), 0);
            gifRotate = ObjectAnimator.ofFloat(gifIcon, "rotation", gifIcon.getRotation(), -90);
            videoAnim = ObjectAnimator.ofFloat(videoIcon, "alpha", videoIcon.getAlpha(), 0.01f, 0);
            videoTranslate = ObjectAnimator.ofFloat(videoIcon, "translationX", videoIcon.getTranslationX()
                    , -(shutterButton.getWidth() + videoIcon.getWidth()) / 2);
            videoAnim.setStartDelay(10);
            videoTranslate.setStartDelay(10);
        }
        // All four animators run together for 200 ms. The end listener reads the capture mode
        // again and applies setShutterModeView, so the final state matches whatever mode
        // previewLayout reports when the animation ends.
        AnimatorSet set = new AnimatorSet();
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setShutterModeView(previewLayout.getCaptureMode());
            }
        });
        set.setDuration(200);
        set.play(gifAnim).with(gifRotate).with(videoAnim).with(videoTranslate);
        set.start();

        // The button switches mode immediately, while the icons are still animating.
        shutterButton.setUIMode(previewLayout.getCaptureMode());
    }

    /**
     * 设置模式切换时是否lock shutter
     * Set enabling lock shutter when switching capture mode.
     *
     * @param lock True if lock is enabled.
     */
    public void setLockWhenChange(boolean lock) {
        shutterButton.setLockWhenChange(lock);
    }

    public void setTipTheme(PreviewLayout previewLayout) {
        if (tipView == null) {
            return;
        }
        // A WHITE end shade gives white text with a 2 px shadow; any other shade gives black text,
        // and a shadow radius of 0 removes the shadow.
        if (previewLayout.getEndShade() == PreviewLayout.ShadeColor.WHITE) {
            tipView.setTextColor(Color.WHITE);
            tipView.setShadowLayer(2, 0, 0, getContext().getColor(R.color.color_preview_text_shader));
        } else {
            tipView.setTextColor(Color.BLACK);
            tipView.setShadowLayer(0, 0, 0, Color.BLACK);
        }
    }

    /**
     * Show tip text instruction for recording.
     *
     * @param parent Parent view to show the tip view.
     * @param mode   {@link com.syronix.android.moji.modeui.PreviewLayout.CaptureMode} recording mode,
     *               position of the tip text view can be different in {@link CaptureMode#AIVIDEO}.
     */
    public void showTip(ViewGroup parent, CaptureMode mode) {
        // Only one tip view is ever created. Later calls return early even if they pass a
        // different parent or mode, and a null parent is ignored.
        if (parent == null || tipView != null) {
            return;
        }
        tipView = new TextView(parent.getContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ImageFileUtils.dpToPx(parent.getContext(), 22));
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        if (mode == CaptureMode.AIVIDEO) {
            int aiShutterHeight = ImageFileUtils.dpToPx(getContext(), 100);
            int previewHeight = ScreenUtils.getAvailableHeight(getContext(), false);
            // For AIVIDEO the tip is raised to about the middle of the available height. For
            // example, at density 1 with an available height of 1600 px: (1600 - 100) / 2 - 27 =
            // 723 px bottom margin.
            lp.bottomMargin = (previewHeight - aiShutterHeight) / 2 - ImageFileUtils.dpToPx(parent.getContext(), 27);
        } else {
            lp.bottomMargin = ImageFileUtils.dpToPx(parent.getContext(), 17);
        }
        tipView.setText(R.string.tip_recording);
        tipView.setGravity(Gravity.CENTER);
        // The resource text is copied into a builder so that one span can be attached per
        // character before the text is set back.
        SpannableStringBuilder sb = new SpannableStringBuilder(tipView.getText());
        applyJumpingSpans(sb, tipView);
        tipView.setText(sb);
        tipView.setTextSize(12);
        tipView.setTextColor(Color.WHITE);
        tipView.setShadowLayer(2, 0, 0, parent.getContext().getColor(R.color.color_preview_text_shader));
        FontUtils.applyFont(tipView);
        // keep invisible size when showing or hiding.
        tipView.setVisibility(View.INVISIBLE);
        tipView.setLayoutParams(lp);
        parent.addView(tipView);
    }

    private void stopJumpingTip() {
        if (tipView == null) {
            return;
        }
        // Collects every JumpingSpan across the whole text and stops each one. The cast expects
        // the text held by tipView to be a SpannedString.
        SpannedString spannedString = (SpannedString) tipView.getText();
        JumpingSpan[] spans = spannedString.getSpans(0, spannedString.length(), JumpingSpan.class);
        for (JumpingSpan span : spans) {
            span.stopJumping();
        }
    }

    private void applyJumpingSpans(SpannableStringBuilder sb, TextView textView) {
        final int len = textView.getText().length();
        // The 800 is split across three times the character count. For example, a 10-character tip
        // gives 800 / 30 = 26 in integer division.
        final int charDelay = 800 / (3 * (len + 0));
        for (int i = 0; i < len; i++) {
            // Each character gets its own span, built with the same 800, charDelay and 0.65f
            // values and with its own index i.
            JumpingSpan jumpingSpan = new JumpingSpan(textView, 800, i + 0, charDelay, 0.65f);
            sb.setSpan(jumpingSpan, i, i + 1, 33);
        }
    }

    public void resetShutterState() {
        // Restores the idle icon for the button's current mode; the AIVIDEO slot goes back to no
        // image. It then resets the button's progress and hides the tip with its spans stopped.
        if (shutterButton.getUIMode() == CaptureMode.VIDEO) {
            videoIcon.setImageResource(R.drawable.shutter_bottom_video);
        } else if (shutterButton.getUIMode() == CaptureMode.GIF) {
            gifIcon.setImageResource(R.drawable.shutter_bottom_gif);
        } else if (shutterButton.getUIMode() == CaptureMode.AIVIDEO) {
            gifIcon.setImageResource(0);
        }
        shutterButton.resetProgress();
        if (tipView != null) {
            tipView.setVisibility(INVISIBLE);
            stopJumpingTip();
        }
    }

    /**
     * These wrappers each make a single call on shutterButton; their names differ from the button
     * methods they call, so go by the call itself.
     */
    public void pauseProgress() {
        shutterButton.startFlash();
    }

    public void resumeProgress() {
        shutterButton.discardLastSegment();
    }

    public boolean isRecording() {
        return shutterButton.isFlashing();
    }

    public void setEnableState(boolean state) {
        shutterButton.setEnabled(state);
    }

    public void resetProgress() {
        shutterButton.stopRecording();
    }

    public int getProgress() {
        return shutterButton.getProgress();
    }

    @Override
    public boolean performClick() {
        // Makes the same countdown-or-capture choice as a button press, and always reports the
        // click as handled.
        if (countDownListener != null && PrefsManager.getInstance(getContext())
                .getInt("key_count_down", PrefsManager.PrefsType.SETTING) > 0) {
            triggerCapture();
        } else {
            if (shutterListener != null) {
                shutterListener.onCaptureEnd();
            }
        }
        return true;
    }

    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        // Disabling clicks on this layout also disables the button, which is the view that
        // actually receives the presses.
        shutterButton.setEnabled(clickable);
    }

    /**
     * Shutter action callbacks.
     */
    public interface ShutterListener {

        void onRecordStart();

        void onContinuePicturesChanged(boolean pressed);

        void onRecordStop();

        void onRecordPause();

        void onModeSwitchEnd();

        void onCaptureEnd();
    }

    /**
     * Count down UI callbacks.
     */
    public interface CountDownListener {
        void onCountDownShow(CountdownView countdownView);

        /**
         * Called when count down stopped.
         */
        void onCountDownDismiss(CountdownView countdownView);
    }

}
