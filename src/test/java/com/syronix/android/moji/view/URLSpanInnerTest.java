/*
 * Clicks a titled URLSpanInner and takes the intent it starts from the host. It then launches
 * WebViewActivity with that intent and checks the page title and the URL its WebView loaded.
 */
package com.syronix.android.moji.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.syronix.android.moji.activity.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A tap on an in-app link opens the web page on its URL, with its title. */
@RunWith(RobolectricTestRunner.class)
public class URLSpanInnerTest {

    @Test
    public void linkOpensWebPageWithTitle() {
        Activity host = Robolectric.setupActivity(Activity.class);
        new URLSpanInner("https://example.com/terms").setTitle("Terms").onClick(new TextView(host));
        // Gives null if the click started nothing, and the launch on the next line then gets no
        // extras.
        Intent intent = shadowOf(host).getNextStartedActivity();
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("Terms", page.getTitle().toString());
        // Expects the WebView to be the first child of the content frame.
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://example.com/terms", shadowOf(web).getLastLoadedUrl());
    }
}
