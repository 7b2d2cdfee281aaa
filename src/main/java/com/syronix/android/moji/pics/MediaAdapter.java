/*
 * Grid adapter that shows every media entry as a square thumbnail loaded from its file path. Cell
 * sizes are fixed once, when each item view is created: four cells fit the screen width after a
 * 6dp allowance. On every bind the video cover strip is hidden.
 */
package com.syronix.android.moji.pics;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.RelativeLayout;

import com.syronix.android.common.R;
import com.syronix.android.moji.image.ImageFileUtils;
import com.syronix.android.moji.view.recycler.BaseRecyclerAdapter;
import com.syronix.android.moji.view.recycler.RecyclerViewHolder;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class MediaAdapter extends BaseRecyclerAdapter<MediaEntity> {
    private static final String TAG = "d";

    public MediaAdapter(Context context, List<MediaEntity> data) {
        super(context, data);
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_pics;
    }

    @Override
    public void onViewCreated(View itemView) {
        if (itemView == null) {
            return;
        }
        // The layout params are cast to RelativeLayout.LayoutParams, so both views must have a
        // RelativeLayout parent in item_pics.
        SimpleDraweeView imageView = itemView.findViewById(R.id.item_image);
        RelativeLayout videoCoverView = itemView.findViewById(R.id.item_video_cover);

        RelativeLayout.LayoutParams imageLayoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        RelativeLayout.LayoutParams videoCoverParams = (RelativeLayout.LayoutParams) videoCoverView.getLayoutParams();
        // On a screen 1080 px wide with density 3, dpToPx(6) is 18, so each cell is (1080 - 18) /
        // 4 = 265 px square.
        int imageSize = (context.getResources().getDisplayMetrics().widthPixels - dpToPx(6)) / 4;
        if (imageLayoutParams != null) {
            imageLayoutParams.width = imageSize;
            imageLayoutParams.height = imageSize;
        }
        if (videoCoverParams != null) {
            videoCoverParams.width = imageSize;
            // The cover strip is as wide as the cell and a quarter of its height, for example 265
            // / 4 = 66 px.
            videoCoverParams.height = imageSize / 4;
        }
    }

    private int dpToPx(float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 6dp at density 2.625 is 15.75
        // + 0.5 = 16.25, which gives 16.
        return (int) (dpValue * scale + 0.5f);
    }

    @Override
    public void onBindItem(final RecyclerViewHolder holder, final int position) {
        if(position >= data.size() || position < 0) return;
        final MediaEntity entity = data.get(position);
        if (entity == null) {
            return;
        }
        String url = "file://" + entity.path;
        // The cover is hidden on every bind, whatever the entry type.
        holder.findView(R.id.item_video_cover).setVisibility(View.GONE);
        ImageFileUtils.displayImage(Uri.parse(url), (SimpleDraweeView) holder.findView(R.id.item_image), context);
    }
}
