/*
 * A URLSpan whose click opens WebViewActivity, passing the link and an optional title as "url" and
 * "title" extras. If starting that activity throws, it falls back to URLSpan's own click handling.
 */
package com.syronix.android.moji.view;

import android.content.Context;
import android.content.Intent;
import android.text.style.URLSpan;
import android.view.View;

import com.syronix.android.moji.activity.WebViewActivity;

/**
 * 自定义跳转页面所需要的值
 * Url span that opens the link with a title in WebViewActivity
 */
public class URLSpanInner extends URLSpan {
    private String title;

    public URLSpanInner(String url) {
        super(url);
    }

    /**
     * Returns this, so the title can be chained onto the constructor. The title stays null if this
     * is never called.
     */
    public URLSpanInner setTitle(String title) {
        this.title = title;
        return this;
    }

    @Override
    public void onClick(View widget) {
        Context context = widget.getContext();
        try {
            Intent intent = new Intent(context, WebViewActivity.class);
            // NEW_TASK is needed because the widget's context is not necessarily an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("title", title);
            intent.putExtra("url", getURL());
            context.startActivity(intent);
        } catch (Exception ignored) {
            //url标签注册异常处理
            super.onClick(widget);
        }
    }
}
