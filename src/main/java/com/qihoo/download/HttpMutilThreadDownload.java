/*
 * Splits a download of known length into byte-range segments that RandomHttpDownloadThread workers
 * fetch in parallel into one temporary file, the save path plus a suffix. startDownload either
 * uses the single-thread base path or, when ranges are supported and the length is known, lays out
 * the segments (restoring saved state from a file cache keyed by the MD5 of the save path),
 * reports the length and resumed size, and calls download to fill the worker slots. Workers report
 * back through the listener callbacks, which update segment state and save it now and then. When a
 * worker succeeds, its slot is freed and download starts the next unfinished segment; once none
 * remain and no worker runs, the temp file is renamed to the save path.
 */
package com.qihoo.download;

import android.text.TextUtils;
import android.util.Log;

import com.qihoo.utils.FileCacheUtils;
import com.qihoo.utils.MD5Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HttpMutilThreadDownload extends HttpDownloadThread implements AbsDownloadThread.IDownloadThreadListener {
    private static final String TAG = "HttpMutilThreadDownload";

    /**
     * Active segment workers. The list also serves as the lock for every read or change of its
     * contents, and a worker's mId is the index of the segment it owns.
     */
    private List<HttpDownloadThread> mMutilDownloadThreads = null;
    /**
     * Worker slot limit. A value of 1 sends start, stop and response handling to the single-thread
     * superclass path.
     */
    protected int mDownloadThreadCount = 1;
    private int mSegmentCount;
    /**
     * Byte size of each segment except the last. It starts at 30 MB, can be changed by
     * setSegmentLength, and is raised to 50 MB by calSegmentCount for content over 400 MB.
     */
    private long mSegmentLength;
    private static final int DEFAULT_SEGMENT_SIZE = 30 * 1024 * 1024;
    private static final int DEFAULT_SEGMENT_MAX_SIZE = 50 * 1024 * 1024;
    private static final int DEFAULT_THREADS_COUNT = 1;
    private static final long VIDEO_SIZE_400 = 400 * 1024 * 1024;
    private long mFinishedSize;
    private long mContentLength;
    private long mLastRefreshTime;
    private String mSuffix;
    /**
     * Percent of the content, 0 to 100, that is finished as one unbroken run from byte 0; it is
     * refreshed only when isRefresh allows.
     */
    private int mDownloadProcess = 0;
    private DownloadSegmentInfo mDownloadInfo;
    private String mCacheFileName;

    public HttpMutilThreadDownload(String url, String filePath, int maxRetryTimes) {
        super(url, filePath, maxRetryTimes);
        mMutilDownloadThreads = new ArrayList<HttpDownloadThread>();
        this.mSavePath = filePath;
        this.mDownloadUrl = url;
        mSegmentLength = DEFAULT_SEGMENT_SIZE;
    }

    private void calDownloadProcess() {
        if (mContentLength > 0) {
            long finishSize = getContinuousFinishedSize();
            // Example: the first unfinished segment has its start recorded at 70 MB of 100 MB, so
            // finishSize = 70 MB and the result is 70.
            mDownloadProcess = (int) (finishSize * 100 / (mContentLength));
            Log.d(TAG, "downloadProcess finishSize: " + finishSize + ", mContentLength: " + mContentLength + ", process: " + mDownloadProcess);
        }
    }

    private int calSegmentCount(long contentLength) {
        if (contentLength > VIDEO_SIZE_400) {// 大于400M的视频 分块大小放大到50M
            mSegmentLength = DEFAULT_SEGMENT_MAX_SIZE;
        }
        // This also changes mSegmentLength for large files, so it must run before
        // createSegmentInfo and initFinishedSize, which read it. Example with 30 MB segments: 100
        // MB gives 3 whole segments plus a 10 MB rest, which is over 5 MB, so 4 segments.
        int segmentCount = (int) (contentLength / mSegmentLength);
        long left = contentLength % mSegmentLength;
        // A rest of 5 MB or less does not get its own segment; the last segment absorbs it,
        // because createSegmentInfo ends the last segment at the content end. Example: 95 MB gives
        // 3 segments, with the last one 35 MB long.
        if (left > 5 * 1024 * 1024) {
            segmentCount += 1;
        }
        // Content smaller than one segment and the rest threshold, for example 3 MB, would give 0
        // segments, so at least one is forced.
        if (segmentCount < 1) {
            segmentCount = 1;
        }
        return segmentCount;
    }

    /**
     * True only if a segment layout exists and every segment index below mSegmentCount reports
     * finished.
     */
    private boolean checkSegmentFinish() {
        if (mDownloadInfo != null) {
            for (int i = 0; i < mSegmentCount; i++) {
                if (!mDownloadInfo.checkFinishByIndex(i)) {
                    return false;
                }
            }
            return true;

        }
        return false;
    }

    private void createSegmentInfo(int count) {
        if (mDownloadInfo != null) {
            for (int index = 0; index < count; index++) {
                long startPosition = mSegmentLength * index;
                // Ranges are inclusive byte positions. Example: 100 MB with 30 MB segments gives
                // 0..30M-1, 30M..60M-1, 60M..90M-1 and, for the last, 90M..100M-1.
                long endPosistion = (mSegmentCount == index + 1) ? mContentLength - 1 : (mSegmentLength * (index + 1) - 1);
                mDownloadInfo.addSegmentInfo(index, startPosition, endPosistion);
            }
        }
    }

    private boolean deleteFile(String filePath) {
        if (filePath == null) {
            return false;
        }
        File file = new File(filePath);
        boolean result = false;
        if (file.exists()) {
            Log.d(TAG, "path: " + filePath);
            result = file.delete();
        }
        return result;
    }

    private void downloadFinish() {
        boolean finished = checkSegmentFinish();
        if (finished) {
            // The saved segment state is removed before the rename, so a later start with the same
            // path will not resume from stale state.
            FileCacheUtils.delete(mCacheDir, mCacheFileName);
            new File(getRandomFilePath()).renameTo(new File(mSavePath));
            super.onDownloadSuccess();
        } else {
            super.onDownloadError();
        }
    }

    /**
     * Returns the end position of the last segment in the finished prefix, or, at the first
     * unfinished segment, that segment's recorded start. It stops early with the running total if
     * a segment entry is missing.
     */
    private long getContinuousFinishedSize() {
        long continuousFinishSize = 0;
        DownloadSegmentInfo.SegmentInfo segmentInfo = null;
        if (mDownloadInfo != null) {
            for (int index = 0; index < mSegmentCount; index++) {
                segmentInfo = mDownloadInfo.getSegmentInfo(index);
                if (segmentInfo == null) {
                    return continuousFinishSize;
                }
                if (!segmentInfo.isFinished()) {
                    return segmentInfo.mStartPosition;
                }
                continuousFinishSize = segmentInfo.mEndPosition;
            }
        }
        return continuousFinishSize;
    }

    /**
     * Picks the lowest unfinished segment that no active worker owns, and returns -1 when every
     * unfinished segment is already taken or all are done.
     */
    private int getNextDownloadIndex() {
        if (mDownloadInfo != null) {
            boolean isFinished = true;
            for (int index = 0; index < mSegmentCount; index++) {
                isFinished = mDownloadInfo.checkFinishByIndex(index);
                if (!isFinished) {
                    if (!hasDownload(index)) {
                        return index;
                    }
                }
            }
            return -1;
        }
        return -1;
    }

    private String getRandomFilePath() {
        return mSavePath + mSuffix;
    }

    protected HttpRangeInfo createDefaHttpRangeInfo() {
        HttpRangeInfo httpRangeInfo = new HttpRangeInfo();
        httpRangeInfo.setSupportRange(true);
        return httpRangeInfo;
    }

    private boolean hasDownload(int index) {
        synchronized (mMutilDownloadThreads) {
            boolean result = false;
            for (HttpDownloadThread thread : mMutilDownloadThreads) {
                if (thread.mId == index) {
                    result = true;
                    break;
                }
            }
            return result;
        }
    }

    private long initFinishedSize() {
        long finishSize = 0;
        if (mDownloadInfo != null) {
            for (int index = 0; index < mSegmentCount; index++) {
                DownloadSegmentInfo.SegmentInfo segmentInfo = mDownloadInfo.getSegmentInfo(index);
                if (segmentInfo != null) {
                    // A segment's bytes done are its recorded start minus its layout start, index
                    // times mSegmentLength. This matches the saved state only if mSegmentLength is
                    // the same as when that state was written.
                    finishSize += segmentInfo.mStartPosition - segmentInfo.mIndex * mSegmentLength;
                }
            }
        }
        return finishSize;
    }

    private void initMutiThreadDownload(long contentLength) {
        mContentLength = contentLength;
        mSegmentCount = calSegmentCount(contentLength);
        initSegmentInfo(mSegmentCount);
        mFinishedSize = initFinishedSize();
        Log.i(TAG, "startMutiThreadDownload() mContentLength: " + mContentLength + ", mSegmentCount: " + mSegmentCount + ", mFinishedSize: " + mFinishedSize);
    }

    /**
     * Runs only on the first call. A later start reuses the layout already in memory instead of
     * reading the cache again.
     */
    private void initSegmentInfo(int count) {
        if (mDownloadInfo == null) {
            mDownloadInfo = new DownloadSegmentInfo(count);
            mCacheFileName = MD5Utils.encode(mSavePath.getBytes());
            Log.i(TAG, "initSegmentInfo mSavePath: " + mSavePath + ", dir: " + mCacheDir + ", fileName: " + mCacheFileName);
            String data = FileCacheUtils.read(mCacheDir, mCacheFileName);
            boolean mutilDownLoad = false;
            if (!TextUtils.isEmpty(data)) {
                File file = new File(getRandomFilePath());
                // Saved state without its temp file cannot be resumed, so the state is dropped and
                // a fresh layout is built below.
                if (!file.exists()) {
                    Log.e(TAG, "initSegmentInfo has delete file: " + file.getAbsolutePath() + ", ready to delete cache file");
                    FileCacheUtils.delete(mCacheDir, mCacheFileName);
                } else {
                    mutilDownLoad = mDownloadInfo.deserialize(data);
                }
            }
            // A fresh layout is used both when there is no saved data and when deserialize reports
            // failure.
            if (!mutilDownLoad) {
                createSegmentInfo(count);
            }
        }
    }

    /**
     * Throttles progress work to at most one pass every 300 ms. It updates mLastRefreshTime only
     * when it returns true.
     */
    private boolean isRefresh() {
        long current = System.currentTimeMillis();
        if (current - mLastRefreshTime > 300L) {
            mLastRefreshTime = current;
            return true;
        } else {
            return false;
        }
    }

    private void startDownloadThread(HttpDownloadThread thread, long startPosition, long endPosistion) {
        thread.setDownloadThreadListener(this);
        thread.setNetworkControll(mNetworkControll);
        thread.setDownloadRequestHeader(getDownloadRequestHeader());
        HttpRangeInfo httpRangeInfo = new HttpRangeInfo();
        httpRangeInfo.setSupportRange(true);
        httpRangeInfo.setRangeEnd(endPosistion);
        httpRangeInfo.setRangeFrom(startPosition);
        thread.setHttpRangeInfo(httpRangeInfo);
        Log.i(TAG, "startDownloadThread downloadThread: " + thread + ", mIsStop: " + mIsStop);
        // After stopDownload sets mIsStop, new workers are neither registered nor started, so
        // stopHttpThread's clear is not followed by new entries from this path.
        if (!mIsStop) {
            synchronized (mMutilDownloadThreads) {
                mMutilDownloadThreads.add(thread);
            }
            thread.start();
        }
    }

    private void startRandomHttpDownloadThread(int index) {
        if (mDownloadInfo != null) {
            DownloadSegmentInfo.SegmentInfo segmentInfo = mDownloadInfo.getSegmentInfo(index);
            if (segmentInfo != null) {
                if (segmentInfo.isFinished()) {
                    Log.e(TAG, "startHttpDownloadThread has finished startPosition: " + segmentInfo.mStartPosition + ", endPosition: " + segmentInfo.mEndPosition);
                    return;
                }
                // All workers share one temp file. Each writes only inside its own segment range
                // through the range set in startDownloadThread.
                RandomHttpDownloadThread thread = new RandomHttpDownloadThread(mDownloadUrl, getRandomFilePath(), mMaxRetryTimes);
                thread.mId = index;
                startDownloadThread(thread, segmentInfo.mStartPosition, segmentInfo.mEndPosition);
            } else {
                Log.e(TAG, "startRandomHttpDownloadThread error !!!!!");
            }
        }
    }

    private void stopHttpThread() {
        synchronized (mMutilDownloadThreads) {
            Log.i(TAG, "stopHttpThread()() mMutilDownloadThreads：" + mMutilDownloadThreads + ", mIsStop: " + mIsStop);
            for (HttpDownloadThread thread : mMutilDownloadThreads) {
                thread.stopDownload();
                Log.i(TAG, "stopThread() thread：" + thread);
            }
            mMutilDownloadThreads.clear();
        }
        Log.i(TAG, "stopHttpThread() mFinishedSize：" + mFinishedSize);
    }

    private ResponseInfo valuesOf(HttpRangeInfo range) {
        return new ResponseInfo(range.getRangeEnd(), range.getRangeEnd(), range.isSupportRange());
    }

    protected void download() {
        synchronized (mMutilDownloadThreads) {
            Log.i(TAG, "download() mThreadCount: " + mDownloadThreadCount + ", mMutilDownloadThreads.size(): " + mMutilDownloadThreads.size());
            // count starts at the number of active workers and goes up only when a worker is
            // launched, so the loop fills just the free slots. The lock is reentrant, which lets
            // onThreadSucess call this while holding it.
            for (int count = mMutilDownloadThreads.size(); count < mDownloadThreadCount; ) {
                int index = getNextDownloadIndex();
                Log.i(TAG, "download() index: " + index + ", mMutilDownloadThreads.size(): " + mMutilDownloadThreads.size());
                if (index != -1) {
                    startRandomHttpDownloadThread(index);
                    count++;
                } else {
                    // Finishing is checked only when nothing is left to assign and no worker is
                    // running. downloadFinish still checks every segment and reports an error if
                    // any is unfinished.
                    if (mMutilDownloadThreads.isEmpty()) {
                        downloadFinish();
                    }
                    break;
                }
            }
        }
    }

    public int getDownloadProcess() {
        return mDownloadProcess;
    }

    public int getMaxDownloadThread() {
        return mDownloadThreadCount;
    }

    /**
     * remain is passed to both the segment state and the base progress. Saving state and
     * recomputing the percent happen at most once per isRefresh window.
     */
    public void onDownloadSizeChanged(AbsDownloadThread downloadThread,
                                      long remain) {
        if (mDownloadInfo != null) {
            mDownloadInfo.updateSegmentInfo(downloadThread.mId, remain);
        }
        super.onSizeChanged(remain);
        if (!mIsStop) {
            boolean isRefresh = isRefresh();
            if (isRefresh) {
                saveSegmentInfo(mCacheDir, mCacheFileName);
                calDownloadProcess();
            }
        } else {
            // A worker still sending data after a stop is told to stop, and its progress is not
            // saved.
            downloadThread.stopDownload();
            Log.e(TAG, "onDownloadSizeChanged stop: " + mIsStop + ", nothing to do !!!");
        }
    }

    public void onResponseReturned(AbsDownloadThread downloadThread, ResponseInfo info) {
        Log.i(TAG, "onResponseReturned() mDownloadThreadCount: " + mDownloadThreadCount + ", info: " + info.toString());
        // In multi-thread mode the length was already reported in startDownload, so worker
        // responses are not forwarded.
        if (mDownloadThreadCount == 1) {
            onLengthReturned(info);
        }
    }

    public void onThreadFail(AbsDownloadThread downloadThread, int errorCode) {
        synchronized (mMutilDownloadThreads) {
            Log.e(TAG, "onThreadFail downloadThread: " + downloadThread + ", errorCode: " + errorCode + ", mMutilDownloadThreads: " + mMutilDownloadThreads);
            mMutilDownloadThreads.remove(downloadThread);
            // One worker failing does not fail the download while others still run. The error is
            // reported only when the last active worker fails, with that worker's code.
            if (mMutilDownloadThreads.size() > 0) {
                return;
            }
        }
        mErrorCode = errorCode;
        super.onDownloadError();
    }

    public void onThreadSucess(AbsDownloadThread downloadThread) {
        Log.e(TAG, "onThreadSucess downloadThread: " + downloadThread + ", id: " + downloadThread.mId + " ,mFinishedSize: " + mFinishedSize);
        synchronized (mMutilDownloadThreads) {
            // The worker is removed only if it is still listed, since stopHttpThread may have
            // cleared the list; download then fills the freed slot or finishes.
            if (mMutilDownloadThreads.contains(downloadThread)) {
                mMutilDownloadThreads.remove(downloadThread);
            }
            download();
        }
    }

    /**
     * Synchronized on this object because workers call it from their own threads. It writes
     * nothing after a stop or when serialization gives empty text.
     */
    public synchronized void saveSegmentInfo(String path, String key) {
        if (!mIsStop && mDownloadInfo != null) {
            String data = mDownloadInfo.serialization();
            if (!TextUtils.isEmpty(data)) {
                FileCacheUtils.write(path, key, data);
            }
        }
    }

    public void setMaxDownloadThread(int count) {
        mDownloadThreadCount = count;
    }

    public void setSegmentLength(long len) {
        Log.i(TAG, "setSegmentLength new length: " + len + ", default length: " + mSegmentLength);
        // Zero or negative lengths are ignored and the current length stays.
        if (len > 0) {
            mSegmentLength = len;
        }
    }

    public void setTempSuffix(String suffix) {
        mSuffix = suffix;
    }

    protected void startDownload() {
        Log.i(TAG, "startDownload() mDownloadThreadCount: " + mDownloadThreadCount);
        // With no probed range info, ranges are assumed to be supported but the end stays unset,
        // so multi-thread mode falls back below.
        if (mRangeInfo == null) {
            mRangeInfo = createDefaHttpRangeInfo();
        }
        if (mDownloadThreadCount == 1) {
            super.startDownload();
        } else {
            // Here the range end holds the total content length, which initMutiThreadDownload uses
            // to lay out the segments.
            if (mRangeInfo.isSupportRange() && mRangeInfo.getRangeEnd() > 0) {
                initMutiThreadDownload(mRangeInfo.getRangeEnd());
                ResponseInfo info = valuesOf(mRangeInfo);
                // The length report carries the bytes already done from saved state, so progress
                // resumes from there.
                info.setDownloadedSize(mFinishedSize);
                onLengthReturned(info);
                download();
            } else {
                // Without range support or a known length, the code falls back to one thread and
                // discards any saved segment state and partial temp file so the single download
                // starts clean.
                mDownloadThreadCount = 1;
                FileCacheUtils.delete(mCacheDir, mCacheFileName);
                deleteFile(this.getRandomFilePath());
                super.startDownload();
            }
        }
    }

    public void stopDownload() {
        // The flag is set before stopping so that worker callbacks and startDownloadThread see it
        // and stop reporting or launching.
        mIsStop = true;
        if (mDownloadThreadCount == 1) {
            super.stopDownload();
        } else {
            stopHttpThread();
        }
    }

}
