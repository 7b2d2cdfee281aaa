package com.syronix.android.moji.activity;

import android.content.Context;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syronix.android.moji.camera.CaptureData;

/**
 * Review page of a photo: shows the captured frame over the preview. Save writes it to the camera
 * folder; when the camera's high-quality picture has arrived (imageData), that one is handed to the
 * host to be beautified and saved instead, and the host reports the saved file to onUriReady.
 */
public class PhotoResultPage extends VideoCheckPage {
    /** The high-quality picture as NV21, when the camera delivered one; set by the host. */
    public byte[] imageData;
    /**
     * These give the size and rotation of imageData, in the order encodeFrame takes them. They are
     * read only when imageData is set.
     */
    public int imageWidth;
    public int imageHeight;
    public int imageRotation;

    private final CaptureData capture;
    private ImageView photoView;

    public PhotoResultPage(VideoCheckCallback listener, CaptureData capture) {
        super(listener);
        this.capture = capture;
    }

    @Override
    protected void show(Context context, ViewGroup container, String filePath, int orientation) {
        super.show(context, container, filePath, orientation);
        photoView = new ImageView(context);
        // CENTER_CROP fills the page's area with the captured frame and crops the overflow evenly
        // on both sides.
        photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        photoView.setImageBitmap(capture.getBitmap());
        addOverPreview(photoView);
    }

    @Override
    public void onSaveClicked() {
        saveButton.startDrawableAnimation();
        // With a high-quality picture, the save finishes later, when the host calls onUriReady.
        // Without one, it finishes here at once.
        if (imageData != null) {
            // The host's encodeFrame takes (data, width, height, rotation).
            listener.encodeFrame(imageData, imageWidth, imageHeight, imageRotation);
        } else {
            onUriReady(capture.saveCapture(context));
        }
    }

    /** The photo is saved as uri (null when saving failed). */
    public void onUriReady(Uri uri) {
        onSaved(uri, "image/*");
    }

    @Override
    public void onShareClicked() {
        shareSaved("image/*");
    }

    @Override
    public void onClose() {
        if (container != null) {
            container.removeView(photoView);
        }
        // The capture is released on every close. The photo view is taken off the container first,
        // so nothing still shows it.
        capture.release();
    }
}
