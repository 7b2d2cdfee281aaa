package com.qihoo.download;

/**
 * @ClassName: INetworkControll
 * @Description: 网络控制接口，由调用方提供：false 时任务不再开始下载，线程出错也不再重试
 */
public interface INetworkControll {

    /**
     * Read before each start and before each retry after a thread error.
     */
    boolean canDownload();
}
