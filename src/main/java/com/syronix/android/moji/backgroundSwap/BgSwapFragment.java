/*
 * Renders the background-swap item grid and handles download, unpacking and selection of each
 * item. A tap either applies an item the manager already holds or starts a download. While
 * downloading, the id is kept in BackgroundSwapManager.sessionIds, progress is written into
 * bean.position, and the zip is unpacked into the bg-swap dir. The id is then recorded as
 * downloaded before applyEffect adds the item to the "-1" cached list. The "-2" item is not
 * downloaded: it forwards to the listener and, in the "-2" category, gets a text label and a
 * badge, with the badge's seen flag kept in prefs.
 */
package com.syronix.android.moji.backgroundSwap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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
import com.bralefen.camera.model.FaceItemBean;
import com.bralefen.camera.model.TabCategory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BgSwapFragment extends FaceuFragmentView {
    /**
     * Whether the "-2" item's badge has been seen. It is reloaded from prefs in showCategory, set
     * once in onItemSelected, and used by onItemBound and addLocalBadge to hide or skip the badge
     * dot.
     */
    private boolean localBadgeShown;

    public BgSwapFragment(Context context) {
        super(context);
    }

    @Override
    protected void initGrid(int cnt) {
        // Always builds the grid with 6, whatever count the caller passes.
        super.initGrid(6);
    }

    @Override
    protected ImageData<FaceItemBean> getDeleteBean() {
        return BackgroundSwapManager.createMineItem(context);
    }

    @Override
    protected boolean isDownloaded(String id) {
        return BackgroundSwapManager.getInstance().containsId(id);
    }

    @Override
    protected boolean isDownloading(String id) {
        return BackgroundSwapManager.getInstance().sessionIds.contains(id);
    }

    @Override
    public void onItemDeleted(ImageData item) {
        final FaceItemBean bean = (FaceItemBean) item.getItemData()[0];
        // When the deleted item is the current selection, the selected index, the source and the
        // guides are cleared so nothing stays applied. The redraw is posted to the main looper
        // because this method is also reached from the download callbacks.
        if (bean.getId_ct().equalsIgnoreCase(
                BackgroundSwapManager.getInstance().getSelectedId())) {
            selectedIndex = -1;
            BackgroundSwapManager.getInstance().clearSource();
            GuideManager.getInstance().remove(null);
        }
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void showCategory(final TabCategory category, List items) {
        // For the "-2" category, the hot item is inserted at position 0 ahead of the other items,
        // in a new list when items is null. The badge flag is also reloaded from prefs here.
        if ("-2".equalsIgnoreCase(category.getCid())) {
            if (items == null) {
                items = new ArrayList<ImageData<FaceItemBean>>();
            }
            items.add(0, BackgroundSwapManager.createHotItem(context));
            localBadgeShown = PrefsManager.getInstance(getContext()).getBooleanOrDefault(
                    "key_bgswap_local_badge", false, PrefsManager.PrefsType.CACHE);
        }
        super.showCategory(category, items);
    }

    @Override
    protected void applyEffect(final ImageData item, final boolean applied) {
        Log.d("bgswapfrag", " >> setImageEffect ..... ");
        int index = adapter.getItems().indexOf(item);
        final FaceItemBean bean = (FaceItemBean) item.getItemData()[0];
        // Tapping the item that is already selected, with both the same index and the same id,
        // toggles it off by clearing the source bitmap and removing its guide. The "-2" item never
        // toggles and returns here, skipping the save below.
        if (selectedIndex == index &&
                bean != null && bean.getId_ct().equalsIgnoreCase(getItemSelect())) {
            if (bean.id.equals("-2")) {
                return;
            }
            BackgroundSwapManager.getInstance().setSourceBitmap((Bitmap) null);
            GuideManager.getInstance().remove(bean);
        }
        // After a fresh download the item moves to the end of the "-1" cached list: it is removed
        // if present (by equals), appended, saved, and reported through onListSaved. Example: a
        // cache of [A, B] becomes [B, A] after applying A.
        if (applied) {
            listener.onItemRemoved(item);
            List<ImageData<FaceItemBean>> mImages
                    = FaceApi.loadCachedImages(
                    context, "-1", true, "bgswap_tab");
            if (mImages != null) {
                mImages.remove(item);
            } else {
                mImages = new ArrayList<ImageData<FaceItemBean>>();
            }
            mImages.add(item);
            FaceApi.saveCachedImages(
                    context, "-1", true, mImages, "bgswap_tab");
            listener.onListSaved(mImages);
        }
    }

    @Override
    protected void downloadItem(final ImageData item) {
        final FaceItemBean bean = (FaceItemBean) item.getItemData()[0];
        // Three cases. Items the manager already holds are applied without saving (applied false).
        // When offline, the item is removed and an error is shown. Otherwise a download starts,
        // unless the id is already in sessionIds.
        if (BackgroundSwapManager.getInstance().containsId(bean.getId_ct())) {
            applyEffect(item, false);
        } else if (NetworkUtils.isNetworkAvailable(context)) {
            if (BackgroundSwapManager.getInstance().sessionIds.contains(bean.id)) {
                return;
            }
            BackgroundSwapManager.getInstance().sessionIds.add(bean.id);
            // position starts at 0 and then tracks progress times 360; for example, a progress of
            // 0.5 gives 180.
            bean.position = 0;
            notifyItemAdded(item);

            ThreadPoolHelper.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // With no url, the session mark is dropped and no download runs.
                    if (TextUtils.isEmpty(bean.url)) {
                        BackgroundSwapManager.getInstance().sessionIds.remove(bean.id);
                        return;
                    }
                    FaceApi.reportItemDownload(bean.id);

                    final String zipPath = ModelCopier.getBgSwapDir(context)
                            + File.separator + bean.id + ".zip";
                    ImageFileUtils.downloadFile(bean.url, zipPath,
                            new ImageFileUtils.DownloadListener() {
                                @Override
                                public void onSuccess() {
                                    try {
                                        // A failed bundle unzip is turned into an IOException so
                                        // the catch removes the item. finally clears the session
                                        // mark on every path through onSuccess.
                                        if (!ImageFileUtils.unzipFaceBundle(zipPath,
                                                ModelCopier.getBgSwapDir(context),
                                                bean, false)) {
                                            throw new IOException("unzip failed: " + zipPath);
                                        }
                                        String _zipPath = ModelCopier.getBgSwapDir(context)
                                                + File.separator + bean.getId_ct();
                                        // When the unpacked folder contains a nested sticker.zip,
                                        // it is unpacked in place into that same folder.
                                        String _zipFile = _zipPath + File.separator + "sticker.zip";
                                        File _zip = new File(_zipFile);
                                        if (_zip.exists()) {
                                            ImageFileUtils.unzipFile(_zipFile, _zipPath);
                                        }
                                        BackgroundSwapManager.getInstance().deleteItem(
                                                context, item);
                                        BackgroundSwapManager.getInstance().addId(bean.getId_ct());
                                        applyEffect(item, true);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        onItemDeleted(item);
                                    } finally {
                                        BackgroundSwapManager.getInstance().sessionIds.remove(bean.id);
                                    }
                                }

                                @Override
                                public void onFailure() {
                                    BackgroundSwapManager.getInstance().sessionIds.remove(bean.id);
                                    showNetworkError();
                                    onItemDeleted(item);
                                }

                                @Override
                                public void onProgress(float progress) {
                                    bean.position = (int) (progress * 360f);
                                    notifyItemAdded(item);
                                }
                            });
                }
            });
        } else {
            onItemDeleted(item);
            showNetworkError();
        }
    }

    @Override
    protected boolean onItemSelected(FaceItemBean bean, boolean byUser) {
        // The "-2" item skips normal selection. It forwards to the listener's onFaceSelected,
        // marks the badge seen once in memory and in prefs, refreshes cell 0 where showCategory
        // placed it, reports a click, and returns true.
        if ("-2".equalsIgnoreCase(bean.id)) {
            if (listener != null) {
                listener.onFaceSelected(bean);
            }
            if (!localBadgeShown) {
                localBadgeShown = true;
                PrefsManager.getInstance(getContext()).putBoolean(
                        "key_bgswap_local_badge", true, PrefsManager.PrefsType.CACHE);
                adapter.updateItemState(0);
            }
            reportLocalClick();
            return true;
        }
        return super.onItemSelected(bean, byUser);
    }

    @Override
    protected void onItemBound(final ImageData<FaceItemBean> item, View convertView) {
        if (item == null || item.getItemData() == null) {
            return;
        }
        GridAdapter.ViewHolder viewHolder =
                (GridAdapter.ViewHolder) convertView.getTag();
        FaceItemBean bean = item.getItemData()[0];
        // Only the "-2" item in the "-2" category shows the label and badge. Every other cell
        // hides any title or icon views, since a reused cell may still carry them.
        if (adapter != null && adapter.category != null &&
                "-2".equals(adapter.category.getSid()) &&
                "-2".equalsIgnoreCase(bean.id)) {
            // Builds the label and badge when the reused holder does not have them yet.
            if (viewHolder.title == null) {
                addLocalBadge(viewHolder, convertView);
            }
            if (viewHolder.icon != null) {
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

    private void addLocalBadge(GridAdapter.ViewHolder viewHolder, View convertView) {
        RelativeLayout.LayoutParams params;
        TextView text = new TextView(getContext());
        text.setText(R.string.aiphoto_bgswap_local);
        text.setTextColor(Color.parseColor("#CDFFFFFF"));
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        // The drawable is a square the cell width minus 15dp on a side, drawn above the label
        // text.
        int w = cellWidth - ImageFileUtils.dpToPx(getContext(), 15);
        Drawable image = getContext().getDrawable(R.drawable.relatime_local);
        image.setBounds(0, 0, w, w);
        text.setCompoundDrawables(null, image, null, null);
        text.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.grid);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        ((ViewGroup) convertView).addView(text, params);
        viewHolder.title = text;

        // The 6dp badge dot is added only while it is unseen. Once added, it stays in the cell,
        // and onItemBound only switches its visibility.
        if (!localBadgeShown) {
            ImageView imageView = new ImageView(getContext());
            imageView.setImageResource(R.drawable.aiphoto_badge_icon);
            params = new RelativeLayout.LayoutParams(
                    ImageFileUtils.dpToPx(getContext(), 6),
                    ImageFileUtils.dpToPx(getContext(), 6));
            params.addRule(RelativeLayout.ALIGN_TOP, R.id.grid);
            params.addRule(RelativeLayout.ALIGN_PARENT_END);
            ((ViewGroup) convertView).addView(imageView, params);
            viewHolder.icon = imageView;
        }
    }

    @Override
    protected View createItemView(
            final ImageData<FaceItemBean> item,
            ViewGroup parent, GridAdapter.ViewHolder viewHolder) {
        View view = super.createItemView(item, parent, viewHolder);
        // Items without data keep the base view and get no badge.
        if (item == null || item.getItemData() == null) {
            return view;
        }

        FaceItemBean bean = item.getItemData()[0];
        if (adapter != null && adapter.category != null &&
                "-2".equals(adapter.category.getSid()) &&
                "-2".equalsIgnoreCase(bean.id)) {
            addLocalBadge(viewHolder, view);
        }
        return view;
    }

    @Override
    protected boolean hasMusic(FaceItemBean bean) {
        // Music counts only for a non-empty name ending in ".mp3"; "a.mp3" qualifies and "a.wav"
        // does not.
        return bean.music != null && !bean.music.equals("") && bean.music.endsWith(".mp3");
    }

    @Override
    protected void selectBean(FaceItemBean bean) {
        // The "-2" item never becomes the manager's selection, so getItemSelect keeps returning
        // the previously selected id.
        if ((!"-2".equals(bean.id))) {
            BackgroundSwapManager.getInstance().setSelectedId(bean.getId_ct());
        }
    }

    @Override
    protected String getItemSelect() {
        return BackgroundSwapManager.getInstance().getSelectedId();
    }

    private void reportLocalClick() {
        CameraStat.onEvent("beauty_shot_click_background_swap_local");
    }
}
