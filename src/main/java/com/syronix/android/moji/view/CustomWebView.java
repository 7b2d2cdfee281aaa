/*
 * Sets up a WebView for in-app pages as soon as it is constructed: JavaScript, pinch zoom without
 * on-screen buttons, a wide viewport fitted to the screen, and DOM storage, database and app cache
 * kept in private app directories. It also takes focus and turns the Back key into history
 * navigation when the page can go back.
 */
package com.syronix.android.moji.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class CustomWebView extends WebView {
    public CustomWebView(Context context) {
        this(context, null);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        configure();
    }

    /**
     * Every constructor reaches this through the three-argument one; calling it again applies the
     * same settings and replaces the key listener.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void configure() {
        getSettings().setJavaScriptEnabled(true);
        requestFocus();
        setFocusableInTouchMode(true);
        setSelected(true);
        getSettings().setUserAgentString("");
        getSettings().setSupportZoom(true);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setDisplayZoomControls(false);
        getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
        getSettings().setTextZoom(100);
        getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);
        getSettings().setUseWideViewPort(true);
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setBlockNetworkImage(false);
        // setMixedContentMode exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= 21)
            getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-up of Back is consumed, and only when there is history; any other
                // key, the key-down, or Back with no history returns false so the event goes on to
                // the host.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && canGoBack()) {
                        goBack();
                        return true;
                    }
                }
                return false;
            }
        });

        configureCache();
    }

    private void configureCache() {
        getSettings().setAppCacheEnabled(true);
        getSettings().setDatabaseEnabled(true);
        getSettings().setDomStorageEnabled(true);
        // 8 * 1024 * 1024 = 8,388,608 bytes, an 8 MiB cap on the app cache.
        getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
        getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // getDir creates the directory if needed, and MODE_PRIVATE keeps it inside this app's
        // data.
        String appCachePath = getContext().getDir("web_appcache", Context.MODE_PRIVATE).getPath();
        getSettings().setAppCachePath(appCachePath);
        String databasePath = getContext().getDir("web_databases", Context.MODE_PRIVATE).getPath();
        getSettings().setDatabasePath(databasePath);
    }

}
