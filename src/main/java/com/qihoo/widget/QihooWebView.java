/*
 * An abstract WebView base class. Each constructor enables JavaScript, DOM storage and the wide
 * viewport, and installs a client that filters URLs. On API levels 11 to 16 it also removes three
 * named JavaScript interfaces through reflection. loadUrl and the client's
 * shouldOverrideUrlLoading route URLs the same way. URLs with the app scheme become an Intent with
 * startfrom=inside, URLs with a file scheme or no scheme are dropped, and all others load
 * normally.
 */
package com.qihoo.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.qihoo.utils.StartActivityUriUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class QihooWebView extends WebView {


	public QihooWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// init runs before the interface removal in every constructor.
		init();
		removeJavascrptInterface();
	}

	public QihooWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		removeJavascrptInterface();
	}

	public QihooWebView(Context context) {
		super(context);
		init();
		removeJavascrptInterface();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void init() {
			// If applying a setting throws, the error is printed and the client below is still
			// installed.
			try {
				//用于支持html5页面
				getSettings().setJavaScriptEnabled(true);
				getSettings().setDomStorageEnabled(true);
				this.getSettings().setLoadWithOverviewMode(true);
				this.getSettings().setUseWideViewPort(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		setWebViewClient(new QihooWebViewClient());
	}
	
	/**
	 * 带有控制逻辑的WebViewCilent 
	 */
	public static class QihooWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true means the WebView does not load the URL itself.
			if (url == null) {
				return true;
			}
			Uri uri = Uri.parse(url);
			String scheme = uri.getScheme();
			Log.e("webview","url shcema = " + scheme);
			if (scheme != null && scheme.equalsIgnoreCase(StartActivityUriUtils.mAppScheme)) {
				// Appends a parameter, so "...?id=1" becomes "...?id=1&startfrom=inside".
				Uri updateUri = uri.buildUpon().appendQueryParameter("startfrom", "inside").build();
				Intent i = new Intent();
				i.setAction(Intent.ACTION_VIEW);
				StartActivityUriUtils.startActivityFormUri(view.getContext(),i ,updateUri);
				return true;
			} else if (scheme != null && !scheme.equalsIgnoreCase("file")) {
				return super.shouldOverrideUrlLoading(view, url);
			} else {
				return true;
			}
		}

	}

	@Override
	public void loadUrl(String url) {
		if (url == null) {
			return;
		}
		url.replaceAll(" ", "");
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();

		// 应用内部scheme交给Activity处理
		if (scheme != null && scheme.equalsIgnoreCase(StartActivityUriUtils.mAppScheme)) {
			Uri insideUri = uri.buildUpon().appendQueryParameter("startfrom", "inside").build();
			Intent i = new Intent();
			i.setAction(Intent.ACTION_VIEW);
			StartActivityUriUtils.startActivityFormUri(getContext(), i, insideUri);
		}else if (scheme != null && !scheme.trim().equalsIgnoreCase("file")) {
				super.loadUrl(url);
		} else {
			// A missing scheme, as in a relative path, or a file scheme makes loadUrl return
			// without loading anything.
			return;
		}
	}

	private void removeJavascrptInterface(){
		// Applies only to SDK 11 through 16. The method is looked up by name; if one invoke
		// throws, the error is printed and the remaining names are skipped.
		if (Build.VERSION.SDK_INT > 10 && Build.VERSION.SDK_INT < 17) {
			try {
				Method method = WebView.class.getMethod(
						"removeJavascriptInterface",
						new Class[] { String.class });
				method.invoke(this, new Object[] { "searchBoxJavaBridge_" });
				method.invoke(this, new Object[] { "accessibility" });
				method.invoke(this, new Object[] { "accessibilityTraversal" });
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}
}
