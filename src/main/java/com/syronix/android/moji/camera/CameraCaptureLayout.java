/*
 * Builds and runs the camera capture overlay: a bottom strip with album and beauty buttons and
 * hints, a top strip with back, switch-camera and flash buttons, a face-outline guide, and the
 * shutter, all created in code when the view is constructed. setupCaptureMode must run before
 * anything that reaches modeUI (beauty clicks, back handling, confirm views), and
 * setCaptureListener wires the shutter callbacks. The flags isCapturing, isConfirming, isVideoMode
 * and flashSupported are shared by the handlers and decide which controls are visible and which
 * stat events are logged. Outgoing events go to a CaptureListener, while the mode UI calls back
 * through the ModeUIListener methods and may attach its own views to the root, top or bottom
 * container.
 */
package com.syronix.android.moji.camera;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syronix.android.common.R;
import com.syronix.android.moji.image.AppConfig;
import com.syronix.android.moji.image.DeviceUtils;
import com.syronix.android.moji.image.FontUtils;
import com.syronix.android.moji.image.ImageFileUtils;
import com.syronix.android.moji.image.ScreenUtils;
import com.syronix.android.moji.modeui.ModeUIBase;
import com.syronix.android.moji.modeui.ModeUIListener;
import com.syronix.android.moji.modeui.ModuleFactory;
import com.syronix.android.moji.modeui.PreviewLayout;
import com.syronix.android.moji.stat.CameraStat;
import com.syronix.android.moji.view.ShutterRoot;

public class CameraCaptureLayout extends FrameLayout implements ModeUIListener {

    /**
     * Holds the album and beauty buttons and both hints; it is bottomHeight tall and layoutWidth
     * wide, pinned to the bottom.
     */
    private FrameLayout bottomContainer;
    /**
     * Taken from ScreenUtils.getAvailableHeight; also used to centre the shutter vertically and to
     * work out how far the shutter slides when the beauty panel opens.
     */
    private int bottomHeight;
    private CameraTopLayout topLayout;
    private TextView beautyButton;
    private TextView albumButton;
    private TextView videoSelectHint;
    private ImageView switchButton;
    /**
     * Stays false until refreshFlashState reads it from CameraManager, which is the only place it
     * is set; while false, flash clicks are ignored and setFlashDrawable hides the button.
     */
    private boolean flashSupported;
    private ImageView flashButton;
    private ImageView backButton;
    private ShutterRoot shutterRoot;
    private TextView longPressHint;
    /**
     * Full screen width in portrait and half of it in any other orientation; used only as the
     * bottom container's width.
     */
    private int layoutWidth;
    private CaptureListener captureListener;
    /**
     * Set by enterCaptureState and cleared by exitCaptureState; setShutterHintVisible acts only
     * while it is true.
     */
    private boolean isCapturing;
    /**
     * Set when a photo is captured so that the next back press in handleBackPressed becomes a
     * remake instead of leaving the screen.
     */
    private boolean isConfirming;
    private boolean isVideoMode;
    private View dialogRootView;

    private AppConfig.EditMode captureMode;
    /**
     * Null until setupCaptureMode runs; the beauty click, back handling and confirm-view methods
     * dereference it without a check.
     */
    private ModeUIBase modeUI;
    /**
     * Value in dp; the bottom buttons are 73 - 25 = 48 dp tall, and the full 73 dp is passed to
     * modeUI when the beauty panel opens or closes.
     */
    private final static int BOTTOM_CONTAINER_HEIGHT = 73;
    /**
     * Shutter width and height in dp.
     */
    private final static int SHUTTER_BUTTON_SIZE = 100;
    /**
     * Beauty panel opened by the beauty button and closed by hideCaptureController; it is created
     * with this layout as an argument.
     */
    private BeautyPanel captureController;
    private ImageView faceRectHint;

    public CameraCaptureLayout(Context context) {
        this(context, null);
    }

