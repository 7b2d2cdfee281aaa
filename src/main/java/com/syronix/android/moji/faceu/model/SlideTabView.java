/*
 * A horizontal RecyclerView tab strip kept in step with a ViewPager. It acts as the ViewPager's
 * page listener and as the CategoryView for a CategoryPresenter, which supplies tabs and item
 * lists. Page scroll callbacks move an underline drawn in onDraw and restyle the selected tab.
 * Once the pager comes to rest on a new page, the listener is told and that page is refreshed or
 * has its items requested. The categories list is shared with loader threads and guarded by an
 * external lock object from setLock. That lock must be set before any method that synchronizes on
 * it runs, while onCategoriesLoaded also works without it.
 */
package com.syronix.android.moji.faceu.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syronix.android.common.R;
import com.syronix.android.moji.faceu.FaceuFragmentView;
import com.syronix.android.moji.image.FontUtils;
import com.syronix.android.moji.model.MyPagerAdapter;
import com.facebook.drawee.view.SimpleDraweeView;
import com.bralefen.camera.model.TabCategory;

import java.util.List;

public class SlideTabView extends RecyclerView implements ViewPager.OnPageChangeListener, CategoryView {

    private TabSelectionListener uploadListener = null;

    private Context context = null;
    private Paint paint = null;

    private ViewPager viewPager = null;

    private TabAdapter adapter = null;

    private ListLayoutManager layoutManager = null;
    /**
     * currentIndex follows the page at the left edge during scrolling, selectedIndex is the last
     * selected page, and lastScrollIndex is the page at the previous idle state, used to skip
     * repeat notifications.
     */
    private int currentIndex = 0;
    private int selectedIndex = 0;
    private int lastScrollIndex = 0;
    private float pageOffset = 0;

    public List<TabCategory> categories = null;

    private SelectionListener presenter = null;

    /**
     * Supplied from outside via setLock and shared with other code; it stays null until then.
     */
    private Object lock;

    public SlideTabView(Context context) {
        this(context, null);
    }

    public SlideTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(context.getResources().getColor(R.color.tab_offline_color));

