/*
 * Downloads an update APK into the app's external "apk" directory through one shared instance, and
 * reports to a single DownloadListener. startUpdate records the item, clears old files when the
 * version stored in cache preferences changes, then either fetches the content length on a pool
 * thread or starts a ranged OkHttp download. Worker threads never call the listener directly: they
 * post numbered messages to the handler, which changes state and forwards the events. The fields
 * state, totalBytes, downloadedBytes, progress and downloadCall are written both by those worker
 * threads and by the handler. A file whose MD5 matches is renamed to installVersion.apk, and
 * completion installs it when the app is in the foreground.
 */
package com.syronix.android.moji.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.syronix.android.faceswap.support.PrefsManager;
import com.syronix.android.moji.AppImpl;
import com.syronix.android.moji.R;
import com.syronix.android.moji.cache.AppUpdateUtils;
import com.syronix.android.moji.cache.FaceApi;
import com.syronix.android.moji.image.NetworkUtils;
import com.syronix.android.moji.image.ThreadPoolHelper;
import com.bralefen.camera.model.FaceItemBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ApkUpdater {
    public static final String TAG = "e";

    /**
     * PAUSE_BY_NO_NETWORK is the only state the connectivity receiver resumes from; PAUSE set
     * through pause() stays paused until resumeDownload is called.
     */
    public enum DownloadState {
        NORMAL, PAUSE, PAUSE_BY_NO_NETWORK, DOWNLOADING, COMPLETED
    }

    /**
     * Resolved once when the class loads, so the AppImpl instance must exist by then; the partial
     * download and installVersion.apk both live in this directory.
     */
    public static final String APK_DIR = AppImpl.getInstance().getExternalFilesDir("apk").getPath();
    public static final String APK_PATH = APK_DIR + "/updateVersion.apk";

    public interface DownloadListener {
        void onNoNetwork();
        void onFailed();
        void onComplete();
        void onProgress(int progress);
        void onTotalSize(long size);
    }

    private DownloadState state = DownloadState.NORMAL;

    private Context context;
    private String downloadUrl;
    private String apkMd5;
    private FaceItemBean currentItem;
    private DownloadListener listener;
    /**
     * -1 means unknown; startUpdate treats any value of 0 or less as a reason to fetch the size
     * first.
     */
    private long totalBytes = -1;
    /**
     * Count of bytes already written to APK_PATH; it is the start of the Range header and is
     * cleared on reset or on a version change.
     */
    private long downloadedBytes = 0;
    /**
     * Fraction from 0 to 1, not a percentage; for example 512 of 2048 bytes gives 0.25, which the
     * handler reports as 25.
     */
    private float progress;
    /**
     * Keeps fetchFileSize from starting a second size request while one is running; it is cleared
     * on the failure, success and IOException paths.
     */
    private boolean isFetchingSize = false;
    /**
     * The in-flight download; a non-null value is what lets message 507 switch the state to
     * PAUSE_BY_NO_NETWORK.
     */
    private Call downloadCall;

    private static ApkUpdater instance;

    /**
     * Only the context passed on the first call is used; later calls ignore their argument.
     */
    public static ApkUpdater getInstance(Context context) {
        if (instance == null) {
            synchronized (ApkUpdater.class) {
                if (instance == null) {
                    instance = new ApkUpdater(context);
                }
            }
        }
        return instance;
    }

    private ApkUpdater(Context context) {
        // The application context is kept, so the instance holds no activity, and the receiver is
        // registered once when the instance is built.
        this.context = context.getApplicationContext();

        receiver = new NetworkChangeReceiver();
        this.context.registerReceiver(receiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void startUpdate(FaceItemBean item) {
        // Returns silently when offline, or when the tracked item has the same ct.
        if (!NetworkUtils.isNetworkAvailable(context) || isSameVersion(item)) return;

        // The old call is cancelled and the counters cleared before the new item's fields are set,
        // because reset also clears currentItem.
        cancelCall();
        reset();

        currentItem = item;
        downloadUrl = item.url;
        // Whatever item.music holds is compared, ignoring case, with the downloaded file's MD5 in
        // downloadApk.
        apkMd5 = item.music;

        checkCachedVersion(item);

        state = DownloadState.DOWNLOADING;

        // the size is fetched first; the download starts once it is known
        if (totalBytes <= 0) {
            fetchFileSize(downloadUrl);
        } else {
            downloadApk(downloadUrl, APK_PATH);
        }
    }
    /**
     * Returns the total size in bytes, or -1 while it is unknown.
     */
    public long onNoNetwork() {
        return totalBytes;
    }

    public float onComplete(){
        return progress;
    }

    private boolean isSameVersion(FaceItemBean item) {
        // After reset, currentItem is null, so any item counts as new.
        return currentItem != null && currentItem.ct.equals(item.ct);
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public DownloadState onFailed() {
        return state;
    }

    public void resumeDownload() {
        // When offline it does nothing and leaves the state as it was, so the receiver can still
        // resume a download paused by 507 later.
        if (!NetworkUtils.isNetworkAvailable(context)) return;

        state = DownloadState.DOWNLOADING;
        downloadApk(downloadUrl, APK_PATH);
    }

    public void pause() {
        setState(DownloadState.PAUSE);
    }

    /**
     * Every state change made here also cancels the in-flight call, which is what actually stops
     * the transfer for a pause.
     */
    private void setState(DownloadState state) {
        this.state = state;
        cancelCall();
    }

    private void cancelCall() {
        if (downloadCall != null) {
            downloadCall.cancel();
            downloadCall = null;
        }
    }

    /**
     * Leaves downloadUrl, apkMd5, the listener and any file on disk untouched.
     */
    public void reset() {
        state = DownloadState.NORMAL;
        totalBytes = -1;
        downloadedBytes = 0;
        progress = 0;
        currentItem = null;
    }

    /**
     * Ends with reset, so COMPLETED is visible only during the listener callback; after that the
     * state is NORMAL again.
     */
    private void onDownloadComplete() {
        Log.d(TAG, "update download completed !");
        state = DownloadState.COMPLETED;
        if (!AppUpdateUtils.isAppInBackground(context)) {
            AppUpdateUtils.installDownloadedApk(context);
        }
        if (listener != null) {
            listener.onComplete();
        }
        reset();
    }

    // a new version invalidates any partially downloaded file
    private void checkCachedVersion(FaceItemBean item) {
        // With no bytes recorded there is nothing to resume from, so any leftover files are
        // dropped.
        if (downloadedBytes == 0) {
            deleteOldApks();
        }
        if (item != null) {
            String version = PrefsManager.getInstance(context).
                    getStringOrDefault("key_update_version", "", PrefsManager.PrefsType.CACHE);
            // The stored value is compared with item.ct, ignoring case; on a mismatch the new
            // version is saved and both progress and files are discarded.
            if (!version.equalsIgnoreCase(item.ct)) {
                PrefsManager.getInstance(context).
                        putString("key_update_version", item.ct, PrefsManager.PrefsType.CACHE);
                downloadedBytes = 0;
                deleteOldApks();
            }
        }
    }

    private void deleteOldApks() {
        File apk = new File(APK_PATH);
        if (apk.exists()) {
            apk.delete();
        }
        apk = new File(APK_DIR, "installVersion.apk");
        if (apk.exists()) {
            apk.delete();
        }
    }

    /**
     * Sends a GET request and reads only Content-Length before closing the response. A failure or
     * an IOException posts 506, while success posts 503 with the size, which can be -1 when the
     * server omits it. If the state is still DOWNLOADING, it then starts the download from this
     * worker thread.
     */
    public void fetchFileSize(final String url) {
        if (isFetchingSize) return;

        ThreadPoolHelper.getExecutor().execute(
                new Runnable() {
                    @Override
                    public void run() {
                        // Returns without posting any message, so the listener hears nothing in
                        // this case.
                        if (!NetworkUtils.isNetworkAvailable(context)) return;

                        isFetchingSize = true;

                        OkHttpClient client = FaceApi.getHttpClient();
                        final Request request = new Request.Builder().url(url).build();

                        try {
                            Response response = client.newCall(request).execute();
                            if (response == null || !response.isSuccessful()) {
                                isFetchingSize = false;
                                if (response != null) {
                                    response.close();
                                }
                                handler.obtainMessage(506).sendToTarget();
                                return;
                            }
                            long size = response.body().contentLength();
                            response.close();
                            if (size > 0) {
                                totalBytes = size;
                                // For example, with a size of 4,000,000 and 1,000,000 bytes
                                // already downloaded, progress becomes 0.25.
                                progress = downloadedBytes * 1.0f / size;
                            }
                            isFetchingSize = false;
                            // The handler only passes this size to the listener while the state is
                            // NORMAL.
                            handler.obtainMessage(503, size).sendToTarget();
                            // A pause during the size request keeps the download from starting.
                            if (state == DownloadState.DOWNLOADING) {
                                downloadApk(downloadUrl, APK_PATH);
                            }
                        } catch (IOException e) {
                            isFetchingSize = false;
                            e.printStackTrace();
                            handler.obtainMessage(506).sendToTarget();
                        }
                    }
                }
        );
    }

    public void downloadApk(final String urlPath, final String path) {
        final OkHttpClient client = FaceApi.getHttpClient();
        // path must contain a '/'; everything before the last one is the directory, which is
        // created if needed.
        final File savePath = new File(path.substring(0, path.lastIndexOf("/")));
        if (!savePath.exists()) {
            savePath.mkdirs();
        }
        final File apkFile = new File(path);
        final File installVersionFile = new File( savePath + File.separator + "installVersion.apk" );
        if (!apkFile.exists()) {
            try {
                apkFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // continue from the bytes already written to the file
        final Request request;
        // For example, after 1000 of 5000 bytes the header is "bytes=1000-5000".
        request = new Request.Builder()
                .url(urlPath)
                .addHeader("Connection", "close")
                .addHeader("RANGE", "bytes=" + downloadedBytes + "-" + totalBytes).build();

        downloadCall = client.newCall(request);
        downloadCall.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                try {
                    if (!response.isSuccessful()) {
                        response.close();
                        handler.obtainMessage(506).sendToTarget();
                        return;
                    }
                    // A 206 reply means the range was honoured, so the file is appended to and
                    // counting continues from downloadedBytes. Any other success overwrites the
                    // file and counts from 0.
                    boolean partial = response.code() == 206;
                    long downloaded = partial ? downloadedBytes : 0;
                    is = response.body().byteStream();
                    fos = new FileOutputStream(apkFile, partial);
                    while ((len = is.read(buf)) != -1) {
                        downloaded += len;
                        fos.write(buf, 0, len);
                        downloadedBytes = downloaded;
                        // For example, 2,500,000 of 5,000,000 bytes gives 0.5.
                        progress = downloadedBytes * 1.0f / totalBytes;
                        // One progress message is posted for each read of up to 2048 bytes.
                        handler.obtainMessage(504).sendToTarget();
                    }
                    fos.flush();

                    // The whole file is hashed; a match renames it and posts 505, while a mismatch
                    // deletes it and posts 506, which resets the counters.
                    String md5 = AppUpdateUtils.fileMd5(path);
                    if(md5.equalsIgnoreCase( apkMd5 )){
                        apkFile.renameTo(installVersionFile);
                        handler.obtainMessage(505).sendToTarget();
                    } else {
                        Log.i(TAG, "update download fail !! md5 = " +md5+",,,mApkMd5 = "+ apkMd5);
                        if (apkFile.exists()) {
                            apkFile.delete();
                        }
                        handler.obtainMessage(506).sendToTarget();
                    }

                } catch (IOException e) {
                    // This covers read errors partway through, including a cancelled call;
                    // downloadedBytes keeps the bytes already written, so a later resume asks for
                    // the rest.
                    Log.e(TAG, "IOException E = " + e.toString());
                    handler.obtainMessage(507).sendToTarget();
                } finally {
                    try {
                        if (is != null)
                            is.close();
                        if (fos != null)
                            fos.close();
                    } catch (IOException e) {
                        Log.e(TAG, e.toString());
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(TAG, " onFailure e =" + e);
                handler.obtainMessage(507).sendToTarget();
            }
        });
    }

    // 503 total size, 504 progress, 505 completed, 506 failed (md5 mismatch or bad response), 507 network error
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 503:
                    if (state == DownloadState.NORMAL) {
                        long size = (long) msg.obj;
                        if (size > 0) {
                            totalBytes = size;
                            if (listener != null) {
                                listener.onTotalSize(totalBytes);
                            }
                        }
                    }
                    break;
                case 504:
                    if (state == DownloadState.DOWNLOADING && listener != null) {
                        // The fraction is rounded to a percentage; for example 0.256 becomes 26.
                        listener.onProgress(Math.round(progress *  100));
                    }
                    break;
                case 507:
                    // A call cancelled through cancelCall has already cleared downloadCall, so the
                    // state changes only when the failure was not caused by our own cancel; the
                    // listener is told in both cases.
                    if (downloadCall != null) {
                        setState(DownloadState.PAUSE_BY_NO_NETWORK);
                        Toast.makeText(context, context.getString(R.string.network_error),
                                        Toast.LENGTH_SHORT).show();
                    }
                    if (listener != null) {
                        listener.onNoNetwork();
                    }
                    break;
                case 505:
                    onDownloadComplete();
                    break;
                case 506:
                    // Reset happens before the listener runs, so it sees state NORMAL and the
                    // counters cleared.
                    reset();
                    if (listener != null) {
                        listener.onFailed();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Any connectivity broadcast with an available mobile or Wi-Fi network resumes only downloads
     * that message 507 paused.
     */
    private class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ApkUpdater.this.context == null) return;

            NetworkInfo activeInfo = ((ConnectivityManager) ApkUpdater.this.context.getSystemService(
                    Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (activeInfo != null && activeInfo.isAvailable()) {
                if (activeInfo.getType() == ConnectivityManager.TYPE_MOBILE ||
                        activeInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    if (state == DownloadState.PAUSE_BY_NO_NETWORK) {
                        resumeDownload();
                    }
                }
            }
        }
    }

    private NetworkChangeReceiver receiver;
}
