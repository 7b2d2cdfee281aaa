/*
 * Shows a full-screen, swipeable preview of images, gifs and videos opened from the four-column
 * gallery grid, with share and delete actions. The constructor builds a ViewPager whose adapter
 * creates one view per item type and records it in mediaViews, and a page-change listener keeps
 * currentIndex, currentMedia and uri on the visible item; the other methods reach the live page
 * through mediaViews[currentIndex]. animateIn and animateOut extend the base class's open and
 * close transitions, with showViews and hideViews swapping between the pager and a static
 * transition image. Deleting removes the item from the shared list, rebuilds the pager, deletes
 * the MediaStore row on a pool thread and tells PhotoGalleryActivity to drop the entry.
 */
package com.syronix.android.moji.pic;

import android.animation.Animator;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syronix.android.aiphoto.R;
import com.syronix.android.moji.activity.PhotoGalleryActivity;
import com.syronix.android.moji.image.ImageFileUtils;
import com.syronix.android.moji.image.ThreadPoolHelper;
import com.syronix.android.moji.share.ShareDialogs;
import com.syronix.android.moji.dialog.StyleDialogHelper;
import com.syronix.android.moji.modeui.PreviewAnimBase;
import com.syronix.android.moji.pics.MediaEntity;
import com.syronix.android.moji.pics.ImageEntity;
import com.syronix.android.moji.pics.VideoEntity;
import com.syronix.android.moji.view.NoScrollViewPager;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.File;
import java.util.List;

