/*
 * Stores a context so static helpers can later reach the application context; init2 must run
 * before getAppContext.
 */
package iknow.android.utils;

import android.content.Context;

import java.lang.ref.WeakReference;

public class ActivityHelper {
	/**
	 * A weak reference does not keep the context alive, so the caller must keep it reachable
	 * elsewhere.
	 */
	private static WeakReference<Context> contextRef;

	/**
	 * 此方法是用于全局获取context以及获取资源使用
	 * 
	 * @param context
	 */
	public static void init2(Context context) {
		contextRef = new WeakReference<Context>(context);
	}

	/**
	 * 取得globalcontext
	 * 
	 * @return context
	 */
	public static Context getAppContext() {
		// Fails fast when init2 was never called.
		if (contextRef == null) {
			throw new IllegalArgumentException("Initialize BaseUtils with invoke init()");
		}
		return contextRef.get().getApplicationContext();
	}
}
