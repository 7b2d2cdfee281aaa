package com.syronix.android.moji.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syronix.android.moji.camera.CaptureData;
import com.syronix.android.moji.image.ActivityResolver;
import com.syronix.android.moji.share.ShareContent;
import com.syronix.android.moji.share.ShareDialogs;

/**
 * Review page of a photo: shows the captured frame over the preview. Save writes it to the camera
 * folder; when the camera's high-quality picture has arrived (imageData), that one is handed to the
 * host to be beautified and saved instead, and the host reports the saved file to onUriReady.
 */
public class PhotoResultPage extends VideoCheckPage {
    /** The high-quality picture as NV21, when the camera delivered one; set by the host. */
    public byte[] imageData;
    public int imageWidth;
    public int imageHeight;
    public int imageRotation;

    private final CaptureData capture;
    private ImageView photoView;
    private Uri uri;
    private boolean shareRequested;

    public PhotoResultPage(VideoCheckCallback listener, CaptureData capture) {
        super(listener);
        this.capture = capture;
    }

    @Override
    protected void show2(Context context, ViewGroup container, String filePath, int orientation) {
        super.show2(context, container, filePath, orientation);
        photoView = new ImageView(context);
        photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        photoView.setImageBitmap(capture.getBitmap());
        addOverPreview(photoView);
    }

    @Override
    public void onSaveClicked() {
        saveButton.startDrawableAnimation();
        if (imageData != null) {
            // The host's encodeFrame takes (data, width, height, rotation).
            listener.encodeFrame(imageData, imageWidth, imageHeight, imageRotation);
        } else {
            onUriReady(capture.saveCapture(context));
        }
    }

    /** The photo is saved as uri (null when saving failed). */
    public void onUriReady(Uri uri) {
        this.uri = uri;
        saveButton.beginSave(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                cancelButton.setClickable(true);
                shareButton.setClickable(true);
            }
        });
        if (shareRequested) {
            shareRequested = false;
            share();
        }
    }

    @Override
    public void onShareClicked() {
        // Sharing needs the saved file, so it saves first and shares once the file is there.
        if (uri == null) {
            shareRequested = true;
            saveButton.callOnClick();
        } else {
            share();
        }
    }

    private void share() {
        ShareDialogs.share((Activity) context, "image/*", uri, filePath,
                ActivityResolver.resolve("com.syronix.android.moji.activity.MainActivity"), new ShareContent(),
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        listener.removeOverlay();
                    }
                });
    }

    @Override
    public void onClose() {
        if (container != null) {
            container.removeView(photoView);
        }
        capture.release();
    }
}
