/*
 * Checks whether the running app version has an update entry. It fetches the items in
 * AppConfig.updateCategory on a background executor and matches each item's music field against
 * the version name. A match is kept in pendingItem, so later calls answer from it at once without
 * a request. No match, or an error, leaves it null so the next call asks again. The listener runs
 * on the executor thread.
 */
package com.syronix.android.moji.cache;

import android.content.Context;
import android.util.Log;

import com.syronix.android.moji.AppImpl;
import com.syronix.android.moji.image.AppConfig;
import com.syronix.android.moji.image.AppVersionUtils;
import com.syronix.android.moji.image.ThreadPoolHelper;
import com.bralefen.camera.model.FaceItemBean;

import java.util.List;

public class FaceUpdateChecker {

    private static final String TAG = "";
    /**
     * Static, so the 5-second throttle is shared by all instances.
     */
    private static long lastCheckTime = 0L;

    public interface UpdateListener {
        void onResult(boolean manual, boolean hasUpdate, FaceItemBean item);
    }

    private UpdateListener listener;
    private FaceItemBean pendingItem;
    private boolean pendingIsNewer;

    /**
     * The context is not used.
     */
    public FaceUpdateChecker(Context context) {
    }

    public void setListener(UpdateListener l) {
        listener = l;
    }

    /**
     * A cached result is reported at once, even inside the throttle window. Otherwise a call less
     * than 5000 ms after the last accepted one is dropped without calling the listener. For
     * example, with checks at 0 ms and 3000 ms the second is ignored, while one at 6000 ms runs.
     */
    public void checkUpdate(final boolean manual) {
        if (pendingItem != null) {
            if (listener != null) {
                listener.onResult(manual, pendingIsNewer, pendingItem);
            }
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastCheckTime < 5000L) {
            return;
        }
        lastCheckTime = now;
        ThreadPoolHelper.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                requestUpdate(manual);
            }
        });
    }

    private void requestUpdate(final boolean manual) {
        FaceApi.fetchItems(AppConfig.updateCategory, false, new FaceApi.FaceListCallback<FaceItemBean>() {
            @Override
            public void onSuccess(String rawResponse, List<FaceItemBean> items, int total) {
                Log.e(TAG, "checkUpdate success " + rawResponse);
                if (listener == null) {
                    return;
                }
                // The version match ignores case, and the first matching item wins.
                if (items != null && items.size() > 0) {
                    String currentVer = AppVersionUtils.getVersionName(AppImpl.getInstance());
                    FaceItemBean found = null;
                    if (currentVer != null) {
                        for (FaceItemBean item : items) {
                            if (currentVer.equalsIgnoreCase(item.music)) {
                                found = item;
                                break;
                            }
                        }
                    }
                    if (found != null) {
                        pendingItem = found;
                        // The boolean from AppUpdateUtils.parseUpdateInfo is reported as hasUpdate
                        // and kept alongside pendingItem for later calls.
                        boolean isNewer = AppUpdateUtils.parseUpdateInfo(found.title, found);
                        pendingIsNewer = isNewer;
                        listener.onResult(manual, isNewer, found);
                    } else {
                        listener.onResult(manual, false, null);
                    }
                } else {
                    listener.onResult(manual, false, null);
                }
            }

            @Override
            public void onError(String reason) {
                Log.e(TAG, "checkUpdate error " + reason);
                if (listener != null) {
                    listener.onResult(manual, false, null);
                }
            }
        });
    }
}
