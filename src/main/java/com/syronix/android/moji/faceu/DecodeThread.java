/*
 * Runs a list of Runnable tasks over and over on its own thread. Tasks are added with addTask
 * before starting, and startAndWait starts the thread and polls until run has set the running
 * state. Each pass of run calls the tasks in order, applies the priority field and sleeps about a
 * millisecond. stopThread sets the stop flag, interrupts and joins, and dispose stops the thread
 * if no stop was requested and then drops the tasks.
 */
package com.syronix.android.moji.faceu;

import android.os.Process;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DecodeThread extends Thread {
    /**
     * Holds Integer.MIN_VALUE until run records the thread id from Process.myTid.
     */
    int tid;
    
    private int state;
    
    private static final int THREAD_NONE = 0;
    private static final int THREAD_START_REQ = 3;
    private static final int THREAD_RUNNING = 4;
    private static final int THREAD_STOP_REQ = 6;
    
    private boolean stopRequested;

    private List<Runnable> tasks = null;

    /**
     * Passed to Process.setThreadPriority after every pass over the tasks, so a change takes
     * effect on the next pass.
     */
    int priority = 0;

    public DecodeThread() {
        this.state = THREAD_NONE;
        this.stopRequested = false;
        this.tid = Integer.MIN_VALUE;
        this.tasks = new ArrayList<>();
    }
    
    public int addTask(Runnable task) {
        if (task == null) {
            return -19;
        }
    
        this.tasks.add(task);
        return 0;
    }
    
    public int startAndWait() {
        // The state is set before start so the wait loop below ends only once run has overwritten
        // it with the running value.
        this.state = THREAD_START_REQ;
        this.start();
        int waitCount = 0;
        int result = 0;
    
        try {
            // 等待线程进入运行状态，超时只记录错误并继续等待
            while(THREAD_RUNNING != this.state) {
                Thread.sleep(1L);
                ++waitCount;
                if(waitCount > 500) {
                    result = -131073;
                    Log.e("MTThread", "wait running OverTime");
                }
            }
        
            return result;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return -131074;
        }
    }
    
    public int stopThread() {
        try {
            this.state = THREAD_STOP_REQ;
            this.stopRequested = true;
            this.interrupt();
            this.join();
            return 0;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return -131075;
        }
    }
    
    @Override
    public void run() {
        this.state = THREAD_RUNNING;
        this.tid = Process.myTid();
    
        while(!this.stopRequested) {
            for(int i = 0; i < this.tasks.size() && !this.stopRequested; ++i) {
                Runnable task = (Runnable)this.tasks.get(i);
                if(task != null) {
                    task.run();
                }
            }
        
            Process.setThreadPriority(this.priority);
        
            try {
                // This sleep is also where the interrupt from stopThread lands, so the loop ends
                // even if a pass began before the stop flag was set.
                sleep(1L);
            } catch (InterruptedException e) {
                Log.e("MTThread", "run error");
                e.printStackTrace();
                break;
            }
        }
    
    }
    
    public void dispose() {
        if(THREAD_STOP_REQ != this.state) {
            this.stopThread();
        }
    
        if(this.tasks != null) {
            this.tasks.clear();
            this.tasks = null;
        }
    }
}
