package com.qihoo.download;

/**
 * @ClassName: AbsDownloadThread
 * @Description: 单个下载任务线程
 */
public abstract class AbsDownloadThread extends Thread {
    /**
     * 当前下载任务地址
     */
    protected String          mDownloadUrl;
    /**
     * 当前下载文件的绝对路径
     */
    protected String          mSavePath;

    /**
     * 缓存目录
     */
    protected String          mCacheDir;

    /**
     * Holds NO_ERROR (-1) when nothing failed; it is passed unchanged to onThreadFail.
     */
    protected int             mErrorCode;

    /**
     * 当前下载线程的id
     */
    protected int             mId;

    /**
     * 已下载buffer片段开始位置
     */
    protected HttpDownloadThread.HttpRangeInfo   mRangeInfo;

    /**
     * Sentinel meaning no error, distinct from the task's default error code of 6.
     */
    protected static final int      NO_ERROR = -1;

    /**
     * 下载线程状态回调
     */
    protected IDownloadThreadListener mThreadListener;

    public AbsDownloadThread(String url, String savePath) {

        mDownloadUrl = url;

        mSavePath = savePath;
    }

    /**
     * @return the downloadUrl
     */
    public String getDownloadUrl() {

        return mDownloadUrl;
    }

    /**
     * @return the savePath
     */
    public String getSavePath() {

        return mSavePath;
    }

    /**
     * @param size
     * @Title: onSizeChanged
     * @Description: 当前下载的已下载的数量
     */
    protected void onSizeChanged(long size) {

        // Listener callbacks from this class run on the download thread itself, not the caller's
        // thread.
        if (mThreadListener != null) {

            mThreadListener.onDownloadSizeChanged(this, size);

        }
    }

    /**
     * @Title: onDownloadError
     * @Description: 下载失败的回调
     */
    protected void onDownloadError() {

        if (mThreadListener != null) {

            mThreadListener.onThreadFail(this, mErrorCode);
        }
    }

    /**
     * @Title: onDownloadSuccess
     * @Description: 下载成功的回调
     */
    protected void onDownloadSuccess() {

        if (mThreadListener != null) {
            mThreadListener.onThreadSucess(this);
        }

    }

    /**
     * @param info
     * @Title: onLengthReturned
     * @Description: 当服务器返回数据的信息回调
     */
    protected void onLengthReturned(ResponseInfo info) {

        if (mThreadListener != null) {

            // Lets the task learn the response details, such as the length, before any data size
            // updates arrive.
            mThreadListener.onResponseReturned(this, info);
        }
    }

    /**
     * @Title: setDownloadThreadListener
     * @Description: 设置当前线程状态回调函数
     */
    public void setDownloadThreadListener(IDownloadThreadListener listener) {

        mThreadListener = listener;
    }

    /**
     * @param cacheDir
     * @Title: setCacheDir
     * @Description: 设置当前下载任务缓存目录
     */
    public void setCacheDir(String cacheDir) {

        mCacheDir = cacheDir;
    }

    /**
     * @param info
     * @Title: setHttpRangeInfo
     * @Description: 设置当前下载线程对应的下载内容在服务器的的区间
     */
    public void setHttpRangeInfo(HttpDownloadThread.HttpRangeInfo info) {

        mRangeInfo = info;
    }

    /**
     * @Title: run
     * @see Thread#run()
     */
    @Override
    public void run() {

        // Thread.run() only runs a Runnable passed to the constructor. The constructor here passes
        // none, so this is a no-op before the download begins.
        super.run(); 
        // The download runs synchronously on this thread; run() returns only when startDownload()
        // finishes.
        startDownload();
    }

    /**
     * @Title: startDownload
     * @Description: 开始下载
     */
    protected abstract void startDownload();

    /**
     * @Title: stopDownload
     * @Description: 停止下载
     */
    public abstract void stopDownload();

    public interface IDownloadThreadListener {

        void onDownloadSizeChanged(AbsDownloadThread thread, long size);

        void onResponseReturned(AbsDownloadThread thread, ResponseInfo info);

        void onThreadFail(AbsDownloadThread thread, int errorCode);

        void onThreadSucess(AbsDownloadThread thread);
    }
}