        layoutManager = new ListLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        setLayoutManager(layoutManager);
        // categories is still null here, so the adapter starts with zero items until data is set.
        adapter = new TabAdapter(categories);
        setAdapter(adapter);
    }

    public void createPresenter() {
        presenter = new CategoryPresenter<>(this, context);
    }

    /**
     * The listener is stored before the presenter is made, so the tab callback that the presenter
     * triggers synchronously already sees a listener.
     */
    public void setOnUpLoadImageListener(TabSelectionListener listener) {
        uploadListener = listener;
        createPresenter();
    }

    /**
     * syncAdapter must run before the layout listener is registered so the pager is already on
     * selectedIndex when the first layout reads getCurrentItem.
     */
    public void bindViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;

        syncAdapter();
        registerPageListener();
    }

    private void registerPageListener() {
        viewPager.setOnPageChangeListener(this);
        // Do action after first layout.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressLint("NewApi")
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < 16) {
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                SlideTabView.this.currentIndex = viewPager.getCurrentItem();

                // If categories is not loaded yet, no category is selected, but the strip still
                // scrolls to the index.
                synchronized (lock) {
                    if (categories != null &&
                            categories.size() > currentIndex) {
                        TabCategory category = categories.get(currentIndex);
                        selectCategory(category);
                    }
                    smoothScrollToPosition(currentIndex);
                }
            }
        });
    }

    /**
     * The adapter is set again after its data is replaced, so the RecyclerView rebinds from the
     * new list.
     */
    private void syncAdapter() {
        adapter.setData(categories);
        setAdapter(adapter);
        viewPager.setCurrentItem(selectedIndex);
    }

    public void selectCategory(TabCategory category) {
        // presenter is created only by createPresenter or setOnUpLoadImageListener, so one of them
        // must run first.
        presenter.onSelect(category);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float height = getHeight();
        View currentView = layoutManager.findViewByPosition(currentIndex);
        if (currentView == null) {
            return;
        }

        float left = currentView.getLeft();
        float right = currentView.getRight();
        // While a swipe is in progress, the underline edges are blended between the current and
        // next tab. For example, current left 0, next left 100 and offset 0.25 give left =
        // 100*0.25 + 0*0.75 = 25.
        if (pageOffset > 0) {
            View nextView = layoutManager.findViewByPosition(currentIndex + 1);
            if (nextView != null) {
                float nextLeft = nextView.getLeft();
                float nextRight = nextView.getRight();
                left = nextLeft * pageOffset + left * (1 - pageOffset);
                right = nextRight * pageOffset + right * (1 - pageOffset);
            }
        }
        // The bar is 5 raw pixels tall and sits 5 dp above the bottom edge.
        int indicatorMargin = dpToPx(context, 5);
        float bottom = height - indicatorMargin;
        float top = bottom - 5;
        canvas.drawRect(left, top, right, bottom, paint);
    }

    private int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 5 dp at density
        // 1.5 gives 7.5 + 0.5 = 8 px.
        return (int) (dp * density + 0.5f);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        currentIndex = position;
        pageOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        selectedIndex = position;
        // Selecting a page clears that tab's badge flag. The full rebind then hides the badge and
        // moves the selected text colour.
        if (position < categories.size()) {
            categories.get(position).redP = false;
        }
        adapter.notifyDataSetChanged();
        smoothScrollToPosition(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Only the resting state acts. Resting on the same page as last time is ignored, which
        // filters out aborted swipes.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            if (lastScrollIndex == currentIndex) {
                return;
            }
            lastScrollIndex = currentIndex;
            synchronized (lock) {
                if (selectedIndex >= categories.size()) {
                    return;
                }
                if (uploadListener != null) {
                    // onPageChanged is called while the lock is held, so a listener that blocks on
                    // the same lock from another thread can stall here.
                    uploadListener.onPageChanged(selectedIndex, categories.get(selectedIndex));
                }
                refreshPage(selectedIndex);
            }
        }
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setLock(Object lock) {
        this.lock = lock;
    }

    private void refreshPage(int pageIndex) {
        // Java monitors are reentrant, so taking the lock again when called from
        // onPageScrollStateChanged does not block.
        synchronized (lock) {
            MyPagerAdapter pagerAdapter = (MyPagerAdapter) viewPager.getAdapter();
            View pageView = pagerAdapter.getItem(pageIndex);
            if (pageView instanceof FaceuFragmentView) {
                FaceuFragmentView faceuView = (FaceuFragmentView) pageView;
                // A page whose tab content is already loaded just clears its selection. Otherwise
                // the presenter is asked to load items for the selected category.
                if (faceuView.isTabLoaded()) {
                    faceuView.clearSelection();
                } else {
                    selectCategory(categories.get(selectedIndex));
                }
            }
        }
    }

    @Override
    public void onItemsLoaded(Object category, List itemList) {
        // Reached from the loader's pool thread. position is the category's index, or -1 when it
        // is not in the current list, and the listener call is moved to the main thread.
        // uploadListener must be non-null by the time the runnable runs.
        synchronized (lock) {
            final int position = categories.indexOf(category);
            final Object item = category;
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    uploadListener.onLoadItems(item, position, itemList);
                }
            });
        }
    }

    /**
     * Sets all three indices together so the first idle state on this page does not count as a
     * change and the first sync opens this page.
     */
    public void setFirstIndex(int position) {
        selectedIndex = position;
        lastScrollIndex = position;
        currentIndex = position;
    }

    public void updateCategories(List categoryList) {
        synchronized (lock) {
            categories = (List<TabCategory>) categoryList;
        }
        // The runnable reads the field when it runs, so if several updates are queued, each
        // applies the latest list.
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                adapter.setData(categories);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onCategoriesLoaded(final List categoryList) {
        // The lock may still be null here because the presenter can deliver tabs synchronously
        // before setLock is called.
        if (lock != null) {
            synchronized (lock) {
                categories = (List<TabCategory>) categoryList;
            }
        } else {
            categories = (List<TabCategory>) categoryList;
        }

        // Without a listener, delivery waits 1000 ms and then checks again. If none has been set
        // by then, the tab list is not passed on.
        int delayMillis = 0;
        if (uploadListener == null) {
            delayMillis = 1000;
        }
        new Handler(context.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (uploadListener != null) {
                    uploadListener.onCategoriesChanged(categoryList);
                }
            }
        }, delayMillis);
    }

    private class TabAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<TabCategory> tabs = null;

        public TabAdapter(List<TabCategory> tabs) {
            this.tabs = tabs;
        }

        public void setData(List<TabCategory> tabs) {
            this.tabs = tabs;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            FrameLayout rootView = new FrameLayout(context);
            rootView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            TextView titleView = new TextView(context);
            FrameLayout.LayoutParams titleLp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            titleLp.gravity = Gravity.CENTER;
            titleLp.topMargin = (int) getResources().getDimension(R.dimen.tab_text_top_margin);
            titleLp.bottomMargin = (int) getResources().getDimension(R.dimen.tab_text_bottom_margin);
            titleLp.leftMargin = (int) getResources().getDimension(R.dimen.tab_text_left_margin);
            titleLp.rightMargin = (int) getResources().getDimension(R.dimen.tab_text_right_margin);
            titleView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            titleView.setLayoutParams(titleLp);
            FontUtils.applyFont(titleView);

            // The title's hit rectangle is widened by its four margins and installed on the parent
            // as a touch delegate. A parent holds one delegate, so each new holder replaces the
            // previous one.
            Rect nameRect = new Rect();
            titleView.getHitRect(nameRect);
            nameRect.top -= titleLp.topMargin;
            nameRect.bottom += titleLp.bottomMargin;
            nameRect.left -= titleLp.leftMargin;
            nameRect.right += titleLp.rightMargin;
            parent.setTouchDelegate(new TouchDelegate(nameRect, titleView));

            // A 6 dp badge pinned at the top end, hidden until its tab's redP flag is set.
            ImageView redPView = new ImageView(context);
            redPView.setImageResource(R.drawable.aiphoto_badge_icon);
            FrameLayout.LayoutParams redPLp = new FrameLayout.LayoutParams(
                    dpToPx(context, (float) 6.0),
                    dpToPx(context, (float) 6.0));
            redPLp.topMargin = (int) getResources().getDimension(R.dimen.tab_grid_space);
            redPLp.gravity = Gravity.TOP | Gravity.END;
            redPView.setLayoutParams(redPLp);
            redPView.setVisibility(INVISIBLE);

            rootView.addView(titleView);
            rootView.addView(redPView);

            return new TabViewHolder(rootView, titleView, redPView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            TabViewHolder tabHolder = (TabViewHolder) holder;

            // If the list shrinks between the count and the bind, get throws
            // IndexOutOfBoundsException; it is logged and the holder keeps its old content.
            try {
                TabCategory tab = tabs.get(position);
                boolean isSelected = (position == selectedIndex);

                // Bind text view.
                TextView titleView = tabHolder.title;
                titleView.setTextSize(12.0f);
                titleView.setText(tab.getTitle());
                titleView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (viewPager == null) {
                            return;
                        }
                        // Changing the pager page triggers onPageSelected, which updates the
                        // colours and badges and scrolls the strip.
                        viewPager.setCurrentItem(position);
                    }
                });
                if (isSelected) {
                    titleView.setTextColor(getResources().getColor(R.color.tab_select_text_color));
                } else {
                    titleView.setTextColor(getResources().getColor(R.color.tab_normal_text_color));
                }

                // Bind red point.
                ImageView redPView = tabHolder.badge;
                if (tab.redP) {
                    redPView.setVisibility(VISIBLE);
                } else {
                    redPView.setVisibility(INVISIBLE);
                }
            } catch (IndexOutOfBoundsException ex) {
                Log.e("SlideTabView", ex.toString());
            }
        }

        @Override
        public int getItemCount() {
            return tabs == null ? 0 : tabs.size();
        }
    }

    public class ListLayoutManager extends LinearLayoutManager {
        public ListLayoutManager(Context context) {
            super(context);
        }

        /**
         * An IndexOutOfBoundsException raised during layout is printed instead of propagating, so
         * that layout pass is left incomplete rather than crashing.
         */
        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }

    private class TabViewHolder extends RecyclerView.ViewHolder {

        private View rootView = null;
        private SimpleDraweeView preIcon = null;
        private SimpleDraweeView titleIcon = null;
        private TextView title = null;
        private ImageView badge = null;

        /**
         * The title and badge are the views created in onCreateViewHolder, passed in directly
         * instead of looked up by id.
         */
        public TabViewHolder(View itemView, TextView title, ImageView badge) {
            super(itemView);

            rootView = itemView;
            preIcon = rootView.findViewById(R.id.iv_tab_pre);
            titleIcon = rootView.findViewById(R.id.iv_tab_title);
            this.title = title;
            this.badge = badge;
        }
    }

    // Tab page listener.
    public interface TabSelectionListener {
        /**
         * Called on the main thread; position is -1 when the category is no longer in the list.
         */
        void onLoadItems(Object category, int position, List<?> itemList);

        /**
         * Called on the main thread after the optional one-second delay in onCategoriesLoaded.
         */
        void onCategoriesChanged(List<?> categories);

        /**
         * Called when the pager rests on a new page, while the shared lock is held.
         */
        void onPageChanged(int index, Object category);
    }
}
