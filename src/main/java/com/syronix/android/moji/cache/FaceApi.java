/*
 * Static client for a remote catalogue of face items. It fetches tabs, sub-tabs, item lists and
 * hot items, reports downloads, and keeps fetched lists in an encrypted preference cache. The
 * static block decrypts two key/host pairs once at class load, and DeviceUtils.enabled picks which
 * pair the URLs, request bodies and cache use. Each network method calls initCrypto, turns a
 * parameter map into JSON, encrypts it with the shared cryptoHelper, POSTs it synchronously
 * through the shared OkHttpClient, and reports the parsed reply through a FaceListCallback on the
 * calling thread.
 */
package com.syronix.android.moji.cache;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.syronix.android.faceswap.support.PrefsManager;
import com.syronix.android.moji.update.cipher.Cipher2;
import com.syronix.android.moji.update.cipher.CipherFactory;
import com.syronix.android.moji.image.AppConfig;
import com.syronix.android.moji.image.DeviceUtils;
import com.syronix.android.moji.image.ImageFileUtils;
import com.syronix.android.moji.model.ImageData;
import com.syronix.android.moji.model.OSCallBackBean;
import com.google.gson.Gson;
import com.bralefen.camera.model.FaceItemBean;
import com.bralefen.camera.model.TabCategory;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class FaceApi {

    /**
     * Filled only by the static block. Each URL ends with the host picked by DeviceUtils.enabled,
     * and fetchTabs also sends that host as app_id.
     */
    public static String hostPrimary;
    public static String hostSecondary;
    /**
     * Keys that initCrypto passes to CipherFactory.newCipher: keyPrimary when DeviceUtils.enabled
     * is true, keySecondary otherwise.
     */
    public static String keyPrimary;
    public static String keySecondary;

    /**
     * Result sink for the request methods, called on the thread that made the request. onSuccess
     * gets the unparsed reply text and the decoded data list. Its count is the server total for
     * stats, item and hot queries, but always 0 for fetchTabs and fetchSecondTabs. onError gets
     * either the server's error string or a fixed message.
     */
    public interface FaceListCallback<T> {
        void onError(String reason);

        void onSuccess(String rawJson, List<T> items, int totalCount);
    }

    private static OkHttpClient httpClient;
    /**
     * Set once at class load from whether the file at AppConfig.cacheDir exists. When true, every
     * URL gets a test. prefix; the file is not checked again.
     */
    private static boolean useTestHost;
    /**
     * Created lazily by initCrypto and used both to encrypt request bodies and to encrypt and
     * decrypt cached preference values.
     */
    private static Cipher2 cryptoHelper;

    static {
        // Forms the DES key from keyPart1 followed by AppConfig.encodedData (DESKeySpec reads the
        // first 8 bytes) and uses keyPart2 as the CBC IV. It then decrypts four Base64 values in
        // this order: keyPrimary, hostPrimary, keySecondary, hostSecondary. An exception at any
        // step is only printed. That field and every later one, including useTestHost, then keep
        // their default values.
        try {
            byte[] keyPart2 = {};
            byte[] keyPart1 = {};
            byte[] padded = new byte[keyPart1.length + AppConfig.encodedData.length];
            for (int i = 0; i < keyPart1.length; i++) {
                padded[i] = keyPart1[i];
            }
            for (int i = 0; i < AppConfig.encodedData.length; i++) {
                padded[keyPart1.length + i] = AppConfig.encodedData[i];
            }
            DESKeySpec keySpec = new DESKeySpec(padded);
            SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(keySpec);
            IvParameterSpec iv = new IvParameterSpec(keyPart2);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            byte[] raw1 = Base64.decode(new byte[] {}, Base64.DEFAULT);
            keyPrimary = new String(cipher.doFinal(raw1), "UTF-8");
            byte[] raw2 = Base64.decode(new byte[] {}, Base64.DEFAULT);
            hostPrimary = new String(cipher.doFinal(raw2), "UTF-8");
            byte[] raw3 = Base64.decode(new byte[] {}, Base64.DEFAULT);
            keySecondary = new String(cipher.doFinal(raw3), "UTF-8");
            byte[] raw4 = Base64.decode(new byte[] {}, Base64.DEFAULT);
            hostSecondary = new String(cipher.doFinal(raw4), "UTF-8");
            useTestHost = new File(AppConfig.cacheDir + "").exists();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * All three timeouts are 10 seconds. followSslRedirects(false) stops OkHttp from following
     * redirects that switch between http and https.
     */
    private static OkHttpClient createHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(10000L, TimeUnit.MILLISECONDS);
        builder.readTimeout(10000L, TimeUnit.MILLISECONDS);
        builder.writeTimeout(10000L, TimeUnit.MILLISECONDS);
        builder.followSslRedirects(false);
        return builder.build();
    }

    /**
     * Lazily builds the one shared client while holding the class lock. The second null check
     * stops two threads that both saw null from each building a client.
     */
    public static OkHttpClient getHttpClient() {
        if (httpClient == null) {
            synchronized (FaceApi.class) {
                if (httpClient == null) {
                    httpClient = createHttpClient();
                }
            }
        }
        return httpClient;
    }

    /**
     * The key is chosen from DeviceUtils.enabled on the first call only; a later change to that
     * flag does not replace cryptoHelper. Every public method calls this first because each one
     * uses cryptoHelper.
     */
    private static void initCrypto() {
        if (cryptoHelper == null) {
            cryptoHelper = CipherFactory.newCipher(DeviceUtils.enabled ? keyPrimary : keySecondary);
        }
    }

    /**
     * Joins the scheme, an optional test. prefix, a path segment and then the host picked by
     * DeviceUtils.enabled. isSecond false gives the cats segment used by fetchTabs. true gives the
     * form fetchItems uses when isPrimary is false.
     */
    private static String buildTabUrl(boolean isSecond) {
        StringBuilder sb = new StringBuilder();
        sb.append("http://");
        if (useTestHost) {
            sb.append("test.");
        }
        if (DeviceUtils.enabled) {
            sb.append("");
        }
        sb.append("");
        if (isSecond) {
            sb.append("");
        } else {
            sb.append("cats");
        }
        sb.append("");
        if (DeviceUtils.enabled) {
            sb.append(hostPrimary);
        } else {
            sb.append(hostSecondary);
        }
        return sb.toString();
    }

    /**
     * Same layout as buildTabUrl. false selects cats/second for fetchSecondTabs; true selects
     * cat/secondEmotion for fetchItems when isPrimary is true.
     */
    private static String buildSecondUrl(boolean isSecond) {
        StringBuilder sb = new StringBuilder();
        sb.append("http://");
        if (useTestHost) {
            sb.append("test.");
        }
        if (DeviceUtils.enabled) {
            sb.append("");
        }
        sb.append("");
        if (isSecond) {
            sb.append("cat/secondEmotion");
        } else {
            sb.append("cats/second");
        }
        sb.append("");
        if (DeviceUtils.enabled) {
            sb.append(hostPrimary);
        } else {
            sb.append(hostSecondary);
        }
        return sb.toString();
    }

    /**
     * Same layout again. true selects cat/uploadEmotionDownload for reportItemDownload; false
     * selects cat/emotionDownloadSort for fetchHotItems.
     */
    private static String buildEmotionUrl(boolean isSecond) {
        StringBuilder sb = new StringBuilder();
        sb.append("http://");
        if (useTestHost) {
            sb.append("test.");
        }
        if (DeviceUtils.enabled) {
            sb.append("");
        }
        sb.append("");
        if (isSecond) {
            sb.append("cat/uploadEmotionDownload");
        } else {
            sb.append("cat/emotionDownloadSort");
        }
        sb.append("");
        if (DeviceUtils.enabled) {
            sb.append(hostPrimary);
        } else {
            sb.append(hostSecondary);
        }
        return sb.toString();
    }

    /**
     * Used only by queryStatsTabs. Its fixed path segment carries its own leading slash.
     */
    private static String buildStatsUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append("http://");
        if (useTestHost) {
            sb.append("test.");
        }
        if (DeviceUtils.enabled) {
            sb.append("");
        }
        sb.append("");
        sb.append("/cats/stats");
        sb.append("");
        if (DeviceUtils.enabled) {
            sb.append(hostPrimary);
        } else {
            sb.append(hostSecondary);
        }
        return sb.toString();
    }

    /**
     * Sends text as the only parameter and passes the server total on success. Like every request
     * method here it blocks on execute(), so it must not run on the Android main thread.
     */
    public static void queryStatsTabs(String text, final FaceListCallback<TabCategory> callback) {
        initCrypto();
        OkHttpClient client = getHttpClient();

        Map<String, Object> params = new HashMap<>();
        params.put("", text);
        Gson gson = ImageFileUtils.getGson();
        String json = gson.toJson(params);
        // Declared outside the try so the catch can append it. If the failure comes before the
        // body is read, the message becomes IOExceptionnull.
        String rawResponse = null;
        try {
            // The JSON bytes use the platform default charset and are encrypted before sending.
            // The reply is parsed as plain JSON, with no decryption.
            RequestBody body = RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), cryptoHelper.encrypt(json.getBytes()));
            Request request = new Request.Builder()
                    .url(buildStatsUrl())
                    .post(body)
                    .build();
            Response response = client.newCall(request).execute();
            // A non-2xx status reports the literal text null, not a null reference.
            if (!response.isSuccessful()) {
                callback.onError("null");
                return;
            }
            rawResponse = response.body().string();
            // Parse failures, such as a reply that is not valid JSON, throw inside the try and end
            // in the catch below.
            TabResponse tabResponse = ImageFileUtils.getGson().fromJson(rawResponse, TabResponse.class);
            if (tabResponse.result) {
                callback.onSuccess(rawResponse, tabResponse.data, tabResponse.total);
            } else {
                callback.onError(tabResponse.error);
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError("IOException" + rawResponse);
        }
    }

    /**
     * Requests the top-level tabs and sends the active host as app_id. Success always reports a
     * total of 0.
     */
    public static void fetchTabs(final FaceListCallback<TabCategory> callback) {
        initCrypto();
        OkHttpClient client = getHttpClient();

        Map<String, Object> params = new HashMap<>();
        String appId = DeviceUtils.enabled ? hostPrimary : hostSecondary;
        params.put("app_id", appId);
        Gson gson = ImageFileUtils.getGson();
        String json = gson.toJson(params);
        try {
            RequestBody body = RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), cryptoHelper.encrypt(json.getBytes()));
            // A Connection: close header asks for the socket to be closed after this reply instead
            // of being kept for reuse.
            Request request = new Request.Builder()
                    .url(buildTabUrl(false))
                    .addHeader("Connection", "close")
                    .post(body)
                    .build();
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                String rawResponse = response.body().string();
                Gson gson2 = ImageFileUtils.getGson();
                TabResponse tabResponse = gson2.fromJson(rawResponse, TabResponse.class);
                if (tabResponse.result) {
                    callback.onSuccess(rawResponse, tabResponse.data, 0);
                } else {
                    callback.onError(tabResponse.error);
                }
            } else {
                callback.onError("request tab fail!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError("Tab Exception");
        }
    }

    /**
     * Requests the sub-tabs of categoryId. A bad status reports null, and any exception reports
     * IOException.
     */
    public static void fetchSecondTabs(String categoryId, final FaceListCallback<TabCategory> callback) {
        initCrypto();
        OkHttpClient client = getHttpClient();

        Map<String, Object> params = new HashMap<>();
        params.put("", categoryId);
        Gson gson = ImageFileUtils.getGson();
        String json = gson.toJson(params);
        try {
            RequestBody body = RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), cryptoHelper.encrypt(json.getBytes()));
            Request request = new Request.Builder()
                    .url(buildSecondUrl(false))
                    .post(body)
                    .build();
            Response response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                callback.onError("null");
                return;
            }
            String rawResponse = response.body().string();
            Gson gson2 = ImageFileUtils.getGson();
            TabResponse tabResponse = gson2.fromJson(rawResponse, TabResponse.class);
            if (tabResponse.result) {
                callback.onSuccess(rawResponse, tabResponse.data, 0);
            } else {
                callback.onError(tabResponse.error);
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError("IOException");
        }
    }

    /**
     * Uses a default page size of 100.
     */
    public static void fetchItems(String tabId, boolean isPrimary, FaceListCallback<FaceItemBean> callback) {
        fetchItems(tabId, isPrimary, callback, 100);
    }

    /**
     * Always asks for page 1 with pageSize items. isPrimary picks the endpoint: cat/secondEmotion
     * when true, the item form of the tab URL when false. FaceUpdateChecker calls this with
     * isPrimary false.
     */
    public static void fetchItems(String tabId, boolean isPrimary, FaceListCallback<FaceItemBean> callback, int pageSize) {
        initCrypto();
        OkHttpClient client = getHttpClient();

        Map<String, Object> params = new HashMap<>();
        if (isPrimary) {
            params.put("", tabId);
        } else {
            params.put("", tabId);
        }
        params.put("page", 1);
        params.put("num", pageSize);
        Gson gson = ImageFileUtils.getGson();
        String json = gson.toJson(params);
        try {
            RequestBody body = RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), cryptoHelper.encrypt(json.getBytes()));
            Request request = new Request.Builder()
                    .url(isPrimary ? buildSecondUrl(true) : buildTabUrl(true))
                    .addHeader("Connection", "close")
                    .post(body)
                    .build();
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                String rawResponse = response.body().string();
                Gson gson2 = ImageFileUtils.getGson();
                ItemResponse itemResponse = gson2.fromJson(rawResponse, ItemResponse.class);
                if (itemResponse.result) {
                    callback.onSuccess(rawResponse, itemResponse.data, itemResponse.total);
                } else {
                    callback.onError(itemResponse.error);
                }
            } else {
                callback.onError("request item fail!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError("Item Exception");
        }
    }

    /**
     * Download report with no callback. A non-2xx status is only logged with the id, and
     * exceptions are only printed. The calling thread is still blocked until the reply arrives.
     */
    public static void reportItemDownload(String id) {
        initCrypto();
        OkHttpClient client = getHttpClient();

        Map<String, Object> params = new HashMap<>();
        params.put("", id);
        Gson gson = ImageFileUtils.getGson();
        String json = gson.toJson(params);
        try {
            RequestBody body = RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), cryptoHelper.encrypt(json.getBytes()));
            Request request = new Request.Builder()
                    .url(buildEmotionUrl(true))
                    .post(body)
                    .build();
            Response response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                Log.e("AW_Request", "UploadItemDownload fail : " + id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses a default count of 100.
     */
    public static void fetchHotItems(String categoryId, FaceListCallback<FaceItemBean> callback) {
        fetchHotItems(categoryId, callback, 100);
    }

    /**
     * Unlike fetchItems, sends no page number, only the category and the count.
     */
    public static void fetchHotItems(String categoryId, FaceListCallback<FaceItemBean> callback, int pageSize) {
        initCrypto();
        OkHttpClient client = getHttpClient();

        Map<String, Object> params = new HashMap<>();
        params.put("", categoryId);
        params.put("num", pageSize);
        Gson gson = ImageFileUtils.getGson();
        String json = gson.toJson(params);
        try {
            RequestBody body = RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), cryptoHelper.encrypt(json.getBytes()));
            Request request = new Request.Builder()
                    .url(buildEmotionUrl(false))
                    .post(body)
                    .build();
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                String rawResponse = response.body().string();
                Gson gson2 = ImageFileUtils.getGson();
                ItemResponse itemResponse = gson2.fromJson(rawResponse, ItemResponse.class);
                if (itemResponse.result) {
                    callback.onSuccess(rawResponse, itemResponse.data, itemResponse.total);
                } else {
                    callback.onError(itemResponse.error);
                }
            } else {
                callback.onError("request hot fail!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError("IOException");
        }
    }

    /**
     * Encrypts json with cryptoHelper and stores it in the CACHE preferences under
     * faceu_catogery_list followed by path, or under the bare prefix when path is null. For path
     * en12_tab the key is faceu_catogery_list followed by en12_tab. Exceptions are printed and not
     * passed on.
     */
    private static synchronized void cacheCategoryList(Context context, String json, String path) {
        try {
            if (path != null) {
                PrefsManager.getInstance(context).putString("faceu_catogery_list" + path, cryptoHelper.encrypt(json),
                        PrefsManager.PrefsType.CACHE);
            } else {
                PrefsManager.getInstance(context).putString("faceu_catogery_list", cryptoHelper.encrypt(json),
                        PrefsManager.PrefsType.CACHE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the same key that cacheCategoryList writes. It returns an empty string when nothing is
     * stored or when decryption throws, and the decrypted JSON otherwise. Being static
     * synchronized, it locks FaceApi.class, the monitor the public cache methods already hold;
     * Java monitors are reentrant, so the nested lock does not block.
     */
    private static synchronized String loadCategoryCache(Context context, String path) {
        String cached;
        if (path == null) {
            cached = PrefsManager.getInstance(context).getString("faceu_catogery_list", PrefsManager.PrefsType.CACHE);
        } else {
            cached = PrefsManager.getInstance(context).getString("faceu_catogery_list" + path, PrefsManager.PrefsType.CACHE);
        }
        if (TextUtils.isEmpty(cached)) {
            return "";
        }
        try {
            return cryptoHelper.decrypt(cached);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns the data list of an envelope written by saveCachedImages, or null for empty input or
     * a null parse. There is no try here, so malformed JSON throws on up to the caller of
     * loadCachedImages.
     */
    private static List<ImageData<FaceItemBean>> parseImageData(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        ImageResponse imageResponse = ImageFileUtils.getGson().fromJson(json, ImageResponse.class);
        if (imageResponse != null) {
            return imageResponse.data;
        }
        return null;
    }

    /**
     * Returns null for empty input and also for unparsable JSON, because the parse exception is
     * swallowed here.
     */
    private static List<TabCategory> parseTabs(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        TabResponse tabResponse = null;
        try {
            tabResponse = ImageFileUtils.getGson().fromJson(json, TabResponse.class);
        } catch (Exception e) {
        }
        if (tabResponse != null) {
            return tabResponse.data;
        }
        return null;
    }

    /**
     * Reads the list written by saveCachedItemCount under subKey + key + _itemCount, and returns
     * null when nothing usable is cached. A null subKey becomes the text null in the key, as plain
     * string concatenation does.
     */
    public static List<TabCategory> loadCachedItemCount(Context context, String key, String subKey) {
        initCrypto();
        synchronized (FaceApi.class) {
            String cache = loadCategoryCache(context, subKey + key + "_itemCount");
            if (!TextUtils.isEmpty(cache)) {
                return parseTabs(cache);
            }
            return null;
        }
    }

    /**
     * Same as loadCachedItemCount, but reads the _tab entry written by saveCachedTabs.
     */
    public static List<TabCategory> loadCachedTabs(Context context, String key, String subKey) {
        initCrypto();
        synchronized (FaceApi.class) {
            String cache = loadCategoryCache(context, subKey + key + "_tab");
            if (!TextUtils.isEmpty(cache)) {
                return parseTabs(cache);
            }
            return null;
        }
    }

    /**
     * isPrimary must match the value given to saveCachedImages. true reads the _second entry;
     * false reads subKey + key with no suffix.
     */
    public static List<ImageData<FaceItemBean>> loadCachedImages(Context context, String key, boolean isPrimary, String subKey) {
        initCrypto();
        synchronized (FaceApi.class) {
            String cache = loadCategoryCache(context, subKey + key + (isPrimary ? "_second" : ""));
            if (!TextUtils.isEmpty(cache)) {
                return parseImageData(cache);
            }
            return null;
        }
    }

    /**
     * Wraps items in an envelope with result true, so the stored JSON has the same shape as a
     * server reply and parseTabs can read its data back.
     */
    public static void saveCachedItemCount(Context context, String key, List<TabCategory> items, String subKey) {
        initCrypto();
        synchronized (FaceApi.class) {
            OSCallBackBean<TabCategory> callback = new OSCallBackBean<>();
            callback.result = true;
            callback.data = items;
            Gson gson = ImageFileUtils.getGson();
            cacheCategoryList(context, gson.toJson(callback), subKey + key + "_itemCount");
        }
    }

    /**
     * Stores the tab list under the _tab suffix that loadCachedTabs reads.
     */
    public static void saveCachedTabs(Context context, String key, List<TabCategory> items, String subKey) {
        initCrypto();
        synchronized (FaceApi.class) {
            OSCallBackBean<TabCategory> callback = new OSCallBackBean<>();
            callback.result = true;
            callback.data = items;
            Gson gson = ImageFileUtils.getGson();
            cacheCategoryList(context, gson.toJson(callback), subKey + key + "_tab");
        }
    }

    /**
     * Generic in T for writing, but loadCachedImages reads the entry back as ImageData of
     * FaceItemBean. T must be that type for the round trip to return usable items.
     */
    public static <T> void saveCachedImages(Context context, String key, boolean isPrimary, List<T> items, String subKey) {
        initCrypto();
        synchronized (FaceApi.class) {
            OSCallBackBean<T> callback = new OSCallBackBean<>();
            callback.result = true;
            callback.data = items;
            Gson gson = ImageFileUtils.getGson();
            cacheCategoryList(context, gson.toJson(callback), subKey + key + (isPrimary ? "_second" : ""));
        }
    }

    /**
     * These concrete subclasses fix the element type of data so Gson can build list elements of
     * that type. ImageResponse is read by parseImageData; TabResponse and ItemResponse are read by
     * the request methods and parseTabs.
     */
    private class ImageResponse extends OSCallBackBean<ImageData<FaceItemBean>> {
    }

    private class TabResponse extends OSCallBackBean<TabCategory> {
    }

    private class ItemResponse extends OSCallBackBean<FaceItemBean> {
    }
}
