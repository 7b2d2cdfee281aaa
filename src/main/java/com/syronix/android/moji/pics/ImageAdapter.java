/*
 * Grid adapter that sizes every cell to a quarter of the screen width and binds each item as a
 * video thumbnail with a duration label. onViewCreated fixes the image and cover sizes once for
 * each created view. onBindItem then fills the duration text and loads the file through
 * ImageFileUtils for each position.
 */
package com.syronix.android.moji.pics;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syronix.android.common.R;
import com.syronix.android.moji.image.ImageFileUtils;
import com.syronix.android.moji.view.recycler.BaseRecyclerAdapter;
import com.syronix.android.moji.view.recycler.RecyclerViewHolder;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class ImageAdapter extends BaseRecyclerAdapter<MediaEntity> {
	private static final String tag = "h";
	public ImageAdapter(Context context, List<MediaEntity> data) {
		super(context, data);
	}

	@Override
	public int getLayoutId() {
		return R.layout.item_pics;
	}

	@Override
	public void onViewCreated(View convertView) {
		if (convertView == null) {
			return;
		}

		SimpleDraweeView mImageView = convertView.findViewById(R.id.item_image);
		RelativeLayout image_cover = convertView.findViewById(R.id.item_video_cover);


		RelativeLayout.LayoutParams imageViewlp = (RelativeLayout.LayoutParams)mImageView.getLayoutParams();
		RelativeLayout.LayoutParams coverlp = (RelativeLayout.LayoutParams)image_cover.getLayoutParams();


		int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		int padding = dpToPx(6);
		// Example: a screen 1080 px wide at density 3 gives padding 18 and itemSize (1080 - 18) /
		// 4 = 265, so the cover below becomes 265 by 66 px.
		int itemSize = (screenWidth - padding) / 4; //屏幕宽度 / 列数
		if (imageViewlp != null) {
			imageViewlp.width =itemSize;
			imageViewlp.height = itemSize;
		}


		if (coverlp != null) {
			coverlp.width = itemSize;
			coverlp.height = itemSize/4;
		}
	}

	/**
	 * Adding 0.5 before truncating rounds positive results to the nearest pixel, e.g. 6 dp at
	 * density 2.75 is 16.5 + 0.5, giving 17 px.
	 */
	private int dpToPx(final float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	@Override
	public void onBindItem(RecyclerViewHolder holder, int position) {
		// Out-of-range positions and null entries return early, leaving the recycled view with
		// whatever it showed before.
		if (position >= data.size() || position < 0) {
			return;
		}

		MediaEntity item = data.get(position);
		if (item == null) {
			return;
		}

		holder.findView(R.id.item_video_cover).setVisibility(View.VISIBLE);
		TextView mDurationView = (TextView)holder.findView(R.id.item_video_duration);
		VideoEntity videoEntity = (VideoEntity) item;
		// The stored duration is divided by 1000 before formatting, so formatDuration receives a
		// value a thousand times smaller, e.g. 90000 becomes 90.
		String time = LocalVideos.formatDuration(videoEntity.duration / 1000);
		mDurationView.setText(time);
		Uri uri = Uri.parse("file://"+item.path);
		SimpleDraweeView mImageView = (SimpleDraweeView) holder.findView(R.id.item_image);
		ImageFileUtils.displayImage(uri, mImageView, context);
	}

}
