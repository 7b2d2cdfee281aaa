/*
 * Sends a request that stores server cookies in shared preferences and replays them. Each response
 * body must start with a 32-character MD5 hex digest of the rest of the body. The constructor
 * attaches the stored cookies as a Cookie header. parseResponse splits the body, verifies the
 * digest with encode, saves the Set-Cookie values, then inspects the JSON error field. When that
 * field is 1010, the stored cookies are cleared, the header is rebuilt and retry() is called
 * instead of delivering a result. Callbacks are dispatched through post.
 */
package com.bralefen.net.request;

import android.content.SharedPreferences;

import b.ac;

import com.bralefen.app.AppConfig;
import com.bralefen.net.BaseRequest;
import com.bralefen.net.RequestException;
import com.bralefen.storage.PreferenceUtils;
import com.bralefen.utils.LogUtils;

import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class CookieRequest extends BaseRequest {
    JsonCallback callback;


    /**
     * Set to this in parseResponse and read by the posted Runnables.
     */
    private CookieRequest instance;

    public CookieRequest(int method, String url, JsonCallback callback) {
        super(method, url, callback);
        this.callback = callback;
        attachCookies();
    }


    private boolean checkResponse(ac response, String errText) {
        // Cookies from this response are written first, so on error 1010 clearCookies wipes them
        // too, and the retry carries no Cookie header.
        saveCookies(response);
        return handleJsonBody(errText);

    }

    private void saveCookies(ac response) {
        try {
            List<String> cookieHeaders = response.a("Set-Cookie");
            LogUtils.debug("BaseCameraRequest", "cookieHeaders:" + cookieHeaders);
            SharedPreferences preferences = PreferenceUtils.getPreferences("camera_h_c", AppConfig.getContext());
            // A response without Set-Cookie headers leaves the stored set untouched. A response
            // with any of them replaces the whole stored set.
            if (!cookieHeaders.isEmpty()) {
                Set<String> cookie = new HashSet<>();
                for (String cookieValue : cookieHeaders) {
                    // Only the part before the first ';' is kept, so attributes are dropped; for
                    // example, "a=1; Path=/" stores "a=1".
                    String[] split = cookieValue.split(";");
                    LogUtils.debug("BaseCameraRequest", "cookieValue:" + split[0]);

                    cookie.add(split[0]);
                }

                preferences.edit().putStringSet("h_c_s_v", cookie).commit();
            }
        } catch (Exception e) {
        }
    }


    private boolean handleJsonBody(String errText) {
        try {
            // A body that is not JSON, or that lacks an int error field, throws a JSONException
            // here and is treated as success (true).
            JSONObject result = new JSONObject(errText);
            LogUtils.debug("BaseCameraRequest", "error:" + result.getInt("error"));
            if (result.getInt("error") == 1010) {
                clearCookies();
                attachCookies();
                retry();
                // Returning false makes parseResponse post no callback for this response.
                return false;
            }

        } catch (JSONException e) {
        }
        return true;
    }

    private void attachCookies() {
        try {
            SharedPreferences preferences = PreferenceUtils.getPreferences("camera_h_c", AppConfig.getContext());
            Set<String> cookieSet = preferences.getStringSet("h_c_s_v", null);
            if(cookieSet != null && !cookieSet.isEmpty()) {
                Iterator<String> iterator = cookieSet.iterator();
                StringBuilder cookieValue = new StringBuilder();
                while (iterator.hasNext()) {
                    // Each cookie is followed by ';', giving for example "a=1;b=2;". The order
                    // follows the stored set's iteration order.
                    cookieValue.append(iterator.next()).append(";");
                }
                LogUtils.debug("BaseCameraRequest", "request Cookie=" + cookieValue.toString());

                addHeader("Cookie", cookieValue.toString());
            }
        } catch (Exception e) {
        }
    }

    public static String encode(String str) {
        // getBytes() uses the platform default charset.
        return encode(str.getBytes());
    }

    public static String encode(byte[] data) {
        StringBuffer rs = new StringBuffer();
        try {
            MessageDigest alg = MessageDigest.getInstance("MD5");
            alg.update(data);
            byte[] bb = alg.digest();
            for (byte b : bb) {
                // b & 0xFF maps the signed byte to 0–255, and a single digit is zero-padded; for
                // example, 0x0a becomes "0a". The 16 digest bytes give 32 lowercase characters. If
                // an exception occurs, the result is empty.
                String stmp = (Integer.toHexString(b & 0XFF));
                if (stmp.length() < 2)
                    stmp = "0" + stmp;
                rs.append(stmp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rs.toString();
    }


    @Override
    public void parseResponse(ac response) {
        super.parseResponse(response);
        try {
            String error = response.g().e();
            instance = this;
            // A null body or one shorter than 32 characters throws here, and the catch below
            // reports it as a failure.
            String gid = error.substring(0, 32);
            final String errorText = error.substring(32);
            boolean digestMatches = gid.equals(encode(errorText));
            // When the digest matches but checkResponse returns false (error 1010), neither branch
            // runs and no callback is posted.
            if (digestMatches && checkResponse(response, errorText)) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (instance.callback != null) {
                            instance.callback.onResponse(errorText);
                        }
                    }
                });

            } else if (!digestMatches) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (instance.callback != null) {
                            instance.callback.onFailure(new RequestException("",1));
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception while parsing or checking is reported as onFailure with code 1.
            post(new Runnable() {
                @Override
                public void run() {
                    if (instance.callback != null ) {
                        instance.callback.onFailure(new RequestException("",1));
                    }
                }
            });

        }
    }

    protected void clearCookies() {
        try {
            SharedPreferences preferences = PreferenceUtils.getPreferences("camera_h_c", AppConfig.getContext());
            preferences.edit().remove("h_c_s_v").commit();

            LogUtils.debug("BaseCameraRequest", "no cookie,remove the header");

            // The in-memory header is removed as well, so a request reused after this sends no
            // Cookie until attachCookies finds stored values.
            removeHeader("Cookie");
        } catch (Exception e) {

        }
    }
}
