/*
 * A BaseVideoHolder for the user's own videos that lays a VideoOnlineEmptyView over the list. It
 * supplies the title, delete hint, border width, placeholder and delete-confirmation dialog, and
 * sizes each item view so the columns fill the screen width minus 96dp.
 */
package com.syronix.android.moji.dialog;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.syronix.android.common.R;
import com.syronix.android.moji.image.ImageFileUtils;
import com.syronix.android.moji.image.ScreenUtils;
import com.syronix.android.moji.model.VideoOnlineEmptyView;

public class MyVideoEmptyItem extends BaseVideoHolder{
    public MyVideoEmptyItem(Context context, final VideoOnlineEmptyView.ClickListener listener) {
        super(context, 3);
        emptyHint = new VideoOnlineEmptyView(context, new VideoOnlineEmptyView.ClickListener() {
            @Override
            public void onclick() {
                // MyVideoEmptyItem.this.listener is the holder's own listener field, while the
                // bare listener is the constructor argument; a click calls onDeleteClick on the
                // first, if set, and then onclick on the second.
                if(MyVideoEmptyItem.this.listener!=null) {
                    MyVideoEmptyItem.this.listener.onDeleteClick();
                }
                listener.onclick();
            }
        });
        // INVISIBLE rather than GONE, so the view is still measured and laid out while hidden.
        emptyHint.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Aligned to the top of the view with id list, so it covers the list rather than sitting
        // beside it.
        params.addRule(RelativeLayout.ALIGN_TOP, R.id.list);
        layout.addView(emptyHint, params);
    }

    @Override
    protected String getTitle() {
        return context.getString(R.string.my_video);
    }

    @Override
    protected String getDeleteHint() {
        return context.getString(R.string.my_video_delete_hint);
    }

    @Override
    protected int getBorderWidth() {
        return ImageFileUtils.dpToPx(context, 2.0F);
    }

    @Override
    protected int getPlaceholder() {
        return R.drawable.placeholder_rec;
    }

    @Override
    public StyleDialogHelper.DialogParams getDeleteConfirmConfig() {
        return StyleDialogHelper.createParamsFromRes(context, R.drawable.dialog_delete, R.string.delete_video, R.string.delete_video_sure, R.string.dialog_cancel, R.string.delete, false, true);
    }

    @Override
    public void decorateItemView(View view) {
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
        FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) view.findViewById(R.id.delete_icon).getLayoutParams();

        // screen width minus the side margins, shared between the columns
        int itemWidth = (ScreenUtils.getScreenWidth(context) - ImageFileUtils.dpToPx(context, 96.0F)) / getColumns();
        if (layoutParams != null) {
            layoutParams.width = itemWidth;
            // Each item is 20dp taller than it is wide, while the delete_icon frame below is made
            // an exact itemWidth square.
            layoutParams.height = ImageFileUtils.dpToPx(context, 20.0F) + itemWidth;
            layoutParams.topMargin = ImageFileUtils.dpToPx(context, 10.0F);
            layoutParams.bottomMargin = ImageFileUtils.dpToPx(context, 10.0F);
        }
        if (layoutParams2 != null) {
            layoutParams2.width = itemWidth;
            layoutParams2.height = itemWidth;
        }
    }
}