    public CameraCaptureLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraCaptureLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Reads the display size, builds each child view with its layout params and listeners, then
     * adds them; the add order sets drawing order, so the bottom container is lowest and the
     * shutter, added last, draws above the top layout.
     */
    private void initViews() {
        WindowManager windowManager = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        int ori = getResources().getConfiguration().orientation;
        if (ori == Configuration.ORIENTATION_PORTRAIT) {
            layoutWidth = outMetrics.widthPixels;
        } else {
            // In landscape the bottom strip covers only half the screen width.
            layoutWidth = outMetrics.widthPixels / 2;
        }
        bottomHeight = ScreenUtils.getAvailableHeight(getContext(), false);

        setWillNotDraw(false);

        // Is 1 when ScreenUtils reports no hidden top height, else 0; it selects the icon variants
        // for the switch and back buttons, and the same test is repeated later for the flash icon
        // and visibility.
        int validPosition = ScreenUtils.getTopHideHeight(getContext()) == 0 ? 1 : 0;

        bottomContainer = new FrameLayout(getContext());
        LayoutParams layoutParams = new LayoutParams(layoutWidth, bottomHeight);
        layoutParams.gravity = Gravity.BOTTOM;
        bottomContainer.setLayoutParams(layoutParams);

        topLayout = new CameraTopLayout(getContext());
        // The top layout spans the full screen height so that its children can sit at the top
        // using only their top margins.
        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, ScreenUtils.getScreenHeight(getContext()));
        layoutParams.gravity = Gravity.TOP;
        topLayout.setLayoutParams(layoutParams);

        shutterRoot = new ShutterRoot(getContext());
        shutterRoot.setUIMode(PreviewLayout.CaptureMode.NORMAL);

