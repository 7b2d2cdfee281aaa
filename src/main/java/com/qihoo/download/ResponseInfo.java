/*
 * Holds what a response reported: content length, total size and whether the reply was partial,
 * meaning the range was honored. A downloaded size can be set within the package after
 * construction, and the multi-thread downloader uses it to report resumed bytes.
 */
package com.qihoo.download;

public class ResponseInfo {
    private long mContentLength;
    private boolean mIsPartial;
    private long mTotalSize;
    private long mDownloadedSize;
    public ResponseInfo(long contentLength, long totalSize, boolean isPartial) {
        mContentLength = contentLength;
        mTotalSize = totalSize;
        mIsPartial = isPartial;
    }

    public long getContetLength() {
        return mContentLength;
    }

    public long getDownloadedSize() {
        return mDownloadedSize;
    }

    public long getTotalSize() {
        return mTotalSize;
    }

    public boolean isPartial() {
        return mIsPartial;
    }

    void setDownloadedSize(long downloadedSize) {
        mDownloadedSize = downloadedSize;
    }

    void setIsPartial(boolean isPartial) {
        mIsPartial = isPartial;
    }

    @Override
    public String toString() {
        return " mContentLength: "+mContentLength +", mTotalSize: " + mTotalSize + ", mIsPartial: "+mIsPartial;
    }
}
