package com.syronix.android.moji.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.syronix.android.FaceDetectApi;
import com.syronix.android.moji.R;
import com.syronix.android.moji.faceu.FaceuRender;
import com.syronix.android.moji.image.ImageFileUtils;
import com.syronix.android.moji.image.ThreadPoolHelper;
import com.syronix.android.moji.pics.Album;
import com.syronix.android.moji.pics.AlbumAdapter;
import com.syronix.android.moji.pics.MediaEntity;
import com.syronix.android.moji.pics.PicFragmentView;
import com.syronix.android.moji.view.recycler.BaseRecyclerAdapter;
import com.syronix.android.util.FaceInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks a photo from the phone's albums for the camera screen's own-photo panels (request 111,
 * extra "renderType"). The result carries the photo's Uri, "width", "height" and "renderType"; a
 * real-time face swap needs a face, whose points go back in "pts". The title shows the album and
 * opens the album list.
 */
public class FaceGalleryActivity extends Activity implements PicFragmentView.PicCallback {
    protected PicFragmentView picView;
    private final List<Album> albums = new ArrayList<>();
    private AlbumAdapter albumAdapter;
    private RecyclerView albumList;
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_gallery);
        picView = new PicFragmentView(this, this, showVideos());
        ((ViewGroup) findViewById(R.id.gallery_content)).addView(picView, 0);
        albumList = findViewById(R.id.gallery_albums);
        albumList.setLayoutManager(new LinearLayoutManager(this));
        albumAdapter = new AlbumAdapter(this, albums);
        albumAdapter.setListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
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
        picView.loadData(false, null);
    }

    protected boolean showVideos() {
        return false;
    }

    @Override
    public void onAlbumsUpdated(List<Album> list, final int selected) {
        final List<Album> copy = new ArrayList<>(list);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                albums.clear();
                albums.addAll(copy);
                albumAdapter.setSelectedPosition(selected);
                albumAdapter.notifyDataSetChanged();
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
        final int renderType = getIntent().getIntExtra("renderType", 0);
        final Intent data = new Intent();
        data.setData(Uri.fromFile(new File(media.path)));
        data.putExtra("width", media.width);
        data.putExtra("height", media.height);
        data.putExtra("renderType", renderType);
        if (FaceuRender.RenderMode.fromValue(renderType) != FaceuRender.RenderMode.REALTIME) {
            setResult(RESULT_OK, data);
            finish();
            return;
        }
        ThreadPoolHelper.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                final float[] pts = detectFace(media.path);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (pts == null) {
                            Toast.makeText(FaceGalleryActivity.this, R.string.gallery_no_face, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        data.putExtra("pts", pts);
                        setResult(RESULT_OK, data);
                        finish();
                    }
                });
            }
        });
    }

    /** The first face's points in the photo's own pixels, or null when there is none. */
    private static float[] detectFace(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / 1280);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        FaceInfo[] faces = FaceDetectApi.faceDetectBitmap(bitmap, ImageFileUtils.calcSampleSize(bitmap), 0);
        if (faces == null || faces.length == 0 || faces[0].points == null) {
            return null;
        }
        float[] pts = faces[0].points.clone();
        for (int i = 0; i < pts.length; i++) {
            pts[i] *= options.inSampleSize;
        }
        return pts;
    }
}
