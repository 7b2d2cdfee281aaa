/*
 * Shows a captured GIF in a square preview, with a text overlay and a normal/fast speed bar, and
 * re-encodes the frames held in GifFrameStore into a new GIF, either for fast playback or to save
 * it. Once the preview is first laid out, a layout listener sizes the overlay, allocates the pixel
 * buffer and creates a 240 by 240 GifEncoder. Until then, and after close, encoder is null and the
 * speed and save paths do nothing. The fast button and save both set the encoder to GETDATE and
 * run frameRenderer on a new thread, which composites stickers, converts each frame to NV21 and
 * feeds the encoder. The encoder answers through onEncodeOver or onEncodeError, where
 * saveRequested decides whether the result becomes a new saved file or the fast preview.
 */
package com.syronix.android.moji.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syronix.android.aiphoto.R;
import com.syronix.android.gif.GifCallback;
import com.syronix.android.gif.GifEncoder;
import com.syronix.android.gif.GifFiles;
import com.syronix.android.gif.GifFrameStore;
import com.syronix.android.gif.view.FaceuGifLayout;
import com.syronix.android.moji.image.ActivityResolver;
import com.syronix.android.moji.image.FileScanner;
import com.syronix.android.moji.image.FontUtils;
import com.syronix.android.moji.image.ImageFileUtils;
import com.syronix.android.moji.image.MediaFileUtils;
import com.syronix.android.moji.image.ScreenUtils;
import com.syronix.android.moji.modeui.PreviewLayout;
import com.syronix.android.moji.pic.SampleView;
import com.syronix.android.moji.share.ShareContent;
import com.syronix.android.moji.share.ShareDialogs;
import com.syronix.android.moji.stat.CameraStat;
import com.syronix.android.moji.view.ProgressView;
import com.syronix.yuvUtil.YuvEncodeJni;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adds the preview, overlay and speed bar on top of the base panel, and supplies the base page's
 * close, save and share actions.
 */
