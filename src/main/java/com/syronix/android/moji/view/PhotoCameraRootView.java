/*
 * Builds the camera screen's overlay and routes user actions from its controls to the activity's
 * CameraHandler. A top strip (white shade plus top bar) and a bottom strip (white shade, mode
 * picker, bottom bar, hint text) are laid out from the current PreviewLayout. The shutter, four
 * panel controllers and a multi-face selector sit on top of them. The PreviewLayout held in
 * `theme` is the shared state: a ratio or mode change stores a setting, replaces `theme`, pushes
 * it to the bars and panels, and animates the shades and side previews toward it. After such a
 * change the picker stays disabled and the shutter locked until resetModeRunnable runs 2300 ms
 * later. setUIHandler must run before any callback that calls the handler without a null check.
 */
package com.syronix.android.moji.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syronix.android.aiphoto.R;
import com.syronix.android.faceswap.support.PrefsManager;
import com.syronix.android.moji.activity.PhotoCameraActivity;
import com.syronix.android.moji.activity.PhotoGalleryActivity;
import com.syronix.android.moji.backgroundSwap.BackgroundSwapManager;
import com.syronix.android.moji.backgroundSwap.BgSwapController;
import com.syronix.android.moji.camera.BeautyPanel;
import com.syronix.android.moji.camera.CameraManager;
import com.syronix.android.moji.dialog.StyleDialogHelper;
import com.syronix.android.moji.faceu.FaceuController;
import com.syronix.android.moji.faceu.guide.GuideManager;
import com.syronix.android.moji.image.ImageFileUtils;
import com.syronix.android.moji.image.ScreenUtils;
import com.syronix.android.moji.modeui.PreviewLayout;
import com.syronix.android.moji.realtime.RealTimeCache;
import com.syronix.android.moji.realtime.RealTimeController;
import com.syronix.android.moji.realtime.RealTimeMultiView;
import com.syronix.android.moji.stat.CameraStat;
import com.syronix.android.util.FaceInfo;

/**
 * Touch handling first closes the more popup or an open panel, in a fixed order, and only then
 * lets a tap on the preview take a photo.
 */
public class PhotoCameraRootView extends FrameLayout {
    /**
     * Describes the current aspect ratio and capture mode. It is replaced with a new object on
     * every ratio or mode change, never changed in place. Later animations, hit tests and the grid
     * read whichever object is current when they run.
     */
    private PreviewLayout theme;

    private FrameLayout topLayout;
    private FrameLayout bottomLayout;

    private BCameraTopBar topBar;
    private HorizontalPicker modePicker;

    private ShutterRoot shutterRoot;
    private BCameraBottomBar bottomBar;
    private TextView hintText;

    private BeautyPanel cameraController;
    private FaceuController faceuController;
    private RealTimeController realtimeController;
    private BgSwapController backgroundSwapController;

    private PhotoCameraActivity.CameraHandler uiHandler;
    private View topShade;
    private View bottomShade;
    private TopBarMoreView morePopup;

    private AuxiliaryLineView auxiliaryLineView;
    private View leftPreviewView;
    private View rightPreviewView;
    /**
     * True from onRecordStart until the recording stops, is paused or is reset; isCapturing
     * reports it.
     */
    private boolean capturing = false;


    /**
     * Set at record start when the mode is NORMAL, and again after a NORMAL-mode stop. It is
     * cleared by pause, a timer stop, a photo capture and both reset paths.
     */
    private boolean normalThemeActive;
    /**
     * Set only when the timer stops a recording, and cleared by stop, pause or resetRecording.
     * While it is set, closing a panel or showing the controls leaves the mode picker hidden.
     */
    private boolean shutterBusy;

    private RealTimeMultiView realtimeMultiView;

    public PhotoCameraRootView(Context context) {
        this(context, null);
    }

