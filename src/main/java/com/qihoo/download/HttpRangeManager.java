/*
 * Finds out whether a URL's server honors byte ranges by sending up to three probe requests in
 * turn, while the caller of getResponseInfo blocks on mLock until mResponseInfo is set. The first
 * probe asks for a range from 0, and a partial reply ends the search. The second sends no range
 * and records any total size it learns as the range end. The third, tried only when that size is
 * positive, asks again for a range from 0 with that end. If a probe gets no partial reply, the
 * next probe is run through the current ICheckRange's onFailed. The search ends with a non-partial
 * zero-length result when the probes run out or stop has been called.
 */
package com.qihoo.download;

import android.util.Log;

import java.util.HashMap;

public class HttpRangeManager implements AbsDownloadThread.IDownloadThreadListener {
    private static final String TAG = "HttpRangeManager";
    private ICheckRange mCheckRange;
    /**
     * One range object is shared by all probes, so the range end set after the second probe is
     * still in place when the third probe runs.
     */
    private HttpDownloadThread.HttpRangeInfo mRangeInfo = new HttpDownloadThread.HttpRangeInfo();
    private HashMap<String, String> mHeaderMap;
    private Object mLock = new Object();
    private ResponseInfo mResponseInfo;
    private String mUrl;
    private INetworkControll mNetworkControll;
    /**
     * Volatile because stop is called from another thread while probe callbacks check the flag on
     * worker threads.
     */
    private volatile boolean mIsStop = false;

    private class FirstCheckRange implements ICheckRange {

        @Override
        public void doCheck() {
            mRangeInfo.setSupportRange(true);
            mRangeInfo.setRangeFrom(0);
            requestHttp();
        }

        @Override
        public void onFailed() {
            mCheckRange = new SecordCheckRange();
            mCheckRange.doCheck();
        }
    }

    private interface ICheckRange {
        public void doCheck();

        public void onFailed();
    }

    private class SecordCheckRange implements ICheckRange {

        @Override
        public void doCheck() {
            mRangeInfo.setSupportRange(false);
            mRangeInfo.setRangeFrom(-1);
            requestHttp();
        }

        @Override
        public void onFailed() {
            // The range end is set only in onResponseReturned when the second probe learns a
            // positive total size, so a thread failure on this probe leads to the third probe only
            // if that size was recorded.
            if (mRangeInfo.getRangeEnd() > 0) {
                mCheckRange = new ThirdCheckRange();
                mCheckRange.doCheck();
            } else {
                // The caller receives a zero-length, non-partial result, which means ranges are
                // not supported.
                mResponseInfo = new ResponseInfo(0, 0, false);
                notifyLock();
            }
        }

    }

    private class ThirdCheckRange implements ICheckRange {

        @Override
        public void doCheck() {
            mRangeInfo.setSupportRange(true);
            mRangeInfo.setRangeFrom(0);
            requestHttp();
        }

        @Override
        public void onFailed() {
            mResponseInfo = new ResponseInfo(0, 0, false);
            notifyLock();
        }

    }

    private void notifyLock() {
        Log.e(TAG, this + ", mLock notifyAll ");
        synchronized (mLock) {
            mLock.notifyAll();
        }
    }

    private void requestHttp() {
        Log.d(TAG, this + ", requestHttp mRangeInfo: " + mRangeInfo);
        // The probe thread gets an empty file path and zero retries, and it is stopped as soon as
        // a response arrives, so only the reply headers matter.
        HttpDownloadThread downloadThread = new HttpDownloadThread(mUrl, "", 0);
        downloadThread.setHttpRangeInfo(mRangeInfo);
        downloadThread.setDownloadThreadListener(this);
        downloadThread.setNetworkControll(mNetworkControll);
        downloadThread.setDownloadRequestHeader(mHeaderMap);
        downloadThread.start();
    }

    @Override
    public void onDownloadSizeChanged(AbsDownloadThread downloadThread,
                                      long remain) {
    }

    @Override
    public void onResponseReturned(AbsDownloadThread downloadThread, ResponseInfo info) {
        Log.d(TAG, this + ", onResponseReturned downloadThread: " + downloadThread + ", info: " + info);
        // The probe is stopped at once whatever the outcome, so no body is downloaded.
        downloadThread.stopDownload();
        if (info != null && info.isPartial()) {
            mResponseInfo = info;
            notifyLock();
        } else {
            if (mIsStop) {
                mResponseInfo = new ResponseInfo(0, 0, false);
                notifyLock();
            } else {
                Log.d(TAG, this + ", onResponseReturned mRangeInfo: " + mRangeInfo);
                // Only the no-range probe records the total size; the later third probe reads it
                // from the shared range info.
                if (mCheckRange instanceof SecordCheckRange && info.getTotalSize() > 0) {
                    mRangeInfo.setRangeEnd(info.getTotalSize());
                }
                mCheckRange.onFailed();
            }
        }
    }

    @Override
    public void onThreadFail(AbsDownloadThread downloadThread, int errorCode) {
        Log.d(TAG, this + ", onThreadFail downloadThread: " + downloadThread);
        if (mIsStop) {
            mResponseInfo = new ResponseInfo(0, 0, false);
            notifyLock();
        } else {
            mCheckRange.onFailed();
        }
    }

    @Override
    public void onThreadSucess(AbsDownloadThread downloadThread) {
    }

    public void setNetworkControll(INetworkControll networkControll) {
        mNetworkControll = networkControll;
    }

    public void stop() {
        mIsStop = true;
    }

    /**
     * Turns a probe result into range info, with range support taken from whether the reply was
     * partial and the range end set to the total size.
     */
    public HttpDownloadThread.HttpRangeInfo valuesOf(ResponseInfo info) {
        HttpDownloadThread.HttpRangeInfo result = new HttpDownloadThread.HttpRangeInfo();
        result.setSupportRange(info.isPartial());
        result.setRangeEnd(info.getTotalSize());
        Log.e(TAG, this + ", valuesOf rangeInfo: " + result);
        return result;
    }

    public ResponseInfo getResponseInfo(String url, HashMap<String, String> headerMap) {
        mUrl = url;
        mHeaderMap = headerMap;
        // The result is cleared before probing so the wait loop blocks until a callback sets a new
        // one.
        mResponseInfo = null;
        mCheckRange = new FirstCheckRange();
        mCheckRange.doCheck();
        synchronized (mLock) {
            try {
                // The loop guards against spurious wakeups. On interruption the wait ends and
                // whatever mResponseInfo holds, possibly null, is returned.
                while (mResponseInfo == null) {
                    mLock.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return mResponseInfo;
    }

}
