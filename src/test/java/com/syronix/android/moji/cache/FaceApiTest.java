/*
 * Checks that the FaceApi server calls and its prefs-backed caches give nothing back without the
 * server key. Each test builds its own callbacks: the server calls must each reach onError in the
 * shared errors list, the cache reads must return null, and TabImageCache.loadTabs must first hand
 * over an empty list not from the network and then call onFailed.
 */
package com.syronix.android.moji.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bralefen.camera.model.TabCategory;
import com.syronix.android.faceswap.support.PrefsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The server keys stay hidden: every FaceApi call must end in its own error path. */
@RunWith(RobolectricTestRunner.class)
public class FaceApiTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Collects one reason for each onError. JUnit builds a new instance for each test method, so
     * the list starts empty in every test.
     */
    private final List<String> errors = new ArrayList<>();

    /**
     * Builds a callback for any item type that records each error and fails the test on any
     * success.
     */
    private <T> FaceApi.FaceListCallback<T> callback() {
        return new FaceApi.FaceListCallback<T>() {
            @Override
            public void onError(String reason) {
                errors.add(reason);
            }

            @Override
            public void onSuccess(String rawJson, List<T> items, int totalCount) {
                throw new AssertionError("no server without the key");
            }
        };
    }

    @Test
    public void serverCallsEndInOnError() {
        FaceApi.queryStatsTabs("1", this.<TabCategory>callback());
        FaceApi.fetchTabs(this.<TabCategory>callback());
        FaceApi.fetchSecondTabs("1", this.<TabCategory>callback());
        FaceApi.fetchItems("1", true, this.callback());
        FaceApi.fetchHotItems("1", this.callback());
        // reportItemDownload takes no callback, so the six calls here record five errors.
        FaceApi.reportItemDownload("1");
        assertEquals(5, errors.size());
    }

    @Test
    public void cacheStaysEmpty() {
        TabCategory tab = new TabCategory();
        tab.setSid("-1");
        // The tab list is saved and then read back with the same arguments, and the read must
        // still give null.
        FaceApi.saveCachedTabs(context, "", Collections.singletonList(tab), "faceu_tab");
        assertNull(FaceApi.loadCachedTabs(context, "", "faceu_tab"));
        // an entry left by an install that had the key can't be read either
        PrefsManager.getInstance(context).putString("faceu_catogery_list-1realtime_tab_second", "c2VjcmV0",
                PrefsManager.PrefsType.CACHE);
        // Even with a string stored in the CACHE prefs, loadCachedImages returns null.
        assertNull(FaceApi.loadCachedImages(context, "-1", true, "realtime_tab"));
        // Item counts come back as null as well, not as a number.
        assertNull(FaceApi.loadCachedItemCount(context, "1", "sticker"));
    }

    @Test
    public void tabListGivesEmptyCacheThenFails() throws InterruptedException {
        final List<Object> loaded = new ArrayList<>();
        final CountDownLatch failed = new CountDownLatch(1);
        // The callbacks may run on another thread, so onFailed counts down a latch that the test
        // waits on.
        TabImageCache.getInstance().loadTabs(context, new TabImageCache.ListCallback<TabCategory>() {
            @Override
            public void onLoaded(List<TabCategory> list, boolean fromNetwork) {
                loaded.add(list.isEmpty() && !fromNetwork);
            }

            @Override
            public void onFailed() {
                failed.countDown();
            }
        });
        // By the time loadTabs has returned, onLoaded has run exactly once, with an empty list
        // that did not come from the network.
        assertEquals(Collections.<Object>singletonList(true), loaded);
        // await returns false if onFailed has not run within 5 seconds, and the test then fails.
        assertTrue(failed.await(5, TimeUnit.SECONDS));
    }
}
