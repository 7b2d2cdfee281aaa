package com.qihoo.download;

import java.util.List;

/**
 * @ClassName: AbsDownloadTask
 * @Description: 下载任务基础类
 */
public abstract class AbsDownloadTask implements AbsDownloadThread.IDownloadThreadListener {

    /**
     * 待下载
     */
    public static final int DOWNLOAD_STATUS_WAITTING = 10;
    /**
     * 下载中
     */
    public static final int DOWNLOAD_STATUS_DOWNLOADING = 20;
    /**
     * 暂停下载
     */
    public static final int DOWNLOAD_STATUS_STOPED = 30;
    /**
     * 下载失败
     */
    public static final int DOWNLOAD_STATUS_FAILURE = 50;
    /**
     * 下载完成
     */
    public static final int DOWNLOAD_STATUS_FINISHED = 60;
    /**
     * 下载删除
     */
    public static final int DOWNLOAD_STATUS_DELETED = 70;

    /**
     * 下载终止(从队列彻底删除)
     */
    public static final int DOWNLOAD_STATUS_TERMINAL = 80;

    /**
     * 下载任务可重试队列
     */
    protected List<String> mDownloadUrls;
    /**
     * 当前下载任务URL
     */
    protected String mDownloadUrl;
    /**
     * 下载任务可重试队列长度
     */
    protected int mDownloadUrlCount;
    /**
     * 已下载的byte
     */
    protected long mDownloadSize;
    /**
     * 总的byte
     */
    protected long mTotalSize;
    /**
     * 下载速度
     */
    protected int mDownloadSpeed;
    /**
     * 当前文件的存储路径
     */
    protected String mSavePath;

    /**
     * 当前下载任务缓存目录
     */
    protected String mCacheDir;

    /**
     * 当前下载任务状态
     */
    private int mDownloadStatus = DOWNLOAD_STATUS_WAITTING;

    /**
     * 下载错误码
     */
    protected int mDownloadErrorCode = 6;

    /**
     * Receives task-level callbacks; may be null, in which case every notify method silently does
     * nothing.
     */
    protected IDownloadTaskListener mDownloadListener;

    /**
     * Only stored here; subclasses decide how the network controller is consulted.
     */
    protected INetworkControll mNetworkControll;

    /**
     * @Title: getTotalSize
     * @Description: 获取文件总大小，如大于0，表示已成功获取。
     * @return 文件总大小
     */
    public long getTotalSize() {

        // Stays 0 until a subclass records the length from a server response, so callers should
        // treat values of 0 or less as unknown.
        return mTotalSize;
    }

    /**
     * @Title: getDownloadSize
     * @Description: 获取已下载文件的大小
     * @return 文件已下载大小
     */
    public long getDownloadSize() {

        return mDownloadSize;
    }

    /**
     * @Title: getDownloadSpeed
     * @Description: 获取下载速度
     * @return 下载速度
     */
    public int getDownloadSpeed() {

        return mDownloadSpeed;
    }

    /**
     * @Title: getSavePath
     * @Description: 获取文件保存的绝对路径
     * @return 文件保存路径
     */
    public String getSavePath() {

        return mSavePath;
    }

    /**
     * @Title: setCacheDir
     * @Description: 设置当前下载任务缓存目录
     * @param cacheDir
     *            当前任务缓存目录
     */
    public void setCacheDir(String cacheDir) {

        mCacheDir = cacheDir;
    }

    /**
     * @Title: getDownloadStatus
     * @Description: 获取当前的下载状态
     * @return 当前下载状态
     */
    public int getDownloadStatus() {

        // Plain int field with no volatile or locking, so a status written by a download thread
        // may not be seen promptly by another thread.
        return mDownloadStatus;
    }

    /**
     * @Title: getDownloadErrorCode
     * @Description: 获取下载的错误码
     * @return 下载的错误码
     */
    public int getDownloadErrorCode() {

        return mDownloadErrorCode;
    }

    /**
     * @Title: startDownload
     * @Description: 开始/继续下载
     */
    public void startDownload() {

        // Only sets the status; subclasses must override to actually start the download threads,
        // and should call this so isDownloading() reports correctly.
        setDownloadStatus(DOWNLOAD_STATUS_DOWNLOADING);
    }

    /**
     * @Title: stopDownload
     * @Description: 停止下载（暂停）
     */
    public void stopDownload() {

        // Status change only; nothing here stops running threads or notifies the listener.
        setDownloadStatus(DOWNLOAD_STATUS_STOPED);
    }

    /**
     * @Title: deleteDownload
     * @Description: 删除下载
     */
    public void deleteDownload() {

        // Marks the task deleted without removing files or freeing the task; that work belongs to
        // subclasses or the manager.
        setDownloadStatus(DOWNLOAD_STATUS_DELETED);
    }

    /**
     * @Title: terminalDownload
     * @Description: 终止下载
     */
    public void terminalDownload() {

        // TERMINAL differs from DELETED in that the task is meant to leave the queue completely;
        // the base class only records the code.
        setDownloadStatus(DOWNLOAD_STATUS_TERMINAL);
    }

    /**
     * @Title: waittingDownload
     * @Description: 等待下载
     */
    public void waittingDownload() {

        setDownloadStatus(DOWNLOAD_STATUS_WAITTING);
    }