        layoutParams = new LayoutParams(ImageFileUtils.dpToPx(getContext(),SHUTTER_BUTTON_SIZE), ImageFileUtils.dpToPx(getContext(),SHUTTER_BUTTON_SIZE));
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // Centres the shutter inside the bottom strip; for example bottomHeight 600 px with 100 dp
        // = 300 px at density 3 gives a 150 px bottom margin.
        layoutParams.bottomMargin = (bottomHeight - ImageFileUtils.dpToPx(getContext(),SHUTTER_BUTTON_SIZE)) / 2;
        shutterRoot.setLayoutParams(layoutParams);
        albumButton = new TextView(getContext());
        albumButton.setTextColor(Color.parseColor("#5C5C5C"));
        albumButton.setTextSize(10);
        albumButton.setText(R.string.tip_album);
        albumButton.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        albumButton.setGravity(Gravity.CENTER_HORIZONTAL);
        Drawable drawable = getContext().getDrawable(R.drawable.camera_bottom_gallery);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        albumButton.setCompoundDrawables(null, drawable, null, null);
        albumButton.setCompoundDrawablePadding(ImageFileUtils.dpToPx(getContext(), 3));
        FontUtils.applyFont(albumButton);
        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, ImageFileUtils.dpToPx(getContext(), BOTTOM_CONTAINER_HEIGHT - 25));

        // half of the amount by which the label is wider than its icon
        int offset = ((int) albumButton.getPaint().measureText(getContext().getString(R.string.tip_album)) - ImageFileUtils.dpToPx(getContext(), 34)) / 2;
        // Negative widths are clamped to 0; for example a 130 px label against a 34 dp = 102 px
        // icon at density 3 gives offset 14, so the start margin is 96 - 14 = 82 px and the wider
        // label stays centred where a bare icon would sit.
        offset = offset > 0 ? offset : 0;
        layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        layoutParams.topMargin = ImageFileUtils.dpToPx(getContext(), 9);
        layoutParams.setMarginStart(ImageFileUtils.dpToPx(getContext(), 32) - offset);
        albumButton.setLayoutParams(layoutParams);
        // Forwards the click and then logs a stat; with no listener set, nothing happens and
        // nothing is logged.
        albumButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (captureListener != null) {
                    captureListener.onAlbumClick();
                    trackAlbumClick();
                }
            }
        });

        videoSelectHint = new TextView(getContext());
        videoSelectHint.setVisibility(View.GONE);
        FontUtils.applyFont(videoSelectHint);
        videoSelectHint.setTextSize(12);
        videoSelectHint.setTextColor(Color.parseColor("#FFFF667E"));
        videoSelectHint.setText(R.string.tip_record_video_select);
        videoSelectHint.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = ImageFileUtils.dpToPx(getContext(),10);
        videoSelectHint.setPadding(padding,ImageFileUtils.dpToPx(getContext(),13),padding,0);

        Drawable bg = getContext().getDrawable(R.drawable.video_select_bg);
        videoSelectHint.setBackground(bg);
        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        // The negative margin lifts the hint 40 dp above the vertical centre of the bottom strip.
        layoutParams.topMargin = ImageFileUtils.dpToPx(getContext(), -40);
        layoutParams.setMarginStart(ImageFileUtils.dpToPx(getContext(), 12));
        videoSelectHint.setLayoutParams(layoutParams);

        // switch camera button
        switchButton = new ImageView(getContext());
        switchButton.setImageResource(validPosition != 0 ? R.drawable.aiphoto_top_switch_active : R.drawable.aiphoto_top_switch);
        layoutParams = new LayoutParams(ImageFileUtils.dpToPx(getContext(), 34), ImageFileUtils.dpToPx(getContext(), 34));
        layoutParams.gravity = Gravity.END;
        layoutParams.setMarginEnd(ImageFileUtils.dpToPx(getContext(), 10));
        layoutParams.topMargin = ImageFileUtils.dpToPx(getContext(), 8);
        switchButton.setLayoutParams(layoutParams);
        switchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (captureListener != null) {
                    // The button stays unclickable after a tap until enableSwitchButton or
                    // exitCaptureState makes it clickable again; the flash is turned off before
                    // the listener switches cameras.
                    view.setClickable(false);
                    turnOffFlash();
                    captureListener.onSwitchCamera();
                }
            }
        });
        // flash mode button
        flashButton = new ImageView(getContext());
        layoutParams = new LayoutParams(ImageFileUtils.dpToPx(getContext(), 34), ImageFileUtils.dpToPx(getContext(), 34));
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams.topMargin = ImageFileUtils.dpToPx(getContext(), 8);
        flashButton.setLayoutParams(layoutParams);
        flashButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored until refreshFlashState has found flash support.
                if (!flashSupported) {
                    return;

                }
                CameraManager manager = CameraManager.getInstance();
                // Reads the torch state of the active camera and inverts it, updates the icon
                // first, and then asks CameraManager to apply the new state.
                boolean flashOn = manager.isTorchOn(manager.getCameraId());
                flashOn = !flashOn;
                setFlashDrawable(flashOn);
                CameraManager.getInstance().setFlash(flashOn);
            }
        });

        backButton = new ImageView(getContext());
        backButton.setImageResource(validPosition != 0 ? R.drawable.aiphoto_top_back_active : R.drawable.aiphoto_top_back);
        layoutParams = new LayoutParams(ImageFileUtils.dpToPx(getContext(), 34), ImageFileUtils.dpToPx(getContext(), 34));
        layoutParams.gravity = Gravity.START;
        layoutParams.setMarginStart(ImageFileUtils.dpToPx(getContext(), 10));
        layoutParams.topMargin = ImageFileUtils.dpToPx(getContext(), 8);
        backButton.setLayoutParams(layoutParams);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (captureListener != null) {
                    captureListener.onBackPressed();
                }
            }
        });

        longPressHint = new TextView(getContext());
        LayoutParams hintLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                ImageFileUtils.dpToPx(getContext(), 18));
        hintLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        hintLayoutParams.setMargins(0, ImageFileUtils.dpToPx(getContext(), 16), 0, 0);
        longPressHint.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Small);
        longPressHint.setTextColor(0xff5c5c5c);
        longPressHint.setTextSize(12f);
        longPressHint.setGravity(Gravity.CENTER);
        longPressHint.setLayoutParams(hintLayoutParams);
        longPressHint.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        longPressHint.setText(R.string.camera_capture_long_start);
        longPressHint.setVisibility(View.INVISIBLE);

        beautyButton = new TextView(getContext());
        beautyButton.setTextColor(Color.parseColor("#5C5C5C"));
        beautyButton.setTextSize(10);
        beautyButton.setText(R.string.beautytitle);
        beautyButton.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        beautyButton.setGravity(Gravity.CENTER_HORIZONTAL);
        Drawable beautyDrawable = getResources().getDrawable(R.drawable.camera_bottom_beauty);
        beautyDrawable.setBounds(0,0,beautyDrawable.getMinimumWidth(),beautyDrawable.getMinimumHeight());
        beautyButton.setCompoundDrawables(null, beautyDrawable, null, null);
        beautyButton.setCompoundDrawablePadding(ImageFileUtils.dpToPx(getContext() , 3));
        FontUtils.applyFont(beautyButton);
        // Same centring rule as the album button, measured against a 30 dp icon width instead of
        // 34 dp.
        int tempW = ((int) beautyButton.getPaint().measureText(getContext().getString(R.string.beautytitle)) - ImageFileUtils.dpToPx(getContext(),30)) / 2;
        tempW = tempW > 0 ? tempW :0;
        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, ImageFileUtils.dpToPx(getContext(), BOTTOM_CONTAINER_HEIGHT - 25));
        layoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        layoutParams.topMargin = ImageFileUtils.dpToPx(getContext(), 9);
        layoutParams.setMarginEnd(ImageFileUtils.dpToPx(getContext(), 32) - tempW);
        beautyButton.setLayoutParams(layoutParams);

        beautyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs a video or a face event depending on isVideoMode, then swaps the bottom
                // strip for the beauty panel and shrinks the shutter; modeUI must already be set
                // by setupCaptureMode.
                if(isVideoMode){
                    CameraStat.onEvent("deepfake_video_select_beauty");
                }else {
                    CameraStat.onEvent("deepfake_face_select_beauty");
                }
                bottomContainer.setVisibility(INVISIBLE);
                captureController.animateVisibility(true);
                modeUI.setControllerShow(true, ImageFileUtils.dpToPx(getContext() , BOTTOM_CONTAINER_HEIGHT));
                animateShutterButton(true);
            }
        });
        faceRectHint = new ImageView(getContext());
        faceRectHint.setImageResource(R.drawable.face_rect_hint);
        faceRectHint.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The guide is 56% of the screen width; height is the height of a 4:3 preview at full
        // screen width, used only for the top margin.
        int width = (int)(ScreenUtils.getScreenWidth(getContext()) * 0.56f);
        int height = (int)(ScreenUtils.getScreenWidth(getContext()) * 4f / 3f);
        layoutParams = new LayoutParams(width, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        // For a 1080 px wide screen the guide is 604 px wide and sits 1440 / 4 = 360 px below the
        // hidden top height.
        layoutParams.setMargins(0, ScreenUtils.getTopHideHeight(getContext()) + height / 4, 0, 0);
        faceRectHint.setLayoutParams(layoutParams);
        this.addView(bottomContainer);
        this.addView(faceRectHint);
        this.addView(topLayout);

        bottomContainer.addView(videoSelectHint);
        bottomContainer.addView(albumButton);
        bottomContainer.addView(longPressHint);
        bottomContainer.addView(beautyButton);
        topLayout.addView(switchButton);
        topLayout.addView(backButton);
        topLayout.addView(flashButton);
        // Created after the containers exist, with this layout passed in.
        captureController = new BeautyPanel (getContext(),this, false);

        this.addView(shutterRoot);
        // Starts outside the capture state, with continuous pictures off until enterCaptureState
        // turns them on.
        isCapturing = false;
        shutterRoot.disableContinuePictures();
    }

    /**
     * Logs album-button events only for the FACESWAP mode, when ModuleFactory reports ACG enabled,
     * and for the AIVIDEO mode, where the event depends on isVideoMode; other modes log nothing.
     */
    private void trackAlbumClick() {
        if(captureMode == AppConfig.EditMode.FACESWAP){
            if(ModuleFactory.isAcgEnabled(getContext())){
                CameraStat.onEvent("acg_select_album");
            }
        }else if(captureMode == AppConfig.EditMode.AIVIDEO){
            if(isVideoMode) {
                CameraStat.onEvent("deepfake_select_video_start");
            }else {
                CameraStat.onEvent("deepfake_face_select_album");
            }
        }
    }

    /**
     * Height of the bottom strip in pixels, as computed in initViews.
     */
    public int getBottomHeight(){
        return bottomHeight;
    }

    /**
     * Re-enables the switch button that its own click handler disabled.
     */
    public void enableSwitchButton(){
        switchButton.setClickable(true);
    }

    public void setDialogRootView(View view) {
        this.dialogRootView = view;
    }

    /**
     * Reloads flash support and the active camera's torch state from CameraManager and redraws the
     * flash button to match.
     */
    public void refreshFlashState() {
        CameraManager manager = CameraManager.getInstance();
        flashSupported = manager.isFlashAvailable();
        boolean flashOn = manager.isTorchOn(manager.getCameraId());
        setFlashDrawable(flashOn);
    }

    /**
     * Turns the flash off only when the device has a flash and CameraManager reports it on; called
     * before a camera switch.
     */
    private void turnOffFlash() {
        CameraManager manager = CameraManager.getInstance();
        if (manager.isFlashAvailable()) {
            if (manager.isFlashOn()) {
                manager.setFlash(false);
            }
        }
    }

    /**
     * Hides the button when flash is unsupported; otherwise it picks the on icon, or one of two
     * off icons chosen by the same hidden-top-height test used in initViews.
     */
    private void setFlashDrawable(boolean flashOn) {
        if (!flashSupported) {
            flashButton.setVisibility(View.GONE);
            return;
        }
        flashButton.setVisibility(View.VISIBLE);

        int res;
        if (flashOn) {
            res = R.drawable.flash_on;
        } else {
            int position = ScreenUtils.getTopHideHeight(getContext()) == 0 ? 1 : 0;
            res = position != 0 ? R.drawable.flash_off :  R.drawable.flash_off_pink;
        }
        Drawable drawable = ContextCompat.getDrawable(getContext(), res);
        // mutate gives this button its own drawable state, so changes to it do not reach other
        // users of the same resource.
        drawable = DrawableCompat.wrap(drawable.mutate());
        drawable.setBounds(0,0,drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight());
        flashButton.setImageDrawable(drawable);
    }

    /**
     * Passes the handler straight to the beauty panel.
     */
    public void setUIHandler(Handler handler) {
        captureController.setHandler(handler);
    }

    /**
     * Shrinks the shutter to 0.5555556 of its size (100 dp down to about 55.6 dp) and slides it
     * down by delta, or reverses both; for example bottomHeight 600 px and 42 dp = 126 px at
     * density 3 gives delta 174 px.
     */
    private void animateShutterButton(boolean hide) {
        AnimatorSet animatorSet = new AnimatorSet();
        int delta = bottomHeight / 2 - ImageFileUtils.dpToPx(getContext(), 42);
        if(hide){
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(shutterRoot,"scaleX",1.0f,0.5555556f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(shutterRoot,"scaleY",1.0f,0.5555556f);
            ObjectAnimator translate = ObjectAnimator.ofFloat(shutterRoot,"translationY",0.0f,delta);
            // Hiding takes 200 ms and showing takes 100 ms.
            animatorSet.setDuration(200);
            animatorSet.playTogether(scaleX,scaleY,translate);
        }else{
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(shutterRoot,"scaleX",0.5555556f, 1.0f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(shutterRoot,"scaleY",0.5555556f, 1.0f);
            ObjectAnimator translate = ObjectAnimator.ofFloat(shutterRoot,"translationY",delta, 0f);
            animatorSet.setDuration(100);
            animatorSet.playTogether(scaleX,scaleY,translate);
        }
        animatorSet.start();
    }

    /**
     * Marks the confirm state so that back triggers a remake, closes the beauty panel, enters the
     * capture state and hides the album and beauty buttons and the video hint; the flash button is
     * hidden only when the hidden top height is zero.
     */
    public void onPhotoCaptured() {
        isConfirming = true;
        if (captureListener != null) {
            captureListener.onConfirmViewShown(true);
        }
        hideCaptureController();
        enterCaptureState();
        beautyButton.setVisibility(View.INVISIBLE);
        albumButton.setVisibility(View.INVISIBLE);
        videoSelectHint.setVisibility(View.INVISIBLE);
        shutterRoot.setVisibility(View.VISIBLE);
        switchButton.setVisibility(View.VISIBLE);
        int valid = ScreenUtils.getTopHideHeight(getContext()) == 0 ? 1 : 0;
        if (flashSupported && valid != 0) {
            flashButton.setVisibility(View.INVISIBLE);
        }
        topLayout.setTipShown(true);
    }

    /**
     * Gives the mode UI the first chance to consume back, then closes the beauty panel if it is
     * shown.
     */
    public boolean consumeBackKey() {
        if(handleSingleTop()) {
            return true;
        }
        if (hideCaptureController()){
            return true;
        }
        return false;
    }

    /**
     * Undoes the beauty-button click and returns true only when the panel was shown; callers use
     * the result to tell whether back was consumed.
     */
    private boolean hideCaptureController(){
        if(captureController.isShown()) {
            bottomContainer.setVisibility(VISIBLE);
            captureController.animateVisibility(false);
            modeUI.setControllerShow(false, ImageFileUtils.dpToPx(getContext() , BOTTOM_CONTAINER_HEIGHT));
            animateShutterButton(false);
            return true;
        }
        return false;
    }

    /**
     * Turns on continuous pictures, locks the switch button and shows the long-press and rotate
     * hints.
     */
    public void enterCaptureState() {
        isCapturing = true;
        shutterRoot.enableContinuePictures();
        switchButton.setClickable(false);
        longPressHint.setVisibility(View.VISIBLE);
        topLayout.showRotateHint();
    }

    /**
     * Clears both state flags, restores the bottom controls through onConfirmHidden, and shows the
     * flash button again under the same condition that onPhotoCaptured used to hide it.
     */
    public void exitCaptureState() {
        isCapturing = false;
        isConfirming = false;
        shutterRoot.disableContinuePictures();

        switchButton.setClickable(true);
        onConfirmHidden();
        longPressHint.setVisibility(View.INVISIBLE);
        topLayout.resetHint();
        int position = ScreenUtils.getTopHideHeight(getContext()) == 0 ? 1 : 0;
        if (flashSupported && position != 0) {
            flashButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Acts only when hiding while capturing, where it hides the top tip but shows the long-press
     * hint; any other call does nothing.
     */
    public void setShutterHintVisible(boolean visible) {
        if (!visible && isCapturing) {
            topLayout.setTipShown(visible);
            longPressHint.setVisibility(View.VISIBLE);
        }
    }

    public void setFaceHintText(int resId) {
        topLayout.setFaceHintText(resId);
    }

    /**
     * Stores the listener and replaces the shutter listener; the callbacks read the
     * captureListener field each time, so releaseCaptureListener later silences the ones that
     * forward to it.
     */
    public void setCaptureListener(CaptureListener listener) {
        captureListener = listener;
        shutterRoot.setShutterListener(new ShutterRoot.ShutterListener() {
            @Override
            public void onRecordStart() {
                // When recording starts, the beauty panel closes and every top and bottom control
                // is hidden, leaving only the shutter.
                if(isVideoMode) {
                    CameraStat.onEvent("deepfake_take_video");
                }
                hideCaptureController();
                backButton.setVisibility(View.INVISIBLE);
                flashButton.setVisibility(View.INVISIBLE);
                albumButton.setVisibility(View.INVISIBLE);
                videoSelectHint.setVisibility(View.INVISIBLE);
                beautyButton.setVisibility(View.INVISIBLE);
                switchButton.setVisibility(View.INVISIBLE);
                notifyCaptureFinished();
            }

            @Override
            public void onRecordStop() {
                backButton.setVisibility(View.VISIBLE);
                if (flashSupported)
                    flashButton.setVisibility(View.VISIBLE);
                albumButton.setVisibility(View.VISIBLE);
                if(!DeviceUtils.enabled) {
                    videoSelectHint.setVisibility(View.VISIBLE);
                }
                beautyButton.setVisibility(View.VISIBLE);
                switchButton.setVisibility(View.VISIBLE);
                // After a stop, the shutter and album stay unclickable until onRecordPause,
                // restoreControls or the delayed step in showConfirmImage makes them clickable
                // again.
                shutterRoot.setClickable(false);
                albumButton.setClickable(false);
                notifyCaptureFinished();
            }

            @Override
            public void onRecordPause() {
                shutterRoot.setClickable(true);
                albumButton.setClickable(true);
            }

            @Override
            public void onModeSwitchEnd() {
                backButton.setVisibility(View.VISIBLE);
                if (flashSupported)
                    flashButton.setVisibility(View.VISIBLE);
                albumButton.setVisibility(View.VISIBLE);
                beautyButton.setVisibility(View.VISIBLE);
                switchButton.setVisibility(View.VISIBLE);
                notifyCaptureFinished();
            }

            @Override
            public void onCaptureEnd() {
                notifyCaptureFinished();
            }

            @Override
            public void onContinuePicturesChanged(boolean enabled) {
                if (captureListener != null) {
                    captureListener.onContinuePicturesChanged(enabled);
                }
            }
        });
    }

    /**
     * Shows every control again, with the video hint only when DeviceUtils.enabled is false,
     * resets the shutter and re-enables the shutter and album clicks.
     */
    public void restoreControls() {
        backButton.setVisibility(View.VISIBLE);
        if (flashSupported)
            flashButton.setVisibility(View.VISIBLE);
        albumButton.setVisibility(View.VISIBLE);
        if(!DeviceUtils.enabled) {
            videoSelectHint.setVisibility(View.VISIBLE);
        }
        beautyButton.setVisibility(View.VISIBLE);
        switchButton.setVisibility(View.VISIBLE);
        shutterRoot.resetShutterState();
        shutterRoot.setClickable(true);
        albumButton.setClickable(true);
    }

    /**
     * Drops the listener so that later callbacks reach no one, and hides the top tip.
     */
    public void releaseCaptureListener() {
        captureListener = null;
        topLayout.setTipShown(false);
    }

    public void notifyCaptureFinished() {
        if (captureListener != null) {
            captureListener.onCaptureFinished();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Rotates the switch button from start to end degrees over 500 ms.
     */
    public void rotateSwitchButton(int start, int end) {
        ObjectAnimator rotateAnim = ObjectAnimator.ofFloat(switchButton,"rotation",start,end);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(rotateAnim);
        animatorSet.setDuration(500);
        animatorSet.start();
    }

    /**
     * Uses GONE so the hidden views take no space; the back, flash and beauty buttons are left as
     * they are.
     */
    public void hideAllControls(CaptureData data){
        // bottom controls
        videoSelectHint.setVisibility(View.GONE);
        albumButton.setVisibility(View.GONE);
        shutterRoot.setVisibility(View.GONE);
        // hide flip button
        switchButton.setVisibility(View.GONE);
    }

    /**
     * Creates the mode UI for the given mode and runs its readIntent and onCreate in that order;
     * intent must be non-null, and its isVideo extra selects the AIVIDEO shutter with a tip on a
     * 4:3 theme instead of the normal shutter.
     */
    public void setupCaptureMode(AppConfig.EditMode mode,Intent intent){
        this.captureMode = mode;
        modeUI = ModuleFactory.createModeUI(mode,this);
        modeUI.readIntent(intent);
        modeUI.onCreate(getContext(),this);
        topLayout.setTipText(mode);
        if(intent.getBooleanExtra("isVideo",false)){
            shutterRoot.setUIMode(PreviewLayout.CaptureMode.AIVIDEO);
            shutterRoot.showTip(bottomContainer, PreviewLayout.CaptureMode.AIVIDEO);
            shutterRoot.setTipTheme(PreviewLayout.createWithRatio(getContext(),PreviewLayout.AspectRatio.LEVEL_4_3));
        }else{
            shutterRoot.setUIMode(PreviewLayout.CaptureMode.NORMAL);
        }

    }
    /**
     * Switches the album label between video and photo text; only the video case swaps in the
     * video icon and, when DeviceUtils.enabled is false, shows the video hint.
     */
    public void setVideoMode(boolean isVideo){
        this.isVideoMode = isVideo;
        albumButton.setText(isVideoMode ? R.string.tip_video : R.string.tip_photo);
        if(isVideoMode){
            Drawable drawable  = getContext().getDrawable(R.drawable.camera_bottom_video);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            albumButton.setCompoundDrawables(null, drawable, null, null);
            if(!DeviceUtils.enabled) {
                videoSelectHint.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Delegates to the mode UI; modeUI must be set.
     */
    public boolean handleSingleTop(){
       return modeUI.onSingleTop();
    }

    /**
     * Starts the mode UI and shows the face guide and top strip, which onConfirm and
     * removeHintViews may have hidden.
     */
    public void startMode() {
        modeUI.onStart();
        faceRectHint.setVisibility(View.VISIBLE);
        topLayout.setVisibility(View.VISIBLE);
    }
    public void stopMode() {
        modeUI.onStop();
    }

    /**
     * Consumes back in this order: close the beauty panel, leave the confirm state through
     * onRemake, then let the mode UI handle it; the top tip is hidden before any of these.
     */
    public boolean handleBackPressed() {
        if (topLayout != null) {
            topLayout.setTipShown(false);
        }
        if(hideCaptureController()){
            return true;
        }
        if(isConfirming){
            isConfirming = false;
            onRemake();
            return  true;
        }
        if(modeUI.onBackPressed()){
            return true;
        }
        return false;
    }

    /**
     * The mode UI shows the confirm view at once; after 500 ms the beauty panel is closed and the
     * shutter and album clicks are re-enabled, undoing what onRecordStop disabled.
     */
    public void showConfirmImage(Bitmap bitmap,String fileName) {
        modeUI.showConfirmView(getContext(),bitmap,fileName);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                hideCaptureController();
                shutterRoot.setClickable(true);
                albumButton.setClickable(true);
            }
        },500);
    }

    /**
     * Shows the switch button again and hides the mode UI's confirm view.
     */
    public void hideConfirmImage(){
        switchButton.setVisibility(VISIBLE);
        modeUI.hideConfirmView();
    }

    /**
     * Removes the album button and video hint from the bottom strip and hides the top strip; later
     * visibility changes to those two views no longer show them on screen.
     */
    public void removeHintViews(){
        bottomContainer.removeView(albumButton);
        bottomContainer.removeView(videoSelectHint);
        topLayout.setVisibility(INVISIBLE);
    }

    /**
     * ROOT adds the view above all existing children of this layout, while TOP and BOTTOM add it
     * to the matching container when that container exists.
     */
    @Override
    public void attachView(View view,Anchor anchor) {
        switch (anchor){
            case ROOT:
                super.addView(view);
                break;
            case TOP:
                if(topLayout != null) {
                    topLayout.addView(view);
                }
                break;
            case BOTTOM:
                if(bottomContainer != null) {
                    bottomContainer.addView(view);
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void detachView(View child,Anchor anchor) {
        switch (anchor){
            case ROOT:
                super.removeView(child);
                break;
            case TOP:
                if(topLayout != null) {
                    topLayout.removeView(child);
                }
                break;
            case BOTTOM:
                if(bottomContainer != null) {
                    bottomContainer.removeView(child);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows the album, shutter and beauty controls again; also called from exitCaptureState.
     */
    @Override
    public void onConfirmHidden() {
        albumButton.setVisibility(View.VISIBLE);
        shutterRoot.setVisibility(View.VISIBLE);
        beautyButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDismiss() {
        albumButton.setVisibility(View.INVISIBLE);
        shutterRoot.setVisibility(View.INVISIBLE);
        beautyButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onRemake() {
        if(captureListener != null) {
            captureListener.onConfirmViewShown(false);
        }
    }

    @Override
    public void onConfirm() {
        if(captureListener != null) {
            captureListener.onConfirmed(true);
            faceRectHint.setVisibility(INVISIBLE);
            topLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void setFaceRectShow(boolean faceRectShow) {
        if(!faceRectShow){
            topLayout.hideTips();
            faceRectHint.setVisibility(GONE);
        }
    }

    @Override
    public void onPeopleClick() {
        if(captureListener != null) {
            captureListener.onPeopleClick();
        }
    }

    /**
     * Callbacks to the screen hosting this layout; onCapture is declared here, but no method in
     * this class calls it.
     */
    public interface CaptureListener {

        void onAlbumClick();

        void onConfirmed(boolean show);

        void onConfirmViewShown(boolean show);

        void onSwitchCamera();

        void onCapture(CaptureData data);

        void onCaptureFinished();

        void onBackPressed();

        void onContinuePicturesChanged(boolean pressed);

        void onPeopleClick();
    }

}