public class MediaPreviewPanel extends PreviewAnimBase {
    NoScrollViewPager photoPager;
    TextView titleView;
    /**
     * Indexed like mediaList; a slot is non-null only while the pager holds that page, so with the
     * offscreen limit of 2 at most five slots are filled at once.
     */
    View[] mediaViews;              //缓存信息
    int currentIndex;               //当前位置
    int initialIndex;               //初始位置
    MediaEntity currentMedia;           //当前展示图片
    List<MediaEntity> mediaList;        //图片列表
    LinearLayout operationContainer;//操作按钮
    PagerAdapter pagerAdapter;      //ViewPager适配器
    LinearLayout shareButton, deleteButton;
    AIPhotoEmptyView emptyView;
    public MediaPreviewPanel(Context context, MediaEntity media, List<MediaEntity> data) {
        super(context);
        this.currentMedia = media;
        this.mediaList = data;
        rootView = LayoutInflater.from(context).inflate(R.layout.aiphoto_confirm_layout, null);
        operationContainer = rootView.findViewById(R.id.operation_container);
        ViewGroup.LayoutParams shareParam = operationContainer.getLayoutParams();
        // The operation bar's height is taken from statusBarHeight rather than from the layout.
        shareParam.height = statusBarHeight;
        operationContainer.setLayoutParams(shareParam);
        titleView = rootView.findViewById(R.id.title);
        if(data != null) {
            photoPager = rootView.findViewById(R.id.photo_vp);
            mediaViews = new View[data.size()];
            // Both indices start at media's position in data as found by equals; initialIndex then
            // stays fixed so animateOut can measure how far the user swiped from the thumbnail the
            // panel opened on.
            currentIndex = initialIndex = data.indexOf(media);
            // Shown one-based, e.g. the third of 12 items reads 3/12.
            titleView.setText((initialIndex + 1)+ "/" + mediaList.size());
            pagerAdapter = new PagerAdapter() {
                @Override
                public int getCount() {
                    return mediaList.size();
                }

                @NonNull
                @Override
                public Object instantiateItem(@NonNull ViewGroup container, int position) {
                    MediaEntity model = mediaList.get(position);
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    View view = null;
                    if(model instanceof VideoEntity){
                        // Videos receive the inherited handler; message 1002 in onHandleMessage
                        // expects a VideoView in obj.
                        view = new VideoView(context, model.path, handler);
                    }
                    else {
                        if(model.path.endsWith(".gif")){
                            view = new SampleView(context, Uri.parse("file://" + model.path));
                            view.setTranslationY(actionBarHeight/2);
                            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                        }else {
                            SubsamplingScaleImageView imageView = new SubsamplingScaleImageView(context);
                            // Images wider than the screen get a preview source scaled to the
                            // screen width alongside the full-size source, with zoom capped at 2x;
                            // e.g. a 4000x3000 photo on a 1080 px screen gets a 1080x810 preview
                            // (3000 * 1080 / 4000). Narrower images load directly and may zoom up
                            // to 10x.
                            if (model.width > screenWidth) {
                                imageView.setImage(ImageSource.uri(model.path).dimensions(model.width, model.height), ImageSource.uri(model.path).dimensions(screenWidth, model.height * screenWidth / model.width));
                                imageView.setMaxScale(2f);
                            } else {
                                imageView.setImage(ImageSource.uri(model.path));
                                imageView.setMaxScale(10f);
                            }
                            imageView.setOrientation(SubsamplingScaleImageView.ORIENTATION_USE_EXIF);
                            view = imageView;
                        }
                    }
                    // Stored by position so destroyItem, the page listener and the show, hide and
                    // animate methods can find the live view.
                    mediaViews[position] = view;
                    container.addView(view, params);
                    return view;
                }

                @Override
                public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                    // Each page's scale-image tiles are recycled or its video released as it
                    // leaves the pager, and its slot is cleared.
                    container.removeView(mediaViews[position]);
                    View view = mediaViews[position];
                    if (view instanceof SubsamplingScaleImageView) {
                        ((SubsamplingScaleImageView) view).recycle();
                    }
                    else if(view instanceof VideoView){
                        ((VideoView)view).release();
                    }
                    mediaViews[position] = null;
                }
                // POSITION_NONE makes notifyDataSetChanged rebuild every page, which the delete
                // path relies on after the list shifts.
                @Override
                public int getItemPosition(@NonNull Object object) {
                    //让adapter每次都刷新
                    return POSITION_NONE;
                }
                @Override
                public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                    return view == object;
                }
            };
            photoPager.setAdapter(pagerAdapter);
            photoPager.setOnPageChangeListener( new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    if(position < 0 || position > mediaList.size()){
                        return ;
                    }
                    MediaEntity media = mediaList.get(position);
                    // Only a real change of item stops the previous video and moves the shared
                    // index, media, uri and title; uri is what share and delete act on.
                    if(!media.equals(currentMedia)) {
                        if(currentMedia instanceof  VideoEntity){
                            View view = mediaViews[currentIndex];
                            if(view!=null&&view instanceof VideoView){
                                ((VideoView)view).stopPlayback();
                            }
                        }
                        currentMedia = media;
                        currentIndex = position;
                        uri = Uri.parse(currentMedia.path);
                        titleView.setText((currentIndex + 1) + "/" + mediaList.size());
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            // Two pages on each side stay built, so neighbouring items are ready when swiped to.
            photoPager.setOffscreenPageLimit(2);
            photoPager.setCurrentItem(currentIndex);
        }
        // The share button starts invisible, though it still receives the click listener below.
        shareButton = rootView.findViewById(R.id.image_share);
        shareButton.setVisibility(View.INVISIBLE);
        deleteButton = rootView.findViewById(R.id.image_delete);
        // video_preview becomes the inherited imageView, the static picture shown while the pager
        // is hidden during transitions.
        imageView = rootView.findViewById(R.id.video_preview);
        FrameLayout.LayoutParams fparams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        fparams.gravity = Gravity.CENTER;
        rootView.setLayoutParams(fparams);
        shareButton.setOnClickListener(actionClickListener);
        deleteButton.setOnClickListener(actionClickListener);
    }

    @Override
    public void animateIn(Uri uri, int width, int height, int[] location, int duration) {
        super.animateIn(uri, width, height, location, duration);
        if(photoPager == null){
            return;
        }
        // The pager sits below the action bar and above the operation bar, whose height the
        // constructor set to statusBarHeight; the cast requires a RelativeLayout parent.
        RelativeLayout.LayoutParams vpParam = (RelativeLayout.LayoutParams) photoPager.getLayoutParams();
        vpParam.topMargin = actionBarHeight;
        vpParam.bottomMargin = statusBarHeight;
        photoPager.setLayoutParams(vpParam);
    }

