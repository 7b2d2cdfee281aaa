package com.syronix.android.moji.activity.sub;

import android.content.Intent;

import com.syronix.android.moji.activity.FaceGalleryActivity;
import com.syronix.android.moji.pics.MediaEntity;

/**
 * Picks the photo for a face swap (extras "type" and "swap_tab_entry") and opens the swap screen
 * on it, as the face-swap module does with a captured photo.
 */
public class FaceSwapGalleryActivity extends FaceGalleryActivity {

    @Override
    public void onItemLocated(MediaEntity media, int[] location) {
        Intent intent = new Intent().setClassName(this, "com.syronix.android.moji.activity.SimpleSwapActivity");
        intent.putExtra("type", getIntent().getSerializableExtra("type"));
        // The tab is passed on only when given. The swap screen falls back to its default tab
        // without one.
        if (getIntent().hasExtra("swap_tab_entry")) {
            intent.putExtra("swap_tab_entry", getIntent().getSerializableExtra("swap_tab_entry"));
        }
        intent.putExtra("ratio", 4 / 3f);
        intent.putExtra("path", media.path);
        // The picker stays open, so back from the swap screen returns here.
        startActivity(intent);
    }
}
