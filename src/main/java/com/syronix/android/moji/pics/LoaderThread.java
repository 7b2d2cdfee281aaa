/*
 * Base class for a background load. run posts onPreLoad to the main thread, runs loadInBackground
 * on this thread, then posts onPostLoad to the main thread whether or not stopTask was called.
 */
package com.syronix.android.moji.pics;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class LoaderThread extends Thread {
	private static final String tag = "g";
	private final Object lock = new Object();
	private boolean stopped;
	private boolean running;

	public LoaderThread() { }

	public void stopTask() {
		stopped = true;
	}

	public boolean isStopped() {
		return stopped;
	}

	@Override
	public void run() {
		try {
			runTask();
		} catch (Exception e) {
			Log.e(tag, "LoaderTask : " + e.getMessage());
		}
	}

	private void runTask() {
		// onPreLoad is posted, not awaited, so loadInBackground may start before it runs; both
		// posts go to the same main looper, so onPreLoad still runs before onPostLoad.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				synchronized (lock) {
					running = true;
				}

				try {
					onPreLoad();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// call children load method
		try {
			loadInBackground();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (!stopped) {
			finishTask();
		} else {
			finishTask();
		}
	}

	private void finishTask() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					onPostLoad();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// running is cleared in finally, so it resets even when onPostLoad throws.
					synchronized (lock) {
						running = false;
					}
				}
			}
		});
	}

	public void onPreLoad() { }

	/** 此方法执行在子线程中 */
	public void loadInBackground() { }

	public void onPostLoad() { }
}
