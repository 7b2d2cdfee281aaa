/*
 * Drives the real-time face-swap grid: it fills a category with items, downloads and unpacks each
 * item's bundle on a background executor, and loads the selected bundle's mask image and point
 * file into the native face-swap engine. Availability, pending downloads and the selected id live
 * in the RealTimeCache singleton, whose pendingIds set allows one download per item at a time. A
 * tap goes through onItemSelected and downloadItem, and a finished download calls applyEffect.
 * applyEffect loads the mask only if the item is still the selected one, then moves the item to
 * the end of the cached "realtime_tab" list. Items with id "-2" skip all of this and instead get a
 * local label, a listener callback and a one-time dot badge.
 */
package com.syronix.android.moji.realtime;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syronix.android.aiphoto.R;
import com.syronix.android.faceswap.FaceSwapImplJni;
import com.syronix.android.faceswap.support.ModelCopier;
import com.syronix.android.faceswap.support.PrefsManager;
import com.syronix.android.moji.cache.FaceApi;
import com.syronix.android.moji.faceu.FaceuFragmentView;
import com.syronix.android.moji.faceu.guide.GuideManager;
import com.syronix.android.moji.image.ImageFileUtils;
import com.syronix.android.moji.image.NetworkUtils;
import com.syronix.android.moji.image.ThreadPoolHelper;
import com.syronix.android.moji.model.ImageData;
import com.syronix.android.moji.stat.CameraStat;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.bralefen.camera.model.FaceItemBean;
import com.bralefen.camera.model.TabCategory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RealTimeFragment extends FaceuFragmentView {
    /**
     * Mirrors the "key_realtime_local_badge" preference. It is read when the "-2" category is
     * shown and set once the "-2" item is tapped, and it decides whether the dot icon is created
     * and shown.
     */
    private boolean localBadgeShown;

    public RealTimeFragment(Context context) {
        super(context);
    }

    @Override
    protected void initGrid(int type) {
        // The requested type is ignored, so this grid is always built with type 6.
        super.initGrid(6);
    }

    @Override
    protected ImageData<FaceItemBean> getDeleteBean() {
        return RealTimeCache.createMineItem(context);
    }

    @Override
    protected boolean isDownloaded(String id) {
        // Answered from the shared cache singleton, which knows which bundles have been unpacked.
        return RealTimeCache.getInstance().isAvailable(id);

    }

    @Override
    protected boolean isDownloading(String id) {
        // pendingIds holds the ids whose download has started and not yet ended.
        return RealTimeCache.getInstance().pendingIds.contains(id);
    }

    @Override
    public void onItemDeleted(ImageData delete) {
        String faceId = ((FaceItemBean) delete.getItemData()[0]).getId_ct();
        // Clearing the selection when the deleted item is the selected one stops applyEffect from
        // later loading its mask, because that needs both selectedIndex and the stored id to
        // match.
        if (faceId.equalsIgnoreCase(RealTimeCache.getInstance().getSelectedId())) {
            selectedIndex = -1;
            RealTimeCache.getInstance().setSelectedId("");
            GuideManager.getInstance().hide(null);
        }

        // Posted to the main looper because this method is also called from download callbacks,
        // which may run off the UI thread.
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }


    @Override
    public void showCategory(TabCategory category, List list) {
        // For the "-2" category a hot item is put at position 0 ahead of the other items. A null
        // list is replaced by an empty one first, so that item still shows.
        if ("-2".equalsIgnoreCase(category.getCid())) {
            if (list == null) {
                list = new ArrayList<>();
            }
            list.add(0, RealTimeCache.createHotItem(context));
            localBadgeShown = PrefsManager.getInstance(getContext()).getBooleanOrDefault(
                    "key_realtime_local_badge", false, PrefsManager.PrefsType.CACHE);
        }
        super.showCategory(category, list);
    }

    @Override
    protected void applyEffect(ImageData data, boolean needsAdd) {
        Log.d("realtimefrag", " >> setImageEffect ..... ");
        // The mask loads only when the item is at the selected position and also carries the
        // stored selected id. A download that ends after the user picked another item therefore
        // skips the mask and only updates the cached list.
        int index = adapter.getItems().indexOf(data);
        FaceItemBean bean = (FaceItemBean) data.getItemData()[0];
        if (selectedIndex == index
                && bean != null && bean.getId_ct().equalsIgnoreCase(getItemSelect())) {
            // For id "-2" the whole method returns here, so the cached list below is not touched
            // either.
            if (bean.id.equals("-2")) {
               return;
            } else {
                // Each bundle is unpacked into its own folder, named by getId_ct, under the
                // real-time directory. That folder holds image.png and pts0.txt.
                String bundleDir = ModelCopier.getRealtimeDir(context) + '/'
                        + bean.getId_ct();
                Uri uri = Uri.parse("file://" + bundleDir + "/image.png");
                final DataSource<CloseableReference<CloseableImage>> imageSource = ImageFileUtils.fetchDecodedBitmap(uri,0, 0, context);
                // The subscriber runs on the thread that delivers the result. Playback and
                // auto-play are enabled, and the guide hidden, only after the mask and point pairs
                // reach the native engine.
                imageSource.subscribe(new BaseBitmapDataSubscriber() {
                    @Override
                    protected void onNewResultImpl(Bitmap mask) {
                        if (mask != null) {
                            float[] pts0 = ImageFileUtils.readPointPairs(bundleDir + "/pts0.txt");
                            FaceSwapImplJni.setMaskModelSync(mask, pts0, true);
                            RealTimeCache.getInstance().setEnabled(true);
                            RealTimeCache.getInstance().setAutoPlay(true);
                            GuideManager.getInstance().hide(bean.getId_ct());
                        }
                        // Closed whether or not a bitmap arrived, which releases the decoded image
                        // reference.
                        imageSource.close();
                    }

                    @Override
                    protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                        Log.e("RealTimeFragment", "get model fail");
                        dataSource.close();
                    }
                }, CallerThreadExecutor.getInstance());
            }
        }

        // Moves the item to the end of the cached list. Removing an equal entry first means a
        // re-applied item appears once, at the end, and a missing list starts empty.
        if (needsAdd) {
            listener.onItemRemoved(data);
            List<ImageData<FaceItemBean>> list = FaceApi.loadCachedImages(context, "-1", true, "realtime_tab");
            if (list != null) {
                list.remove(data);
            } else {
                list = new ArrayList<>();
            }
            list.add(data);
            FaceApi.saveCachedImages(context, "-1", true, list, "realtime_tab");
            listener.onListSaved(list);
        }
    }

    @Override
    protected void downloadItem(ImageData data) {
        final FaceItemBean bean = (FaceItemBean) data.getItemData()[0];
        // There are three paths. An unpacked bundle is applied at once, a reachable network starts
        // a download, and no network removes the item and shows an error.
        if (RealTimeCache.getInstance().isAvailable(bean.getId_ct())) {
            applyEffect(data, false);
        } else if (NetworkUtils.isNetworkAvailable(context)) {
            // The pending set, keyed by bean.id, blocks a second download of an item that is
            // already in flight.
            if (RealTimeCache.getInstance().pendingIds.contains(bean.id)) {
                return;
            }
            RealTimeCache.getInstance().pendingIds.add(bean.id);
            // position doubles as the progress shown on the cell. It starts at 0 and each change
            // is pushed through notifyItemAdded.
            bean.position = 0;
            notifyItemAdded(data);
            ThreadPoolHelper.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // Without a url the pending mark is cleared and nothing is reported or
                    // downloaded.
                    if (TextUtils.isEmpty(bean.url)) {
                        RealTimeCache.getInstance().pendingIds.remove(bean.id);
                        return;
                    }

                    FaceApi.reportItemDownload(bean.id);
                    final String zipPath = ModelCopier.getRealtimeDir(context) + File.separator + bean.id + ".zip";
                    ImageFileUtils.downloadFile(bean.url, zipPath, new ImageFileUtils.DownloadListener() {
                        @Override
                        public void onSuccess() {
                            try {
                                // A false result from the unzip is turned into an IOException, so
                                // it takes the same path as any other I/O error: the item is
                                // removed from the grid.
                                if (!ImageFileUtils.unzipFaceBundle(zipPath, ModelCopier.getRealtimeDir(context), bean, false)) {
                                    throw new IOException("unzip failed: " + zipPath);
                                }
                                String stickerZipBundle = ModelCopier.getRealtimeDir(context) + File.separator + bean.getId_ct() + File.separator + "sticker.zip";
                                File stickerZip = new File(stickerZipBundle);
                                // An optional sticker.zip inside the bundle is extracted into the
                                // same item folder.
                                if (stickerZip.exists()) {
                                    ImageFileUtils.unzipFile(stickerZipBundle, ModelCopier.getRealtimeDir(context) + File.separator + bean.getId_ct());
                                }
                                // The cache entry is deleted, the id recorded and the download
                                // reported, and only then is the effect applied with needsAdd
                                // true, so the item also joins the cached list.
                                RealTimeCache.getInstance().deleteItem(context, data);
                                RealTimeCache.getInstance().addCachedId(bean.getId_ct());
                                RealTimeCache.getInstance().onItemDownloaded(data);
                                applyEffect(data, true);
                            } catch (IOException e) {
                                e.printStackTrace();
                                onItemDeleted(data);
                            } finally {
                                // Cleared in finally so that a failed unpack still lets the item
                                // be downloaded again.
                                RealTimeCache.getInstance().pendingIds.remove(bean.id);
                            }
                        }

                        @Override
                        public void onProgress(float progress) {
                            // Scales the progress fraction to the range 0 to 360. For example,
                            // 0.25 becomes 90.
                            bean.position = (int) (progress * 360);
                            notifyItemAdded(data);
                        }

                        @Override
                        public void onFailure() {
                            // The pending mark is cleared before the item is removed, so a later
                            // tap can start a new download.
                            RealTimeCache.getInstance().pendingIds.remove(bean.id);
                            showNetworkError();
                            onItemDeleted(data);
                        }
                    });
                }
            });
        } else {
            onItemDeleted(data);
            showNetworkError();
        }
    }

    @Override
    protected boolean onItemSelected(FaceItemBean bean, boolean download) {
        // The "-2" item is handed straight to the listener and is never downloaded or marked as
        // selected.
        if ("-2".equalsIgnoreCase(bean.id)) {
            if (listener != null) {
                listener.onFaceSelected(bean);
            }
            if (!localBadgeShown) {
                localBadgeShown = true;
                PrefsManager.getInstance(getContext()).putBoolean(
                        "key_realtime_local_badge", true, PrefsManager.PrefsType.CACHE);
                // Refreshes cell 0, where the hot item was inserted, so its dot disappears.
                adapter.updateItemState(0);
            }
            reportLocalClick();
            return true;
        }
        return super.onItemSelected(bean, download);
    }

    @Override
    protected void onItemBound(ImageData<FaceItemBean> bean, View convertView) {
        if (bean == null || bean.getItemData() == null) {
            return;
        }
        FaceuFragmentView.GridAdapter.ViewHolder viewHolder = (FaceuFragmentView.GridAdapter.ViewHolder) convertView.getTag();
        FaceItemBean item = bean.getItemData()[0];
        // Only the "-2" item in the "-2" category shows the label. Cells are reused, so every
        // other cell hides both added views in case they were built for that item.
        if (adapter != null && adapter.category != null && "-2".equals(adapter.category.getSid())
                && "-2".equalsIgnoreCase(item.id)) {
            // A reused cell built for another item has no label yet, so one is added here.
            if (viewHolder.title == null) {
                addLocalBadge(viewHolder, convertView);
            }
            if (viewHolder.icon != null) {
                // The dot stays hidden once the badge has been seen. The icon may be null, because
                // addLocalBadge creates it only while the badge is still unseen.
                viewHolder.icon.setVisibility(localBadgeShown ? View.GONE : View.VISIBLE);
            }
            if (viewHolder.title != null) {
                viewHolder.title.setVisibility(View.VISIBLE);
            }
        } else {
            if (viewHolder.title != null) {
                viewHolder.title.setVisibility(View.GONE);
            }
            if (viewHolder.icon != null) {
                viewHolder.icon.setVisibility(View.GONE);
            }
        }
    }

    private void addLocalBadge(FaceuFragmentView.GridAdapter.ViewHolder viewHolder, View convertView) {
        TextView localBadge = new TextView(getContext());
        localBadge.setText(R.string.aiphoto_realtime_local);
        localBadge.setTextColor(Color.parseColor("#CDFFFFFF"));
        localBadge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        // The label's top icon is a square whose side is the cell width minus 15dp. For example, a
        // 90px cell at 3x density gives 90 − 45 = 45px.
        int margin = cellWidth - ImageFileUtils.dpToPx(getContext(), 15.f);
        Drawable mDrawabletop = getContext().getDrawable(R.drawable.relatime_local);
        mDrawabletop.setBounds(0, 0, margin, margin);
        localBadge.setCompoundDrawables(null, mDrawabletop, null, null);
        localBadge.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.grid);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        ((ViewGroup) convertView).addView(localBadge, params);
        viewHolder.title = localBadge;

        // The 6dp dot is pinned to the top end of the grid image and created only while the badge
        // is unseen.
        if (!localBadgeShown) {
            ImageView localBadgeNew = new ImageView(getContext());
            localBadgeNew.setImageResource(R.drawable.aiphoto_badge_icon);
            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                    ImageFileUtils.dpToPx(getContext(), 6.f),
                    ImageFileUtils.dpToPx(getContext(), 6.f));

            params1.addRule(RelativeLayout.ALIGN_TOP, R.id.grid);
            params1.addRule(RelativeLayout.ALIGN_PARENT_END);
            ((ViewGroup) convertView).addView(localBadgeNew, params1);
            viewHolder.icon = localBadgeNew;
        }
    }

    @Override
    protected View createItemView(ImageData<FaceItemBean> itemdata, ViewGroup paramViewGroup, FaceuFragmentView.GridAdapter.ViewHolder viewHolder) {
        // Adds the label when the cell is first built. onItemBound covers cells that are later
        // reused for this item.
        View convertView = super.createItemView(itemdata, paramViewGroup, viewHolder);
        if (itemdata == null || itemdata.getItemData() == null) {
            return convertView;
        }
        FaceItemBean itemBean = itemdata.getItemData()[0];
        if (adapter != null && adapter.category != null && "-2".equals(adapter.category.getSid())
                && "-2".equalsIgnoreCase(itemBean.id)) {
            addLocalBadge(viewHolder,convertView);
        }
        return convertView;
    }

    @Override
    protected boolean hasMusic(FaceItemBean bean) {
        // Needs a non-empty name ending exactly in ".mp3". The check is case-sensitive, so "a.MP3"
        // fails.
        return bean.music != null && !bean.music.equals("") && bean.music.endsWith(".mp3");
    }

    @Override
    protected void selectBean(FaceItemBean bean) {
        // The "-2" item is never stored as the selection, so the selected id keeps pointing at the
        // last real item.
        if (!"-2".equals(bean.id)) {
            RealTimeCache.getInstance().setSelectedId(bean.getId_ct());
        }
    }

    @Override
    protected String getItemSelect() {
        return RealTimeCache.getInstance().getSelectedId();
    }

    private void reportLocalClick() {
        CameraStat.onEvent("beauty_shot_click_realtime_faceswap_local");
    }
}
