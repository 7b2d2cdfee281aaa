/*
 * Four-column vertical grid of media entities that fills itself from device storage. loadData
 * starts one LoaderThread at a time, which either scans images, sorts them newest first and groups
 * them into albums, or does the same for videos. Results reach the shared items list only through
 * postItems, which swaps the list and refreshes the adapter on the view's message queue after 100
 * ms, while setItems swaps it at once. items and albums are synchronized lists; the click handler
 * and every method that replaces items hold the items lock. PicCallback receives load start and
 * end, album lists with a selected index, and the window position of tapped items.
 */
package com.syronix.android.moji.pics;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.syronix.android.moji.view.recycler.BaseRecyclerAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PicFragmentView extends RecyclerView {

    private static final String TAG = PicFragmentView.class.getSimpleName();

    /**
     * Non-null while a load runs; loadData refuses to start another until cancelLoad clears it.
     */
    protected LoaderThread loadTask;

    protected final List<MediaEntity> items = Collections.synchronizedList(new ArrayList<MediaEntity>());
    /**
     * Image albums from the last scan, sorted by descending order; video loads do not store theirs
     * here.
     */
    protected List<Album> albums = Collections.synchronizedList(new ArrayList<Album>());

    protected Context context = null;
    protected BaseRecyclerAdapter adapter = null;

    protected BaseRecyclerAdapter.OnItemClickListener itemClickListener = new BaseRecyclerAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View v, int p) {
            synchronized (items) {
                // Positions outside the current list are ignored instead of throwing.
                if (p < 0 || p >= items.size()) return;
                MediaEntity entity = items.get(p);

                int[] location = new int[2];
                v.getLocationInWindow(location); //获取在当前窗口内的绝对坐标

                if (callback != null) {
                    callback.onItemLocated(entity, location);
                }
            }
        }
    };

    protected PicCallback callback;

    private boolean showVideos;
    public PicFragmentView(Context ctx, PicCallback cb, boolean showVideos) {
        super(ctx);
        this.context = ctx;
        this.callback = cb;
        this.showVideos = showVideos;
        initLayout();
    }

    protected void initLayout() {
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        GridLayoutManager layoutManager = new GridLayoutManager(context, 4);
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        setLayoutManager(layoutManager);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setAnimation(null);

        // With showVideos set, the ImageAdapter is used, otherwise the MediaAdapter; both are
        // given the same items list instance.
        adapter = showVideos ? new ImageAdapter(context, items) : new MediaAdapter(context, items);

        adapter.setListener(itemClickListener);
        setAdapter(adapter);
    }

    /** 直接设置数据 */
    public void setItems(List<MediaEntity> newItems) {
        // Unlike postItems, this takes effect at once and also scrolls back to the first item.
        synchronized (items) {
            this.items.clear();
            this.items.addAll(newItems);
            adapter.notifyDataSetChanged();
            scrollToPosition(0);
        }
    }

    /** 加载数据 */
    public void loadData(boolean force, Album album) {
        if (this.loadTask != null) {
            Log.e(TAG, "load progressing ...");
            return;
        }
        // Loads when forced or when nothing is shown yet; otherwise the current items stay.
        if ((items.size() == 0 && !force) || force) {
            // Image loads can narrow the result to an album, while video loads ignore the album.
            if (!showVideos) {
                loadImages(force, album);
            } else {
                loadVideos(force);
            }
        } else {
            Log.e(TAG, "we dont need reload images ...");
        }
    }

    protected <T extends MediaEntity> void postItems(final List<T> newItems) {
        // The swap runs on the view's message queue 100 ms later, so items and the adapter change
        // together there, not on the loader thread.
        postDelayed(new Runnable() {
            @Override
            public void run() {

                synchronized (items) {
                    items.clear();
                    items.addAll(newItems);
                    adapter.notifyDataSetChanged();
                }
            }
        }, 100);
    }

    /** 加载本地所有图片，更新所有相册 */
    protected void loadImages(final boolean force, final Album album) {
        this.loadTask = new LoaderThread() {
            @Override
            public void onPreLoad() {
                if (callback != null) callback.onLoadStart();
            }

            @Override
            public void loadInBackground() {
                // A null result ends the scan with no items posted and no albums callback.
                List<MediaEntity> allImages = ImageRepository.queryImages(context, this);
                if (allImages == null) return;

                // 首先对照片按照日期排序
                Collections.sort(allImages, new Comparator<MediaEntity>() {

                    @Override
                    public int compare(MediaEntity o1, MediaEntity o2) {
                        return compareByDate(o1, o2);
                    }

                    public int compareByDate(MediaEntity o1, MediaEntity o2) {
                        if (o1.dateModified > o2.dateModified) return -1;
                        if (o1.dateModified < o2.dateModified) return 1;
                        return 0;
                    }
                });

                List<Album> newAlbums = ImageRepository.groupByFolder(context, allImages);
                // Index into the sorted albums list that is reported to the callback; it stays 0
                // when no album is requested or the album is not found.
                int selectedAlbum = 0;

                // Must run before the lookup below, which resolves the selection against the
                // refreshed, sorted albums; when nothing changed, albums keeps the earlier Album
                // objects and the lookup uses those.
                updateAlbums(newAlbums, this, force);

                if (album != null) {
                    // Matched with indexOf, so by Album's equals.
                    int index = albums.indexOf(album);
                    if (index != -1) {
                        selectedAlbum = index;
                        Album selected = albums.get(index);
                        postItems(selected.items);
                    } else {
                        postItems(allImages);
                    }
                } else {
                    postItems(allImages);
                }

                // albums is passed as the live shared list, and this call does not wait for the
                // delayed item update.
                if (callback != null) callback.onAlbumsUpdated(albums, selectedAlbum);
            }

            @Override
            public void onPostLoad() {
                if (callback != null) callback.onLoadEnd();
                // Clears loadTask so the next loadData can start.
                cancelLoad();
            }
        };

        this.loadTask.start();
    }


    /** 比较并更新相册数据，相册的大小和每个相册中的图片数目有变则刷新 */
    protected void updateAlbums(List<Album> newAlbums, LoaderThread loader, boolean force) {

        // Old albums are replaced when the count differs, when a new album is not in the old list,
        // when a matching album's item count differs or is unknown, or when force is set.
        boolean update = (newAlbums == null);

        if (!update && albums != null) {
            update = (newAlbums.size() != albums.size());
        }

        if (!update && albums != null) {
            for (Album album : newAlbums) {
                // A stopped loader abandons the comparison and leaves albums unchanged, even when
                // force is set.
                if (loader.isStopped()) return;
                if (!albums.contains(album)) {
                    update = true;
                    break;
                } else {
                    int oldIndex = albums.indexOf(album);
                    if (oldIndex < 0 || oldIndex >= albums.size()) {
                        return;
                    }
                    Album oldAlbum = albums.get(oldIndex);
                    if (album.items == null || oldAlbum.items == null
                            || album.items.size() != oldAlbum.items.size()) {
                        update = true;
                        break;
                    }
                }
            }
        }

        // force is applied only after the checks, so an early return above still skips the update.
        update |= force;
        synchronized (albums) {
            if (update) {
                albums.clear();
                albums.addAll(newAlbums);
                // Highest order first, e.g. orders 3, 1, 2 become 3, 2, 1.
                Collections.sort(albums, new Comparator<Album>() {
                    @Override
                    public int compare(Album o1, Album o2) {
                        return compareAlbums(o1, o2);
                    }

                    public int compareAlbums(Album o1, Album o2) {
                        if (o1.order > o2.order) return -1;
                        if (o1.order < o2.order) return 1;
                        return 0;
                    }
                });
            }
        }
    }

    /** 加载本地所有视频 */
    private void loadVideos(final boolean force) {
        loadTask = new LoaderThread() {
            @Override
            public void onPreLoad() {
                if (callback != null) callback.onLoadStart();
            }

            @Override
            public void loadInBackground() {
                List<MediaEntity> videos = LocalVideos.getVideos(context);
                Log.i(TAG, "load videos success, size : " + videos.size());
                //视频排序

                Collections.sort(videos, new Comparator<MediaEntity>() {

                    @Override
                    public int compare(MediaEntity o1, MediaEntity o2) {
                        return compareByDate(o1, o2);
                    }

                    public int compareByDate(MediaEntity o1, MediaEntity o2) {
                        if (o1.dateModified > o2.dateModified) return -1;
                        if (o1.dateModified < o2.dateModified) return 1;
                        return 0;
                    }
                });

                // Items are posted before grouping; the video albums go straight to the callback
                // with index 0 selected.
                postItems(videos);

                List<Album> newAlbums = LocalVideos.groupByFolder(context, videos);
                if (callback != null) {
                    callback.onAlbumsUpdated(newAlbums, 0);
                }

                Log.i(TAG, "cache videos thumbnails success.");
            }

            @Override
            public void onPostLoad() {
                Log.i(TAG, "onPostExecute");
                if (callback != null) callback.onLoadEnd();
                cancelLoad();
            }
        };
        loadTask.start();
    }

    protected void cancelLoad() {
        // Only a task not yet stopped is stopped, interrupted and dropped.
        if (loadTask != null && !loadTask.isStopped()) {
            loadTask.stopTask();
            loadTask.interrupt();
            loadTask = null;
        }
    }

    public List<Album> getAlbums() {
        // Returns the live synchronized list, so callers see later refreshes and must hold its
        // lock while iterating.
        return albums;
    }

    public List<MediaEntity> getAlbumData() {

        // A snapshot: later changes to items do not show in the returned list.
        List<MediaEntity> all = Collections.synchronizedList(new ArrayList<MediaEntity>());

        all.addAll(items);
        return all;
    }

    public void clearAll() {
        // Empties both the grid data and the albums, then refreshes the adapter.
        synchronized (items) {
            items.clear();
            albums.clear();
            adapter.notifyDataSetChanged();
        }
    }

    public void setHeight(int height) {
        // Grows the measured height by the given amount, e.g. 900 plus 300 gives 1200, keeping the
        // width.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight() + height);
    }

    /**
     * onAlbumsUpdated is called from inside loadInBackground, onLoadStart and onLoadEnd from the
     * loader's pre- and post-load hooks, and onItemLocated from the click handler.
     */
    public interface PicCallback {
        void onItemLocated(MediaEntity media, int[] location);

        void onAlbumsUpdated(List<Album> albums, int selected);
        void onLoadStart();
        void onLoadEnd();
    }
}
