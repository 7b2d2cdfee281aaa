/*
 * Fans task events out to a set of registered manager listeners and gives subclasses basic
 * per-task start, stop and delete operations, leaving task creation and the bulk operations
 * abstract. The listener list is the only shared state here. Adding, removing and snapshotting it
 * all lock on the list itself. The notify methods copy the list under that lock and then call each
 * listener outside it. The single-task operations change only a task's status flag and start or
 * stop no thread themselves.
 */
package com.qihoo.download;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: AbsDownloadTaskManager
 * @Description: 下载管理基础类
 */
public abstract class AbsDownloadTaskManager implements IDownloadTaskListener {

    /**
     * Manager的任务回调函数列表
     */
    protected List<IDownloadManagerListener> mManagerListenerList;
    
    /**
     * 可并行下载数量
     */
    protected int mDownloadCount;

    public AbsDownloadTaskManager() {

        // The list is always created here, so the null checks in the other methods matter only if
        // a subclass later replaces this field.
        mManagerListenerList = new ArrayList<IDownloadManagerListener>();
    }

    /**
     * 
     * @Title: createTask 
     * @Description: 根据所给参数创建相应的下载任务
     * @param param
     *          参数
     * @return
     */
    public abstract AbsDownloadTask createTask(Object param);
    
    /**
     * 
     * @Title: createTask 
     * @Description: 创建下载任务
     * @return
     */
    public abstract AbsDownloadTask createTask();
    
    /**
     * 
     * @Title: notifyStatusChanged 
     * @Description: 通知下载任务状态改变
     * @param task
     *              下载任务
     */
    protected void notifyStatusChanged(AbsDownloadTask task) {

        if (mManagerListenerList != null) {

            // Listeners are called on a snapshot taken under the lock, outside the lock itself. A
            // listener that adds or removes a listener during its callback changes the list, not
            // this array. A listener removed on another thread while the loop runs may still get
            // this event. With two listeners registered, the array has length 2 and both are
            // called in the order they were added.
            IDownloadManagerListener[] listenerList = toArray();
            int length = 0;
            if (listenerList != null) {

                length = listenerList.length;
                for (int j=0; j<length; j++) {

                    listenerList[j].onDownloadStatusChanged(task);
                }
            }
        }
    }
    
    /**
     * 
     * @Title: notifyDownloadSizeChanged 
     * @Description: 通知当前下载任务大小改变
     * @param task
     *              下载任务
     */
    protected void notifyDownloadSizeChanged(AbsDownloadTask task) {

        if (mManagerListenerList != null) {

            // Uses the same snapshot-then-dispatch pattern as the status notification, so
            // callbacks never run while the list lock is held.
            IDownloadManagerListener[] listenerList = toArray();
            int length = 0;
            if (listenerList != null) {

                length = listenerList.length;
                for (int j=0; j<length; j++) {

                    listenerList[j].onDownloadSizeChanged(task);
                }
            }
        }
    }
    
    /**
     * 
     * @Title: notifySpeedSizeChanged 
     * @Description: 通知当前下载任务速度大小改变
     * @param task
     *              下载任务
     */
    protected void notifySpeedSizeChanged(AbsDownloadTask task) {
        
        if (mManagerListenerList != null) {

            // Uses the same snapshot-then-dispatch pattern, and no lock is held while listener
            // code runs.
            IDownloadManagerListener[] listenerList = toArray();
            int length = 0;
            if (listenerList != null) {

                length = listenerList.length;
                for (int j=0; j<length; j++) {

                    listenerList[j].onSpeedSizeChanged(task);
                }
            }
        }
    }
    
    /**
     * 
     * @Title: startTask 
     * @Description: 开始一个下载任务
     * @param task
     */
    protected void startTask(AbsDownloadTask task) {

        if (task != null) {

            // This only sets the task's status to downloading; any actual transfer has to be
            // started elsewhere.
            task.startDownload();

        }
    }
    
    /**
     * 
     * @Title: startAllTask 
     * @Description: 开始所有下载任务
     */
    protected abstract void startAllTask();
    
    /**
     * 
     * @Title: stopTask 
     * @Description: 停止一个下载任务
     * @param task
     */
    protected void stopTask(AbsDownloadTask task) {

        if (task != null) {

            task.stopDownload();

        }
    }
    
    /**
     * 
     * @Title: stopAllTask 
     * @Description: 停止所有下载任务
     */
    protected abstract void stopAllTask();
    
    /**
     * 
     * @Title: deleteTask 
     * @Description: 删除一个下载任务
     * @param task
     */
    protected void deleteTask(AbsDownloadTask task) {

        // Tasks still waiting are left unchanged. A task in status 10 keeps 10, while one in 20,
        // 30 or 60 is moved to 70.
        if (task != null && !task.isDownloadWaitting()) {

            task.deleteDownload();

        }
    }
    
    /**
     * 
     * @Title: deleteAllDownloadingTask 
     * @Description: 删除所有下载中的任务
     */
    protected abstract void deleteAllDownloadingTask();
    
    /**
     * 
     * @Title: deleteAllDownloadedTask 
     * @Description: 删除所有下载完成的任务，包括下载文件
     */
    protected abstract void deleteAllDownloadedTask();
    
    /**
     * 
     * @Title: getDownloadingTaskCount 
     * @Description: 获取当前正在下载的数量
     * @return
     */
    protected abstract int getDownloadingTaskCount();
    
    /**
     * 
     * @Title: getDownloadedTaskCount 
     * @Description: 获取当前所有下载完成的数量
     * @return
     */
    protected abstract int getDownloadedTaskCount();
    
    /**
     * @param listener
     * @Title: addDownloadManagerListener
     * @Description: 添加任务变化回调函数
     */
    public void addDownloadManagerListener(IDownloadManagerListener listener) {

        if (mManagerListenerList != null) {

            synchronized (mManagerListenerList) {

                // Duplicate registrations are ignored, judged by equals, so each listener is
                // notified at most once per event.
                if (!mManagerListenerList.contains(listener)) {
                    mManagerListenerList.add(listener);
                }
            }
        }
    }
    
    /**
     * @param listener
     * @Title: deleteDownloadManagerListener
     * @Description: 删除任务变化回调函数
     */
    public void deleteDownloadManagerListener(IDownloadManagerListener listener) {

        if (mManagerListenerList != null) {

            synchronized (mManagerListenerList) {

                // Because the add method refuses duplicates, the first matching index is the only
                // one. An unknown listener gives -1 and nothing is removed.
                int index = mManagerListenerList.indexOf(listener);
                if (index > -1) {

                    mManagerListenerList.remove(index);

                }
            }
        }
    }
    
    /**
     * 
     * @Title: toArray 
     * @Description: 数组转换
     * @return
     */
    private IDownloadManagerListener[] toArray() {

        if (mManagerListenerList != null) {

            synchronized (mManagerListenerList) {

                // The size is read and the copy made inside the same lock, so the array length
                // always matches the elements copied.
                IDownloadManagerListener[] array = new IDownloadManagerListener[mManagerListenerList.size()];
                mManagerListenerList.toArray(array);
                return array;
            }
        }
        // This is reached only when the list field is null. The notify methods treat that as
        // having no listeners.
        return null;
    }

    /**
     * These callbacks run on whichever thread calls the manager's notify methods.
     */
    public interface IDownloadManagerListener {

        void onDownloadStatusChanged(AbsDownloadTask task);

        void onSpeedSizeChanged(AbsDownloadTask task);

        void onDownloadSizeChanged(AbsDownloadTask task);

    }
    
}
