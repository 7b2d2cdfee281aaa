/*
 * Lists the media in the camera folder in a grid and opens a MediaPreviewPanel over a tapped item.
 * A LoaderThread gathers images and videos into its own list, keeps those under
 * AppConfig.cameraDir and sorts them newest first. onPostLoad then swaps them into the list the
 * adapter shows. panel is non-null while the viewer is open. The viewer works on a copy of the
 * list and calls back scrollToPage and removeMedia. Back closes the viewer with an animation
 * unless its confirm dialog is showing.
 */
package com.syronix.android.moji.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.syronix.android.moji.R;
import com.syronix.android.moji.image.AppConfig;
import com.syronix.android.moji.image.ScreenUtils;
import com.syronix.android.moji.pic.MediaGridAdapter;
import com.syronix.android.moji.pic.MediaPreviewPanel;
import com.syronix.android.moji.pics.ImageRepository;
import com.syronix.android.moji.pics.LoaderThread;
import com.syronix.android.moji.pics.LocalVideos;
import com.syronix.android.moji.pics.MediaEntity;
import com.syronix.android.moji.view.recycler.BaseRecyclerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The camera's album (its gallery button): the photos, GIFs and videos in the camera folder,
 * newest first, in a four-column grid. A tap opens the media viewer on that item.
 */
public class PhotoGalleryActivity extends Activity {
    /**
     * Backs the adapter. It is replaced in onPostLoad and shrinks in removeMedia.
     */
    private final List<MediaEntity> media = new ArrayList<>();
    private RecyclerView grid;
    private View emptyView;
    private MediaGridAdapter adapter;
    /**
     * Non-null only while a viewer is open, which keeps openViewer from opening a second one.
     */
    private MediaPreviewPanel panel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_gallery);
        grid = findViewById(R.id.gallery_grid);
        emptyView = findViewById(R.id.gallery_empty);
        grid.setLayoutManager(new GridLayoutManager(this, 4));
        adapter = new MediaGridAdapter(this, media);
        adapter.setListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                openViewer(view, position);
            }
        });
        grid.setAdapter(adapter);
        new LoaderThread() {
            // Filled by the loader apart from media, which is left alone until onPostLoad.
            private final List<MediaEntity> found = new ArrayList<>();

            @Override
            public void loadInBackground() {
                // A null result from either query counts as an empty list.
                for (List<MediaEntity> list : Arrays.asList(ImageRepository.queryImages(PhotoGalleryActivity.this, this),
                        LocalVideos.getVideos(PhotoGalleryActivity.this))) {
                    for (MediaEntity entity : list == null ? Collections.<MediaEntity>emptyList() : list) {
                        // A prefix match, so files in folders under the camera folder count too.
                        if (entity.path.startsWith(AppConfig.cameraDir)) {
                            found.add(entity);
                        }
                    }
                }
                Collections.sort(found, new Comparator<MediaEntity>() {
                    @Override
                    public int compare(MediaEntity o1, MediaEntity o2) {
                        // The arguments are swapped for newest first: an item modified at 200
                        // sorts before one at 100.
                        return Long.compare(o2.dateModified, o1.dateModified);
                    }
                });
            }

            @Override
            public void onPostLoad() {
                media.clear();
                media.addAll(found);
                adapter.notifyDataSetChanged();
                // The empty view shows only when nothing was found.
                emptyView.setVisibility(media.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }.start();
    }

    private void openViewer(View cell, int position) {
        // Taps are ignored while a viewer is open or when the position falls outside the current
        // list.
        if (panel != null || position < 0 || position >= media.size()) {
            return;
        }
        MediaEntity entity = media.get(position);
        int[] location = new int[2];
        // The cell's window position is where the viewer's opening animation starts.
        cell.getLocationInWindow(location);
        // The viewer gets its own copy, so removeMedia does not change the list it pages through.
        panel = new MediaPreviewPanel(this, entity, new ArrayList<>(media));
        addContentView(panel.getRootView(), panel.getRootView().getLayoutParams());
        panel.animateIn(Uri.fromFile(new File(entity.path)), entity.width, entity.height, location,
                ScreenUtils.getScreenHeight(this));
    }

    /** Scrolls the grid so that the viewer's item index is on screen (the viewer closes onto it). */
    public void scrollToPage(int index) {
        grid.scrollToPosition(index);
    }

    /** Drops an item that the viewer has deleted. */
    public void removeMedia(MediaEntity entity) {
        // Removed by equality; the list is redrawn and the empty view is checked again.
        media.remove(entity);
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(media.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        if (panel == null) {
            super.onBackPressed();
        } else if (!panel.isConfirmDialogShowing()) {
            final MediaPreviewPanel closing = panel;
            final View root = closing.getRootView();
            // Cleared before the animation, so a tap during closing can already open a new viewer.
            panel = null;
            closing.animateOut(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    ((ViewGroup) root.getParent()).removeView(root);
                    closing.release();
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (panel != null) {
            panel.onPrepare();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // On destroy an open viewer is released at once, with no closing animation.
        if (panel != null) {
            panel.release();
            panel = null;
        }
    }
}
