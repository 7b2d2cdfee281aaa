/*
 * Hosts a full-screen VideoTrimView for the path passed in the "videoPath" extra and acts as its
 * trim listener. The activity's pause and destroy steps pause and release the view. When a trim
 * finishes, an MP4 result is passed to FileScanner with its duration and size, read by
 * VideoDecoder. The result is then returned to the caller as the "videoPath" extra with RESULT_OK,
 * and the activity closes.
 */
package com.syronix.android.videoedit;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.syronix.android.faceswap.codec.VideoDecoder;
import com.syronix.android.moji.activity.AbstractActivity;
import com.syronix.android.moji.image.FileScanner;
import com.syronix.android.videoedit.listener.OnTrimVideoListener;
import com.syronix.android.videoedit.widget.VideoTrimView;

import java.io.File;

public class TrimActivity extends AbstractActivity implements OnTrimVideoListener {

    private VideoTrimView trimView;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("TrimActivity", "onCreate");
        super.onCreate(savedInstanceState);
        iknow.android.utils.ActivityHelper.init2(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_trim);

        // Stays empty only when there is no intent; if the intent lacks the extra, getStringExtra
        // returns null, and that null is what loadVideo receives.
        String videoPath = "";
        Intent intent = getIntent();
        if (intent != null)
            videoPath = intent.getStringExtra("videoPath");

        trimView = findViewById(R.id.trim_view);
        trimView.loadVideo(videoPath);
        trimView.setOnTrimVideoListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        trimView.pausePlayback();
        trimView.setRestoreState(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        trimView.release();
    }

    @Override
    public void showLoading() {
        showProgressDialog(getResources().getString(R.string.trimming)).show();
    }

    @Override
    public void onTrimFinished(String trimPath, boolean isMp4) {
        try {
            // If dismissing throws IllegalArgumentException, the exception is printed and
            // swallowed so that the result handling below still runs.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // For a non-MP4 result only a toast is shown and finish is not called, so the user stays
        // on the trim screen.
        if (!isMp4) {
            Toast.makeText(getApplicationContext(), R.string.tip_format_not_support, Toast.LENGTH_SHORT).show();
        } else {
            if (!TextUtils.isEmpty(trimPath)) {
                // Reads the trimmed file's metadata so that the scan gets its real duration, width
                // and height.
                VideoDecoder metaMediaRetriever = new VideoDecoder(trimPath);
                FileScanner.scanFile(this, new File(trimPath), metaMediaRetriever.getDuration(), metaMediaRetriever.getWidth(), metaMediaRetriever.getHeight());
                try {
                    Intent intent = new Intent();
                    intent.putExtra("videoPath", trimPath);
                    setResult(RESULT_OK, intent);
                } catch (ActivityNotFoundException e) {
                    Log.e("TrimActivity", "ActivityNotFoundException e = " + e);
                }

            } else {
                // On an empty path no result is set, so the caller gets the activity's default
                // result.
                Toast.makeText(this, getString(R.string.savetocardFailed), Toast.LENGTH_SHORT).show();
            }

            finish();
        }
    }

    @Override
    public void onTrimCancelled() {
        trimView.release();
        finish();
    }

    /**
     * The dialog is created once and reused; later calls only replace its message.
     */
    private ProgressDialog showProgressDialog(String message) {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(this, "", message);
        }
        progressDialog.setMessage(message);
        return progressDialog;
    }
}
