/*
 * Robolectric tests of link handling and of intent extras. An app-scheme link loaded in the web
 * view client is rewritten and started as a VIEW intent to an activity registered for that scheme.
 * A malformed link returns false and shows a toast. IntentParser reads extras from a parcelled
 * intent, gives null for an extra that cannot be deserialized, and gives the caller's default when
 * the intent is null.
 */
package com.qihoo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.webkit.WebView;

import com.qihoo.widget.QihooWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

@RunWith(RobolectricTestRunner.class)
public class UriIntentTest {

    /** Unreadable once parcelled, like an extra from a sender whose class differs. */
    static class Broken implements Serializable {
        /**
         * Throwing here makes deserialization fail when the extra is read back from the parcel.
         */
        private void readObject(ObjectInputStream in) throws IOException {
            throw new IOException("broken");
        }
    }

    @Test
    public void appLinkBecomesViewIntentAndBadLinkFails() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ComponentName target = new ComponentName(activity, "com.example.Target");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("moji");
        // The target activity is registered with a VIEW, DEFAULT and "moji" filter, and
        // checkActivities(true) makes a start fail unless some activity resolves the intent, so
        // the started intent must match this filter.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(target);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(target, filter);
        shadowOf(activity.getApplication()).checkActivities(true);

        // The scheme and the host replacement are static state in StartActivityUriUtils, so they
        // are set before the link is loaded.
        StartActivityUriUtils.mAppScheme = "moji";
        StartActivityUriUtils.addReplaceHost("old.example", "camera.example");
        WebView web = new WebView(activity);
        assertTrue(new QihooWebView.QihooWebViewClient().shouldOverrideUrlLoading(web, "moji://old.example/shot?mode=1"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // Traced: host old.example is replaced by camera.example, and startfrom=inside is appended
        // with "&" after the existing mode=1 query.
        assertEquals("moji://camera.example/shot?mode=1&startfrom=inside", started.getDataString());

        // The link has no ":" after the scheme, so startActivityFormUri returns false and a toast
        // is shown.
        assertFalse(StartActivityUriUtils.startActivityFormUri(activity, "moji//camera.example/shot"));
        assertEquals("页面失效", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreadableExtraGivesNull() {
        Intent sent = new Intent().putExtra("item", new Broken()).putExtra("count", 3);
        Parcel parcel = Parcel.obtain();
        // Writing to a Parcel and reading it back serializes the extras, so reading "item" runs
        // Broken.readObject.
        sent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);

        assertNull(IntentParser.getSerializableExtra("item", received));
        // The test expects the int extra to read as 3 even after the "item" read failed.
        assertEquals(3, IntentParser.getIntExtra("count", 0, received));
        // With a null intent the default, 7, comes back.
        assertEquals(7, IntentParser.getIntExtra("count", 7, null));
    }
}