    /**
     * @Title: isDownloading
     * @Description: 下载任务是否在下载中
     * @return true表示下载中，false表示未下载
     */
    public boolean isDownloading() {

        return getDownloadStatus() == DOWNLOAD_STATUS_DOWNLOADING;
    }

    /**
     * @Title: isDownloadStoped
     * @Description: 下载任务是否暂停
     * @return true表示暂停，false表示未暂停
     */
    public boolean isDownloadStoped() {

        return getDownloadStatus() == DOWNLOAD_STATUS_STOPED;
    }

    /**
     * @Title: isDownloadFailed
     * @Description: 下载任务是否失败
     * @return true表示失败，false表示未失败
     */
    public boolean isDownloadFailed() {

        return getDownloadStatus() == DOWNLOAD_STATUS_FAILURE;
    }

    /**
     * @Title: isDownloaded
     * @Description: 下载任务是否完成
     * @return true表示完成，false表示未完成
     */
    public boolean isDownloaded() {

        return getDownloadStatus() == DOWNLOAD_STATUS_FINISHED;
    }

    /**
     * @Title: isDownloadWaitting
     * @Description: 下载任务是否等待中
     * @return true表示等待，false表示未等待
     */
    public boolean isDownloadWaitting() {

        return getDownloadStatus() == DOWNLOAD_STATUS_WAITTING;
    }

    /**
     * @Title: isDownloadDeleted
     * @Description: 下载任务是否被删除
     * @return true表示被删除，false表示未被删除
     */
    public boolean isDownloadDeleted() {

        return getDownloadStatus() == DOWNLOAD_STATUS_DELETED;
    }

    /**
     * @Title: isDownloadTerminal
     * @Description: 下载任务是否被终止
     * @return true表示被终止，false表示未被终止
     */
    public boolean isDownloadTerminal() {

        return getDownloadStatus() == DOWNLOAD_STATUS_TERMINAL;
    }

    /**
     * @param networkControll
     * @Title: setNetworkControll
     * @Description: 设置当前网络控制接口
     */
    public void setNetworkControll(INetworkControll networkControll) {

        mNetworkControll = networkControll;
    }

    /**
     * @param listener
     * @Title: setTaskListener
     * @Description: 设置下载回调函数
     */
    public void setTaskListener(IDownloadTaskListener listener) {

        mDownloadListener = listener;
    }

    /**
     * @param status
     * @Title: setDownloadStatus
     * @Description: 设置下载状态
     */
    public void setDownloadStatus(int status) {

        // No transition checks: any int is accepted, including values outside the
        // DOWNLOAD_STATUS_* constants, and the listener is not notified.
        mDownloadStatus = status;
    }

    /**
     * @Title: getNextDownloadIndex
     * @Description: 获取下一个可下载URL索引
     * @return 当前可用索引或者<0
     */
    public abstract int getNextDownloadIndex();

    /**
     * @param thread
     * @param size
     * @Title: onDownloadSizeChanged
     * @see AbsDownloadThread.IDownloadThreadListener#onDownloadSizeChanged(AbsDownloadThread,
     * long)
     */
    @Override
    public void onDownloadSizeChanged(AbsDownloadThread thread, long size) {

        // The thread's byte count is not added to mDownloadSize here; subclasses must update the
        // totals before or instead of this call.
        notifyTaskSizeChanged();
    }

    /**
     * @param thread
     * @param info
     * @Title: onResponseReturned
     * @see AbsDownloadThread.IDownloadThreadListener#onResponseReturned(AbsDownloadThread,
     * ResponseInfo)
     */
    @Override
    public abstract void onResponseReturned(AbsDownloadThread thread, ResponseInfo info);

    /**
     * @param thread
     * @param errorCode
     * @Title: onThreadFail
     * @see AbsDownloadThread.IDownloadThreadListener#onThreadFail(AbsDownloadThread,
     * int)
     */
    @Override
    public void onThreadFail(AbsDownloadThread thread, int errorCode) {

        // The error code is not copied into mDownloadErrorCode and the status is not set to
        // FAILURE here, so a subclass must do both before notifying.
        notifyTaskStatusChanged();
    }

    /**
     * @param thread
     * @Title: onThreadSucess
     * @see AbsDownloadThread.IDownloadThreadListener#onThreadSucess(AbsDownloadThread)
     */
    @Override
    public void onThreadSucess(AbsDownloadThread thread) {

        // Likewise, the status is not moved to FINISHED here; listeners see whatever status the
        // subclass set.
        notifyTaskStatusChanged();
    }

    /**
     * @Title: notifyTaskSizeChanged
     * @Description: 当前下载的内容大小改变消息
     */
    protected void notifyTaskSizeChanged() {

        // Reading the field once into a local would avoid a race if setTaskListener(null) runs on
        // another thread between the check and the call.
        if (mDownloadListener != null) {

            mDownloadListener.onTaskDownloadSizeChanged(this);

        }

    }

    /**
     * @Title: notifyTaskStatusChanged
     * @Description: 当前下载任务状态改变消息
     */
    protected void notifyTaskStatusChanged() {

        if (mDownloadListener != null) {

            mDownloadListener.onTaskStatusChanged(this);

        }
    }

    /**
     * @Title: notifyTaskSpeedChaned
     * @Description: 当前任务速度改变消息
     */
    protected void notifyTaskSpeedChaned() {

        if (mDownloadListener != null) {

            mDownloadListener.onTaskSpeedSizeChanged(this);

        }
    }
}
