/*
 * Downloads a task as one part per URL, each fetched by a worker into a ".tmp" path that is
 * renamed once that part succeeds. mThreadList is a fixed set of slots, each holding either a
 * running worker or a NullDownloadThread placeholder, and most slot changes are made while holding
 * its lock. downloadFile must run first so initBaseDownloadInfo can count the URLs, total the
 * bytes already on disk and size the slots; downloadNext then fills empty slots with the next part
 * that is neither finished nor running. Worker callbacks update the shared byte counter, free
 * their slot and start the next part, and the task finishes once no part is left and every slot is
 * empty.
 */
package com.qihoo.download;

import android.text.TextUtils;
import android.util.Log;

import com.qihoo.utils.FileCacheUtils;
import com.qihoo.utils.MD5Utils;
import com.syronix.android.moji.image.ImageFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Also registered with its own CalcDownloadSpeed, which reports computed speeds back through
 * onSpeedChaned.
 */
public abstract class BaseDownloadTask extends AbsDownloadTask implements
        CalcDownloadSpeed.ISpeedChangedListener {
    private static final String TAG = "BaseDownloadTask";
    /**
     * Default for both the slot count and the per-worker HTTP connection count.
     */
    protected static final int MAX_THREAD_COUNT = 1;
    /**
     * When non-null, handed to every worker created by initDownloadThread as its request header.
     */
    protected HashMap<String, String> mHeader;

    /**
     * Slot list rebuilt by initThreadList with mThreadCount entries; its size stays fixed
     * afterwards because slots are replaced, never removed.
     */
    private List<AbsDownloadThread> mThreadList;

    // 总共的线程个数
    private int mThreadCount = MAX_THREAD_COUNT;
    // 每个线程占用的http连接数
    private int mHttpCount = MAX_THREAD_COUNT;
    // 已经下载的大小
    protected long mHasDownloadSize;
    /**
     * Time of the last size notification that isRefresh let through.
     */
    private long mLastRefreshTime;
    private CalcDownloadSpeed mCalSpeed;
    private final int MAX_RETRY_TIMES = 3;
    /**
     * Passed to each HttpMutilThreadDownload as its retry limit.
     */
    protected int mMaxRetryTimes = MAX_RETRY_TIMES;
    public static final String TEMP_FILE_SUFFIX = ".tmp";
    /**
     * Given to workers as their temp suffix; deleteAllFiles expects worker files to end in ".tmp"
     * plus this value.
     */
    private static final String THREAD_TEMP_FILE_SUFFIX = "0";

    /**
     * Null or empty URLs are ignored; a URL's position in the list becomes its part index and the
     * "_index" suffix of its file.
     */
    public void addDownloadUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        if (mDownloadUrls != null) {
            mDownloadUrls.add(url);
        }
    }

    /**
     * True only if the worker's save path exists on disk; onThreadSucess renames the file only in
     * that case.
     */
    protected boolean checkFile(AbsDownloadThread downloadThread) {

        File file = new File(downloadThread.mSavePath);
        if (file.exists()) {
            return true;
        } else {
            return false;
        }
    }

    public void clearDownloadUrl() {
        if (mDownloadUrls != null) {
            mDownloadUrls.clear();
        }
    }

    public BaseDownloadTask() {
        super();

        mCalSpeed = new CalcDownloadSpeed();
        mCalSpeed.setSpeedListener(this);
        mThreadList = new ArrayList<AbsDownloadThread>();
        mDownloadUrls = new ArrayList<String>();
    }

    /**
     * Speed is derived from mDownloadSize, which doSizeChanged sets just before calling this.
     */
    private void calculationSpeed() {
        if (mCalSpeed != null) {
            mDownloadSpeed = mCalSpeed.calculation(mDownloadSize);
        }
    }

    /**
     * Stops each real worker and detaches its listener so later callbacks no longer reach this
     * task, then puts a placeholder in its slot.
     */
    private void clearDownloadThread() {
        Log.i(TAG, "clearDownloadThread() mThreadList：" + mThreadList);
        if (mThreadList != null) {
            int size = mThreadList.size();
            for (int index = 0; index < size; index++) {
                AbsDownloadThread downloadThread = mThreadList.get(index);
                if (!(downloadThread instanceof NullDownloadThread)) {
                    downloadThread.stopDownload();
                    downloadThread.setDownloadThreadListener(null);
                    mThreadList.set(index, new NullDownloadThread());
                }
            }
        }
    }

    public void setHttpThreadCount(int count) {
        mHttpCount = count;
    }

    public void setDownloadThreadCount(int count) {
        mThreadCount = count;
    }

    /**
     * If network control refuses, the task is marked failed with error 10 and a placeholder is
     * returned instead of a worker. Otherwise the parent directory is created when the target file
     * is missing, so the worker can write its temp file.
     */
    private AbsDownloadThread createDownloadThread(int index,
            String downloadUrl, final String savePath) {
        if (mNetworkControll != null) {
            if (!mNetworkControll.canDownload()) {
                mDownloadErrorCode = 10;
                setDownloadStatus(50);
                notifyTaskStatusChanged();
                return new NullDownloadThread();
            }
        }
        File saveFile = new File(savePath);
        if (!saveFile.exists()) {
            File saveDir = saveFile.getParentFile();
            saveDir.mkdirs();
        }

        Log.i(TAG, "downloadFile downloadUrl: " + downloadUrl + ", savePath: "
                + savePath + ",mFinishedFileSize : " + mHasDownloadSize);

        return initDownloadThread(index, downloadUrl, savePath);
    }

    /**
     * Missing files count as zero bytes.
     */
    private long getFileLength(String saveFile) {
        File file = new File(saveFile);
        if (file.exists()) {
            return file.length();
        }
        return 0;
    }
    
    public int getDownloadThreadCount() {
        return mThreadCount;
    }
    /**
     * Counts only the slots that hold a real worker.
     */
    protected int getDownloadingCount() {
        int size = 0;
        synchronized (mThreadList) {
            for (AbsDownloadThread absDownloadThread : mThreadList) {
                if (absDownloadThread instanceof NullDownloadThread) {
                    continue;
                }
                size++;
            }
        }
        return size;
    }

    /**
     * Checks the URL of every slot's thread, so one URL shared by two indexes blocks the second
     * until the first leaves its slot.
     */
    private boolean hasDownload(String url) {
        boolean isContronll = false;
        synchronized (mThreadList) {
            for (AbsDownloadThread absDownloadThread : mThreadList) {
                if (url.equals(absDownloadThread.mDownloadUrl)) {
                    isContronll = true;
                    break;
                }
            }
        }
        return isContronll;
    }

    /**
     * For example, a thread count of 3 gives three empty slots, so at most three parts run at
     * once.
     */
    private void initThreadList() {
        mThreadList.clear();
        for (int index = 0; index < mThreadCount; index++) {
            mThreadList.add(new NullDownloadThread());
        }

        Log.i(TAG, "initThreadList mThreadList: " + mThreadList);
    }

    /**
     * True when every slot holds a placeholder, and also true for an empty list.
     */
    private boolean isNullDownload() {
        for (AbsDownloadThread absDownloadThread : mThreadList) {
            if (!(absDownloadThread instanceof NullDownloadThread)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Lets a size notification through at most once per 200 ms. With the last refresh at T, a call
     * at T+150 returns false, and a call at T+250 returns true and moves the mark to T+250.
     */
    private boolean isRefresh() {
        long time = System.currentTimeMillis();
        long interval = time - mLastRefreshTime;

        if (interval > 200) {
            mLastRefreshTime =  time;
            return true;
        } else {
            return false;
        }

    }

    /**
     * Matches by identity and frees only that slot; if the worker is no longer in the list, for
     * example after clearDownloadThread, nothing changes.
     */
    private void resetDownloadThread(AbsDownloadThread downloadThread) {
        synchronized (mThreadList) {
            int size = mThreadList.size();
            for (int index = 0; index < size; index++) {
                if (mThreadList.get(index) == downloadThread) {
                    mThreadList.set(index, new NullDownloadThread());
                    break;
                }
            }
        }

    }

    /**
     * The worker is installed only while the task is still downloading. If start throws an Error,
     * the slot is freed and downloadNext runs again; this is safe from inside downloadNext because
     * the lock is reentrant.
     */
    private void startThread(int index, AbsDownloadThread downloadThread) {
        synchronized (mThreadList) {
            if (isDownloading()) {
                try {
                    mThreadList.set(index, downloadThread);
                    downloadThread.start();
                } catch (Error e) {
                    mThreadList.set(index, new NullDownloadThread());

                    Log.e(TAG, "downloadThread start error.");
                    e.printStackTrace();
                    downloadNext();
                }
            }
        }
    }

    /**
     * Factory for workers, which subclasses may override.
     */
    protected HttpMutilThreadDownload createDownloadThread(String url,
            String savePath) {
        return new HttpMutilThreadDownload(url, savePath, mMaxRetryTimes);
    }

    protected abstract String createSavePath();

    /**
     * If mSavePath exists, it is deleted and the method returns. Otherwise every sibling whose
     * path starts with mSavePath + "_" is deleted. For paths ending ".tmp0", the trailing "0" is
     * stripped and the cache entry keyed by the MD5 of the rest is removed, so /d/a_0.tmp0 removes
     * the entry for /d/a_0.tmp.
     */
    protected void deleteAllFiles() {
        if (TextUtils.isEmpty(mSavePath)) {
            mSavePath = createSavePath();
        }

        Log.e(TAG, "deleteAllFile, delete filePath: " + mSavePath);
        if (!TextUtils.isEmpty(mSavePath)) {
            File file = new File(mSavePath);
            if (file.exists()) {
                ImageFileUtils.deletePath(mSavePath);
                Log.i(TAG, "deleteFolder mSavePath: " + mSavePath);
                return;
            } else {
                File saveDir = file.getParentFile();
                if (saveDir != null) {
                    File[] files = saveDir.listFiles();
                    if (files != null && files.length > 0) {
                        for (File childFile : files) {
                            String path = childFile.getAbsolutePath();
                            if (path.startsWith(mSavePath + "_")) {
                                Log.i(TAG, "deleteFile path: " + path);
                                ImageFileUtils.deletePath(path);
                                if (path.endsWith(TEMP_FILE_SUFFIX+"0")) {
                                    String pathTmp = path.substring(0, path.length() - THREAD_TEMP_FILE_SUFFIX.length());
                                    FileCacheUtils.delete(mCacheDir, MD5Utils.encode(pathTmp.getBytes()));
                                    Log.i(TAG, "CacheManager delete: "+path);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Workers are stopped before the files are deleted, so no worker is still writing to them; the
     * base class cleanup comes last.
     */
    @Override
    public void deleteDownload() {
        Log.i("zj",this+", deleteDownload() start mThreads："+mThreadList);
        long time = System.currentTimeMillis();
        clearDownloadThread();
        Log.i("zj", "clear time: "+ (System.currentTimeMillis() - time));
        deleteAllFiles();
        Log.i("zj", "deleteAllFiles time: "+ (System.currentTimeMillis() - time));
        super.deleteDownload();
        Log.i("zj", "super time: "+ (System.currentTimeMillis() - time));
        Log.i(TAG, this+", deleteDownload() end ");
    }

    /**
     * Stores the running byte total, refreshes the speed and notifies listeners.
     */
    protected void doSizeChanged(long totalSize) {
        mDownloadSize = totalSize;
        calculationSpeed();
        notifyTaskSizeChanged();
    }

    /**
     * Records the code, sets status 50 and notifies; the thread argument may be null.
     */
    protected void downloadFailed(AbsDownloadThread downloadThread, int errCode) {
        mDownloadErrorCode = errCode;
        setDownloadStatus(50);
        notifyTaskStatusChanged();

    }

    /**
     * Recomputes the save path on every call. A missing path or an empty URL list fails the task
     * with code 6 before any slot is created.
     */
    protected final void downloadFile() {
        mSavePath = createSavePath();
        Log.i(TAG, "downloadFile mSavePath: " + mSavePath);

        if (!TextUtils.isEmpty(mSavePath) && mDownloadUrls != null
                && mDownloadUrls.size() > 0) {
            initBaseDownloadInfo();
            notifyTaskStatusChanged();
            downloadNext();
        } else {
            downloadFailed(null, 6);
        }
    }

    /**
     * Sets status 60 and notifies.
     */
    protected void downloadFinish() {
        Log.i(TAG, "downloadFinish savePath: " + mSavePath);
        setDownloadStatus(60);
        notifyTaskStatusChanged();
    }

    /**
     * Scans the slots in order and gives each empty one the next free part index. Part i downloads
     * from URL i into getFilePath(i) plus ".tmp", for example /d/a_2.tmp for index 2. Once no
     * index remains, the method returns without filling the remaining slots, and the task finishes
     * only if every slot is empty.
     */
    protected void downloadNext() {
        synchronized (mThreadList) {

            Log.i(TAG, "download() mThreadCount: " + mThreadCount
                    + ", mThreads: " + mThreadList);

            int size = mThreadList.size();
            for (int index = 0; index < size; index++) {
                if (mThreadList.get(index) instanceof NullDownloadThread) {
                    int currentIndex = getNextDownloadIndex();
                    Log.i(TAG, "download() index: " + currentIndex);
                    if (currentIndex < 0) {
                        if (isNullDownload()) {
                            notifyTaskSizeChanged();
                            // 全部下载完成后，单个分片的文件重命名为 mSavePath
                            renameFilePath();
                            downloadFinish();
                        }
                        return;
                    }

                    String filePath = getFilePath(currentIndex);
                    String suffix = getSuffixFilePath(filePath);
                    AbsDownloadThread downloadThread = createDownloadThread(
                            currentIndex, mDownloadUrls.get(currentIndex),
                            suffix);
                    startThread(index, downloadThread);
                }
            }
        }

    }

    protected abstract void downloadPrepared();

    /**
     * Takes a slot index, not a part index; returns null when out of range.
     */
    protected AbsDownloadThread getDownloadThreadByIndex(int index) {
        if (index >= 0 && index < mThreadList.size()) {
            return mThreadList.get(index);
        }
        return null;
    }

    protected int getDownloadUrlCount() {
        return mDownloadUrls.size();
    }

    /**
     * A negative index returns the bare save path; index 0 gives mSavePath + "_0".
     */
    protected String getFilePath(int index) {
        if (TextUtils.isEmpty(mSavePath)) {
            mSavePath = createSavePath();
        }

        StringBuilder filePathBuilder = new StringBuilder(mSavePath);
        if (index >= 0) {
            filePathBuilder.append("_");
            filePathBuilder.append(index);
        }

        return filePathBuilder.toString();
    }

    public int getHttpThreadCount() {
        return mHttpCount;
    }

    /**
     * mId is the part index that initDownloadThread assigned; -1 for null.
     */
    protected int getIndexFromThread(AbsDownloadThread downloadThread) {
        if (downloadThread != null) {
            return downloadThread.mId;
        }
        return -1;
    }

    public int getMaxRetryTimes() {
        return mMaxRetryTimes;
    }

    /**
     * Returns the lowest part index whose final file (without ".tmp") is missing and whose URL no
     * slot holds, or -1. Finished parts are skipped because onThreadSucess renames their temp
     * files to this final path.
     */
    @Override
    public int getNextDownloadIndex() {
        for (int index = 0; index < mDownloadUrlCount; index++) {
            String filePath = getFilePath(index);
            File file = new File(filePath);
            boolean isContronll = false;

            if (!file.exists() && !hasDownload(mDownloadUrls.get(index))) {
                isContronll = true;
            }
            if (isContronll) {
                return index;
            }
        }
        return -1;
    }

    protected String getSuffixFilePath(String filePath) {
        return filePath + TEMP_FILE_SUFFIX;
    }

    /**
     * The URL count must be set first, because initDownloadSize loops over it; the HTTP count
     * comes from the subclass hook before the slots are rebuilt and status 20 is set.
     */
    protected void initBaseDownloadInfo() {
        mDownloadUrlCount = mDownloadUrls.size();
        mHasDownloadSize = initDownloadSize();
        mHttpCount = suggestHttpThreadCount();

        Log.e(TAG, "initBaseDownloadInfo() mThreadCount: " + mThreadCount
                + ", mHttpCount: " + mHttpCount + ", mDownloadUrlCount: "
                + mDownloadUrlCount + ", mFinishedFileSize: "
                + mHasDownloadSize);

        initThreadList();

        setDownloadStatus(20);
    }
    
    /**
     * For each part it takes the final file's length, or the temp file's length when the final
     * file is missing or empty. With a 100-byte final part 0 and a 40-byte temp part 1, the result
     * is 140.
     */
    protected long initDownloadSize() {
        long time = System.currentTimeMillis();
        long totalSize = 0;
        for (int index = 0; index < mDownloadUrlCount; index++) {
            String filePath = getFilePath(index);
            long len =  getFileLength(filePath);
            if(len==0){
                len = getFileLength(filePath + TEMP_FILE_SUFFIX);
            }
            totalSize += len;
        }
        Log.d(TAG, "initDownloadSize() time: "+ (System.currentTimeMillis()-time));
        return totalSize;
    }
    
    /**
     * Hook for subclasses; by default it keeps the current HTTP count.
     */
    protected int suggestHttpThreadCount() {

        return mHttpCount;
    }

    /**
     * Wires the worker back to this task for callbacks and passes on network control, connection
     * count, cache dir, temp suffix and header; mId records the part index.
     */
    protected AbsDownloadThread initDownloadThread(int index,
            String downloadUrl, String savePath) {
        HttpMutilThreadDownload downloadThread = createDownloadThread(
                downloadUrl, savePath);
        downloadThread.setDownloadThreadListener(this);
        downloadThread.setNetworkControll(mNetworkControll);
        downloadThread.setMaxDownloadThread(mHttpCount);
        downloadThread.setCacheDir(mCacheDir);
        downloadThread.setTempSuffix(THREAD_TEMP_FILE_SUFFIX);
        downloadThread.mId = index;
        if (mHeader != null)
            downloadThread.setDownloadRequestHeader(mHeader);

        return downloadThread;
    }

    /**
     * Adds the reported bytes to the running total. If the task is no longer downloading, it stops
     * the whole task when any slot is occupied, otherwise only this worker; while downloading,
     * listeners are notified at most every 200 ms.
     */
    @Override
    public final void onDownloadSizeChanged(AbsDownloadThread downloadThread,
            long size) {
        mHasDownloadSize += size;
        if (!isDownloading()) {
            if(!isNullDownload()){
                stopDownload();
            }else{
                downloadThread.stopDownload();
            }
            Log.e(TAG, "task stopped, but thread exist, mDownloadStatus: " + getDownloadStatus()+ ", downloadThread: "+downloadThread);
        } else if (isRefresh()) {
            doSizeChanged(mHasDownloadSize);
        }
    }

    /**
     * A non-partial response restarts the part from zero, so the bytes already counted for the
     * existing save file are removed first. If 500 bytes are counted and the file is 500 bytes,
     * the total drops to 0 before the response's downloaded size is added. Only a single-URL task
     * takes its total size from the content length.
     */
    @Override
    public void onResponseReturned(AbsDownloadThread downloadThread,
            ResponseInfo response) {
        long contentLength = response.getTotalSize();
        Log.i(TAG, "onResponseReturned downloadThread: " + downloadThread
                + ", contentLength: " + contentLength + ", mFinishedFileSize: "
                + mHasDownloadSize + ", mTotalSize: " + mTotalSize);
        if (!response.isPartial()) {
            File saveFile = new File(downloadThread.getSavePath());
            if (saveFile.exists()) {
                mHasDownloadSize = mHasDownloadSize - saveFile.length();
            }
        }

        if (mDownloadUrlCount == 1 && contentLength > 0) {
            mTotalSize = contentLength;
        }

        mHasDownloadSize += response.getDownloadedSize();

    }

    @Override
    public void onSpeedChaned(int speed) {
        Log.i(TAG, "onSpeedChaned speed: " + speed);
        mDownloadSpeed = speed;
        notifyTaskSpeedChaned();
    }

    @Override
    public final void onThreadFail(AbsDownloadThread downloadThread,
            int errCode) {
        synchronized (mThreadList) {
            Log.e(TAG, "onThreadFail downloadThread: " + downloadThread
                    + ", downloadThread.mSavePath: "
                    + downloadThread.mSavePath + ", mThreadList: "
                    + mThreadList);

            resetDownloadThread(downloadThread);

            if (!isNullDownload()) {
                return;
            }
        }
        downloadFailed(downloadThread, errCode);
    }

    @Override
    public void onThreadSucess(AbsDownloadThread downloadThread) {
        Log.i(TAG, "onThreadSucess downloadThread: " + downloadThread
                + ", downloadThread.mSavePath: " + downloadThread.mSavePath
                + ", mFinishedFileSize: " + mHasDownloadSize);

        if (checkFile(downloadThread)) {
            renameFileTo(downloadThread.mSavePath);
        }

        resetDownloadThread(downloadThread);

        downloadNext();
    }

    /**
     * Only a single-URL task is renamed, from mSavePath + "_0" to mSavePath; multi-part files keep
     * their "_index" names.
     */
    protected void renameFilePath() {
        if (mDownloadUrlCount == 1) {
            renameFileTo(getFilePath(0), mSavePath);
        }
    }

    /**
     * Strips the last ".tmp", so /d/a_0.tmp becomes /d/a_0; paths without that ending are left
     * alone.
     */
    protected void renameFileTo(String srcFilePath) {
        if ((srcFilePath != null) && (srcFilePath.endsWith(TEMP_FILE_SUFFIX))) {
            int index = srcFilePath.lastIndexOf(TEMP_FILE_SUFFIX);
            String dstPath = srcFilePath.substring(0, index);
            renameFileTo(srcFilePath, dstPath);
        }
    }

    /**
     * Returns false when the source is missing or File.renameTo fails.
     */
    protected boolean renameFileTo(String srcFile, String dstFile) {
        boolean result = false;
        File file = new File(srcFile);
        if (file.exists()) {
            File dstFileFile = new File(dstFile);
            result = file.renameTo(dstFileFile);
        }
        Log.i(TAG, "renameFileTo src: " + srcFile + ", dst: " + dstFile
                + ", result: " + result);
        return result;
    }

    public void setMaxRetryTimes(int maxRetryTimes) {
        mMaxRetryTimes = maxRetryTimes;
    }

    @Override
    public void startDownload() {
        Log.e(TAG, "startDownload downloadStatus: " + getDownloadStatus()+",this: "+this);

        super.startDownload();
        downloadPrepared();
    }

    @Override
    public void stopDownload() {
        Log.i(TAG, "stopDownload() mThreads："+mThreadList);
        clearDownloadThread();

        mDownloadSpeed = 0;
        super.stopDownload();
        Log.e(TAG, "stopDownload() end mThreads："+mThreadList);
    }

}
