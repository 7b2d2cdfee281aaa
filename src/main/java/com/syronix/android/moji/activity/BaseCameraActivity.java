package com.syronix.android.moji.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.OrientationEventListener;
import android.view.View;

import com.syronix.android.aiphoto.R;

/**
 * Base of the full-screen camera screens: it follows the device orientation while the screen is
 * in front (each change, in degrees rounded to a quarter turn, goes to onOrientationChanged),
 * hides the system bars, and builds the dialog shown when the camera can't be opened.
 */
public abstract class BaseCameraActivity extends Activity {
    private OrientationEventListener orientationListener;
    /**
     * -1 matches no rounded value, so the first reading is always passed on.
     */
    private int orientation = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int degrees) {
                // A device lying flat gives no reading, and the last orientation stays.
                if (degrees == ORIENTATION_UNKNOWN) {
                    return;
                }
                // Rounds to the nearest quarter turn and wraps 315 and up to 0, e.g. 44 -> 0, 46
                // -> 90, 350 -> 395/90*90 = 360 -> 0.
                int rounded = (degrees + 45) / 90 * 90 % 360;
                if (rounded != orientation) {
                    orientation = rounded;
                    BaseCameraActivity.this.onOrientationChanged(rounded);
                }
            }
        };
        hideSystemUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemUi();
        // Listens only while in front. onPause disables it again.
        orientationListener.enable();
    }

    @Override
    protected void onPause() {
        // Disabled before super.onPause, so no change reaches a paused screen.
        orientationListener.disable();
        super.onPause();
    }

    /** The device turned to 0, 90, 180 or 270 degrees. */
    public void onOrientationChanged(int orientation) {
    }

    /** Tells that the camera can't be opened; its button closes the screen. */
    public Dialog createExitDialog() {
        // Not cancelable, so the dialog can only end by finishing the screen.
        return new AlertDialog.Builder(this)
                .setMessage(R.string.camera_open_failed)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create();
    }

    public void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
