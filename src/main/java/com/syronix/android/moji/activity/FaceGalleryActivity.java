/*
 * Shows the device photos in a PicFragmentView with an album list over it that can be shown or
 * hidden, and returns the picked photo as the screen's result. Albums arrive through
 * onAlbumsUpdated, which copies the list and applies it on the UI thread. A photo tap
 * (onItemLocated) finishes at once for most render types. For REALTIME it first overlays
 * DiyModeHandler to choose a face and scales that face's points to the photo's size. faceChooser
 * is non-null only while that overlay is open, and onBackPressed closes the overlay before back
 * can leave the screen.
 */
package com.syronix.android.moji.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syronix.android.diy.DiyModeHandler;
import com.syronix.android.moji.R;
import com.syronix.android.moji.faceu.FaceuRender;
import com.syronix.android.moji.image.ScreenUtils;
import com.syronix.android.moji.pics.Album;
import com.syronix.android.moji.pics.AlbumAdapter;
import com.syronix.android.moji.pics.MediaEntity;
import com.syronix.android.moji.pics.PicFragmentView;
import com.syronix.android.moji.view.MultiSelectOverLay;
import com.syronix.android.moji.view.recycler.BaseRecyclerAdapter;
import com.syronix.android.util.FaceInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks a photo from the phone's albums for the camera screen's own-photo panels (request 111,
 * extra "renderType"). The result carries the photo's Uri, "width", "height" and "renderType"; a
 * real-time face swap needs a face: the photo opens with its faces marked (DiyModeHandler), and
 * the tapped face's points go back in "pts". The title shows the album and opens the album list.
 */
public class FaceGalleryActivity extends Activity implements PicFragmentView.PicCallback {
    /**
     * Protected so subclasses can reach the photo view.
     */
    protected PicFragmentView picView;
    /**
     * Shared with albumAdapter and changed only on the UI thread.
     */
    private final List<Album> albums = new ArrayList<>();
    private AlbumAdapter albumAdapter;
    private RecyclerView albumList;
    private TextView titleView;
    /**
     * Non-null only while the face-choosing overlay is open.
     */
    private DiyModeHandler faceChooser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_gallery);
        // showVideos() is called during onCreate, so an override decides whether videos are
        // listed.
        picView = new PicFragmentView(this, this, showVideos());
        ((ViewGroup) findViewById(R.id.gallery_content)).addView(picView, 0);
        albumList = findViewById(R.id.gallery_albums);
        albumList.setLayoutManager(new LinearLayoutManager(this));
        albumAdapter = new AlbumAdapter(this, albums);
        albumAdapter.setListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Picking an album hides the list and reloads the photo view for that album.
                albumList.setVisibility(View.GONE);
                picView.loadData(true, albums.get(position));
            }
        });
        albumList.setAdapter(albumAdapter);
        titleView = findViewById(R.id.gallery_title);
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                albumList.setVisibility(albumList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        // The first load has no album given; the album list arrives later through onAlbumsUpdated.
        picView.loadData(false, null);
    }

    protected boolean showVideos() {
        return false;
    }

    @Override
    public void onAlbumsUpdated(List<Album> list, final int selected) {
        // Copied before posting, so the UI thread fills its list from this copy and not from the
        // caller's list.
        final List<Album> copy = new ArrayList<>(list);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                albums.clear();
                albums.addAll(copy);
                albumAdapter.setSelectedPosition(selected);
                albumAdapter.notifyDataSetChanged();
                // selected can be past the end, for example 3 with two albums; the title then
                // keeps its text.
                if (selected < albums.size()) {
                    titleView.setText(albums.get(selected).name);
                }
            }
        });
    }

    @Override
    public void onLoadStart() {
    }

    @Override
    public void onLoadEnd() {
    }

    @Override
    public void onItemLocated(final MediaEntity media, int[] location) {
        // A missing extra counts as 0, and it is passed back unchanged.
        final int renderType = getIntent().getIntExtra("renderType", 0);
        final Intent data = new Intent();
        data.setData(Uri.fromFile(new File(media.path)));
        data.putExtra("width", media.width);
        data.putExtra("height", media.height);
        data.putExtra("renderType", renderType);
        // Only REALTIME needs a face. Any other render type returns the Uri and size at once.
        if (FaceuRender.RenderMode.fromValue(renderType) != FaceuRender.RenderMode.REALTIME) {
            setResult(RESULT_OK, data);
            finish();
            return;
        }
        // The photo opens over the gallery with its faces marked; the tapped face's points go back,
        // in the photo's own pixels.
        faceChooser = new DiyModeHandler(this);
        addContentView(faceChooser.getRootView(), faceChooser.getRootView().getLayoutParams());
        faceChooser.setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        faceChooser.setOverlayListener(new MultiSelectOverLay.FaceSelectListener() {
            @Override
            public void onFaceSelected(boolean isModel, FaceInfo[] faces, int selectedIndex) {
                Bitmap shown = faceChooser.getBitmapCopy();
                // Cloned, so scaling leaves the face data unchanged.
                float[] pts = faces[selectedIndex].points.clone();
                for (int i = 0; i < pts.length; i++) {
                    // Both x and y are scaled by the photo's width over the shown bitmap's width.
                    // For a 3000-wide photo shown as 1000 wide, the factor is 3, so 250 becomes
                    // 750. The float cast keeps the ratio from truncating to an integer.
                    pts[i] *= (float) media.width / shown.getWidth();
                }
                data.putExtra("pts", pts);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        // The overlay grows from the tapped cell's location.
        faceChooser.animateIn(data.getData(), media.width, media.height, location, ScreenUtils.getScreenHeight(this));
    }

    @Override
    public void onBackPressed() {
        if (faceChooser == null) {
            super.onBackPressed();
            return;
        }
        final DiyModeHandler closing = faceChooser;
        final View root = closing.getRootView();
        // The field is cleared before the animation, so a second back during it leaves the screen
        // through super.onBackPressed.
        faceChooser = null;
        closing.animateOut(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ((ViewGroup) root.getParent()).removeView(root);
                // The view is removed and the chooser released only when the closing animation
                // ends.
                closing.release();
            }
        });
    }
}
