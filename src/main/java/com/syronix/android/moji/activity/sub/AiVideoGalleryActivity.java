package com.syronix.android.moji.activity.sub;

import android.content.Intent;

import com.syronix.android.aivideo.CaptureManager;
import com.syronix.android.moji.activity.FaceGalleryActivity;
import com.syronix.android.moji.image.AppConfig;
import com.syronix.android.moji.pics.MediaEntity;

/**
 * Picks the face photo for an AI video (extras "type", "setResult", "videoPath"). With "setResult"
 * the photo goes back in "peoplePath"; otherwise the module camera opens in video mode with it.
 */
public class AiVideoGalleryActivity extends FaceGalleryActivity {

    @Override
    public void onItemLocated(MediaEntity media, int[] location) {
        // With "setResult", the caller only gets the photo's path back, and no camera opens.
        if (getIntent().getBooleanExtra("setResult", false)) {
            setResult(RESULT_OK, new Intent().putExtra("peoplePath", media.path));
        } else {
            CaptureManager.getInstance().setMode(CaptureManager.Mode.GALLERY);
            CaptureManager.getInstance().setSource(CaptureManager.Source.LOCAL);
            // The camera is started by its class name, so renaming that class breaks this
            // silently.
            Intent intent = new Intent().setClassName(this, "com.syronix.android.moji.activity.CameraActivity");
            intent.putExtra("type", AppConfig.EditMode.AIVIDEO);
            intent.putExtra("isVideo", true);
            intent.putExtra("peoplePath", media.path);
            intent.putExtra("videoPath", getIntent().getStringExtra("videoPath"));
            intent.putExtra("lastUsedPic", true);
            startActivity(intent);
        }
        // The picker finishes either way, so back from the camera skips it.
        finish();
    }
}
