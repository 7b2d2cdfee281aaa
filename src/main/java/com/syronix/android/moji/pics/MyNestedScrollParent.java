/*
 * Collapsible header container: child 1 (topView) sits with child 0 (contentView) and is hidden or
 * revealed by moving this layout's own scroll offset between 0 and imgHeight. setHeight must be
 * called with a positive height before any movement is possible, because scrollTo clamps to
 * imgHeight, which starts at 0. Touch moves are turned into scroll deltas in dispatchTouchEvent,
 * and nested pre-scrolls in onNestedPreScroll; both are gated by shouldScrollUp and
 * shouldScrollDown. A RecyclerView passed to setScrollChild also drags the layout while the list
 * sits at its top.
 */
package com.syronix.android.moji.pics;

import android.content.Context;
import android.support.v4.view.NestedScrollingParent;
import android.support.v4.view.NestedScrollingParentHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class MyNestedScrollParent extends RelativeLayout implements NestedScrollingParent {

    private String TAG = MyNestedScrollParent.class.getSimpleName();

    private NestedScrollingParentHelper scrollHelper;

    private View topView; //top view.
    private View scrollChild; //scroll view.
    private View contentView; //top view 下面的view

    /**
     * Upper bound for this layout's scrollY; it stays 0, allowing no scroll, until setHeight sets
     * it.
     */
    private int imgHeight; //可滚动的最大距离

    /**
     * Raw screen Y of the previous touch event, rounded to the nearest pixel, used to derive the
     * per-move delta.
     */
    private int lastTouchY;


    public MyNestedScrollParent(Context context) {
        super(context);
        initHelper();
    }

    public MyNestedScrollParent(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHelper();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child order in the inflated layout matters: index 0 becomes the content and index 1 the
        // top view, and no other children are tracked.
        this.contentView = getChildAt(0);
        this.topView = getChildAt(1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    public int getTopViewHeight() {
        Log.i(TAG, "getTopViewHeight--"+topView.getMeasuredHeight());
        return topView.getMeasuredHeight();
    }
    public void setHeight(int height) {
        // Only the first positive height is kept, because later calls are ignored once imgHeight
        // is above 0; a call with 0 or less leaves it open for another try.
        if (imgHeight <= 0) {
            this.imgHeight = height;
            Log.i(TAG, "imgHeight:"+imgHeight+"content : "+contentView.getMeasuredHeight());
            // Makes room for the content pushed down by the header, e.g. header 300 and content
            // 1200 give 1500; contentView must already be measured.
            this.setMeasuredDimension(this.getMeasuredWidth(), imgHeight + contentView.getMeasuredHeight());

            this.contentView.setTranslationY(height);//把下面的view向下移动
        }
    }

    public void setScrollChild(View scrollChild) {
        this.scrollChild = scrollChild;

        if (this.scrollChild instanceof RecyclerView) {
            ((RecyclerView) this.scrollChild).addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // The offset is 0 when the list is at its top, so deltas arriving there are
                    // passed on to this layout, where scrollTo clamps them.
                    int scrollY = recyclerView.computeVerticalScrollOffset();
                    if (scrollY <= 0) {
                        scrollBy(0, dy);
                    }
                }
            });
        }
    }

    private void initHelper() {
        this.scrollHelper = new NestedScrollingParentHelper(this);
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
        // Accepts every nested scroll from any child on any axis.
        return true;
    }

    @Override
    public void onNestedScrollAccepted(View child, View target, int axes) {
        this.scrollHelper.onNestedScrollAccepted(child, target, axes);
    }


    @Override
    public void onStopNestedScroll(View child) {
        this.scrollHelper.onStopNestedScroll(child);
    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {

    }

    /**
     * @param dx horizontal scroll distance.
     * @param dy vertical scroll distance.
     * @param consumed 由当前view消耗的距离
     */
    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        // Worked case: with imgHeight 300, scrollY 250 and dy 80, shouldScrollDown passes, so all
        // 80 is reported consumed and the child does not move, while scrollBy aims at 330 and is
        // clamped to 300.
        if (shouldScrollUp(dy) || shouldScrollDown(dy)) {
            consumed[1] = dy; //消耗全部纵向滚动
            scrollBy(0, dy);
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        // scrollBy also ends here, so this clamp keeps every offset within 0..imgHeight.
        if (y < 0) y = 0;
        if (y > imgHeight) y = imgHeight;
        super.scrollTo(x, y);
    }

    //up
    public boolean shouldScrollUp(int dy) {
        // Negative dy pulls the header back into view; this is only allowed while partly collapsed
        // and while the scroll child, if any, is already at its top, so the list scrolls itself
        // first.
        if (dy < 0 && getScrollY() > 0) {
            if (scrollChild == null ) {
                return true;
            }
            if (!scrollChild.canScrollVertically(-1)) {
                return true;
            }
        }

        return false;
    }

    //down
    public boolean shouldScrollDown(int dy) {
        // Positive dy collapses the header until scrollY reaches imgHeight; the child's position
        // is not consulted here.
        if (dy > 0 && getScrollY() < imgHeight) {
            return true;
        }

        return false;
    }

    @Override
    public int getNestedScrollAxes() {
        return 0;
    }

    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        // Returning false here and below leaves every fling to the child.
        return false;
    }

    @Override
    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw coordinates keep the delta from shifting as this layout scrolls itself.
                lastTouchY = (int)(ev.getRawY()+0.5f);
                break;
            case MotionEvent.ACTION_MOVE:
                int newY = (int)(ev.getRawY()+0.5f);
                // A finger moving up gives a positive dy, e.g. from 500 to 460 gives 40, which
                // collapses the header by 40.
                int dy = lastTouchY - newY;
                lastTouchY = newY;
                if (shouldScrollUp(dy) || shouldScrollDown(dy)) {
                    scrollBy(0, dy);
                }
                break;
            default:
                break;
        }

        // The event still reaches the children after any scroll.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Claiming ACTION_DOWN makes this view receive the rest of the gesture when no child
            // takes it.
            return true;
        }

        return super.onTouchEvent(event);
    }
}
