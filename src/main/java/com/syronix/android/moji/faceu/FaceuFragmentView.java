/*
 * Shows one tab of sticker thumbnails as a grid and drives each sticker from tap to download to
 * applied effect. showCategory installs the item list. getView draws each cell as installed,
 * downloading or not yet downloaded, using the FaceuStickerManager singleton's installed names and
 * pendingIds. A tap on a new cell stores its id_ct in GuideManager as the selection and hands the
 * item to dataSource, which is built with this view as its ImageResultListener. onResult then runs
 * downloadItem: an installed sticker is applied at once, otherwise its zip is fetched on the
 * thread pool, unzipped and registered, and the item is saved at the end of the "-1" (mine) cache.
 * Adapter refreshes and toasts are posted to the main looper because the download callbacks may
 * run on other threads.
 */
package com.syronix.android.moji.faceu;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syronix.android.faceswap.support.ModelCopier;
import com.syronix.android.faceu.R;
import com.syronix.android.moji.cache.FaceApi;
import com.syronix.android.moji.faceu.guide.GuideManager;
import com.syronix.android.moji.faceu.model.ForwardingCallback;
import com.syronix.android.moji.faceu.model.ImageDataListener;
import com.syronix.android.moji.faceu.model.ImageResultListener;
import com.syronix.android.moji.image.ImageFileUtils;
import com.syronix.android.moji.image.NetworkUtils;
import com.syronix.android.moji.image.ScreenUtils;
import com.syronix.android.moji.image.ThreadPoolHelper;
import com.syronix.android.moji.model.ImageData;
import com.syronix.android.moji.view.DownloadProgressView;
import com.syronix.android.moji.view.adapter.BaseListAdapter;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.bralefen.camera.model.FaceItemBean;
import com.bralefen.camera.model.TabCategory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FaceuFragmentView extends GridView implements
        View.OnLongClickListener, ImageResultListener {

    /**
     * Must be set through setListener before any download starts, because notifyItemAdded and
     * applyEffect call it without a null check.
     */
    protected Listener listener;
    protected Context context = null;
    private View placeholderView = null;
    protected GridAdapter adapter = null;
    /**
     * Created in initGrid with this view as the result listener; bindClick passes each newly
     * selected item to it.
     */
    protected ImageDataListener dataSource = null;
    /**
     * Set by showCategory and cleared by resetTab; updatePosition and refreshItem do nothing while
     * it is false.
     */
    private boolean tabLoaded = false;
    /**
     * Adapter position of the highlighted cell, or -1 for none. getView overwrites it with the
     * position of whichever cell matches the id stored in GuideManager.
     */
    protected int selectedIndex = -1;
    /**
     * Side length in pixels of each square cell, computed once in initGrid and applied by
     * layoutItem.
     */
    protected int cellWidth;
    private boolean pending = false;

    /**
     * Must run before showCategory and before any tap, since it creates dataSource and sets
     * cellWidth.
     */
    protected void initGrid(int column) {
        dataSource = new ForwardingCallback<ImageData<FaceItemBean>>(this, context);
        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setNumColumns(column);
        setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

        int space = getResources().getDimensionPixelSize(R.dimen.tab_grid_space);
        setHorizontalSpacing(space);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        // A transparent selector stops the grid from drawing its own press highlight; the selected
        // cell is marked by the border set in getView instead.
        setSelector(new ColorDrawable(0));
        setPadding(space, 0, space, 0);
        // Takes 12dp per gap (column + 1 gaps) off the screen width and splits the rest evenly.
        // With 6 columns, dpToPx(84) is subtracted and the remainder divided by 6; integer
        // division drops any leftover pixels.
        cellWidth =  (ScreenUtils.getScreenWidth(context) -
                ImageFileUtils.dpToPx(context, 12 * (column + 1))) / column;
    }

    /**
     * Callbacks to the host. onItemAdded also fires on every download progress step, not only when
     * an item first appears.
     */
    public static interface Listener {
        public void onFaceSelected(FaceItemBean faceItemBean);

        public void onItemRemoved(ImageData<FaceItemBean> item);

        public void onItemAdded(ImageData<FaceItemBean> item);

        public void onListUpdated(List list);

        public void onListSaved(List list);
    }

    /**
     * Always builds a six-column grid.
     */
    public FaceuFragmentView(Context context) {
        super(context);
        this.context = context;
        initGrid(6);
    }

    /**
     * Does not remove the item from the adapter. If the item was the stored selection, the
     * selection is cleared in GuideManager and here, and then a full redraw is posted to the main
     * looper. downloadItem calls this on every failure path.
     */
    public void onItemDeleted(ImageData data) {
        FaceItemBean bean = (FaceItemBean) data.getItemData()[0];
        if (bean.getId_ct().equalsIgnoreCase(
                GuideManager.getInstance().getText())) {
            selectedIndex = -1;
            GuideManager.getInstance().setText("");
            GuideManager.getInstance().show(null);
        }

        // Posted because the failure paths that call this may run on a worker thread, and adapter
        // notifications must run on the UI thread.
        new Handler(context.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }

        });
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false leaves the long press unconsumed.
        return false;
    }

    @Override
    public void onResult(ImageData data, boolean z) {
        downloadItem(data);
    }

    /**
     * Picks one of three cases: already installed (checked by getId_ct) applies the effect without
     * saving; no network reports an error; otherwise a background download starts. Pending
     * downloads are tracked by bean.id, not id_ct.
     */
    protected void downloadItem(final ImageData data) {
        final FaceItemBean bean = (FaceItemBean) data.getItemData()[0];
        if (FaceuStickerManager.getInstance().isInstalled(bean.getId_ct())) {
            applyEffect(data, false);
        } else if (!NetworkUtils.isNetworkAvailable(this.context)) {
            onItemDeleted(data);
            showNetworkError();
        } else {
            // pendingIds is a synchronized list shared with download callbacks; the check and the
            // add hold its lock together.
            synchronized (FaceuStickerManager.getInstance().pendingIds) {
                // A second request for an id that is already downloading stops here, so each id
                // has at most one download running.
                if (FaceuStickerManager.getInstance().pendingIds.contains(bean.id)) {
                    return;
                }
                FaceuStickerManager.getInstance().pendingIds.add(bean.id);
            }
            // position holds progress in degrees (0 to 360) for the progress ring. Resetting it
            // makes a new download start empty.
            bean.position = 0;
            // Tells the host about the item before any bytes arrive, so its cell can show as
            // downloading straight away.
            notifyItemAdded(data);
            ThreadPoolHelper.getExecutor().execute(new Runnable() {
                @Override
                public void run() {

                    // With no url nothing is fetched. The id is released from pendingIds so a
                    // later tap can try again.
                    if (TextUtils.isEmpty(bean.url)) {
                        FaceuStickerManager.getInstance().pendingIds.remove(bean.id);
                        return;
                    }

                    // sid is stamped on the bean by getView from the tab category, so only beans
                    // that were shown in a category are reported.
                    if (!TextUtils.isEmpty(bean.sid)) {
                        FaceApi.reportItemDownload(bean.id);
                    }
                    String faceEffDir = ModelCopier.getFaceEffDir(context);
                    // The archive is saved as faceEffDir/<id>.zip, next to the unpacked sticker
                    // folders.
                    final String filePath = faceEffDir + File.separator + bean.id + ".zip";

                    ImageFileUtils.downloadFile(bean.url, filePath, new ImageFileUtils.DownloadListener() {
                        @Override
                        public void onProgress(float progress) {
                            // Scales the progress fraction to degrees: a progress of 0.25 gives
                            // 90, and 1.0 gives 360. Each step is forwarded through
                            // notifyItemAdded.
                            bean.position = (int) (360 * progress);
                            notifyItemAdded(data);
                        }

                        @Override
                        public void onSuccess() {
                            String faceEffDir = ModelCopier.getFaceEffDir(context);
                            try {
                                // Turns a false result from unzip into an IOException, so both
                                // failure kinds share the catch branch below.
                                if (!ImageFileUtils.unzipFaceBundle(filePath, faceEffDir, bean, false)) {
                                    throw new IOException("unzip failed: " + filePath);
                                }
                                // deleteItem drops any installed name whose id part equals
                                // bean.id, together with that folder, before the new id_ct is
                                // registered.
                                FaceuStickerManager.getInstance().deleteItem(
                                        context, data);
                                FaceuStickerManager.getInstance()
                                        .addInstalled(bean.getId_ct());
                                // save is true, so applyEffect also moves the item to the end of
                                // the mine-tab cache.
                                applyEffect(data, true);
                            } catch (IOException e) {
                                e.printStackTrace();
                                onItemDeleted(data);
                            } finally {
                                // In finally, so the id leaves pendingIds on both success and
                                // failure, and the cell stops showing as downloading.
                                FaceuStickerManager.getInstance().pendingIds.remove(bean.id);
                            }
                        }

                        @Override
                        public void onFailure() {
                            // The pending slot is freed first, so the redraw triggered by
                            // onItemDeleted no longer draws the cell as downloading.
                            FaceuStickerManager.getInstance().pendingIds.remove(bean.id);
                            showNetworkError();
                            onItemDeleted(data);
                        }
                    });


                }
            });
        }
    }

    /**
     * Posted to the main looper because a Toast must be shown from the UI thread, and callers
     * include download callbacks.
     */
    protected void showNetworkError() {
        new Handler(context.getMainLooper()).post(new Runnable() {



            @Override
            public void run() {
                Toast.makeText(
                        context,
                        context.getResources().getString(com.syronix.android.common.R.string.network_error),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Finds the item by equals in this tab's list; the index is -1 when the item is not here,
     * which also equals a cleared selectedIndex. The id check against GuideManager keeps a
     * download that finishes late from animating a sticker that is no longer selected.
     */
    protected void applyEffect(ImageData data, boolean save) {
        Log.d("faceufrag", " >> setImageEffect ..... ");
        final int index = adapter.getItems().indexOf(data);
        final FaceItemBean bean = (FaceItemBean) data.getItemData()[0];
        if (selectedIndex == index) {
            if (bean != null && bean.getId_ct().equalsIgnoreCase(getItemSelect())) {
                GuideManager.getInstance().showAnimated(bean, true);
            }
        }
        if (save) {
            listener.onItemRemoved(data);
            // The "-1" category with key "faceu_os_tab" is the same mine-tab cache that
            // FaceuStickerManager.refreshInstalled writes.
            List<ImageData<FaceItemBean>> cachedImages = FaceApi.loadCachedImages(context, "-1", true, "faceu_os_tab");
            if (cachedImages != null) {
                // Removing before appending moves an existing entry to the end without duplicating
                // it: [A, B, C] with B saved becomes [A, C, B].
                cachedImages.remove(data);
            } else {
                cachedImages = new ArrayList<ImageData<FaceItemBean>>();
            }
            cachedImages.add(data);
            FaceApi.saveCachedImages(context, "-1", true, cachedImages, "faceu_os_tab");
            listener.onListSaved(cachedImages);
        }
    }


    /**
     * Hook for subclasses; bindClick calls it on every tap and ignores the result.
     */
    protected boolean onItemSelected(FaceItemBean item, boolean selected) {
        return false;
    }


    /**
     * Also used for every progress update, so the host receives repeated calls for the same item.
     */
    public void notifyItemAdded(ImageData item) {
        listener.onItemAdded(item);
    }

    /**
     * Matches by indexOf (equals), so item may be a different instance. Its progress is copied
     * into the adapter's own bean, and only that cell is redrawn, on the main thread.
     */
    public void updatePosition(final ImageData<FaceItemBean> item) {
        if (!tabLoaded || adapter == null
                || adapter.getItems() == null) {
            return;
        }
        final int index = adapter.getItems().indexOf(item);
        if (index >= 0) {
            ((FaceItemBean[]) adapter.getItems().get(index).getItemData())[0].position = item.getItemData()[0].position;
            new Handler(context.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    adapter.updateItemState(index);
                }

            });
        }
    }

    /**
     * Same lookup as updatePosition, but redraws the cell from the adapter's own bean without
     * copying anything.
     */
    public void refreshItem(final ImageData<FaceItemBean> item) {
        if (!tabLoaded || adapter == null
                || adapter.getItems() == null) {
            return;
        }
        final int index = adapter.getItems().indexOf(item);
        if (index >= 0) {
            new Handler(context.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    adapter.updateItemState(index);
                }

            });
        }
    }


    /**
     * getView may override this value if a different cell matches the selection stored in
     * GuideManager.
     */
    public void setSelectItemIndex(int index) {
        selectedIndex = index;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds a bare category whose cid and sid are both tabId.
     */
    public void showCategoryById(String tabId, List list) {
        TabCategory category = new TabCategory();
        category.setCid(tabId);
        category.setSid(tabId);
        showCategory(category, list);
    }

    public void showCategory(TabCategory category, List list) {
        // The mine tab ("-1") gets the delete bean at the head of the list. The caller's list is
        // changed in place, so it must be modifiable.
        if ("-1".equalsIgnoreCase(category.getCid()) && list != null) {
            list.add(0, getDeleteBean());
        }
        // The category is stored only when the adapter is created; later calls keep the first
        // category and only replace the items. A null list keeps the current items.
        if (adapter == null) {
            adapter = new GridAdapter();
            adapter.setCategory(category);
            adapter.setItems(list);
            setAdapter(adapter);
        } else {
            if (list != null) {
                adapter.setItems(list);
            }
            adapter.notifyDataSetChanged();
        }
        this.tabLoaded = true;
    }

    /**
     * Overridable source of the delete cell that showCategory prepends.
     */
    protected ImageData<FaceItemBean> getDeleteBean() {
        return FaceuStickerManager.createDeleteBean(context);
    }

    /**
     * Clears only the local index. The id in GuideManager is kept, so a later getView can select
     * the matching cell again.
     */
    public void clearSelection() {
        selectedIndex = -1;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public FaceuFragmentView setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public void refreshGrid() {
        this.pending = false;
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Installed state is keyed by the id_ct string, while isDownloading is keyed by the plain id.
     */
    protected boolean isDownloaded(String str) {
        return FaceuStickerManager.getInstance().isInstalled(str);
    }

    protected boolean isDownloading(String str) {
        return FaceuStickerManager.getInstance().pendingIds.contains(str);
    }

    /**
     * A sticker counts as having music if its flag is set or its music file name is non-empty;
     * createItem fills that name from an .mp3 in the sticker folder.
     */
    protected boolean hasMusic(FaceItemBean item) {
        return item.isMusic()
                || (item.music != null && !item.music.equals(""));
    }

    /**
     * Hook run for recycled views and from updateItemState, but not for a view that createItemView
     * has just built.
     */
    protected void onItemBound(ImageData<FaceItemBean> item, View view) {
    }

    /**
     * Makes the container and image cellWidth square and the progress ring 2dp smaller, so the
     * ring sits inside the image.
     */
    private void layoutItem(GridAdapter.ViewHolder holder) {
        int space = cellWidth;
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) holder.container.getLayoutParams();
        ViewGroup.LayoutParams simpParams = holder.image.getLayoutParams();
        ViewGroup.LayoutParams progressParams = holder.progressView.getLayoutParams();
        if (rlp != null) {
            rlp.width = space;
            rlp.height = space;
        }
        if (simpParams != null) {
            simpParams.width = space;
            simpParams.height = space;
        }

        if (progressParams != null) {
            progressParams.width = space - ImageFileUtils.dpToPx(context, 2.0f);
            progressParams.height = space - ImageFileUtils.dpToPx(context, 2.0f);
        }
    }

    /**
     * The holder is stored as the view's tag, and getView and updateItemState read it back from
     * there. The item argument is not used here.
     */
    protected View createItemView(ImageData<FaceItemBean> item, ViewGroup parent, GridAdapter.ViewHolder holder) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image, parent, false);
        holder.image = view.findViewById(R.id.grid_image);
        holder.progressView = view.findViewById(R.id.grid_progress);
        holder.progressView.setRoundStyle(true, ImageFileUtils.dpToPx(context, 4.0f));
        holder.container =  view.findViewById(R.id.grid);
        holder.rightText = view.findViewById(R.id.right_image);
        holder.leftText = view.findViewById(R.id.left_image);
        holder.rightTopText = view.findViewById(R.id.right_top_image);
        layoutItem(holder);
        view.setTag(holder);
        return view;
    }

    /**
     * The selection is kept as id_ct in the GuideManager singleton rather than in this view;
     * getView derives selectedIndex from it.
     */
    protected void selectBean(FaceItemBean bean) {
        GuideManager.getInstance().setText(bean.getId_ct());
    }

    protected String getItemSelect() {
        return GuideManager.getInstance().getText();
    }

    public boolean isTabLoaded() {
        return tabLoaded;
    }

    /**
     * After this, updatePosition and refreshItem are ignored until showCategory runs again.
     */
    public void resetTab() {
        this.tabLoaded = false;
        if (this.adapter != null) {
            this.adapter.clear();
        }
    }

    /**
     * Uses the items list inherited from BaseListAdapter; bindClick changes it directly when the
     * delete cell is tapped.
     */
    public class GridAdapter extends BaseListAdapter<ImageData<FaceItemBean>> {

        public TabCategory category;

        protected GridAdapter() {
        }

        public void setCategory(TabCategory category) {
            this.category = category;
        }

        @Override
        public int getCount() {
            if (items != null) {
                return items.size();
            }
            return 0;
        }

        /**
         * Converts an adapter index to a child index by subtracting the first visible position.
         * Cells that are off screen (negative offset or no child) are skipped. Applies the same
         * three states as getView, and also sets the ring's progress.
         */
        public void updateItemState(int index) {
            int num = index - FaceuFragmentView.this.getFirstVisiblePosition();
            if (num >= 0) {
                View view = FaceuFragmentView.this.getChildAt(num);
                if (view != null && view.getTag() != null) {
                    ViewHolder holder = (ViewHolder) view.getTag();
                    ImageData<FaceItemBean> item = (ImageData<FaceItemBean>) getItem(index);
                    if (item == null || item.getItemData() == null) {
                        return;
                    }
                    FaceItemBean bean = item.getItemData()[0];
                    if (FaceuFragmentView.this.isDownloaded(bean.getId_ct())) {
                        holder.progressView.setVisibility(View.INVISIBLE);
                        holder.rightText.setVisibility(View.INVISIBLE);
                        holder.image.setAlpha(1.0f);
                    } else if (FaceuFragmentView.this.isDownloading(bean.id)) {
                        holder.progressView.setVisibility(View.VISIBLE);
                        holder.progressView.setProgress(bean.position);
                        holder.rightText.setVisibility(View.INVISIBLE);
                        holder.image.setAlpha(0.5f);
                    } else {
                        holder.progressView.setVisibility(View.INVISIBLE);
                        holder.rightText.setVisibility(View.VISIBLE);
                        holder.image.setAlpha(1.0f);
                    }
                    FaceuFragmentView.this.onItemBound(item, view);
                }
            }
        }

        /**
         * New views come from createItemView; recycled views go through onItemBound with the item
         * now being bound, before the shared binding below.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                ImageData<FaceItemBean> item = (ImageData<FaceItemBean>) getItem(position);
                convertView = FaceuFragmentView.this.createItemView(item, parent, holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                ImageData<FaceItemBean> item = (ImageData<FaceItemBean>) getItem(position);
                FaceuFragmentView.this.onItemBound(item, convertView);
            }

            // Rebound on every call so the click handler captures the position the view now shows.
            bindClick(holder, position);

            ImageData<FaceItemBean> item = (ImageData<FaceItemBean>) getItem(position);
            if (item == null || item.getItemData() == null) {
                return convertView;
            }

            FaceItemBean bean = (FaceItemBean) item.getItemData()[0];
            // Stamps the tab's ids onto the bean; downloadItem uses sid to decide whether to
            // report. category must already be set, which showCategory does.
            bean.cid = category.getCid();
            bean.sid = category.getSid();

            // Chooses which parts of the cell are visible but leaves the ring's value alone;
            // updateItemState sets the progress.
            if (isDownloaded(bean.getId_ct())) {
                holder.progressView.setVisibility(View.INVISIBLE);
                holder.rightText.setVisibility(View.INVISIBLE);
                holder.image.setAlpha(1.0f);
            } else if (isDownloading(bean.id)) {
                holder.progressView.setVisibility(View.VISIBLE);
                holder.rightText.setVisibility(View.INVISIBLE);
                holder.image.setAlpha(0.5f);
            } else {
                holder.progressView.setVisibility(View.INVISIBLE);
                holder.rightText.setVisibility(View.VISIBLE);
                holder.image.setAlpha(1.0f);
            }

            // Corners are rounded by 4dp. The pink border is 1.5dp wide only on the selected cell
            // and has zero width on all others.
            RoundingParams roundingParams = new RoundingParams();
            roundingParams.setRoundAsCircle(false);
            roundingParams.setCornersRadius(ImageFileUtils.dpToPx(context, 4.0f));
            roundingParams.setRoundingMethod(RoundingParams.RoundingMethod.BITMAP_ONLY);
            roundingParams.setPadding(ImageFileUtils.dpToPx(context, 0.4f));
            roundingParams.setBorderColor(context.getColor(R.color.color_design_pink));
            // Selection is derived while binding: the cell whose id_ct matches GuideManager's text
            // becomes selectedIndex, so the highlight follows the stored id when the list changes.
            if (bean.getId_ct().equalsIgnoreCase(getItemSelect())) {
                selectedIndex = position;
                roundingParams.setBorderWidth(ImageFileUtils.dpToPx(context, 1.5f));
            } else {
                roundingParams.setBorderWidth(0);
            }
            ImageFileUtils.displayImageWithRounding(Uri.parse(bean.img), holder.image, parent.getContext(), roundingParams, true);
            if (hasMusic(bean)) {
                holder.leftText.setVisibility(View.VISIBLE);
            } else {
                holder.leftText.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

        /**
         * Tapping the selected cell only runs the onItemSelected hook. The delete bean (id "-1")
         * removes items[0], which is where showCategory put it, and reports the list; that happens
         * only when a listener is set. Any other bean becomes the selection, is passed to
         * dataSource, and the grid is redrawn.
         */
        public void bindClick(final ViewHolder holder, final int position) {
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageData<FaceItemBean> item = (ImageData<FaceItemBean>) GridAdapter.this.getItem(position);
                    FaceItemBean bean = (FaceItemBean) item.getItemData()[0];
                    FaceuFragmentView.this.onItemSelected(bean, selectedIndex == position);
                    if (selectedIndex == position)
                        return;
                    if ("-1".equalsIgnoreCase(bean.id)) {
                        if (listener != null) {
                            GridAdapter.this.items.remove(0);
                            listener.onListUpdated(GridAdapter.this.items);
                        }
                    } else {
                        selectBean(bean);
                        selectedIndex = position;
                        dataSource.onImageData(item);
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }

        public class ViewHolder {
            public SimpleDraweeView image;
            public DownloadProgressView progressView;
            public TextView title;
            public ImageView icon;
            public View container;
            public TextView rightText, leftText, rightTopText;
        }

    }

}