    @Override
    public void animateOut(Animator.AnimatorListener listener) {
        // With no page to capture (no pager, or the current page not built) the panel hides at
        // once, reports the animation as ended with a null animator and restores the background to
        // full opacity instead of animating.
        if (mediaViews == null || mediaViews[currentIndex] == null) {
            if (rootView != null) {
                rootView.setVisibility(View.GONE);
            }
            if (listener != null) {
                listener.onAnimationEnd(null);
            }
            if (background != null) {
                background.setAlpha(0xFF);
            }
            return;
        }
        //用当前页面的绘制缓存作为过渡图
        mediaViews[currentIndex].setDrawingCacheEnabled(true);
        Bitmap cache;
        // The drawing cache belongs to the view and can be rebuilt or dropped, so a mutable
        // ARGB_8888 copy goes into imageView; if capturing throws, the method returns without
        // starting the exit animation or calling the listener.
        try {
            cache = mediaViews[currentIndex].getDrawingCache();
            if (cache != null && !cache.isRecycled()) {
                imageView.setImageBitmap(cache.copy(Bitmap.Config.ARGB_8888, true));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Turns the row and column difference between the current and starting item into pixels on
        // the four-column grid, whose cell size repeats MediaGridAdapter's formula, and shifts the
        // inherited location target by it. Example: starting at index 5 (row 1, column 1) and
        // closing on 10 (row 2, column 2) gives line = 1, cloumn = 1, one cell right and one down;
        // starting at 3 and closing on 4 gives line = 1, cloumn = -3.
        int line;    //行
        int cloumn;    //列
        int base = 4; // 每行图片数量
        int paddingX = ImageFileUtils.dpToPx(context, 6.0F);
        int size = (screenWidth - paddingX) / base;
        line = currentIndex / base - initialIndex / base;
        cloumn = currentIndex % base - initialIndex % base;
        location[0] += cloumn * size;
        location[1] += line * size;
        // If the target would lie off the top or bottom of the visible grid, it is pinned half a
        // cell inside that edge and PhotoGalleryActivity is asked to scroll to currentIndex; the
        // cast requires context to be that activity.
        if (location[1] < size / 2) {
            location[1] = size / 2;
            ((PhotoGalleryActivity) context).scrollToPage(currentIndex);

        }
        if (location[1] + size / 2 > screenHeight - actionBarHeight) {
            location[1] = screenHeight - actionBarHeight - size / 2;
            ((PhotoGalleryActivity) context).scrollToPage(currentIndex);

        }
        super.animateOut(listener);
    }

    private void showDeleteConfirm() {
        // The dialog is attached to the activity's decor view, so a non-Activity context shows
        // nothing.
        if(!(context instanceof Activity)){
            return;
        }
        ViewGroup root = (ViewGroup) ((Activity) context).getWindow().getDecorView();
        int titleResId = com.syronix.android.common.R.string.pic_delete_title ;
        // Videos get their own title text; the hint and buttons are shared.
        if(currentMedia instanceof VideoEntity){
            titleResId = com.syronix.android.common.R.string.delete_video_sure;
        }
        StyleDialogHelper.showDialog(context, root,
                StyleDialogHelper.createParamsFromRes(context, com.syronix.android.common.R.drawable.dialog_delete, titleResId, com.syronix.android.common.R.string.pic_delete_hint, com.syronix.android.common.R.string.dialog_cancel, com.syronix.android.common.R.string.delete,
                        false, true),
                true, new StyleDialogHelper.DialogClickListener() {
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onSure() {
                        // The MediaStore delete runs off the UI thread on the item shown now, as
                        // the lines below reassign currentMedia and uri on this thread.
                        final MediaEntity deleted = currentMedia;
                        final Uri deletedUri = uri;
                        ThreadPoolHelper.getExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                deleteFromMediaStore(deleted, deletedUri);
                            }
                        });
                        // The removed entity is kept so the activity can be told about it after
                        // the list and pager are updated.
                        MediaEntity useless = currentMedia;
                        mediaList.remove(currentMedia);     //更新当前列表
                        View view = mediaViews[currentIndex];
                        if(view instanceof  VideoView){
                            ((VideoView)view).stopPlayback();
                        }
                        // The pager rebuilds from the shortened list, so the item after the
                        // deleted one now occupies currentIndex.
                        pagerAdapter.notifyDataSetChanged();//更新缓存列表
                        // Example: deleting index 2 of 5 leaves 4 items; currentIndex stays 2, now
                        // shows the old index 3 and the title reads 3/4.
                        if(currentIndex < mediaList.size()) {
                            currentMedia = mediaList.get(currentIndex);
                            uri = Uri.parse(currentMedia.path);
                            titleView.setText((currentIndex + 1) + "/" + mediaList.size());
                        }
                        if(mediaList.size() == 0){
                            //设置空视图
                            titleView.setText("0/0");
                            // When the list empties both buttons are marked activated and an empty
                            // view fills the space between the top and operation_container views;
                            // its action finishes the activity.
                            shareButton.setActivated(true);
                            deleteButton.setActivated(true);
                            emptyView = new AIPhotoEmptyView(context, new AIPhotoEmptyView.EmptyActionListener() {
                                @Override
                                public void onEmptyAction() {
                                    ((Activity)context).finish();
                                }
                            });
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            params.addRule(RelativeLayout.BELOW, R.id.top);
                            params.addRule(RelativeLayout.ABOVE, R.id.operation_container);
                            ((ViewGroup)rootView).addView(emptyView, params);
                        }
                        ((PhotoGalleryActivity) context).removeMedia(useless);
                    }
                });
        StyleDialogHelper.alignDividerLine(root);
    }

    public boolean isConfirmDialogShowing() {
        if(!(context instanceof Activity)){
            return false;
        }
        // The result is whatever StyleDialogHelper.removeDialog returns for the decor view, so
        // this call goes through the helper's remove path rather than only reading state.
        ViewGroup root = (ViewGroup) ((Activity) context).getWindow().getDecorView();
        return StyleDialogHelper.removeDialog(root);
    }

    private void deleteFromMediaStore(MediaEntity currentMedia, Uri uri) {
        // Runs on a pool thread from onSure; rows whose DATA column equals the file path are
        // deleted from the images or video table chosen by the entity's type, and any other type
        // deletes nothing.
        if(context==null)return;
        ContentResolver mContentResolver = context.getContentResolver();
        if(currentMedia instanceof ImageEntity){
            mContentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Images.Media.DATA + " = ? ", new String[]{uri.getPath()});
        }
        else if(currentMedia instanceof VideoEntity){
            mContentResolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Video.Media.DATA + " = ? ", new String[]{uri.getPath()});
        }
    }

    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.image_share) {
                Uri shareUri;
                shareUri = uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    try {
                        shareUri = FileProvider.getUriForFile(context, "AW_FileProvider", new File(uri.getPath()));
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
                String mediaFormat = currentMedia instanceof ImageEntity?"image/*":"video/*";
                if(null != uri.getPath() && uri.getPath().endsWith(".gif")){
                    mediaFormat = "image/gif";
                }
                ShareDialogs.share((Activity) context, mediaFormat,
                        shareUri, uri.getPath(), null);
            } else if (v.getId() == R.id.image_delete) {
                // Delete is only offered inside PhotoGalleryActivity because onSure casts context
                // to it.
                if(context instanceof PhotoGalleryActivity) {
                    showDeleteConfirm();
                }
            }
        }
    };

    @Override
    public void release() {
        super.release();
        // After this rootView and mediaViews are null, so later calls that touch them, such as
        // getRootView, see null.
        rootView.setOnClickListener(null);
        rootView.destroyDrawingCache();
        if(mediaViews != null){
            // Every cached page's video is released before the array is dropped.
            for (View view : mediaViews) {
                if(view instanceof VideoView){
                    ((VideoView)view).release();
                }
            }
            mediaViews = null;
        }
        rootView = null;
    }

    @Override
    public void onPrepare() {
        // Only the visible page's video is paused; pages built offscreen are left as they are.
        if(mediaViews != null){
            View view = mediaViews[currentIndex];
            if(view instanceof VideoView){
                ((VideoView)view).pause();
            }
        }
    }

    @Override
    protected void onHandleMessage(PreviewAnimBase sender, Message message) {
        switch (message.what) {
            // Messages 1000 and 1001 both carry a Bitmap in obj, applied as the preview only when
            // the current page is a video.
            case 1000:
            case 1001:
                if(mediaViews != null && mediaViews[currentIndex] != null && mediaViews[currentIndex] instanceof VideoView)
                ((VideoView)(mediaViews[currentIndex])).setPreview((Bitmap)message.obj);
                break;
            case 1002:
                // Message 1002 carries the VideoView in obj and the video's width and height in
                // arg1 and arg2; the video is fitted to the display width, or to the available
                // height if that would be too tall. Example: width 1080, 1800 available, 1920x1080
                // video gives wRate 0.5625, layoutHeight 607, top (1800 - 607) / 2 = 596; a
                // 1080x1920 video gives 1920 > 1800, so 1012 x 1800 with top 0.
                VideoView videoView = (VideoView) message.obj;
                Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                int width = display.getWidth();
                int height = computeAvailableHeight(screenHeight);
                float wRate = width * 1.0f / message.arg1;
                float hRate = height * 1.0f /message.arg2;
                int layoutWidth = width;
                int layoutHeight = (int) (wRate * message.arg2);
                int top;
                if(layoutHeight > height){
                    layoutWidth = (int) (hRate * message.arg1);
                    layoutHeight = height;
                    top = 0;
                }else {
                    top = (height - layoutHeight) / 2;
                }
                videoView.setLayout(layoutWidth, layoutHeight, top);
                break;
        }
    }

    @Override
    protected void showViews() {
        operationContainer.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.VISIBLE);
        // The operation bar and title show even when there is no pager.
        if (photoPager == null || mediaViews == null) return;
        photoPager.setVisibility(View.VISIBLE);
        View view = mediaViews[currentIndex];
        // The transition image stays visible until the current page can draw: at once for gifs and
        // videos, and for a scale image now if it is ready or else when its onReady event fires.
        if (view != null && view instanceof SubsamplingScaleImageView) {
            SubsamplingScaleImageView scaleImageView = (SubsamplingScaleImageView) view;
            if (scaleImageView.isReady()) {
                imageView.setVisibility(View.INVISIBLE);
            } else {
                // This replaces any listener already set on the view; only onReady does anything.
                scaleImageView.setOnImageEventListener(new SubsamplingScaleImageView.OnImageEventListener() {
                    @Override
                    public void onReady() {
                        imageView.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onImageLoaded() {

                    }

                    @Override
                    public void onPreviewLoadError(Exception e) {

                    }

                    @Override
                    public void onImageLoadError(Exception e) {

                    }

                    @Override
                    public void onTileLoadError(Exception e) {

                    }

                    @Override
                    public void onPreviewReleased() {

                    }
                });
            }
        }else if(view != null && view instanceof SampleView){
            imageView.setVisibility(View.INVISIBLE);
        }
        else if(view != null && view instanceof VideoView){
            imageView.setVisibility(View.INVISIBLE);
            ((VideoView)view).show();
        }
    }

    @Override
    protected void hideViews() {
        // Reverses showViews: the current video is hidden, the pager and empty view go away and
        // the transition image returns for the close animation.
        if(mediaViews != null){
            View view = mediaViews[currentIndex];
            if(view instanceof VideoView){
                ((VideoView)view).hide();
            }
        }
        if (photoPager != null) {
            photoPager.setVisibility(View.INVISIBLE);
        }
        if(emptyView != null){
            emptyView.setVisibility(View.GONE);
        }
        imageView.setVisibility(View.VISIBLE);
        operationContainer.setVisibility(View.GONE);
        titleView.setVisibility(View.INVISIBLE);


    }

    /**
     * Returns null once release has run.
     */
    public View getRootView(){
        return rootView;
    }
}
