/*
 * Schedules download tasks so that at most mDownloadCount of them (one, as the constructor sets
 * it) download at the same time. Tasks are kept in two lists, one for unfinished tasks and one for
 * finished tasks, and each list is locked on itself while it is searched or changed. A start
 * request only marks a task as waiting. startSequence then starts the earliest waiting tasks while
 * free slots remain, and it runs again whenever a task errors, finishes, stops or is deleted. Task
 * callbacks are forwarded through a Handler on the main looper, so status changes and the
 * throttled size and speed updates reach listeners on the main thread.
 */
package com.qihoo.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <p/>
 * Manager for BaseDownloadTask shedule
 */
public abstract class BaseDownloadTaskManager extends AbsDownloadTaskManager {

    /**
     * Copied into mDownloadCount, so startSequence lets only one task download at a time.
     */
    private static final int MAX_DOWNLOAD_COUNT = 1;
    private static final String TAG = "BaseDownloadTaskManager";
    /**
     * Minimum gap in milliseconds between two forwarded size-changed callbacks.
     */
    private static final long NOTIFT_DELAY = 500;
    private static final int MSG_FOR_STATUS_CHANGED = 1;
    private static final int MSG_FOR_SIZE_CHANGED = 2;
    private static final int MSG_FOR_SPEED_CHANGED = 3;
    protected ArrayList<AbsDownloadTask> mDownloadingTaskList;
    protected ArrayList<AbsDownloadTask> mDownloadedTaskList;
    /**
     * Time of the last forwarded size change, used for throttling in onTaskDownloadSizeChanged; it
     * starts at 0, so the first size change always passes.
     */
    private long mLastNofifyTime;
    /**
     * Bound to the main looper, so every executeStatusChanged and notify call made from here runs
     * on the main thread, whatever thread the task reported from.
     */
    protected Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            AbsDownloadTask task = (AbsDownloadTask) msg.obj;
            switch (msg.what) {
                case MSG_FOR_STATUS_CHANGED:
                    executeStatusChanged(task);
                    break;
                case MSG_FOR_SIZE_CHANGED:
                    // Drops any other queued size message so that only this one is delivered; the
                    // speed case below does the same for speed messages.
                    mHandler.removeMessages(MSG_FOR_SIZE_CHANGED);
                    notifyDownloadSizeChanged(task);
                    break;
                case MSG_FOR_SPEED_CHANGED:
                    mHandler.removeMessages(MSG_FOR_SPEED_CHANGED);
                    notifySpeedSizeChanged(task);
                    break;
            }
            // Cleared after any message is handled, which lets sendMessage accept the next size or
            // speed update.
            mIsDirty = false;
        }
    };
    /**
     * True while a posted message is still pending; while it is set, sendMessage discards size and
     * speed updates but still posts status changes.
     */
    private boolean mIsDirty = false;

    public BaseDownloadTaskManager(Context context) {
        mDownloadCount = MAX_DOWNLOAD_COUNT;
        mDownloadingTaskList = new ArrayList<AbsDownloadTask>();
        mDownloadedTaskList = new ArrayList<AbsDownloadTask>();
    }

    /**
     * Uses super.deleteTask rather than this class's deleteTask, because the override would also
     * remove each entry from the list while this loop walks it by the cached size; the list is
     * emptied once at the end, and no status change is notified.
     */
    private void deleleDownloadTask(ArrayList<AbsDownloadTask> taskList) {
        synchronized (taskList) {
            int size = taskList.size();
            for (int i = 0; i < size; i++) {
                super.deleteTask(taskList.get(i));
            }
            taskList.clear();
        }

    }

    /**
     * Counts only the tasks in the unfinished list that report isDownloading; waiting or stopped
     * tasks in that list do not take a slot.
     */
    private int getWorkingTaskCount() {
        int count = 0;

        if (mDownloadingTaskList != null) {
            synchronized (mDownloadingTaskList) {
                for (AbsDownloadTask task : mDownloadingTaskList) {
                    if (task.isDownloading()) {
                        count++;
                    }
                }
            }

        }

        Log.e(TAG, "downloading task count: " + count);
        return count;
    }

    private void removeTaskFromList(ArrayList<AbsDownloadTask> taskList, AbsDownloadTask task) {
        if (taskList != null && taskList.size() > 0) {
            synchronized (taskList) {
                // The size is checked again under the lock, because another thread may have
                // emptied the list between the first check and taking the lock.
                if (taskList.size() > 0) {
                    taskList.remove(task);
                }
            }
        }
    }


    private void sendMessage(int what, Object data) {
        sendMessage(what, data, 0);
    }

    private void sendMessage(int what, Object data, long delay) {
        Message msg = mHandler.obtainMessage(what);
        msg.obj = data;
        // Status messages are always posted, but size and speed messages are posted only while
        // mIsDirty is false; for example, a speed update that arrives while a status message is
        // still queued is discarded rather than queued behind it.
        if ((what == MSG_FOR_SIZE_CHANGED || what == MSG_FOR_SPEED_CHANGED) && !mIsDirty ||
                what == MSG_FOR_STATUS_CHANGED) {
            mIsDirty = true;
            if (delay > 0) {
                mHandler.sendMessageDelayed(msg, delay);
                return;
            }
            mHandler.sendMessage(msg);
        }
    }

    /**
     * A finished task goes straight to the finished list without a listener; any other task gets
     * this manager as its listener and joins the unfinished list, but it is not started here.
     */
    protected void addTask(AbsDownloadTask task) {
        if (task != null) {
            if (task.isDownloaded()) {
                synchronized (mDownloadedTaskList) {
                    mDownloadedTaskList.add(task);
                }
            } else {
                task.setTaskListener(this);
                synchronized (mDownloadingTaskList) {
                    mDownloadingTaskList.add(task);
                }
            }
        }

    }

    @Override
    protected void deleteAllDownloadedTask() {
        deleleDownloadTask(mDownloadedTaskList);
    }

    @Override
    protected void deleteAllDownloadingTask() {
        deleleDownloadTask(mDownloadingTaskList);

    }

    @Override
    public void deleteTask(AbsDownloadTask task) {
        // The task itself serves as the lookup key; findTaskIndex compares it with equals against
        // each task in the lists.
        if (isExistTask(task)) {
            super.deleteTask(task);
            if (task.isDownloaded()) {
                removeTaskFromList(mDownloadedTaskList, task);
                notifyStatusChanged(task);
            } else {
                removeTaskFromList(mDownloadingTaskList, task);
                notifyStatusChanged(task);
                //downloading task has constraints
                startSequence();
            }
        }
    }

    protected void executeStatusChanged(AbsDownloadTask task) {
        int status = task.getDownloadStatus();
        Log.i("xwc", "...BaseDownloadTaskManager executeStatusChanged change to : " + status);
        // Status 50 goes to onTaskError and 60 to onTaskFinished, and both of those also start the
        // next waiting task; any other status is only passed on to listeners.
        switch (status) {
            case 50:
                onTaskError(task);
                break;
            case 60:
                onTaskFinished(task);
                break;
            default:
                notifyStatusChanged(task);
                break;
        }
    }

    /**
     * Searches the unfinished list first and then the finished list, each under its own lock; a
     * null key finds nothing.
     */
    protected AbsDownloadTask findTask(Object taskHashKey) {
        if (taskHashKey == null) {
            return null;
        }

        AbsDownloadTask task = null;
        synchronized (mDownloadingTaskList) {
            task = findTask(taskHashKey, mDownloadingTaskList);
        }

        if (task == null) {
            synchronized (mDownloadedTaskList) {
                return findTask(taskHashKey, mDownloadedTaskList);
            }
        }

        return task;
    }

    protected AbsDownloadTask findTask(Object taskHashKey, ArrayList<AbsDownloadTask> taskList) {

        synchronized (taskList) {
            int index = findTaskIndex(taskHashKey, taskList);
            // findTaskIndex returns -1 when nothing matches, and this range check turns that into
            // null.
            if (index >= 0 && index < taskList.size()) {
                return taskList.get(index);
            }
            return null;
        }
    }

    public int findTaskIndex(Object taskHashKey, ArrayList<AbsDownloadTask> taskList) {
        if (taskHashKey != null) {
            synchronized (taskList) {
                int size = taskList.size();
                for (int i = 0; i < size; i++) {
                    if (taskList.get(i).equals(taskHashKey)) {
                        return i;
                    }
                }
            }
        }

        return -1;
    }

    @Override
    public int getDownloadedTaskCount() {
        if (mDownloadedTaskList == null) {
            return 0;
        }
        return mDownloadedTaskList.size();
    }

    /**
     * Returns the field itself rather than a copy, so the returned list changes as tasks finish or
     * are deleted.
     */
    public List<AbsDownloadTask> getDownloadedTaskList() {
        return mDownloadedTaskList;
    }

    @Override
    public int getDownloadingTaskCount() {
        if (mDownloadingTaskList == null) {
            return 0;
        }
        return mDownloadingTaskList.size();
    }

    public List<AbsDownloadTask> getDownloadingTaskList() {
        return mDownloadingTaskList;
    }

    protected boolean isExistTask(Object taskHashKey) {
        if (taskHashKey == null) {
            return false;
        }
        return findTask(taskHashKey) != null;
    }

    /**
     * Returns the first waiting task in list order, so a task added earlier wins over one that was
     * marked waiting sooner; subclasses can react through onNextWattingTaskRetrived before the
     * caller starts the task.
     */
    protected AbsDownloadTask nextWaittingTask() {
        synchronized (mDownloadingTaskList) {
            Iterator<AbsDownloadTask> iterator = mDownloadingTaskList.iterator();
            while (iterator.hasNext()) {
                AbsDownloadTask task = iterator.next();
                if (task.isDownloadWaitting()) {
                    onNextWattingTaskRetrived(task);
                    return task;
                }
            }

            return null;
        }
    }

    protected void onNextWattingTaskRetrived(AbsDownloadTask nextTask) {

    }

    @Override
    public void onTaskDownloadSizeChanged(AbsDownloadTask task) {
        // Forwards at most one size change per 500 ms: of two calls made 200 ms and 600 ms after
        // the last forward, only the second passes, and sendMessage may still drop it while
        // another message is pending.
        if (System.currentTimeMillis() - mLastNofifyTime >= NOTIFT_DELAY) {
            sendMessage(MSG_FOR_SIZE_CHANGED, task, 0);
            mLastNofifyTime = System.currentTimeMillis();
        }
    }


    public void onTaskError(AbsDownloadTask task) {
        Log.d(TAG, "onTaskError error: " + task.mDownloadErrorCode);
        notifyStatusChanged(task);
        startSequence();
    }

    public void onTaskFinished(AbsDownloadTask task) {
        Log.i("xwc2", "onTaskFinished");
        // Moves the task from the unfinished list to the finished list before notifying, then
        // fills the slot it freed with the next waiting task.
        removeTaskFromList(mDownloadingTaskList, task);
        mDownloadedTaskList.add(task);

        notifyStatusChanged(task);
        startSequence();
    }

    @Override
    public void onTaskSpeedSizeChanged(AbsDownloadTask task) {
        sendMessage(MSG_FOR_SPEED_CHANGED, task);
    }

    @Override
    public void onTaskStatusChanged(AbsDownloadTask task) {
        Log.i("xwc", "BaseDownloadTaskManager onTaskStatusChanged changed to" + task.getDownloadStatus());
        sendMessage(MSG_FOR_STATUS_CHANGED, task);
    }

    protected void onTaskWatting(AbsDownloadTask task) {

    }

    @Override
    protected void startAllTask() {
        synchronized (mDownloadingTaskList) {
            int size = mDownloadingTaskList.size();
            for (int i = 0; i < size; i++) {
                startTask(mDownloadingTaskList.get(i));
            }
        }

    }

    protected void startSequence() {
        // The working count is recomputed on each pass, so the loop ends once the slots are full
        // or no waiting task is left; it calls super.startTask because this class's startTask
        // would only mark the task waiting and call back into this method.
        while (getWorkingTaskCount() < mDownloadCount) {
            AbsDownloadTask nextTask = nextWaittingTask();
            if (nextTask == null) {
                break;
            }
            super.startTask(nextTask);
            notifyStatusChanged(nextTask);
        }
    }

    @Override
    public void startTask(AbsDownloadTask task) {
        // A task that is already downloading, or that this manager does not hold, is ignored.
        // Otherwise the task is only marked waiting, and startSequence decides whether it begins
        // now; with one slot, a second task stays waiting until the running task errors, finishes,
        // stops or is deleted.
        if (isExistTask(task) && !task.isDownloading()) {
            //constraint must download sequence
            task.waittingDownload();
            onTaskWatting(task);
            notifyStatusChanged(task);
            startSequence();
        } else {
            Log.i("status", "we call start but not receive msg");
        }

    }

    @Override
    protected void stopAllTask() {
        // Stops every unfinished task through super.stopTask and notifies each one; unlike
        // stopTask, it does not call startSequence afterwards.
        synchronized (mDownloadingTaskList) {
            int size = mDownloadingTaskList.size();
            for (int i = 0; i < size; i++) {
                super.stopTask(mDownloadingTaskList.get(i));
                notifyStatusChanged(mDownloadingTaskList.get(i));
            }
        }

    }

    @Override
    public void stopTask(AbsDownloadTask task) {
        if (isExistTask(task)) {
            super.stopTask(task);
            notifyStatusChanged(task);
            // Lets the next waiting task take the slot this task gave up.
            startSequence();
        } else {
            Log.i("status", "we call stop but don't receive msg");
        }
    }
}
