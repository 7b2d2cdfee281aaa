/*
 * Fills a four-column grid of media thumbnails. onViewCreated sizes each new item view once: a
 * square image cell a quarter of the screen width after a 6 dp allowance, with an overlay icon a
 * third of that cell. onBindItem then picks the overlay for each entry (video icon, gif icon or
 * hidden) and hands the file path to ImageFileUtils for loading.
 */
package com.syronix.android.moji.pic;

import android.content.Context;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.syronix.android.aiphoto.R;
import com.syronix.android.moji.image.ImageFileUtils;
import com.syronix.android.moji.pics.MediaEntity;
import com.syronix.android.moji.pics.VideoEntity;
import com.syronix.android.moji.view.recycler.BaseRecyclerAdapter;
import com.syronix.android.moji.view.recycler.RecyclerViewHolder;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class MediaGridAdapter extends BaseRecyclerAdapter<MediaEntity> {

    /*******************************************************************************
     * static fields
     *******************************************************************************/

    private static final String TAG = "b";

    /*******************************************************************************
     * init & bind
     *******************************************************************************/

    public MediaGridAdapter(Context context, List<MediaEntity> datas) {
        super(context, datas);
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_media;
    }

    @Override
    public void onViewCreated(View itemView) {
        if (itemView == null) {
            return;
        }
        SimpleDraweeView image = itemView.findViewById(R.id.item_image);
        ImageView overImage = itemView.findViewById(R.id.item_video_cover);
        // The casts require the item_media layout to hold both views inside a RelativeLayout.
        RelativeLayout.LayoutParams imageViewparams = (RelativeLayout.LayoutParams) image.getLayoutParams();
        RelativeLayout.LayoutParams overParams = (RelativeLayout.LayoutParams) overImage.getLayoutParams();
        //计算下宽度
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int deviceWidth = dm.widthPixels;
        // Example: a 1080 px wide screen at density 3 gives dpToPx(6) = 18, so each cell is (1080
        // - 18) / 4 = 265 px after integer division, and the overlay below becomes 265 / 3 = 88
        // px.
        int width = (deviceWidth - dpToPx(6.0F)) / 4;

        if (imageViewparams != null) {
            imageViewparams.width = width;
            imageViewparams.height = width;
        }

        if (overParams != null) {
            //计算比例
            overParams.height = overParams.width = width / 3;
        }
    }

    private int dpToPx(float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating.
        return (int) (dp * scale + 0.5f);
    }

    @Override
    public void onBindItem(RecyclerViewHolder holder, int position) {
        // Out-of-range positions and null entries leave the item view untouched.
        if (position >= data.size() || position < 0) {
            return;
        }
        MediaEntity bean = data.get(position);
        if (bean == null) {
            return;
        }
        ImageView overImage = (ImageView) holder.findView(R.id.item_video_cover);
        // Every branch sets the overlay's visibility, so a view bound earlier to a video or gif
        // does not keep its icon when it later shows a plain image.
        if(bean instanceof VideoEntity){
            overImage.setVisibility(View.VISIBLE);
            //设置视频播放图标
            overImage.setImageResource(R.drawable.video_play_icon);
        }
        else {
            // Matches any path ending in the letters gif, with or without a dot before them, and
            // is case-sensitive.
            if(bean.path.endsWith("gif")){
                overImage.setVisibility(View.VISIBLE);
                overImage.setImageResource(R.drawable.gif_play_icon);
            }else {
                overImage.setVisibility(View.INVISIBLE);
            }
        }
        ImageFileUtils.displayImage(Uri.parse("file://" + bean.path), (SimpleDraweeView) holder.findView(R.id.item_image), context);
    }
}
