/*
 * Lazily creates named HandlerThreads and a Handler bound to each, caching them in two maps keyed
 * by name. The first getThreadHandler call for a name builds and starts the thread, and later
 * calls return the same Handler. quitHandler clears pending messages, drops both entries and quits
 * the looper, so the next request for that name builds a fresh thread. A separate static handler
 * serves the main thread.
 */
package com.qihoo.manager;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import java.util.HashMap;

/**
 * 你可以自由的创建或获取一个HandlerThread线程 ，
 * 使用简单，
 * 也无需去处理HandlerThread的创建与启动
 */

public class HandlerThreadManager {
	private HashMap<String, Handler> mHandlerMap;
	private HashMap<String, HandlerThread> mThreadMap;
	private static volatile HandlerThreadManager sInstance;

	private static final String DEFAUTL_HANDLER_THREAD = "defaultThreadHandler";

	private HandlerThreadManager() {
		mHandlerMap = new HashMap<String, Handler>();
		mThreadMap = new HashMap<String, HandlerThread>();
	}

	public static HandlerThreadManager getInstance() {
		if (sInstance == null) {
			synchronized (HandlerThreadManager.class) {
				if (sInstance == null) {
					sInstance = new HandlerThreadManager();
				}
			}
		}
		return sInstance;
	}

	private static Handler sMainHandler = null;

	public static synchronized Handler getMainThreadHandler() {
		if (sMainHandler == null) {
			sMainHandler = new Handler(Looper.getMainLooper());
		}

		return sMainHandler;
	}

	public Handler getDefaultThreadHandler() {
		return getThreadHandler(DEFAUTL_HANDLER_THREAD);
	}

	/**
	 * Returns the cached thread for the name, or creates and caches a new one without starting it;
	 * a null or empty name gives null.
	 */
	public HandlerThread getHandlerThread(String name) {
		if (TextUtils.isEmpty(name)) {
			return null;
		}
		synchronized (mThreadMap) {
			HandlerThread thread = mThreadMap.get(name);

			if (thread == null) {
				thread = new HandlerThread(name);
				mThreadMap.put(name, thread);
			}

			return thread;

		}
	}

	public Handler getThreadHandler(String threadName) {
		return getThreadHandler(threadName, null);
	}

	public Handler getThreadHandler(String threadName, Handler.Callback callback) {
		if (threadName == null || "".equals(threadName)) {
			return null;
		} else {
			synchronized (mHandlerMap) {
				Handler handler = mHandlerMap.get(threadName);

				if (handler == null) {
					// The callback is used only when the handler is first built; later calls for
					// the same name get the cached handler whatever callback they pass.
					handler = createThreadHandler(threadName, callback);
					mHandlerMap.put(threadName, handler);
				}

				return handler;
			}
		}
	}

	private Handler createThreadHandler(String threadName, Handler.Callback callback) {
		HandlerThread thread = getHandlerThread(threadName);

		// A thread already started elsewhere is reused as it is; getLooper then blocks until the
		// started thread has prepared its looper. This call nests the mThreadMap lock inside the
		// mHandlerMap lock.
		if (thread.getState() == Thread.State.NEW) {
			thread.start();
		}

		// 用线程的Looper创建handler
		return new Handler(thread.getLooper(), callback);
	}

	public void quitHandler(String threadName) {
		if (threadName != null) {
			synchronized (mHandlerMap) {
				Handler handler = mHandlerMap.get(threadName);

				if (handler != null) {
					handler.removeCallbacksAndMessages(null);
					mHandlerMap.remove(threadName);
				}
			}

			// The two locks are taken one after the other here, never nested, so this cannot
			// deadlock with createThreadHandler's nesting.
			synchronized (mThreadMap) {
				HandlerThread thread = mThreadMap.get(threadName);

				if (thread != null) {
					mThreadMap.remove(threadName);
					quitLooper(thread.getLooper());
				}
			}
		}
	}

	private void quitLooper(Looper looper) {
		if (looper != null) {
			looper.quit();
		}
	}

}