public class GifCheckPage extends VideoCheckPage implements
        View.OnClickListener,
        GifCallback,
        FaceuGifLayout.OnTextEditListener {
    /**
     * Selected playback speed; a click on the already selected mode returns at once.
     */
    private enum SpeedMode {NORMAL, FAST}

    private SampleView preview;
    private TextView normalSpeedButton;
    private TextView fastSpeedButton;

    /**
     * Null until the preview's first layout and again after releaseEncoder, so every use checks
     * it.
     */
    private GifEncoder encoder = null;
    private GifEncoder.GifState encoderState = GifEncoder.GifState.IDLE;
    private FaceuGifLayout overlayLayout;

    /**
     * The encoder's output size is fixed and does not follow the preview's size.
     */
    private static final int GIF_WIDTH = 240;
    private static final int GIF_HEIGHT = 240;
    private static final int STICKER_IDLE = 0x00;
    /**
     * Handed to encoder.init on first layout, and set to zero each time frameRenderer finishes.
     */
    private int frameRate;
    private ProgressView progressView;
    /**
     * Set once a save is written and scanned; while null, share has to save first.
     */
    private Uri shareUri;
    private SpeedMode speedMode = SpeedMode.NORMAL;
    /**
     * saveRequested picks the branch in onEncodeOver; shareRequested makes a finished save go on
     * to share.
     */
    private boolean saveRequested, shareRequested;
    /**
     * Four bytes per pixel of the preview's centred rect, reused for every frame of every render
     * pass.
     */
    private ByteBuffer pixelBuffer;
    private LinearLayout speedBar;
    /**
     * True once the fast GIF file is written; later fast clicks just load that file instead of
     * encoding again.
     */
    private boolean encoded;
    /**
     * Overlay bitmaps and their positions, captured only on save, so a fast-speed render draws
     * bare frames; cleared when encoding ends or fails.
     */
    private HashMap<Bitmap, Rect> stickers;

    public GifCheckPage(VideoCheckCallback listener, int frameRate) {
        super(listener);
        this.frameRate = frameRate;
    }


    /**
     * The base panel is added first, then the preview, overlay and speed bar are stacked above it
     * in the container.
     */
    @Override
    protected void show(Context context, ViewGroup container, String filePath, int orientation) {
        super.show(context, container, filePath, orientation);
        // With no file path only the base panel is built.
        if (filePath != null) {
            int[] wh = new int[2];
            // The preview is square, with 15.3% of the screen width as a margin on each side: a
            // 1080 px screen gives round(165.24) = 165, so the side is 1080 - 330 = 750 px.
            wh[0] = ScreenUtils.getScreenWidth(context)
                    - 2 * Math.round(ScreenUtils.getScreenWidth(context) * 0.153f);
            wh[1] = wh[0];
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(wh[0], wh[1]);
            params.topMargin = new PreviewLayout(context).getTopOffset();
            params.gravity = Gravity.CENTER_HORIZONTAL;

            this.preview = new SampleView(context, Uri.parse("file://" + filePath));
            this.preview.setId(R.id.id_gif_preview);

            // The encoder and buffer depend on the preview's measured rect, so they are created in
            // this listener rather than here.
            this.preview.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

            container.addView(preview, params);

            overlayLayout = new FaceuGifLayout(context, container, this);
            FrameLayout.LayoutParams overlayLayoutParams =
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT);

            container.addView(overlayLayout, overlayLayoutParams);
            // The speed bar goes just below the preview, at its top margin plus its height.
            addSpeedBar(container, params.topMargin + wh[1]);

            this.preview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            // Returning true consumes every touch on the preview, so touches stop there.
            this.preview.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    return true;
                }
            });

            // Kept hidden until setPanelShown(true) or until a fast encode finishes.
            overlayLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds two 80 dp buttons in a pink-tinted bar 28 dp high, placed 26 dp below topMargin.
     * Normal starts selected (white on pink) and fast unselected (pink on transparent). The bar
     * stays hidden until setPanelShown(true).
     */
    private void addSpeedBar(final ViewGroup container, int topMargin) {
        this.speedBar = new LinearLayout(context);
        this.speedBar.setBackgroundResource(com.syronix.android.gif.R.drawable.shape_rectangle);
        this.speedBar.setBackgroundTintList(ColorStateList.valueOf(
                context.getColor(com.syronix.android.gif.R.color.color_design_pink))
        );
        this.speedBar.setOrientation(LinearLayout.HORIZONTAL);

        normalSpeedButton = new TextView(context);
        normalSpeedButton.setTextColor(Color.WHITE);
        normalSpeedButton.setTextSize(12);
        FontUtils.applyFont(normalSpeedButton);
        normalSpeedButton.setText(com.syronix.android.gif.R.string.gif_speed_normal);
        normalSpeedButton.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        normalSpeedButton.setGravity(Gravity.CENTER);
        normalSpeedButton.setBackgroundColor(
                context.getColor(com.syronix.android.gif.R.color.color_design_pink)
        );
        normalSpeedButton.setOnClickListener(this);

        LinearLayout.LayoutParams normalParams = new LinearLayout.LayoutParams(
                ImageFileUtils.dpToPx(context, 80),
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        normalParams.gravity = Gravity.CENTER;
        normalSpeedButton.setLayoutParams(normalParams);

        fastSpeedButton = new TextView(context);
        fastSpeedButton.setTextColor(context.getColor(com.syronix.android.gif.R.color.color_design_pink));
        fastSpeedButton.setTextSize(12);
        FontUtils.applyFont(fastSpeedButton);
        fastSpeedButton.setText(com.syronix.android.gif.R.string.gif_speed_fast);
        fastSpeedButton.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        fastSpeedButton.setGravity(Gravity.CENTER);
        fastSpeedButton.setOnClickListener(this);

        LinearLayout.LayoutParams fastParams = new LinearLayout.LayoutParams(
                ImageFileUtils.dpToPx(context, 80),
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        fastParams.gravity = Gravity.CENTER;
        fastSpeedButton.setLayoutParams(fastParams);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ImageFileUtils.dpToPx(context, 28));
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.topMargin = topMargin + ImageFileUtils.dpToPx(context, 26);

        speedBar.addView(normalSpeedButton, normalParams);
        speedBar.addView(fastSpeedButton, fastParams);
        container.addView(speedBar, params);
        speedBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Runs once: it removes itself first, so later layouts do not create a second encoder. A 750
     * by 750 rect, for example, gives a 2,250,000-byte buffer. Nothing is set up when the overlay
     * has already been removed.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener
            = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            preview.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            if (overlayLayout != null) {
                Rect bounds = new Rect();
                preview.getCenteredRect(bounds);
                overlayLayout.setContainerRect(bounds);
                pixelBuffer = ByteBuffer.allocate(
                        bounds.height() * bounds.width() * 4
                ).order(ByteOrder.nativeOrder());
                encoder = new GifEncoder(GifCheckPage.this);
                encoder.init(GIF_WIDTH, GIF_HEIGHT, frameRate);
                encoderState = GifEncoder.GifState.IDLE;
            }
        }
    };

    /**
     * Runs on its own thread. Each stored frame is copied into a fresh ARGB_8888 bitmap, each
     * sticker is drawn at its rect's top-left, and the pixels are converted to NV21 and passed to
     * the encoder. An exception ends the loop and is logged, and the state still moves to
     * WAITENCODE afterwards.
     */
    private Runnable frameRenderer = new Runnable() {
        @Override
        public void run() {
            try {
                // The frame count is read once, before the loop starts.
                int size = GifFrameStore.getInstance().frames.size();
                for (int i = 0; i < size; i++) {
                    Bitmap frame = GifFrameStore.getInstance().frames.get(i);
                    Bitmap tmp = Bitmap.createBitmap(
                            frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(tmp);
                    canvas.drawBitmap(frame, 0, 0, null);
                    if (stickers != null) {
                        for (Bitmap sticker : stickers.keySet()) {
                            Rect rect = stickers.get(sticker);
                            canvas.drawBitmap(sticker, rect.left, rect.top, null);
                        }
                    }
                    ((Buffer) pixelBuffer).position(0);
                    tmp.copyPixelsToBuffer(pixelBuffer);
                    // The row stride is four bytes per pixel, so a 240-pixel-wide frame gives a
                    // stride of 960.
                    byte[] yuvBuffer = YuvEncodeJni.getInstance().argbToYuv(
                            pixelBuffer.array(),
                            frame.getWidth(),
                            frame.getHeight(),
                            frame.getWidth() * 4,
                            ImageFormat.NV21);
                    encoder.encodeFrame(yuvBuffer);
                    tmp.recycle();
                }
            } catch (Exception e) {
                Log.e("GifCheckPage", e.toString());
            }
            frameRate = 0;
            // Read into a local once, so the null check and the call see the same encoder even if
            // releaseEncoder clears the field meanwhile.
            GifEncoder current = encoder;
            if (current != null) {
                current.setState(GifEncoder.GifState.WAITENCODE);
            }
        }
    };

    /**
     * Progress is ignored; the progress view animates on its own because it is set to auto-start.
     */
    @Override
    public void onEncode(int progress) {
        // do nothing
    }

    /**
     * Clearing the shared frame store leaves any later render pass with no frames. The state is
     * set to IDLE before the encoder is released.
     */
    private void releaseEncoder() {
        GifFrameStore.getInstance().frames.clear();
        if (encoder != null) {
            encoder.setState(GifEncoder.GifState.IDLE);
            encoder.release();
            encoder = null;
        }
        if (pixelBuffer != null) {
            ((Buffer) pixelBuffer).clear();
            pixelBuffer = null;
        }
    }

    /**
     * Normal sets delay 20 and loads the normal file. Fast sets delay 10 and either starts the
     * first fast render or loads the fast file written earlier. The normal branch swaps the button
     * colours at once; the fast branch swaps them only when the file already exists, and otherwise
     * onEncodeOver does it.
     */
    @Override
    public void onClick(View v) {
        if (v.equals(normalSpeedButton)) {
            if (speedMode == SpeedMode.NORMAL) {
                return;
            }
            speedMode = SpeedMode.NORMAL;
            if (encoder != null) {
                encoder.setDelay(20);
                preview.setMovie(Uri.parse("file://" + GifFiles.normalGifPath));
            }
            fastSpeedButton.setTextColor(context.getColor(com.syronix.android.gif.R.color.color_design_pink));
            fastSpeedButton.setBackgroundColor(Color.TRANSPARENT);
            normalSpeedButton.setTextColor(Color.WHITE);
            normalSpeedButton.setBackgroundColor(context.getColor(com.syronix.android.gif.R.color.color_design_pink));
            onTextStateChanged(true);
        } else if (v.equals(fastSpeedButton)) {
            if (speedMode == SpeedMode.FAST) {
                return;
            }
            speedMode = SpeedMode.FAST;
            if (encoder != null) {
                encoder.setDelay(10);
                // First fast click: the overlay is hidden and the preview paused while frames
                // render, and the progress view locks the buttons until the encode ends.
                if (!encoded) {
                    showProgress();
                    if (overlayLayout != null) {
                        overlayLayout.setVisibility(View.INVISIBLE);
                    }
                    // The encoder is put into GETDATE before the render thread starts feeding it
                    // frames.
                    encoder.setState(GifEncoder.GifState.GETDATE);
                    new Thread(frameRenderer).start();
                    preview.pause();
                } else {
                    preview.setMovie(Uri.parse("file://" + GifFiles.fastGifPath));
                    onTextStateChanged(true);
                    normalSpeedButton.setTextColor(context.getColor(com.syronix.android.gif.R.color.color_design_pink));
                    normalSpeedButton.setBackgroundColor(Color.TRANSPARENT);
                    fastSpeedButton.setTextColor(Color.WHITE);
                    fastSpeedButton.setBackgroundColor(context.getColor(com.syronix.android.gif.R.color.color_design_pink));
                }
            }
        }
    }

    /**
     * Shares shareUri as image/gif; closing the dialog asks the host to remove its overlay.
     */
    private void shareGif() {
        ShareContent shareContent = new ShareContent();
        shareContent.title = "beauty_camerea_gif_share";
        ShareDialogs.share(
                (Activity) context, "image/gif", shareUri, filePath,
                ActivityResolver.resolve("com.syronix.android.moji.activity.MainActivity"),
                shareContent,
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        listener.removeOverlay();
                    }
                }
        );
    }

    /**
     * With the overlay gone, save captures no stickers and isProcessing falls back to the base
     * class.
     */
    @Override
    public void onTextRemoved() {
        if (overlayLayout != null) {
            container.removeView(overlayLayout);
            overlayLayout.destroyDrawingCache();
            overlayLayout = null;
        }
    }

    /**
     * The empty flag is ignored: any text change or speed switch shows the save button again in
     * its download state, so the new result can be saved.
     */
    @Override
    public void onTextStateChanged(boolean empty) {
        saveButton.setVisibility(View.VISIBLE);
        saveButton.showDownloadState();
    }

    /**
     * Resets the encoder to IDLE and drops the stickers; when no buffers come back, nothing else
     * happens. UI work is posted to the main looper.
     */
    @Override
    public void onEncodeOver(ArrayList<byte[]> buffers) {
        encoderState = GifEncoder.GifState.IDLE;
        encoder.setState(encoderState);
        stickers = null;
        if (!buffers.isEmpty()) {
            if (saveRequested) {
                saveRequested = false;
                // The save branch writes to a new file and scans it, sized by the preview GIF's
                // dimensions, to get the uri used for sharing.
                String file = MediaFileUtils.newGifPath();
                MediaFileUtils.writeGif(buffers, file);
                shareUri = FileScanner.scanFile(context, new File(file), preview.getGifWidth(), preview.getGifHeight());
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Cancel and share take clicks again only when the save animation ends.
                        saveButton.beginSave(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                cancelButton.setClickable(true);
                                shareButton.setClickable(true);
                            }
                        });
                    }
                });
                // A share that triggered this save continues now that shareUri exists.
                if (shareRequested) {
                    shareRequested = false;
                    shareGif();
                }
            } else {
                // The fast branch writes the fast file, shows it, and marks it encoded so later
                // fast clicks skip encoding.
                preview.setMovie(MediaFileUtils.writeGif(buffers, GifFiles.fastGifPath));
                encoded = true;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        if (overlayLayout != null) {
                            overlayLayout.setVisibility(View.VISIBLE);
                        }
                        normalSpeedButton.setTextColor(
                                context.getColor(com.syronix.android.gif.R.color.color_design_pink));
                        normalSpeedButton.setBackgroundColor(Color.TRANSPARENT);
                        fastSpeedButton.setTextColor(Color.WHITE);
                        fastSpeedButton.setBackgroundColor(
                                context.getColor(com.syronix.android.gif.R.color.color_design_pink));
                        onTextStateChanged(true);
                    }
                });
            }
        }
    }

    /**
     * Resets the state and drops any pending save, then removes the progress view on the main
     * thread.
     */
    @Override
    public void onEncodeError() {
        encoderState = GifEncoder.GifState.IDLE;
        encoder.setState(encoderState);
        stickers = null;
        saveRequested = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                hideProgress();
            }
        });
    }

    /**
     * Builds the spinner only while progressView is null. It is one seventh of the preview side
     * and placed 3/7 of the side down: a 750 px preview gives a 107 px view whose top is 321 px
     * below the preview's top. All five buttons are locked until hideProgress.
     */
    private void showProgress() {
        if (progressView == null) {
            int[] wh = new int[2];
            wh[0] = ScreenUtils.getScreenWidth(context)
                    - 2 * Math.round(ScreenUtils.getScreenWidth(context) * 0.153f);
            wh[1] = wh[0];

            FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
                    wh[0] / 7, wh[1] / 7);
            layout.topMargin = new PreviewLayout(context).getTopOffset() + wh[1] * 3 / 7;
            layout.gravity = Gravity.CENTER_HORIZONTAL;

            progressView = new ProgressView(context);
            progressView.setType(1);
            progressView.setStrokeColors(context.getColor(R.color.color_design_pink));
            progressView.setStrokeSize(0x11000);
            progressView.setAutoStart(true);

            container.addView(progressView, layout);
            cancelButton.setClickable(false);
            saveButton.setClickable(false);
            shareButton.setClickable(false);
            normalSpeedButton.setClickable(false);
            fastSpeedButton.setClickable(false);
        }
    }

    /**
     * Returns early once the page has closed and the container has been cleared. Otherwise it
     * removes the spinner and unlocks the five buttons.
     */
    private void hideProgress() {
        if (progressView != null) {
            if (container == null) {
                return;
            }
            progressView.setVisibility(View.GONE);
            container.removeView(progressView);
            cancelButton.setClickable(true);
            saveButton.setClickable(true);
            shareButton.setClickable(true);
            normalSpeedButton.setClickable(true);
            fastSpeedButton.setClickable(true);
        }
    }

    /**
     * Does nothing while encoder is null. Otherwise it marks a save, captures the overlay's
     * bitmaps as stickers, starts the render thread and the save animation, and logs a stat event.
     */
    @Override
    public void onSaveClicked() {
        if (encoder != null) {
            saveRequested = true;
            encoder.setState(GifEncoder.GifState.GETDATE);
            stickers = overlayLayout != null ?
                    overlayLayout.captureBitmap(STICKER_IDLE) : null;
            new Thread(frameRenderer).start();
            saveButton.startDrawableAnimation();
            CameraStat.onEvent("beauty_camerea_gif_save");
        }
    }

    /**
     * Called after the base panel's hide animation. It removes the views, deletes both GIF files
     * and releases the encoder and buffer.
     */
    @Override
    public void onClose() {
        if (container != null) {
            container.removeView(speedBar);
            container.removeView(preview);
            if (overlayLayout != null) {
                container.removeView(overlayLayout);
            }
        }

        File buffer = new File(GifFiles.normalGifPath);
        if (buffer.exists()) {
            buffer.delete();
        }

        buffer = new File(GifFiles.fastGifPath);
        if (buffer.exists()) {
            buffer.delete();
        }

        releaseEncoder();
    }

    /**
     * Without a saved file this sets shareRequested and clicks save, so onEncodeOver shares once
     * the file is written.
     */
    @Override
    public void onShareClicked() {
        if (shareUri == null) {
            shareRequested = true;
            saveButton.callOnClick();
        } else {
            shareGif();
        }
    }

    /**
     * Fades the speed bar and overlay together with the base buttons over 200 ms. Hiding resets
     * the overlay and fades the bar to zero alpha, but leaves its visibility as it is.
     */
    @Override
    public void setPanelShown(boolean show) {
        super.setPanelShown(show);
        if (show) {
            speedBar.setVisibility(View.VISIBLE);
            if (overlayLayout != null) {
                overlayLayout.setVisibility(View.VISIBLE);
            }
        } else if (overlayLayout != null) {
            overlayLayout.reset();
        }

        AnimatorSet animatorSet = new AnimatorSet();
        Animator alphaSpeedBar = ObjectAnimator.ofFloat(speedBar, "alpha",
                show ? 0f : 1f, show ? 1f : 0f);
        if (overlayLayout != null) {
            Animator overlayAlpha = ObjectAnimator.ofFloat(
                    overlayLayout, "alpha", show ? 0f : 1f, show ? 1f : 0f);
            animatorSet.playTogether(alphaSpeedBar, overlayAlpha);
        } else {
            animatorSet.play(alphaSpeedBar);
        }

        animatorSet.setDuration(200);
        animatorSet.start();
    }

    /**
     * True while the overlay is being edited.
     */
    public boolean isOverlayPlaying() {
        return overlayLayout != null && overlayLayout.isEditing();
    }

    /**
     * While the overlay exists, its hideEditorIfVisible result decides the answer and the base
     * class is not asked.
     */
    @Override
    public boolean isProcessing() {
        if (overlayLayout != null) {
            return overlayLayout.hideEditorIfVisible();
        }
        return super.isProcessing();
    }
}
