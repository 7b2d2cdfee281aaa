/*
 * Shows each album as a list row with its name, its item count and a thumbnail taken from the
 * album's first media entry. An image entry is loaded from its file path. A video entry uses a
 * bitmap fetched by id, or a cached jpg file if no bitmap comes back. Albums with no items get a
 * placeholder drawable, and the row at selectedPosition is drawn in pink and takes focus.
 */
package com.syronix.android.moji.pics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.syronix.android.common.R;
import com.syronix.android.moji.image.AppConfig;
import com.syronix.android.moji.image.ImageFileUtils;
import com.syronix.android.moji.view.recycler.BaseRecyclerAdapter;
import com.syronix.android.moji.view.recycler.RecyclerViewHolder;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class AlbumAdapter extends BaseRecyclerAdapter<Album> {

    public AlbumAdapter(Context context, List<Album> data) {
        super(context, data);
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_album;
    }

    @Override
    public void onViewCreated(View itemView) {
        if (itemView == null) {
            return;
        }
    }

    @Override
    public void onBindItem(RecyclerViewHolder holder, int position) {
        // Out-of-range positions are ignored.
        if(position >= data.size() || position < 0) return;
            Album album = data.get(position);
        // A null album or item list returns before any view is touched, so the row keeps the
        // contents it had before.
        if(album == null || album.items == null) return;

        TextView tv = (TextView) holder.findView(R.id.album_title);
        // Both branches set the title colour because rows are reused: without the black branch, a
        // row that was once selected would stay pink.
        if(selectedPosition == position) {
            tv.setTextColor(context.getColor(R.color.color_design_pink));
            tv.requestFocus();
        }else{
            tv.setTextColor(Color.BLACK);
        }
        holder.setText(R.id.album_title, album.name);
        // The count is put directly in front of the resource text, so 12 items give "12" followed
        // by the tip_photo string.
        holder.setText(R.id.album_count, album.items.size()+context.getString(R.string.tip_photo));

        if(album.items.size() > 0) {
            MediaEntity entity = album.items.get(0);
            // A null first entry, or one that is neither an image nor a video, leaves the
            // thumbnail unchanged.
            if (entity != null) {
                if (entity instanceof ImageEntity) {
                    Uri thumbUri = Uri.parse("file://" + entity.path);
                    ImageFileUtils.displayImage(thumbUri, (SimpleDraweeView) holder.findView(R.id.album_image), context);
                } else if (entity instanceof VideoEntity) {
                    // The fallback name is the id digits followed by the path hash digits. For
                    // example, id 42 with a path hash of -17 gives "42-17", which reads
                    // thumbCacheDir + "42-17.jpg".
                    String thumbName = String.valueOf(entity.id) + String.valueOf(entity.path.hashCode());
                    String thumbUrl = "file://" + AppConfig.thumbCacheDir + thumbName + ".jpg";
                    Bitmap bitmap = LocalVideos.getThumbnail(context, entity.id);
                    if(bitmap != null) {
                        SimpleDraweeView draweeView = (SimpleDraweeView) holder.findView(R.id.album_image);
                        draweeView.setImageBitmap(bitmap);
                    }else{
                        ImageFileUtils.displayImage(Uri.parse(thumbUrl), (SimpleDraweeView) holder.findView(R.id.album_image), context);
                    }
                }
            }
        }else{
            // Album with no items: a fixed placeholder replaces any thumbnail left from an earlier
            // bind.
            holder.setImage(R.id.album_image, context.getDrawable(R.drawable.placeholder_rec));
        }
    }
}
