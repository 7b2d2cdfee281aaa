/*
 * Fills in the delete panel for the user's stickers: the sticker texts, a confirmation dialog
 * built from resources, and item views sized so the chosen number of columns fit across the
 * screen.
 */
package com.syronix.android.moji.dialog;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import com.syronix.android.moji.image.ImageFileUtils;
import com.syronix.android.moji.image.ScreenUtils;

public class ItemListController extends BaseVideoHolder {
    /**
     * Six columns by default.
     */
    public ItemListController(Context context) {
        super(context, 6);
    }

    public ItemListController(Context context, int columns) {
        super(context, columns);
    }

    @Override
    protected String getTitle() {
        return context.getString(com.syronix.android.common.R.string.my_sticker);
    }

    @Override
    protected String getDeleteHint() {
        return context.getString(com.syronix.android.common.R.string.my_sticker_delete_hint);
    }

    @Override
    protected String getEmptyHint() {
        return context.getString(com.syronix.android.common.R.string.tip_faceu_empty);
    }

    @Override
    public StyleDialogHelper.DialogParams getDeleteConfirmConfig() {
        return StyleDialogHelper.createParamsFromRes(context,
                com.syronix.android.common.R.drawable.dialog_delete,
                com.syronix.android.common.R.string.delete_sticker,
                com.syronix.android.common.R.string.delete_sticker_sure,
                com.syronix.android.common.R.string.dialog_cancel,
                com.syronix.android.common.R.string.delete,
                false, true);
    }

    @Override
    public void decorateItemView(View itemView) {
        // A semi-transparent black background behind each item.
        itemView.setBackgroundColor(Color.parseColor("#4D000000"));
        RecyclerView.LayoutParams tlp = (RecyclerView.LayoutParams) itemView.getLayoutParams();
        View deleteView = itemView.findViewById(com.syronix.android.common.R.id.delete_icon);
        FrameLayout.LayoutParams dlp = (FrameLayout.LayoutParams) deleteView.getLayoutParams();
        int distance = 12;
        int margin = ImageFileUtils.dpToPx(context, 94);

        // Takes the screen width less a 94 dp margin and splits it evenly per column. For example,
        // a 1080 px screen at 3 px per dp gives (1080 - 282) / 6 = 133 px per item, and the item
        // is 133 + 36 = 169 px tall with a 36 px bottom margin.
        int itemWidth = (ScreenUtils.getScreenWidth(context) - margin) / getColumns();
        // Layout params are set only if the inflated views already have them; the image is kept
        // square at the item width.
        if (tlp != null) {
            tlp.width = itemWidth;
            tlp.height = itemWidth + ImageFileUtils.dpToPx(context, distance);
            tlp.bottomMargin = ImageFileUtils.dpToPx(context, distance);
        }
        if (dlp != null) {
            dlp.width = itemWidth;
            dlp.height = itemWidth;
        }
    }
}