    public PhotoCameraRootView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoCameraRootView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Creates every child in a fixed order. The shutter's bottom margin is computed from the
     * bottom bar's margin, which in turn depends on the picker height, so those three blocks must
     * keep this order.
     */
    private void initViews() {
        theme = new PreviewLayout(getContext());

        int screenWidth = ScreenUtils.getScreenWidth(getContext());

        // top
        topLayout = new FrameLayout(getContext());

        // The top container is as tall as the theme's top offset and the bottom container as tall
        // as its bottom bound; the two shades reuse these heights.
        LayoutParams lp = new LayoutParams(screenWidth, theme.getTopOffset());
        lp.gravity = Gravity.TOP;
        topLayout.setLayoutParams(lp);

        // bottom
        bottomLayout = new FrameLayout(getContext());
        LayoutParams lp1 = new LayoutParams(screenWidth, theme.getBottomBound());
        lp1.gravity = Gravity.BOTTOM;
        bottomLayout.setLayoutParams(lp1);

        // shades
        topShade = new View(getContext());
        topShade.setBackgroundColor(Color.WHITE);
        LayoutParams lp2 = new LayoutParams(screenWidth, theme.getTopOffset());
        lp2.gravity = Gravity.TOP;
        // The initial shade offsets come from the theme. animateThemeSwitch later moves each shade
        // from its current offset to the new theme's offset.
        topShade.setTranslationY(theme.getTopShift());
        topLayout.addView(topShade, lp2);

        bottomShade = new View(getContext());
        bottomShade.setBackgroundColor(Color.WHITE);
        LayoutParams lp3 = new LayoutParams(screenWidth, theme.getBottomBound());
        lp3.gravity = Gravity.BOTTOM;
        bottomShade.setTranslationY(theme.getBottomShift());
        bottomLayout.addView(bottomShade, lp3);

        topBar = new BCameraTopBar(getContext(), theme);
        LayoutParams lp4 = new LayoutParams(LayoutParams.MATCH_PARENT, theme.getBarHeight());
        lp4.gravity = Gravity.TOP;

        topBar.setPadding(0, ImageFileUtils.dpToPx(getContext(), 8),
                0, ImageFileUtils.dpToPx(getContext(), 8));
        topLayout.addView(topBar, lp4);
        topBar.applyUiState(theme);
        topBar.setListener(new BCameraTopBar.Listener() {
            @Override
            public void onBackClicked() {
                // Back is forwarded only when a handler has been set; with no handler the tap does
                // nothing.
                if (uiHandler != null) {
                    uiHandler.goBack();
                }
            }

            @Override
            public void onRatioClicked(final PreviewLayout selectTheme) {
                // Ignores the tap when no handler is set or the activity is no longer alive, so
                // nothing below runs against a dead screen.
                if (null == uiHandler || !uiHandler.isActivityAlive()) {
                    return;
                }
                Log.d("PhotoCameraRootView", "current theme:" + selectTheme);

                // Stores the ratio that follows the selected one, so each tap cycles to the next
                // ratio. The new PreviewLayout is then built from the context alone, right after
                // this write.
                PrefsManager.getInstance(getContext()).putInt("key_aiphoto_ratio",
                        selectTheme.getRatio().next().getValue(), PrefsManager.PrefsType.SETTING);

                PreviewLayout newTheme = new PreviewLayout(getContext());
                theme = newTheme;

                if (null != modePicker) {
                    modePicker.setEnabled(false);
                }
                // Removing the pending reset before posting it again means repeated taps restart
                // the 2300 ms window instead of queueing several early re-enables.
                uiHandler.removeCallbacks(resetModeRunnable);
                uiHandler.postDelayed(resetModeRunnable, 2300);
                shutterRoot.setLockWhenChange(true);

                shutterRoot.setTipTheme(newTheme);

                bottomBar.applyTheme(newTheme);
                topBar.applyUiState(newTheme);
                cameraController.onThemeChanged(newTheme);

                // The picker's colour type is true only when the new theme's end shade is BLACK;
                // the mode change path applies the same rule.
                modePicker.setColorType(newTheme.getEndShade() == PreviewLayout.ShadeColor.BLACK);
                hideAuxiliaryLine();

                // Runs after a 10 ms post. The handler receives the selected ratio and the one
                // after it. The shades animate toward the `theme` field as read when the runnable
                // runs, not as captured at the tap.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        uiHandler.onCameraModeChanged(selectTheme.getRatio(), selectTheme.getRatio().next());
                        animateThemeSwitch(selectTheme, theme);
                    }
                }, 10);

            }

            @Override
            public void onSwitchClicked() {
                if (null == uiHandler || !uiHandler.isActivityAlive()) {
                    return;
                }

                // The flash is switched off before the camera switch if it is available and
                // currently on.
                turnOffFlashIfNeeded();

                dismissMorePopup(true);
                // Each of the three panel controllers is told to refresh its hint after a camera
                // switch. The more popup is removed with andDestroy true.
                faceuController.updateHint(true);
                realtimeController.updateHint(true);
                backgroundSwapController.updateHint(true);
                uiHandler.refreshPreview();
            }

            @Override
            public void onMoreClicked() {
                // more
                if (null == morePopup) {
                    morePopup = new TopBarMoreView(getContext());
                    morePopup.setToggleListener(new TopBarMoreView.OnItemToggledListener() {
                        @Override
                        public void onItemToggled(int id, boolean checked) {
                            // The subline item attaches or removes the grid. The high-quality item
                            // shows or hides a hint anchored on this view. Other ids are ignored.
                            if (id == R.id.subline) {
                                if (checked) {
                                    showAuxiliaryLine();
                                } else {
                                    hideAuxiliaryLine();
                                }
                            } else if (id == R.id.high_picture_quality) {
                                if (checked) {
                                    morePopup.showHint(PhotoCameraRootView.this);
                                } else {
                                    morePopup.hideHint(PhotoCameraRootView.this);
                                }
                            }
                        }
                    });
                    morePopup.showIn(PhotoCameraRootView.this, theme);
                } else {
                    morePopup.removeMenu(PhotoCameraRootView.this, true);
                    morePopup = null;
                }
            }

