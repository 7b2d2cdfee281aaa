package com.qihoo.download;

/**
 * @ClassName: IDownloadTaskListener
 * @Description: 下载任务回调（由 AbsDownloadTask 的 notify 方法调用）
 */
public interface IDownloadTaskListener {

    /**
     * Each method receives the task whose notify method made the call.
     */
    void onTaskStatusChanged(AbsDownloadTask task);

    void onTaskDownloadSizeChanged(AbsDownloadTask task);

    void onTaskSpeedSizeChanged(AbsDownloadTask task);
}
