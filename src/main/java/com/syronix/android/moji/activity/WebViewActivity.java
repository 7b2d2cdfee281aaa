package com.syronix.android.moji.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebViewClient;

import com.syronix.android.moji.view.CustomWebView;

/**
 * Shows the page of an in-app link (extras "url" and "title"); links inside it open here too.
 */
public class WebViewActivity extends Activity {
    private CustomWebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));
        webView = new CustomWebView(this);
        // A plain WebViewClient keeps links loading in this view instead of handing them to a
        // browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
