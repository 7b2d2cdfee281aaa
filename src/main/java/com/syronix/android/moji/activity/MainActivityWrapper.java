package com.syronix.android.moji.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: opens the photo camera screen, which needs extras to stay open (an empty entry
 * leaves it on its plain camera), and closes itself.
 */
public class MainActivityWrapper extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, PhotoCameraActivity.class);
        intent.putExtra("two_level_entry", "");
        startActivity(intent);
        finish();
    }
}