            @Override
            public void onGalleryClicked() {
                Intent intent = new Intent(getContext(), PhotoGalleryActivity.class);
                getContext().startActivity(intent);
            }
        });

        // mode picker
        modePicker = new HorizontalPicker(getContext());
        // The picker index and the CaptureMode code are the same number. The selection listener
        // relies on this when it compares indexes with the stored code and calls fromCode(index).
        modePicker.setSelectedItem(theme.getCaptureMode().getCode());
        modePicker.setColorType(theme.getEndShade() == PreviewLayout.ShadeColor.BLACK);
        modePicker.setOnItemSelectedListener(new HorizontalPicker.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                Log.d("PhotoCameraRootView", "onModeChange to:" + index);
                if (null == uiHandler || !uiHandler.isActivityAlive()) {
                    return;
                }

                // The tapped index is compared with the stored mode, which defaults to NORMAL's
                // code. Selecting the stored mode again returns early, so no lock, animation or
                // handler call happens.
                int modeCode = PrefsManager.getInstance(getContext()).
                        getIntOrDefault("key_aiphoto_mode", PreviewLayout.CaptureMode.NORMAL.getCode(), PrefsManager.PrefsType.SETTING);
                if (modeCode == index) {
                    Log.d("PhotoCameraRootView", "onModeChange same,return");
                    return;
                }

                if (null != modePicker) {
                    modePicker.setEnabled(false);
                }
                uiHandler.removeCallbacks(resetModeRunnable);
                uiHandler.postDelayed(resetModeRunnable, 2300);

                // The old theme is rebuilt from the stored mode code, not taken from the `theme`
                // field, so oldTheme reflects the last persisted mode.
                PreviewLayout.CaptureMode oldMode = PreviewLayout.CaptureMode.fromCode(modeCode);
                PreviewLayout.CaptureMode newMode = PreviewLayout.CaptureMode.fromCode(index);
                PrefsManager.getInstance(getContext()).putInt("key_aiphoto_mode", newMode.getCode(),
                        PrefsManager.PrefsType.SETTING);

                final PreviewLayout oldTheme = PreviewLayout.createWithMode(getContext(), oldMode);
                theme = PreviewLayout.createWithMode(getContext(), newMode);
                // The shutter stays locked until resetModeRunnable clears the lock, 2300 ms after
                // this change or earlier through enterBusyState or exitBusyState.
                shutterRoot.setLockWhenChange(true);

                bottomBar.applyTheme(theme);
                topBar.applyUiState(theme);
                cameraController.onThemeChanged(theme);

                modePicker.setColorType(theme.getEndShade() == PreviewLayout.ShadeColor.BLACK);

                // Passes false for andDestroy, unlike the panel-opening paths, which pass true.
                dismissMorePopup(false);

                // the auxiliary line is not shown in this layout
                if (theme.isGif()) {
                    hideAuxiliaryLine();
                }

                // After a 10 ms post, the shutter, the side previews and the shades are animated,
                // and then the handler is told about the change. animateModeSwitch uses the side
                // preview views directly, so setPreviewViews must have been called before a mode
                // change reaches this point.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        shutterRoot.animateUIMode(theme);

                        animateModeSwitch(oldTheme, theme);
                        animateThemeSwitch(oldTheme, theme);
                        uiHandler.onModeChanged(oldTheme, theme);
                    }
                }, 10);

            }
        });
        // The picker is 52 dp tall and sits on the bottom edge of the bottom container with a zero
        // margin.
        int pickerHeight = ImageFileUtils.dpToPx(getContext(), 52);
        LayoutParams layoutParamsHP = new LayoutParams(LayoutParams.MATCH_PARENT, pickerHeight);
        layoutParamsHP.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        layoutParamsHP.bottomMargin = 0;
        bottomLayout.addView(modePicker, layoutParamsHP);

        bottomBar = new BCameraBottomBar(getContext());
        LayoutParams layoutParamsBB = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        layoutParamsBB.gravity = Gravity.BOTTOM;
        // The bottom bar sits above the picker: 52 + 0 + 18 = 70 dp from the bottom. The shutter's
        // margin is derived from this value.
        layoutParamsBB.bottomMargin = pickerHeight + layoutParamsHP.bottomMargin +
                ImageFileUtils.dpToPx(getContext(), 18);
        bottomLayout.addView(bottomBar, layoutParamsBB);
        bottomBar.applyTheme(theme);

        bottomBar.setListener(new BCameraBottomBar.BottomBarListener() {
            @Override
            public void onFaceuClick() {
                // show faceu panel
                bottomBar.setVisibility(INVISIBLE);
                modePicker.setVisibility(INVISIBLE);
                faceuController.show();
                animateShutter(true);
                dismissMorePopup(true);
            }

            @Override
            public void onRealtimeClick() {
                // show realtime panel
                bottomBar.setVisibility(INVISIBLE);
                modePicker.setVisibility(INVISIBLE);
                realtimeController.show();
                animateShutter(true);
                dismissMorePopup(true);
            }

            @Override
            public void onRealtimeCancel() {
                // undo record
                boolean isDel = shutterRoot.isRecording();
                if (isDel) {
                    shutterRoot.resumeProgress();
                    uiHandler.deleteLastRecord();
                    bottomBar.deselectRealtime();
                } else {
                    bottomBar.selectRealtime();
                    shutterRoot.pauseProgress();
                }
            }

            @Override
            public void onBackgroundSwapConfirm() {
                // record done
                uiHandler.finishRecording(false);
            }

            @Override
            public void onBeautyClick() {
                bottomBar.setVisibility(INVISIBLE);
                modePicker.setVisibility(INVISIBLE);
                cameraController.animateVisibility(true);
                animateShutter(true);
                dismissMorePopup(true);
            }

            @Override
            public void onBackgroundSwapClick() {
                // show background panel
                bottomBar.setVisibility(INVISIBLE);
                modePicker.setVisibility(INVISIBLE);
                backgroundSwapController.show();
                animateShutter(true);
                dismissMorePopup(true);
            }
        });

        // The shutter is a 100 dp square. animateShutter scales it by 0.5555556, which is about
        // 55.6 dp, while a panel is open.
        int defaultShutterSize = ImageFileUtils.dpToPx(getContext(), 100);

        shutterRoot = new ShutterRoot(getContext());
        LayoutParams layoutParamsSR = new LayoutParams(
                defaultShutterSize,
                defaultShutterSize);
        layoutParamsSR.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // 70 dp minus 16 dp places the shutter's bottom edge 54 dp above the root's bottom,
        // overlapping the bar area.
        layoutParamsSR.bottomMargin = layoutParamsBB.bottomMargin -
                ImageFileUtils.dpToPx(getContext(), 16);
        shutterRoot.setUIMode(theme.getCaptureMode());
        shutterRoot.showTip(bottomLayout, theme.getCaptureMode());
        shutterRoot.setTipTheme(theme);

        shutterRoot.setShutterListener(new ShutterRoot.ShutterListener() {
            @Override
            public void onRecordStart() {
                // video record start
                dismissMorePopup(false);
                hideFaceuPanel();
                hideRealtimePanel();
                hideBeautyPanel();
                hideBackgroundPanel();
                bottomBar.enterHuishanMode();
                topBar.enterVideoMode();

                topBar.setVisibility(View.INVISIBLE);
                bottomBar.setVisibility(View.INVISIBLE);
                modePicker.setVisibility(View.INVISIBLE);
                uiHandler.startRecording();
                capturing = true;
                normalThemeActive = theme.getCaptureMode() == PreviewLayout.CaptureMode.NORMAL;
            }

            @Override
            public void onContinuePicturesChanged(boolean success) {
                // video record continue

            }

            @Override
            public void onRecordStop() {
                normalThemeActive = false;

                // video record finished or canceled
                shutterBusy = false;

                bottomBar.exitHuishanMode();

                topBar.exitVideoMode();

                // The top bar is made visible here when the shutter does not have window focus, and
                // in the non-NORMAL branch below. In the NORMAL branch below, it is hidden again.
                if (!shutterRoot.hasWindowFocus()) {
                    topBar.setVisibility(View.VISIBLE);
                }

                // Outside NORMAL mode all three controls return. In NORMAL mode they stay hidden
                // and normalThemeActive is set again.
                if (theme.getCaptureMode() != PreviewLayout.CaptureMode.NORMAL) {
                    topBar.setVisibility(View.VISIBLE);
                    bottomBar.setVisibility(View.VISIBLE);
                    modePicker.setVisibility(View.VISIBLE);

                } else {
                    normalThemeActive = true;
                    bottomBar.setVisibility(View.INVISIBLE);
                    modePicker.setVisibility(View.INVISIBLE);
                    topBar.setVisibility(View.INVISIBLE);
                }
                requestLayout();
                // The handler is told to finish with true before capturing is cleared, so
                // isCapturing still reports true during that call.
                uiHandler.finishRecording(true);
                capturing = false;
            }

            @Override
            public void onRecordPause() {
                // A pause restores the bottom bar and picker but leaves the top bar's visibility
                // unchanged, then cancels the record through the handler.
                normalThemeActive = false;

                // video record canceled by press back key
                shutterBusy = false;

                topBar.exitVideoMode();
                bottomBar.exitHuishanMode();

                bottomBar.setVisibility(View.VISIBLE);
                modePicker.setVisibility(View.VISIBLE);
                requestLayout();

                uiHandler.cancelRecord();
                capturing = false;
            }

            @Override
            public void onModeSwitchEnd() {
                normalThemeActive = false;

                // video record stopped by timer
                shutterBusy = true;

                // The picker stays hidden here, and shutterBusy keeps it hidden through later
                // panel closes until stop, pause or reset.
                topBar.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.VISIBLE);
                modePicker.setVisibility(View.INVISIBLE);
                requestLayout();

                uiHandler.stopRecording();
            }

            @Override
            public void onCaptureEnd() {
                // take picture
                if (!modePicker.isEnabled()) {
                    uiHandler.sendEmptyMessage(2004);
                    return;
                }

                normalThemeActive = false;
                // The capture is also refused, with the same message, while the camera reports it
                // is focusing.
                boolean needWaiting = CameraManager.getInstance().isFocusing();
                if (needWaiting) {

                    Log.e("PhotoCameraRootView", "capture, but camera is focusing");
                    uiHandler.sendEmptyMessage(2004);
                    return;
                }

                // take picture,
                dismissMorePopup(false);
                hideFaceuPanel();
                hideRealtimePanel();
                hideBeautyPanel();
                hideBackgroundPanel();

                // A grid view is created if none exists and flagged as capturing. 50 ms later it
                // is unflagged if the key_subline setting is on, or removed if it is off.
                if (null == auxiliaryLineView) {
                    auxiliaryLineView = new AuxiliaryLineView(getContext(), theme);
                    auxiliaryLineView.attachTo(PhotoCameraRootView.this);
                }
                auxiliaryLineView.setIsCapture(true);


                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        boolean showRefLine = PrefsManager.getInstance(getContext()).
                                getBooleanOrDefault("key_subline", false, PrefsManager.PrefsType.SETTING);
                        if (showRefLine) {
                            if (null != auxiliaryLineView) {
                                auxiliaryLineView.setIsCapture(false);
                            }
                        } else {
                            hideAuxiliaryLine();
                        }
                    }
                }, 50);

                // takePicture is called right away, before the 50 ms grid runnable runs.
                uiHandler.takePicture();
            }
        });

        shutterRoot.setCountDownListener(new ShutterRoot.CountDownListener() {
            @Override
            public void onCountDownShow(CountdownView cv) {
                dismissMorePopup(false);
                cv.show(PhotoCameraRootView.this);
                topBar.getTopMoreView().setEnabled(false);
            }

            @Override
            public void onCountDownDismiss(CountdownView cv) {
                // dismiss
                shutterRoot.dismissCountDown(PhotoCameraRootView.this);
                topBar.getTopMoreView().setEnabled(true);
            }
        });

        // Shows the grid only if key_subline is set and the theme is not GIF.
        showAuxiliaryLineIfEnabled();

        addView(topLayout);
        addView(bottomLayout);

        // The three controllers that take an index get bottomLayout's child position as it stands
        // now, after both containers have been added.
        faceuController = new FaceuController(getContext(), this, getBottomIndex());
        realtimeController = new RealTimeController(getContext(), this, getBottomIndex());
        cameraController = new BeautyPanel(getContext(), this, true);
        // Only the beauty panel is given the starting theme here; the other controllers receive no
        // theme at creation.
        cameraController.onThemeChanged(theme);
        backgroundSwapController = new BgSwapController(getContext(), this, getBottomIndex());


        addView(shutterRoot, layoutParamsSR);

        hintText = new TextView(getContext());
        hintText.setTextColor(Color.WHITE);
        hintText.setTextSize(14);
        hintText.setGravity(Gravity.CENTER);
        hintText.setShadowLayer(2, 0, 0, getContext().getColor(R.color.color_preview_text_shader));
        LayoutParams lp6 = new LayoutParams(screenWidth, LayoutParams.WRAP_CONTENT);
        lp6.gravity = Gravity.BOTTOM;
        // Lifts the hint by 55 dp plus the available height reported by ScreenUtils, plus a
        // further 4 dp.
        int offset = ImageFileUtils.dpToPx(getContext(), 55) + ScreenUtils.getAvailableHeight(getContext(), false);
        hintText.setTranslationY(-offset - ImageFileUtils.dpToPx(getContext(), 4));
        bottomLayout.addView(hintText, lp6);
        hintText.setVisibility(INVISIBLE);


        // 实时贴纸下多人脸选择界面
        realtimeMultiView = new RealTimeMultiView(getContext());
        LayoutParams lp7 = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // Places the selector one third of the screen width below the hidden top area. For
        // example, a 1080 px width with no hidden area gives a 360 px top margin.
        lp7.topMargin = ScreenUtils.getTopHideHeight(getContext()) + screenWidth * 1 / 3;
        lp7.setMarginEnd(ImageFileUtils.dpToPx(getContext(), 20));
        lp7.gravity = Gravity.END;
        addView(realtimeMultiView, lp7);
        realtimeMultiView.setVisibility(INVISIBLE);

    }

    public void setRealtimeMultiListener(RealTimeMultiView.SelectListener listener) {
        realtimeMultiView.setSelectListener(listener);
    }

    /**
     * Face data is forwarded only while the selector is visible and is dropped otherwise.
     */
    public void setFaceInfo(FaceInfo[] faceInfos) {
        if (realtimeMultiView.getVisibility() == VISIBLE) {
            realtimeMultiView.setFaceInfo(faceInfos);
        }
    }

    // 控制美颜容器接口缩进
    public void shrinkBeautyPanel() {
        cameraController.disableBodyTab();
    }

    public void restoreBeautyPanel() {
        cameraController.enableBodyTab();
    }

    // 打开指定的面板
    public void openPanel(final String value) {
        // Without a handler nothing happens. Otherwise a posted runnable opens the realtime panel
        // for "5" or the background panel for "6"; any other value is ignored.
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if ("5".equalsIgnoreCase(value)) {
                        realtimeController.show();
                    } else if ("6".equalsIgnoreCase(value)) {
                        backgroundSwapController.show();
                    }
                }
            });

        }
    }

    public void setRealtimeMultiShow(boolean show) {
        // The non-short-circuit `&` means the selector is shown only when the caller asks for it
        // and RealTimeCache is enabled. Visibility is changed only when it differs from the wanted
        // state.
        boolean multiShow = show & RealTimeCache.getInstance().isEnabled();
        if (realtimeMultiView.getVisibility() == VISIBLE && !multiShow) {
            realtimeMultiView.setVisibility(INVISIBLE);

        } else if (realtimeMultiView.getVisibility() != VISIBLE && multiShow) {
            realtimeMultiView.setVisibility(VISIBLE);

        }
    }

    public boolean isRealtimeMultiShown() {
        return realtimeMultiView.getVisibility() == VISIBLE;
    }

    public int getRecordingProgress() {
        return shutterRoot.getProgress();
    }

    public int getBottomIndex() {
        return indexOfChild(bottomLayout);
    }

    public boolean isCapturing() {
        return capturing;
    }

    /**
     * All report methods send the current guide text and the selected realtime and background ids.
     * The retry variant also sends retryCount under the same event name as a photo.
     */
    public void reportPhotoParameters() {
        CameraStat.reportTakeEvent(getContext(), "take_photo_parameters", GuideManager.getInstance().getText(),
                RealTimeCache.getInstance().getSelectedId(), BackgroundSwapManager.getInstance().getSelectedId());
    }

    public void reportPhotoRetryParameters(int retryCount) {
        CameraStat.reportTakeEvent(getContext(), "take_photo_parameters", retryCount, GuideManager.getInstance().getText(),
                RealTimeCache.getInstance().getSelectedId(), BackgroundSwapManager.getInstance().getSelectedId());
    }

    public void refreshGallery() {
        topBar.refreshGallery();
    }

    /**
     * A non-zero resId shows the text at full alpha. Zero fades it out over 250 ms and then sets
     * it to GONE, whether the fade ends or is cancelled. A later show makes it visible again
     * because alpha is reset to 1.
     */
    public void showHint(int resId) {
        if (null != hintText) {
            if (resId != 0) {
                hintText.setText(resId);
                hintText.setAlpha(1f);
                hintText.setVisibility(VISIBLE);
            } else {
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(
                        ObjectAnimator.ofFloat(hintText, "alpha", 1, 0)
                );
                animatorSet.setDuration(250);
                animatorSet.addListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (null != hintText) {
                            hintText.setVisibility(GONE);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        super.onAnimationCancel(animation);
                        if (null != hintText) {
                            hintText.setVisibility(GONE);
                        }
                    }
                });
                animatorSet.start();
            }
        }
    }

    public void reportVideoParameters() {
        CameraStat.reportTakeEvent(getContext(), "take_video_parameters", GuideManager.getInstance().getText(),
                RealTimeCache.getInstance().getSelectedId(), BackgroundSwapManager.getInstance().getSelectedId());
    }

    public void reportGifParameters() {
        CameraStat.reportTakeEvent(getContext(), "take_gif_parameters", GuideManager.getInstance().getText(),
                RealTimeCache.getInstance().getSelectedId(), BackgroundSwapManager.getInstance().getSelectedId());
    }

    /**
     * Returns at once for a null or empty type. "1", "5" and "6" open a category in the stickers,
     * realtime or background controller. "2" opens beauty, and "3" sets camera id 0 and then opens
     * beauty. "4" and unknown values do nothing. Unlike the bottom-bar handlers, the more popup is
     * left as it is.
     */
    public void openMoreMenu(String type, String cameraMode) {
        if (TextUtils.isEmpty(type)) {
            return;
        }

        if (type.equals("1")) {
            bottomBar.setVisibility(INVISIBLE);
            modePicker.setVisibility(INVISIBLE);
            faceuController.selectCategory(cameraMode);
            animateShutter(true);
        } else if (type.equals("2")) {
            bottomBar.setVisibility(INVISIBLE);
            modePicker.setVisibility(INVISIBLE);
            cameraController.animateVisibility(true);
            animateShutter(true);
        } else if (type.equals("3")) {
            CameraManager.getInstance().setCameraId(0);
            bottomBar.setVisibility(INVISIBLE);
            modePicker.setVisibility(INVISIBLE);
            cameraController.animateVisibility(true);
            animateShutter(true);
        } else if (type.equals("4")) {
        } else if (type.equals("5")) {
            bottomBar.setVisibility(INVISIBLE);
            modePicker.setVisibility(INVISIBLE);
            realtimeController.selectCategory(cameraMode);
            animateShutter(true);
        } else if (type.equals("6")) {
            bottomBar.setVisibility(INVISIBLE);
            modePicker.setVisibility(INVISIBLE);
            backgroundSwapController.selectCategory(cameraMode);
            animateShutter(true);
        }
    }

    /**
     * Re-enables the picker and unlocks the shutter. It is posted 2300 ms after a ratio or mode
     * change, and enterBusyState and exitBusyState run it immediately.
     */
    private Runnable resetModeRunnable = new Runnable() {
        @Override
        public void run() {
            if (null != modePicker) {
                modePicker.setEnabled(true);
            }
            shutterRoot.setLockWhenChange(false);
            Log.d("PhotoCameraRootView", "onModeChange enable");
        }
    };

    private void showAuxiliaryLineIfEnabled() {
        boolean showRefLine = PrefsManager.getInstance(getContext()).
                getBooleanOrDefault("key_subline", false, PrefsManager.PrefsType.SETTING);
        if (showRefLine && !theme.isGif()) {
            showAuxiliaryLine();
        }
    }

    /**
     * Creates the grid only if none exists, so repeated calls attach just one. hideAuxiliaryLine
     * clears the field, so the next show builds a new grid for the current theme.
     */
    private void showAuxiliaryLine() {
        if (null == auxiliaryLineView) {
            auxiliaryLineView = new AuxiliaryLineView(getContext(), theme);
            auxiliaryLineView.attachTo(this);
        }
    }

    private void hideAuxiliaryLine() {
        if (null != auxiliaryLineView) {
            auxiliaryLineView.detachFrom(this);
            auxiliaryLineView = null;
        }
    }

    private void turnOffFlashIfNeeded() {
        CameraManager camera = CameraManager.getInstance();
        boolean flashAvailable = camera.isFlashAvailable();
        if (flashAvailable && camera.isFlashOn()) {
            camera.setFlash(false);
        }
    }

    /**
     * Closes an open popup or panel first; otherwise the touch may take a photo.
     */
    public boolean handleTouch(float x, float y) {
        // Only the first item that applies is handled, in this order: popup, stickers, realtime,
        // beauty, background, then tap-to-shoot. A single touch therefore closes at most one
        // thing.
        boolean handle = true;
        handle = dismissMorePopup(false);
        if (handle) {
            return true;
        }

        handle = hideFaceuPanel();
        if (handle) {
            return true;
        }

        handle = hideRealtimePanel();
        if (handle) {
            return true;
        }

        handle = hideBeautyPanel();
        if (handle) {
            return true;
        }

        handle = hideBackgroundPanel();
        if (handle) {
            return true;
        }

        handle = handleTouchTakePhoto(x, y);
        if (handle) {
            return true;
        }
        return false;

    }

    private boolean handleTouchTakePhoto(float x, float y) {
        // Tap-to-shoot works only when the key_take_photo setting is on, the point is inside the
        // touch area, the shutter is visible and no countdown is showing. When key_count_down is
        // above zero, triggerCapture is used; otherwise stopCapture. The touch is consumed only in
        // that case.
        boolean open = PrefsManager.getInstance(getContext()).getBooleanOrDefault("key_take_photo", false, PrefsManager.PrefsType.SETTING);
        if (!open) return false;
        int ix = (int) x;
        int iy = (int) y;
        if (!isInTouchArea(ix, iy)) {
            Log.d("PhotoCameraRootView", "handlerTouchscreenTakePhoto not in rect");
            return false;
        }
        if (!shutterRoot.isCountDownShowing() && shutterRoot.getVisibility() == View.VISIBLE) {
            boolean needCountDown = PrefsManager.getInstance(getContext()).getInt("key_count_down", PrefsManager.PrefsType.SETTING) > 0;
            if (needCountDown) {
                shutterRoot.triggerCapture();
            } else {
                shutterRoot.stopCapture();
            }
            return true;

        } else {
            return false;
        }
    }

    private boolean isInTouchArea(int x, int y) {
        // The area spans topLayout's left to right edge and runs from the bar height down to the
        // shutter's top. With a bar height of 150 and a shutter top of 1700, y values 150 to 1699
        // count, because Rect.contains excludes the bottom edge.
        Rect rect = new Rect(topLayout.getLeft(), theme.getBarHeight(), topLayout.getRight(), shutterRoot.getTop());
        return rect.contains(x, y);
    }

    /**
     * Returns true only when a popup was open and has been removed, which lets handleTouch stop at
     * this step.
     */
    public boolean dismissMorePopup(boolean andDestroy) {
        if (null != morePopup) {
            morePopup.removeMenu(this, andDestroy);
            morePopup = null;
            return true;
        } else {
            return false;
        }
    }

    public boolean isNormalThemeActive() {
        return normalThemeActive;
    }


    /**
     * Each hide method closes its panel only if it is shown, restores the bottom bar and, unless
     * shutterBusy is set, the picker, then grows the shutter back. A false result means nothing
     * was open.
     */
    private boolean hideFaceuPanel() {
        if (faceuController.isShown()) {
            faceuController.hide();
            bottomBar.setVisibility(VISIBLE);
            if (!shutterBusy) {
                modePicker.setVisibility(VISIBLE);
            }
            animateShutter(false);
            return true;
        } else {
            return false;
        }
    }

    private boolean hideRealtimePanel() {
        if (realtimeController.isShown()) {
            realtimeController.hide();
            bottomBar.setVisibility(VISIBLE);
            if (!shutterBusy) {
                modePicker.setVisibility(VISIBLE);
            }
            animateShutter(false);
            return true;
        } else {
            return false;
        }
    }

    private boolean hideBackgroundPanel() {
        if (backgroundSwapController.isShown()) {
            backgroundSwapController.hide();
            bottomBar.setVisibility(VISIBLE);
            if (!shutterBusy) {
                modePicker.setVisibility(VISIBLE);
            }
            animateShutter(false);
            return true;
        } else {
            return false;
        }
    }

    private boolean hideBeautyPanel() {
        if (cameraController.isShown()) {
            cameraController.animateVisibility(false);
            bottomBar.setVisibility(View.VISIBLE);
            if (!shutterBusy) {
                modePicker.setVisibility(View.VISIBLE);
            }
            animateShutter(false);
            return true;
        } else {
            return false;
        }
    }

    private void animateShutter(boolean up) {

        AnimatorSet animatorSet = new AnimatorSet();

        // The shutter moves down 32 dp when ScreenUtils reports a hidden top height, otherwise 62
        // dp. Shrinking takes 200 ms and growing takes 100 ms.
        int shift = ScreenUtils.getTopHideHeight(getContext()) > 0 ? ImageFileUtils.dpToPx(getContext(), 32) :
                ImageFileUtils.dpToPx(getContext(), 62);

        if (up) {
            // The animators start from fixed values, not the current scale, so growing without a
            // prior shrink first jumps to the small size.
            ObjectAnimator animator1 = ObjectAnimator.ofFloat(shutterRoot, "scaleX", 1, 0.5555556f);
            ObjectAnimator animator2 = ObjectAnimator.ofFloat(shutterRoot, "scaleY", 1, 0.5555556f);
            ObjectAnimator animator3 = ObjectAnimator.ofFloat(shutterRoot, "translationY", 0, shift);
            animatorSet.setDuration(200);
            animatorSet.playTogether(animator1, animator2, animator3);
        } else {
            ObjectAnimator animator1 = ObjectAnimator.ofFloat(shutterRoot, "scaleX", 0.5555556f, 1);
            ObjectAnimator animator2 = ObjectAnimator.ofFloat(shutterRoot, "scaleY", 0.5555556f, 1);
            ObjectAnimator animator3 = ObjectAnimator.ofFloat(shutterRoot, "translationY", shift, 0);
            animatorSet.setDuration(100);
            animatorSet.playTogether(animator1, animator2, animator3);
        }
        animatorSet.start();
    }

    public void setPreviewViews(View leftPreviewView, View rightPreviewView) {
        this.leftPreviewView = leftPreviewView;
        this.rightPreviewView = rightPreviewView;

        // Each side view is as wide as the theme's side margin and as tall as its screen height,
        // pinned to the start or end and offset by the theme's shifts.
        FrameLayout.LayoutParams lp = new LayoutParams(theme.getSideMargin(), theme.getScreenHeight());
        lp.gravity = Gravity.START | Gravity.TOP;
        this.leftPreviewView.setLayoutParams(lp);
        this.leftPreviewView.setTranslationX(theme.getLeftShift());
        this.leftPreviewView.setTranslationY(theme.getExtraOffset());

        LayoutParams lp2 = new LayoutParams(theme.getSideMargin(), theme.getScreenHeight());
        lp2.gravity = Gravity.END | Gravity.TOP;
        this.rightPreviewView.setLayoutParams(lp2);
        this.rightPreviewView.setTranslationX(theme.getRightShift());
        this.rightPreviewView.setTranslationY(theme.getExtraOffset());
    }

    public void setUIHandler(PhotoCameraActivity.CameraHandler handler) {
        this.uiHandler = handler;
        // The same handler is handed to all four controllers, so they share it with this view.
        cameraController.setHandler(this.uiHandler);
        faceuController.setHandler(this.uiHandler);
        realtimeController.setHandler(this.uiHandler);
        backgroundSwapController.setHandler(this.uiHandler);
    }

    public void setBadgeCount(String type, int count) {
        bottomBar.setBadgeCount(type, count);
    }

    private void animateThemeSwitch(final PreviewLayout from, final PreviewLayout to) {
        // Both shades animate from their current offsets to the target theme's offsets over 300
        // ms, linearly, so a switch started mid-animation carries on from where the shades are.
        final ObjectAnimator animatorTop = ObjectAnimator.ofFloat(topShade, "translationY", topShade.getTranslationY(), to.getTopShift());
        final ObjectAnimator animatorBottom = ObjectAnimator.ofFloat(bottomShade, "translationY", bottomShade.getTranslationY(), to.getBottomShift());
        animatorTop.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                if (to.getRatio() == PreviewLayout.AspectRatio.LEVEL_1_1 && topShade.getTranslationY() + topShade.getHeight() < 0.5f) {
                    // 1:1 时顶部白块几乎完全移出后，重新布局顶部容器
                    topLayout.requestLayout();
                }
            }
        });
        animatorTop.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // When the top shade's animation ends, the grid is shown again if enabled and the
                // new theme is not GIF.
                showAuxiliaryLineIfEnabled();
            }
        });
        AnimatorSet set = new AnimatorSet();
        set.setInterpolator(new LinearInterpolator());
        set.setDuration(300);
        set.play(animatorTop).with(animatorBottom);
        set.start();
    }

    private void animateModeSwitch(PreviewLayout from, PreviewLayout to) {
        // The vertical offset jumps straight to the new value, while the horizontal shifts animate
        // over 300 ms.
        leftPreviewView.setTranslationY(to.getExtraOffset());
        rightPreviewView.setTranslationY(to.getExtraOffset());
        final ObjectAnimator animatorTop = ObjectAnimator.ofFloat(leftPreviewView, "translationX", leftPreviewView.getTranslationX(), to.getLeftShift());
        final ObjectAnimator animatorBottom = ObjectAnimator.ofFloat(rightPreviewView, "translationX", rightPreviewView.getTranslationX(), to.getRightShift());
        AnimatorSet set = new AnimatorSet();
        set.setInterpolator(new LinearInterpolator());
        set.setDuration(300);
        set.play(animatorTop).with(animatorBottom);
        set.start();
    }


    public void enterBusyState() {
        topBar.enterBusyState();
        // Cancels the pending delayed reset and runs it now, so the picker and shutter unlock
        // immediately rather than after the 2300 ms window.
        uiHandler.removeCallbacks(resetModeRunnable);
        resetModeRunnable.run();
    }

    public void exitBusyState() {
        topBar.enableSwitchAndRatio();
        uiHandler.removeCallbacks(resetModeRunnable);
        resetModeRunnable.run();
    }

    public void animateControls(final boolean hide, final Animator.AnimatorListener listener) {
        // When showing, the controls are made visible before fading from 0 to 1. The grid comes
        // back if enabled, and the picker stays hidden while shutterBusy is set.
        if (!hide) {
            shutterRoot.setVisibility(VISIBLE);
            topBar.setVisibility(VISIBLE);
            bottomBar.setVisibility(VISIBLE);
            if (!shutterBusy) {
                modePicker.setVisibility(VISIBLE);
            }
            showAuxiliaryLineIfEnabled();
        } else {
            hideAuxiliaryLine();
        }

        AnimatorSet set = new AnimatorSet();
        // The shutter's fade always starts at alpha 1, so when showing it stays fully opaque while
        // the other three controls fade in.
        set.playTogether(
                ObjectAnimator.ofFloat(topBar, "alpha", hide ? 1 : 0, hide ? 0 : 1),
                ObjectAnimator.ofFloat(bottomBar, "alpha", hide ? 1 : 0, hide ? 0 : 1),
                ObjectAnimator.ofFloat(modePicker, "alpha", hide ? 1 : 0, hide ? 0 : 1),
                ObjectAnimator.ofFloat(shutterRoot, "alpha", 1, hide ? 0 : 1)
        );
        set.setDuration(200);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // After a hide, the caller's listener runs first and then all controls go
                // invisible. 200 ms later any open panel and the popup are closed and the shutter
                // is grown back.
                if (hide) {
                    if (null != listener) {
                        listener.onAnimationEnd(animation);
                    }

                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideFaceuPanel();
                            hideRealtimePanel();
                            hideBeautyPanel();
                            hideBackgroundPanel();
                            dismissMorePopup(false);
                            animateShutter(false);
                        }
                    }, 200);

                    shutterRoot.setVisibility(INVISIBLE);
                    topBar.setVisibility(INVISIBLE);
                    bottomBar.setVisibility(INVISIBLE);
                    modePicker.setVisibility(INVISIBLE);
                }
            }
        });
        set.start();
    }

    public void resetState() {
        // Clears the popup, countdown, pending bar callbacks, bottom-bar animation and shutter
        // state, and resets both flags. Bar visibility is not changed.
        dismissMorePopup(false);
        shutterRoot.dismissCountDown(this);
        topBar.cancelPendingCallbacks();
        bottomBar.stopAnimation();
        shutterRoot.resetShutterState();
        capturing = false;
        normalThemeActive = false;
    }

    // 正在录制视频，点击退出时
    public boolean confirmExitRecording() {
        // Acts only while the top bar is in video mode and returns true to mark the exit as
        // handled. Cancelling the dialog does nothing more.
        if (topBar.isInVideoMode()) {
            StyleDialogHelper.showDialog(getContext(), this, StyleDialogHelper.createParamsFromRes(getContext(), com.syronix.android.common.R.drawable.dialog_icon,
                    R.string.video_dialog_title, R.string.video_dialog_content, R.string.video_dialog_cancel, R.string.video_dialog_sure, true, false),
                    true, new StyleDialogHelper.DialogClickListener() {
                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onSure() {
                            shutterRoot.resetProgress();
                            resetRecording();
                        }
                    });
            StyleDialogHelper.alignDividerLine(PhotoCameraRootView.this);
            // A running recording is paused while the dialog is open; its progress is kept.
            // Confirming then clears the recording.
            shutterRoot.resetProgress();
            return true;
        }
        return false;
    }

    public void resetRecording() {

        // Clears both flags first, then restores the bars and picker and resets the shutter and
        // handler record. All four hide methods run, not just the first, so every open panel
        // closes.
        shutterBusy = false;
        normalThemeActive = false;

        topBar.exitVideoMode();
        bottomBar.exitHuishanMode();
        bottomBar.setVisibility(View.VISIBLE);
        topBar.setVisibility(View.VISIBLE);
        modePicker.setVisibility(View.VISIBLE);
        shutterRoot.resetShutterState();
        uiHandler.resetRecord();
        capturing = false;
        hideBeautyPanel();
        hideFaceuPanel();
        hideRealtimePanel();
        hideBackgroundPanel();
    }

    /**
     * Stops at the first controller that reports it dismissed a panel of its own; otherwise closes
     * the open panel (stickers, real-time, beauty or background). True when something closed.
     */
    public boolean dismissPanels() {
        boolean flag = false;
        flag = faceuController.dismissPanel();
        if (flag) return true;
        flag = realtimeController.dismissPanel();
        if (flag) return true;
        flag = backgroundSwapController.dismissPanel();
        if (flag) return true;
        // The `||` chain stops at the first panel that was open, so at most one panel closes per
        // call.
        return hideFaceuPanel() || hideRealtimePanel() || hideBeautyPanel() || hideBackgroundPanel();
    }


    public void updateGallery(Bitmap thumb, String url) {
        topBar.updateGallery(thumb, url, theme);
    }

    public void setGalleryPath(String cameraImageUrl) {
        topBar.setGalleryPath(cameraImageUrl);
    }

    public void startAutoSave() {
        // Disables the controls and starts the gallery pulse. endAutoSave re-enables the controls
        // only when the pulse's closing animation ends, and then sends message 2004.
        setAutoSaveState(true);
        topBar.startGalleryPulse();
    }

    public void endAutoSave() {
        topBar.endGalleryPulse(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setAutoSaveState(false);
                uiHandler.sendEmptyMessage(2004);
            }
        });
    }

    private void setAutoSaveState(boolean save) {
        // Disabled controls get the picker dimmed to alpha 0.5. The focus view comes from the
        // handler and is skipped when it is null.
        boolean b = !save;
        topBar.setEnableState(b);
        bottomBar.setEnableState(b);
        modePicker.setEnabled(b);
        if (b) {
            modePicker.setAlpha(1f);
        } else {
            modePicker.setAlpha(0.5f);
        }

        View focusView = uiHandler.getFocusView();
        if (null != focusView) {
            focusView.setEnabled(b);
        }
    }

    public void performShutterClick() {
        shutterRoot.performClick();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A disabled root intercepts every touch, so none of its children receive events.
        if (!isEnabled()) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
