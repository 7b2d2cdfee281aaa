/*
 * A RecyclerView, not a fragment, that shows online video templates in a three-column grid.
 * Tapping a template plays it if it is already installed, or downloads and unzips its bundle on a
 * pool thread. Work from other threads never touches the adapter directly: the post methods send
 * messages to UiHandler on the main looper, which swaps the list or tells the adapter what
 * changed. Two pieces of state are shared: the synchronized items list, and VideoTabManager's
 * cachedNames, which marks in-flight downloads by item id. Installed videos are recognised through
 * containsName by id_ct. The download callbacks call the DataChangeListener without a null check,
 * so setDataChangeListener must come before any download starts.
 */
package com.syronix.android.moji.pics;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syronix.android.aivideo.CaptureManager;
import com.syronix.android.aivideo.VideoTabManager;
import com.syronix.android.common.R;
import com.syronix.android.faceswap.support.ModelCopier;
import com.syronix.android.faceswap.support.PrefsManager;
import com.syronix.android.moji.cache.FaceApi;
import com.syronix.android.moji.dialog.VideoPlayer;
import com.syronix.android.moji.image.ImageFileUtils;
import com.syronix.android.moji.image.NetworkUtils;
import com.syronix.android.moji.image.ScreenUtils;
import com.syronix.android.moji.image.ThreadPoolHelper;
import com.syronix.android.moji.model.ImageData;
import com.syronix.android.moji.stat.CameraStat;
import com.syronix.android.moji.view.DownloadProgressView;
import com.syronix.android.moji.view.recycler.BaseRecyclerAdapter;
import com.syronix.android.moji.view.recycler.RecyclerViewHolder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.bralefen.camera.model.FaceItemBean;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class VideoOnlineFragment extends RecyclerView {

    /**
     * Anonymous adapter built in initView over the items list itself, so changes to items appear
     * after a notify.
     */
    private BaseRecyclerAdapter<ImageData<FaceItemBean>> adapter;
    /**
     * Refilled wholesale only on the main thread, inside MSG_REFRESH_LIST.
     */
    private List<ImageData<FaceItemBean>> items = Collections.synchronizedList(new ArrayList<>());
    private DataChangeListener listener;
    private UiHandler handler;
    private Context context = null;
    /**
     * Sent with the stat events and the play callback; null until setVideoClassification is
     * called.
     */
    private String classification = null;
    private PlayListener playListener;
    private boolean shouldRefresh = false;
    /**
     * Set to true by loadItems and never cleared.
     */
    private boolean loaded;

    public VideoOnlineFragment(Context context, PlayListener listener) {
        super(context);
        this.context = context;
        this.playListener = listener;
        // The handler is created before initView, so it exists before any click can post through
        // it.
        handler = new UiHandler(this);
        initView();
    }

    public void setVideoClassification(String classification) {
        this.classification = classification;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Raw list; its elements are cast to ImageData<FaceItemBean> when bound.
     */
    public void loadItems(List cachedData) {
        loaded = true;
        postItems(cachedData);
    }

    private void initView() {
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Three columns that scroll vertically.
        GridLayoutManager layoutManager = new GridLayoutManager(context, 3);
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        setLayoutManager(layoutManager);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setAnimation(null);
        adapter = new BaseRecyclerAdapter<ImageData<FaceItemBean>>(context, items) {
            @Override
            public int getLayoutId() {
                return R.layout.item_image_progress;
            }

            @Override
            public void onViewCreated(View itemView) {
                if (itemView == null) {
                    return;
                }
                FrameLayout grid = itemView.findViewById(R.id.grid);
                SimpleDraweeView seed = itemView.findViewById(R.id.grid_image);
                DownloadProgressView progressView = itemView.findViewById(R.id.grid_progress);
                TextView rightTv = itemView.findViewById(R.id.right_image);
                LinearLayout.LayoutParams gridParam = (LinearLayout.LayoutParams) grid.getLayoutParams();
                FrameLayout.LayoutParams imageParam = (FrameLayout.LayoutParams) seed.getLayoutParams();
                FrameLayout.LayoutParams progressParam = (FrameLayout.LayoutParams) progressView.getLayoutParams();
                FrameLayout.LayoutParams textViewParam = (FrameLayout.LayoutParams) rightTv.getLayoutParams();
                RecyclerView.LayoutParams itemParam = (RecyclerView.LayoutParams) itemView.getLayoutParams();
                // With a 1080 px screen at density 3, 96dp is 288 px, so each cell is (1080 - 288)
                // / 3 = 264 px square.
                int imageSize = (ScreenUtils.getScreenWidth(context) - ImageFileUtils.dpToPx(context, 96.0f)) / 3;
                if (itemParam != null) {
                    // Each cell has 12dp margins at the start and end and 10dp at the top and
                    // bottom.
                    itemParam.setMarginStart(ImageFileUtils.dpToPx(context, 12.0f));
                    itemParam.setMarginEnd(ImageFileUtils.dpToPx(context, 12.0f));
                    itemParam.topMargin = ImageFileUtils.dpToPx(context, 10.0f);
                    itemParam.bottomMargin = ImageFileUtils.dpToPx(context, 10.0f);
                    itemParam.width = imageSize;
                    itemParam.height = imageSize;
                }
                if (gridParam != null) {
                    gridParam.width = imageSize;
                    gridParam.height = imageSize;
                }
                if (imageParam != null) {
                    imageParam.width = imageSize;
                    imageParam.height = imageSize;
                }
                if(progressParam != null) {
                    progressParam.width = imageSize;
                    progressParam.height = imageSize;
                }
                // Starting 4dp inset of the badge; onBindItem resizes and re-insets it for each
                // state.
                if(textViewParam != null){
                    textViewParam.bottomMargin = ImageFileUtils.dpToPx(context, 4.0f);
                    textViewParam.setMarginEnd(ImageFileUtils.dpToPx(context, 4.0f));
                }
            }

            @Override
            public void onBindItem(final RecyclerViewHolder holder, int position) {
                // Only the first FaceItemBean of each item is used, and getItemData() must not be
                // empty.
                final FaceItemBean itemData = data.get(position).getItemData()[0];
                holder.findView(R.id.item_title).setVisibility(GONE);
                // Three states. Installed: id_ct is known to VideoTabManager. Downloading: the id
                // is in cachedNames. Otherwise: not yet downloaded. Each branch resets visibility,
                // alpha and badge layout, because rows are reused.
                if (VideoTabManager.getInstance().containsName(itemData.getId_ct())) {
                    holder.findView(R.id.grid_progress).setVisibility(INVISIBLE);
                    // An id of "-1" hides the badge; clicking that item is handled in onItemClick.
                    if ("-1".equalsIgnoreCase(itemData.id)) {
                        holder.findView(R.id.right_image).setVisibility(INVISIBLE);
                    } else {
                        // Installed items get a 36x16dp preview label. A tap marks the preview as
                        // shown and opens video.mp4 under the video directory, in the folder named
                        // by id_ct.
                        holder.findView(R.id.right_image).setVisibility(VISIBLE);
                        TextView textView = (TextView) holder.findView(R.id.right_image);
                        FrameLayout.LayoutParams textViewParam = (FrameLayout.LayoutParams) textView.getLayoutParams();
                        textViewParam.width = ImageFileUtils.dpToPx(context, 36.0f);
                        textViewParam.height = ImageFileUtils.dpToPx(context, 16.0f);
                        textViewParam.bottomMargin = 0;
                        textViewParam.setMarginEnd(0);
                        textView.setLayoutParams(textViewParam);
                        textView.setBackgroundResource(R.drawable.video_preview_text_bg);
                        textView.setText(context.getString(R.string.gallery_video_preview));
                        textView.setTextAlignment(TEXT_ALIGNMENT_CENTER);
                        textView.setGravity(Gravity.CENTER);
                        textView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                markPreviewShown(itemData);
                                VideoPlayer.getInstance().show((Activity) context, ModelCopier.getVideoDir(context) + "/" + itemData.getId_ct() + "/video.mp4");
                            }
                        });
                    }
                    holder.findView(R.id.grid_image).setAlpha(1.0f);
                } else if (VideoTabManager.getInstance().cachedNames.contains(itemData.id)) {
                    // Downloading: the progress view shows position, in degrees from 0 to 360, and
                    // the image is dimmed to half alpha.
                    DownloadProgressView progressView = (DownloadProgressView) holder.findView(R.id.grid_progress);
                    progressView.setProgress(itemData.position);
                    progressView.setVisibility(VISIBLE);
                    holder.findView(R.id.right_image).setVisibility(INVISIBLE);
                    holder.findView(R.id.grid_image).setAlpha(0.5f);
                } else {
                    // Not downloaded: the badge shows the download icon, 18dp wide with 4dp
                    // insets, and its preview click is cleared.
                    holder.findView(R.id.grid_progress).setVisibility(INVISIBLE);
                    holder.findView(R.id.right_image).setVisibility(VISIBLE);
                    holder.findView(R.id.grid_image).setAlpha(1.0f);
                    TextView textView = (TextView) holder.findView(R.id.right_image);
                    textView.setBackgroundResource(R.drawable.ic_downloaded);
                    textView.setText("");
                    textView.setOnClickListener(null);
                    FrameLayout.LayoutParams textViewParam = (FrameLayout.LayoutParams) textView.getLayoutParams();
                    textViewParam.width = ImageFileUtils.dpToPx(context, 18.0f);
                    textViewParam.bottomMargin = ImageFileUtils.dpToPx(context, 4.0f);
                    textViewParam.setMarginEnd(ImageFileUtils.dpToPx(context, 4.0f));
                    textView.setLayoutParams(textViewParam);
                }
                // Every state loads the thumbnail from the item's img URL.
                Uri uri = Uri.parse(itemData.img);
                ImageFileUtils.displayImage(uri, (SimpleDraweeView) holder.findView(R.id.grid_image), context);
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerViewHolder holder, int position, @NonNull List<Object> payloads) {
                // Overriding the payload variant sends every bind through updatePayload.
                updatePayload(holder, position, payloads);
            }

            // A non-empty payload only refreshes the download progress
            public void updatePayload(@NonNull final RecyclerViewHolder holder, int position, @NonNull final List<Object> payloads) {
                // An empty payload means a full bind through the base class. MSG_ITEM_PROCESS
                // sends payload 1, so a progress update only refreshes the progress view.
                if(payloads.isEmpty()){
                    super.onBindViewHolder(holder, position, payloads);
                }else {
                    ImageData<FaceItemBean> item = data.get(position);
                    FaceItemBean itemData = item.getItemData()[0];
                    if(itemData != null) {
                        DownloadProgressView progressView = (DownloadProgressView) holder.findView(R.id.grid_progress);
                        progressView.setProgress(itemData.position);
                    }
                }
            }

            private void markPreviewShown(FaceItemBean itemData) {
                // The preview stat fires once per id_ct: the first tap stores true under that key
                // in SETTING prefs, and later taps read true and skip it.
                if (!PrefsManager.getInstance(context).getBooleanOrDefault(itemData.getId_ct(), false, PrefsManager.PrefsType.SETTING)) {
                    CameraStat.onEvent("onlinevideo_preview");
                    PrefsManager.getInstance(context).putBoolean(itemData.getId_ct(), true, PrefsManager.PrefsType.SETTING);
                }

            }
        };
        adapter.setListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                ImageData<FaceItemBean> item = items.get(position);
                FaceItemBean itemData = item.getItemData()[0];
                // The "-1" item removes the element at index 0, not the clicked position, and
                // passes the list on; nothing happens if no listener is set.
                if ("-1".equalsIgnoreCase(itemData.id)) {
                    if (listener != null) {
                        items.remove(0);
                        listener.onListRefresh(items);
                    }
                    return;
                }
                // Installed items play at once and report a use event.
                if (VideoTabManager.getInstance().containsName(itemData.getId_ct())) {
                    playVideo(itemData);
                    reportUse(itemData);
                } else {
                    // Checked before any bookkeeping: when offline, only the network error toast
                    // is shown.
                    if (NetworkUtils.isNetworkAvailable(context)) {
                        // cachedNames is the in-flight guard, so a second tap on a download
                        // already running does nothing.
                        if (VideoTabManager.getInstance().cachedNames.contains(itemData.id)) {
                            return;
                        }
                        // The item is marked as downloading, its progress is zeroed and the row is
                        // rebound, so it shows the downloading state before the worker starts.
                        VideoTabManager.getInstance().cachedNames.add(itemData.id);
                        itemData.position = 0;
                        postItemChanged(position);
                        final FaceItemBean bean = itemData;
                        ThreadPoolHelper.getExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                // With no URL, the mark is cleared and no download starts.
                                if (TextUtils.isEmpty(bean.url)) {
                                    VideoTabManager.getInstance().cachedNames.remove(bean.id);
                                    return;
                                }
                                reportDownloadStart(bean);
                                // The bundle is saved as <id>.zip in the video directory, then
                                // unzipped into that same directory.
                                final String zipPath = ModelCopier.getVideoDir(context) + File.separator +
                                        bean.id + ".zip";
                                ImageFileUtils.downloadFile(bean.url, zipPath, new ImageFileUtils.DownloadListener() {
                                    @Override
                                    public void onSuccess() {
                                        try {
                                            // After a successful unzip, the item leaves
                                            // VideoTabManager's list, its id_ct is registered as
                                            // installed and its row is reset. The item is then
                                            // moved into the cached "video_tab" list and saved,
                                            // and the listener gets the new list.
                                            if (ImageFileUtils.unzipFaceBundle(zipPath, ModelCopier.getVideoDir(context), bean, false)) {
                                                VideoTabManager.getInstance().deleteItem(VideoOnlineFragment.this.getContext(), item);
                                                VideoTabManager.getInstance().addName(bean.getId_ct());
                                                listener.onItemReset(item);
                                                List list = FaceApi.loadCachedImages(context, "-1", true, "video_tab");
                                                // Any copy found by equals is removed before
                                                // appending, so the item ends up last; a missing
                                                // cache starts a new list.
                                                if (list != null) {
                                                    list.remove(item);
                                                } else {
                                                    list = new ArrayList<>();
                                                }
                                                list.add(item);
                                                FaceApi.saveCachedImages(context, "-1", true, list, "video_tab");
                                                listener.onListUpdated(list);
                                            }
                                        } finally {
                                            // Cleared in every outcome, including a failed unzip,
                                            // so the item never stays stuck as downloading.
                                            VideoTabManager.getInstance().cachedNames.remove(bean.id);
                                        }
                                    }

                                    @Override
                                    public void onFailure() {
                                        // Failure clears the in-flight mark, shows the network
                                        // toast, zeroes progress and lets the listener reset the
                                        // row.
                                        VideoTabManager.getInstance().cachedNames.remove(bean.id);
                                        postNetworkError();
                                        bean.position = 0;
                                        listener.onItemReset(item);
                                    }

                                    @Override
                                    public void onProgress(float rate) {
                                        // progress is kept in degrees for the circular progress view
                                        bean.position = (int) (rate * 360);
                                        // Progress reaches the list through the listener; for
                                        // example, rate 0.25 is stored as 90 and rate 1.0 as 360,
                                        // with the cast truncating.
                                        listener.onItemProgress(item);
                                    }
                                });
                                // Runs once downloadFile returns, after the callbacks have been
                                // registered.
                                FaceApi.reportItemDownload(bean.id);
                            }
                        });
                    } else {
                        postNetworkError();
                    }
                }
            }
        });
        swapAdapter(adapter, true);
    }

    private void reportDownloadStart(FaceItemBean bean) {
        // The classification can be null if it was never set.
        HashMap<String, String> stat = new HashMap<>();
        stat.put("key_id", bean.id);
        stat.put("classify", classification);
        CameraStat.onEvent("onlinevideo_download_start", stat);
    }

    private void reportUse(FaceItemBean bean) {
        HashMap<String, String> stat = new HashMap<>();
        stat.put("key_id", bean.id);
        stat.put("classify", classification);
        CameraStat.onEvent("onlinevideo_use", stat);
    }

    private void playVideo(FaceItemBean itemData) {
        String videoPath = ModelCopier.getVideoDir(context) + "/" + itemData.getId_ct() + "/video.mp4";
        // The capture source is set to ONLINE before playListener receives the path, id and
        // classification.
        CaptureManager.getInstance().setSource(CaptureManager.Source.ONLINE);
        playListener.onPlay(videoPath, itemData.id, classification);
    }

    /**
     * Public and safe to call from any thread: the list swap itself happens on the main thread.
     */
    public void postItems(List cachedData) {
        handler.obtainMessage(UiHandler.MSG_REFRESH_LIST, cachedData).sendToTarget();
    }

    /**
     * Full rebind of one row, used when its state changes.
     */
    private void postItemChanged(int position) {
        handler.obtainMessage(UiHandler.MSG_ITEM_CHANGED, position, 0).sendToTarget();
    }

    /**
     * Rebind with a payload, which refreshes only the progress view.
     */
    private void postItemProgress(int position) {
        handler.obtainMessage(UiHandler.MSG_ITEM_PROCESS, position, 0).sendToTarget();
    }

    private void postNetworkError() {
        handler.obtainMessage(UiHandler.MSG_NET_ERROR).sendToTarget();
    }

    /**
     * Holds the view through a WeakReference, so queued messages don't keep it alive; messages
     * that arrive after it has been collected are dropped.
     */
    private static class UiHandler extends Handler {

        public static final int MSG_REFRESH_LIST = 2001;
        public static final int MSG_ITEM_CHANGED = 2002;
        public static final int MSG_ITEM_PROCESS = 2003;
        public static final int MSG_NET_ERROR = 2000;
        private WeakReference<VideoOnlineFragment> fragmentRef;

        public UiHandler(VideoOnlineFragment fragment) {
            // Tied to the main looper, so handleMessage runs on the UI thread whichever thread
            // posted the message.
            super(Looper.getMainLooper());
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoOnlineFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            switch (msg.what) {
                case MSG_REFRESH_LIST:
                    List cachedItems = (List) msg.obj;
                    // A null list leaves the items as they are, but the adapter is still notified.
                    if (cachedItems != null) {
                        // Locking the synchronized list makes clear plus addAll a single step for
                        // other code that locks it.
                        synchronized (fragment.items) {
                            fragment.items.clear();
                            fragment.items.addAll(cachedItems);
                        }
                    }
                    fragment.adapter.notifyDataSetChanged();
                    break;
                case MSG_ITEM_CHANGED:
                    fragment.adapter.notifyItemChanged(msg.arg1);
                    break;
                case MSG_ITEM_PROCESS:
                    fragment.adapter.notifyItemChanged(msg.arg1, 1);
                    break;
                case MSG_NET_ERROR:
                    Toast.makeText(fragment.context, fragment.context.getResources().getString(R.string.network_error),
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Callbacks for list updates, row resets, removal of the "-1" item and download progress; the
     * progress and reset callbacks come from the download listener.
     */
    public interface DataChangeListener {

        void onListUpdated(List newList);

        void onItemReset(ImageData<FaceItemBean> item);

        void onListRefresh(List list);

        void onItemProgress(ImageData<FaceItemBean> item);
    }

    public interface PlayListener {
        void onPlay(String videoPath, String itemId, String classification);
    }

    public void setHeight(int newHeight) {
        // Adds newHeight to the current measured height and keeps the width; the next measure pass
        // recomputes both.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight() + newHeight);
    }

    public VideoOnlineFragment setDataChangeListener(DataChangeListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * The item is found by equals and its progress is copied into the list's own instance, which
     * may be a different object; then only the progress view is rebound. Items not in the list are
     * ignored.
     */
    public void updateProgress(ImageData<FaceItemBean> item) {
        int index = items.indexOf(item);
        if (index < 0) return;
        ImageData<FaceItemBean> hasItem = items.get(index);
        hasItem.getItemData()[0].position = item.getItemData()[0].position;
        postItemProgress(index);
    }

    /**
     * Zeroes the progress of the matching list entry and fully rebinds its row; items not in the
     * list are ignored.
     */
    public void resetProgress(ImageData<FaceItemBean> item2) {
        int index = items.indexOf(item2);
        if (index < 0) return;
        ImageData<FaceItemBean> item = items.get(index);
        item.getItemData()[0].position = 0;
        postItemChanged(index);
    }
}
