/*
 * Estimates download speed from successive cumulative byte counts, taking a sample at most every
 * 500 ms and averaging a ring of five samples that each carry random jitter. A handler on the
 * creating thread's looper sets the speed back to zero and tells the listener when no sample
 * arrives for three seconds.
 */
package com.qihoo.download;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Random;

public class CalcDownloadSpeed {
    private static final int CLEAN_SPEED_DELAY = 3000;
    private static final int DELAY = 500;
    private int mSpeedIndex = 0;
    private int mSpeed;
    private long mLastDownloadSize;
    private long mLastTime;
    private ISpeedChangedListener mSpeedListener;
    private final int MSG_CLEAN_SPEED = 1;

    protected Handler mHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_CLEAN_SPEED) {
                //has no data, reset download speed
                cleanSpeed();
            }
        }
    };


    /**
     * Ring of the last five samples; empty slots count as zero in the average, so the estimate
     * ramps up over the first five samples.
     */
    protected int[] mSpeedArray = new int[5];


    private void cleanSpeed() {
        mSpeedArray = new int[5];
        mSpeedIndex = 0;
        mSpeed = 0;
        if (mSpeedListener != null) {
            mSpeedListener.onSpeedChaned(mSpeed);
        }
    }

    private int getAverage(int[] speedArray) {
        int sum = 0;

        for (int i = 0; i < speedArray.length; i++) {
            sum += speedArray[i];
        }

        return sum / speedArray.length;
    }

    private void sendCleanSpeedMessage() {
        if (mHandler != null) {
            mHandler.removeMessages(MSG_CLEAN_SPEED);
            Message msg = mHandler.obtainMessage(MSG_CLEAN_SPEED);
            mHandler.sendMessageDelayed(msg, CLEAN_SPEED_DELAY);
        }
    }

    private void updateSpeed(int speed, boolean isSmooth) {
        // Adds random jitter: a sample of 400 becomes 400 + 100 - r, with r from 0 to 199, which
        // gives 301 to 500.
        int i = mSpeedIndex++ % mSpeedArray.length;
        if (isSmooth && speed > 0) {
            Random random = new Random();
            speed += speed / 4 - random.nextInt(speed / 2);
        }
        mSpeedArray[i] = speed;
    }

    /**
     * @param currentDownloadSize current download size
     * @return speed
     */
    public int calculation(long currentDownloadSize) {
        if (System.currentTimeMillis() - mLastTime > DELAY) {
            // The first sample only records the starting count, so it yields a speed of 0.
            if (mLastDownloadSize == 0) {
                mLastDownloadSize = currentDownloadSize;
            }
            // Treats the interval as exactly DELAY milliseconds: 2000 new bytes gives 2000 * 1000
            // / 500 = 4000 per second.
            int speed = (int) ((currentDownloadSize - mLastDownloadSize) * 1000 / DELAY);
            updateSpeed(speed, true);

            mSpeed = Math.max(0, getAverage(mSpeedArray));
            mLastTime = System.currentTimeMillis();
            mLastDownloadSize = currentDownloadSize;
            // Each sample pushes the zero reset back by another three seconds.
            sendCleanSpeedMessage();
        }
        return mSpeed;
    }

    public void setSpeedListener(ISpeedChangedListener speedListener) {
        mSpeedListener = speedListener;
    }

    public interface ISpeedChangedListener {
        public void onSpeedChaned(int speed);
    }
}
