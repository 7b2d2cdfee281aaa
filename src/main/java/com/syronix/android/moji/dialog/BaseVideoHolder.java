/*
 * Builds a full-screen panel that lists items in a staggered grid, lets the user pick some or all
 * of them, and deletes the picked ones after a confirmation dialog. Each list entry is an
 * ImageData whose first item datum is a FaceItemBean. That bean's id is the key kept in
 * selectedTags and is also stored as the tag of each item's image view. Clicks on the back button,
 * the select-all label, item images and the delete button all go through one listener, which edits
 * the selection and then refreshes the adapter and the delete button label. Subclasses supply the
 * texts, item sizing and confirm dialog settings, and the caller learns of removals through
 * ItemCallback.
 */
package com.syronix.android.moji.dialog;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syronix.android.moji.image.AnimationUtils2;
import com.syronix.android.moji.image.ImageFileUtils;
import com.syronix.android.moji.model.ImageData;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.bralefen.camera.model.FaceItemBean;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseVideoHolder {
    protected RelativeLayout layout;
    private ImageView backButton;
    private TextView titleView;
    private RecyclerView recyclerView;
    protected View emptyHint;
    private TextView selectAllView;
    private TextView deleteHintView;
    private TextView deleteView;
    /**
     * Private copy made by setData, or null; performDelete removes entries from it in place.
     */
    private List data;// items are ImageData holding a FaceItemBean
    protected ItemCallback listener;
    protected Context context;
    /**
     * Ids of the selected items; both toggle methods keep each id at most once, and bindItem draws
     * a border only for ids found here.
     */
    private ArrayList<String> selectedTags = new ArrayList<>();//key is FaceItemBean.id
    private ItemAdapter adapter;
    private int columns;
    /**
     * True only while the delete confirmation dialog is open.
     */
    private boolean deleting;
    /**
     * Dispatches by view id; for an item image, the tag read later is the FaceItemBean id that
     * bindItem stored.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == com.syronix.android.common.R.id.back) {
                if (listener != null) {
                    // The back button only reports to the callback; closing the panel is left to
                    // the listener.
                    listener.onDeleteClick();
                }
            } else if (v.getId() == com.syronix.android.common.R.id.select_all) {
                toggleSelectAll();
            } else if (v.getId() == com.syronix.android.common.R.id.delete_icon) {
                toggleItemSelection(v);
            } else if (v.getId() == com.syronix.android.common.R.id.delete) {
                showDeleteConfirm();
            }
        }
    };

    /**
     * initViews must run first because initList uses the recyclerView that initViews looks up.
     */
    public BaseVideoHolder(Context context, int columns) {
        this.columns = columns;
        initViews(context);
        initList(columns);
    }

    private void initViews(Context context) {
        // Set before any other step because getTitle, getDeleteHint and getEmptyHint are called
        // below, and subclass versions read context.
        this.context = context;
        layout = (RelativeLayout) LayoutInflater.from(context).inflate(com.syronix.android.common.R.layout.resource_delete_window, null, false);
        backButton = layout.findViewById(com.syronix.android.common.R.id.back);
        backButton.setOnClickListener(clickListener);
        titleView = layout.findViewById(com.syronix.android.common.R.id.title);
        titleView.setText(getTitle());
        selectAllView = layout.findViewById(com.syronix.android.common.R.id.select_all);
        selectAllView.setOnClickListener(clickListener);
        deleteHintView = layout.findViewById(com.syronix.android.common.R.id.delete_hint);
        deleteHintView.setText(getDeleteHint());
        deleteView = layout.findViewById(com.syronix.android.common.R.id.delete);
        deleteView.setOnClickListener(clickListener);
        // Needs the deleteView looked up just above; with no selection the button starts disabled
        // with the plain label.
        updateDeleteButton();
        recyclerView = layout.findViewById(com.syronix.android.common.R.id.list);
        emptyHint = layout.findViewById(com.syronix.android.common.R.id.empty_hint);
        ((TextView) emptyHint).setText(getEmptyHint());
    }

    /**
     * set the universal width of item border
     */
    protected int getBorderWidth() {
        // One dp converted to pixels; bindItem applies it only to selected items.
        return ImageFileUtils.dpToPx(context, 1);
    }

    protected int getPlaceholder() {
        return com.syronix.android.common.R.drawable.placeholder_cir;
    }

    private void initList(int columns) {
        recyclerView.setLayoutManager(createLayoutManager(columns));
        adapter = new ItemAdapter();
        recyclerView.setAdapter(adapter);

    }

    /**
     * Acts as a toggle: when every item is already selected it clears the selection, otherwise it
     * rebuilds it with every id. For example, 5 items with 2 selected gives 5 selected, and
     * pressing again gives 0. With no data, size is 0, so the selection just becomes empty.
     */
    private void toggleSelectAll() {
        int size = data == null ? 0 : data.size();
        if (selectedTags.size() > 0 && selectedTags.size() == size) {
            selectedTags.clear();
        } else {
            // Clearing first keeps ids from being added twice.
            if (selectedTags.size() > 0) {
                selectedTags.clear();
            }
            for (int i = 0; i < size; i++) {
                ImageData tmp = (ImageData) data.get(i);
                FaceItemBean itemBean = (FaceItemBean) tmp.getItemData()[0];
                selectedTags.add(itemBean.id);
            }
        }
        // A whole-list refresh so every border matches the new selection.
        adapter.notifyDataSetChanged();
        updateDeleteButton();
    }

    /**
     * Flips one id in or out of the selection; the view is an item image whose tag was set in
     * bindItem.
     */
    private void toggleItemSelection(View v) {
        String tag = (String) v.getTag();
        if (!selectedTags.contains(tag)) {
            selectedTags.add(tag);
        } else {
            selectedTags.remove(tag);
        }

        adapter.notifyDataSetChanged();
        updateDeleteButton();
    }

    protected String getTitle() {
        return null;
    }

    ;

    protected int getColumns() {
        return columns;
    }

    public boolean isDeleting() {
        return deleting;
    }

    /**
     * Resets the flag and dismisses the confirmation dialog shown over layout.
     */
    public void hide() {
        deleting = false;
        StyleDialogHelper.dismissDialog(layout);
    }

    public abstract void decorateItemView(View itemView);

    protected String getDeleteHint() {
        return null;
    }

    protected String getEmptyHint() {
        return null;
    }

    /**
     * The flag is cleared again on either button, so isDeleting reports whether the dialog is
     * waiting for an answer.
     */
    private void showDeleteConfirm() {
        deleting = true;
        StyleDialogHelper.showDialog(context, layout, getDeleteConfirmConfig(), true, new StyleDialogHelper.DialogClickListener() {
            @Override
            public void onCancel() {
                deleting = false;
            }

            @Override
            public void onSure() {
                deleting = false;
                // Runs the removal only after the user confirms.
                performDelete();
            }
        });
        StyleDialogHelper.alignDividerLine(layout);
    }

    public abstract StyleDialogHelper.DialogParams getDeleteConfirmConfig();

    /**
     * The label becomes the delete string followed by the count in brackets, so 3 selected gives
     * the string then "(3)". With none selected it is the bare string and the button is disabled.
     */
    private void updateDeleteButton() {
        boolean enable = !selectedTags.isEmpty();
        deleteView.setText(enable ? context.getString(com.syronix.android.common.R.string.delete) + "(" + selectedTags.size() + ")" :
                context.getString(com.syronix.android.common.R.string.delete));
        deleteView.setEnabled(enable);
    }

    /**
     * Removes the selected items from data and reports them through listener.onDeleted.
     */
    private void performDelete() {
        // When the count of selected ids equals the list size, every item is chosen. The list is
        // then emptied in one step and the panel switches to its empty state, hiding the delete,
        // hint and select-all views.
        if (selectedTags.size() > 0 && selectedTags.size() == data.size()) {//delete all
            deleteAll();
            selectedTags.clear();
            adapter.notifyDataSetChanged();
            emptyHint.setVisibility(View.VISIBLE);
            deleteView.setVisibility(View.INVISIBLE);
            deleteHintView.setVisibility(View.INVISIBLE);
            selectAllView.setVisibility(View.INVISIBLE);
        } else {
            // Otherwise each selected id is matched against the list, and the first entry with
            // that id is removed and collected. For example, data holding ids a, b and c with b
            // and c selected leaves only a and passes the b and c entries to the callback.
            List<ImageData> delData = new ArrayList<>();
            int s = selectedTags.size();
            for (int index = 0; index < s; index++) {
                String tag = selectedTags.get(index);
                for (int i = 0; i < data.size(); i++) {
                    ImageData sticker = (ImageData) data.get(i);
                    FaceItemBean faceItemBean = (FaceItemBean) sticker.getItemData()[0];
                    if (tag.equals(faceItemBean.id)) {
                        data.remove(sticker);
                        delData.add(sticker);
                        // Stops after the first match so each id removes one entry; this also
                        // leaves the loop right after data has shrunk.
                        break;
                    }
                }
            }
            // Cleared before the button update so its label returns to the bare delete text.
            selectedTags.clear();
            if (listener != null) {
                listener.onDeleted(delData.toArray());
            }
            // Hides select-all once nothing is left.
            if (data.size() == 0) {
                selectAllView.setVisibility(View.INVISIBLE);
            }
            updateDeleteButton();
            adapter.notifyDataSetChanged();
        }
    }

    private void deleteAll() {
        // Takes a snapshot of the entries before clearing so the callback still receives them.
        Object[] arrs = data.toArray();
        data.clear();
        if (listener != null) {
            listener.onDeleted(arrs);
        }
    }

    private RecyclerView.LayoutManager createLayoutManager(int columns) {
        // A vertical staggered grid with the given number of spans.
        StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(columns, StaggeredGridLayoutManager.VERTICAL);
        return manager;
    }

    /**
     * Adds the panel to fill parent, then animates it in, passing the display height in pixels as
     * the travel distance and 150 as the duration argument.
     */
    public void show(final ViewGroup parent) {
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        parent.addView(layout, p);

        int animationLength = layout.getResources().getDisplayMetrics().heightPixels;
        AnimationUtils2.translateView(layout, 0, 0, animationLength, 0, 150, null);
    }

    /**
     * Copies a non-null list so deletions change only this panel's copy, not the caller's list;
     * null is kept and shows no items.
     */
    public void setData(List data) {
        if (data != null) {
            this.data = new ArrayList(data);
        } else {
            this.data = data;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns the internal copy, including removals made by deletes.
     */
    public List getData() {
        return data;
    }

    public void setListener(ItemCallback listener) {
        this.listener = listener;
    }

    /**
     * Slides the panel out by its own height and removes it from parent only when the animation
     * ends.
     */
    public void dismiss(final ViewGroup parent) {
        AnimationUtils2.translateView(layout, 0, 0, 0, layout.getHeight(), 150, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                parent.removeView(layout);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * onDeleted receives the removed ImageData entries; onDeleteClick fires from the back button.
     */
    public interface ItemCallback {
        void onDeleted(Object... value);

        void onDeleteClick();
    }

    /**
     * Holds only the image view; the item layout itself is set up by decorateItemView.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView image;

        public ItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    class ItemAdapter extends RecyclerView.Adapter {
        private LayoutInflater inflater;

        public ItemAdapter() {
            inflater = LayoutInflater.from(context);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createItem(parent, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindItem((ItemViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            // Null data counts as an empty list.
            return data == null ? 0 : data.size();
        }

        /**
         * Inflates the item and lets the subclass size and style it. It then keeps the delete_icon
         * image, which is also the view clicked to select the item.
         */
        public ItemViewHolder createItem(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(com.syronix.android.common.R.layout.delete_window_item, parent, false);
            decorateItemView(view);// custom item
            SimpleDraweeView imageView = view.findViewById(com.syronix.android.common.R.id.delete_icon);
            ItemViewHolder holder = new ItemViewHolder(view);
            holder.image = imageView;
            return holder;
        }

        public void bindItem(@NonNull ItemViewHolder holder, int position) {
            // Skips binding when there is no data.
            if (data == null || position > data.size()) {
                return;
            }
            ImageData tmp = (ImageData) data.get(position);
            FaceItemBean resBean = (FaceItemBean) tmp.getItemData()[0];
            // The item's id goes in the tag so the shared click listener can toggle it.
            holder.image.setOnClickListener(clickListener);
            holder.image.setTag(resBean.id);
            // Draws square corners on the bitmap with 1 dp of padding. The pink border gets a
            // width only when the item is selected, so selection shows as a frame around the
            // image.
            RoundingParams roundingParams = new RoundingParams();
            roundingParams.setRoundAsCircle(false);
            roundingParams.setCornersRadius(ImageFileUtils.dpToPx(context, 0));
            roundingParams.setRoundingMethod(RoundingParams.RoundingMethod.BITMAP_ONLY);
            roundingParams.setPadding(ImageFileUtils.dpToPx(context, 1));
            roundingParams.setBorderColor(context.getColor(com.syronix.android.common.R.color.color_design_pink));
            if (selectedTags.contains(resBean.id)) {
                roundingParams.setBorderWidth(getBorderWidth());
            } else {
                roundingParams.setBorderWidth(0);
            }
            // Loads the image from the bean's img string parsed as a Uri, showing the subclass
            // placeholder until it loads.
            ImageFileUtils.displayImageWithPlaceholder(Uri.parse(resBean.img), holder.image, context, roundingParams, getPlaceholder());
        }
    }
}
