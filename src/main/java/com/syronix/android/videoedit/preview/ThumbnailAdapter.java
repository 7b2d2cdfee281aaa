/*
 * Shows a strip of video thumbnails in a RecyclerView. Callers append bitmaps one at a time with
 * addBitmap, which rebinds the whole list. Each item view is inflated with its image width set to
 * a tenth of VideoTrimUtil.trimWidth, so ten thumbnails fill the trim bar.
 */
package com.syronix.android.videoedit.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syronix.android.videoedit.R;

import java.util.ArrayList;
import java.util.List;

public class ThumbnailAdapter extends RecyclerView.Adapter {

    /**
     * Position i in the list shows bitmaps.get(i), in the order addBitmap received them.
     */
    private List<Bitmap> bitmaps = new ArrayList<>();
    private LayoutInflater inflater;

    public ThumbnailAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ThumbnailViewHolder(inflater
                .inflate(R.layout.video_trim_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates ThumbnailViewHolder.
        ThumbnailViewHolder viewHolder = (ThumbnailViewHolder) holder;
        viewHolder.thumbView.setImageBitmap(bitmaps.get(position));
    }

    @Override
    public int getItemCount() {
        return bitmaps.size();
    }

    public void addBitmap(Bitmap bitmap) {
        this.bitmaps.add(bitmap);
        // Every append rebinds all items rather than inserting just the new one.
        notifyDataSetChanged();
    }

    private final class ThumbnailViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbView;

        ThumbnailViewHolder(View itemView) {
            super(itemView);
            thumbView = itemView.findViewById(R.id.item_trim_thumb);
            // The cast requires the thumbnail's parent in the item layout to be a LinearLayout.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) thumbView
                    .getLayoutParams();
            // Example: a trimWidth of 1020 gives 102 pixels, the same as VideoTrimUtil.thumbWidth.
            params.width = (VideoTrimUtil.trimWidth) / 10 + 0;
            thumbView.setLayoutParams(params);
        }
    }
}
