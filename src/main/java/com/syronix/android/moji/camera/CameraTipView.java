/*
 * Shows an animated tip by cycling an ImageSwitcher through eight drawables: a center frame that
 * swings left, back, then right, with fade transitions. show starts a runnable that advances one
 * frame per second and repeats the sequence until hide stops it. hide also makes the view
 * invisible and resets it to the first frame.
 */
package com.syronix.android.moji.camera;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.syronix.android.common.R;
import com.syronix.android.moji.image.ImageFileUtils;

public class CameraTipView extends ImageSwitcher implements ViewSwitcher.ViewFactory{
    private boolean mHidden = false;
    private int[] mTipImages;
    /**
     * After the last frame is shown, the index wraps to -1 while the next run is already posted.
     * The next run therefore shows frame 0, and the cycle repeats every eight seconds until
     * mHidden stops it.
     */
    private Runnable mTipCycler = new Runnable() {
        @Override
        public void run() {
            if(mHidden){
                removeCallbacks(mTipCycler);
                return;
            }
            if(mTipIndex < mTipImages.length - 1){
                removeCallbacks(mTipCycler);
                mTipIndex++;
                setImageResource(mTipImages[mTipIndex]);
                postDelayed(mTipCycler, 1000);

            } else {
                removeCallbacks(mTipCycler);
            }
            if (mTipIndex == mTipImages.length - 1) {
                mTipIndex = -1;
            }

        }
    };
    private int mTipHeight;
    private int mTipWidth;
    private int mTipIndex;

    public CameraTipView(Context context) {
        this(context, null);
    }

    public CameraTipView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Each frame view is 70x68 dp, converted to pixels here for makeView.
        mTipHeight = ImageFileUtils.dpToPx(getContext(),68.f);
        mTipWidth = ImageFileUtils.dpToPx(getContext(),70.f);
        mTipIndex = 0;
        mTipImages = new int[]{R.drawable.top_tip_image_center,R.drawable.top_tip_image_left1, R.drawable.top_tip_image_left2, R.drawable.top_tip_image_left1,
                R.drawable.top_tip_image_center,R.drawable.top_tip_image_right1, R.drawable.top_tip_image_right2, R.drawable.top_tip_image_right1};
        // No animations are set at construction, so setting the first frame does not fade; show
        // enables the fades.
        setInAnimation(null);
        setOutAnimation(null);
        setFactory(this);
        setImageResource(mTipImages[mTipIndex]);
        setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    public void show() {
        mHidden = false;
        setVisibility(View.VISIBLE);
        // Set to -1 so the first run, 10 ms later, displays frame 0.
        mTipIndex = -1;
        setInAnimation(getContext(), android.R.anim.fade_in);
        setOutAnimation(getContext(), android.R.anim.fade_out);
        postDelayed(mTipCycler,10);
    }

    public void hide() {
        mHidden = true;
        setVisibility(View.INVISIBLE);
        removeCallbacks(mTipCycler);
        mTipIndex = 0;
        setImageResource(mTipImages[mTipIndex]);
    }
    @Override
    public View makeView() {
        ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(mTipWidth, mTipHeight));
        return imageView;
    }
}
