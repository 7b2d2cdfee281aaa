/*
 * Rewrites a Uri as text, using process-wide rules that map a host or a scheme to a replacement,
 * then launches an Activity with the result. Rules are registered through the add methods and read
 * at launch time. The string entry point parses the text and delegates to the Uri entry point,
 * which sets the rewritten Uri as the Intent data and starts the Activity. A failed launch shows a
 * long toast and returns false.
 */
package com.qihoo.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;

/**
 * 按注册的host和scheme替换规则改写uri，再用改写后的uri启动Activity
 */

public class StartActivityUriUtils {

    /**
     * Keyed by the exact host from Uri.getHost(); adding the same key again replaces the earlier
     * value.
     */
    private static HashMap<String, String> mHostMap = new HashMap();
    /**
     * Keyed by the exact scheme string; its rule is applied after the host rule.
     */
    private static HashMap<String, String> mSchemeMap = new HashMap();
    public static String mAppScheme = null;

    public static void addReplaceHost (String pSubHost, String pLastName) {
        mHostMap.put(pSubHost, pLastName);
    }

    public static void addReplaceScheme (String pSubScheme, String pLastName) {
        mSchemeMap.put(pSubScheme, pLastName);
    }

    /**
     * A null uri yields null rather than a new uri.
     */
    public static Uri appendUriParameter (Uri pUri, String pKey, String pValue) {
        if (pUri == null) {
            return null;
        }
        return pUri.buildUpon().appendQueryParameter(pKey, pValue).build();
    }

    /**
     * Only the host part and the leading scheme of the URL text are swapped. The scheme rule
     * runs on the string after the host rule. Any exception keeps the original uri.
     */
    private static Uri parse (Context pContext, Uri pUri) {
        Uri rFinalUri = pUri;
        try {
            String tUrl = pUri.toString();
            Log.i("StartActivityUriUtils", "parse before url: " + pUri);
            if (!TextUtils.isEmpty(tUrl)) {
                String tHost = pUri.getHost();
                String tScheme = pUri.getScheme();

                if (!TextUtils.isEmpty(tHost)) {
                    String tLetfHost = mHostMap.get(tHost);
                    if (!TextUtils.isEmpty(tLetfHost) && !tHost.equals(tLetfHost)) {
                        String tUserInfo = pUri.getEncodedUserInfo();
                        int tFrom = tUrl.indexOf("//") + 2 + (tUserInfo == null ? 0 : tUserInfo.length() + 1);
                        // Rewrites only when the host text sits exactly at tFrom; otherwise the
                        // host rule is skipped.
                        if (tUrl.startsWith(tHost, tFrom)) {
                            tUrl = tUrl.substring(0, tFrom) + tLetfHost + tUrl.substring(tFrom + tHost.length());
                        }
                    }
                }

                if (!TextUtils.isEmpty(tScheme)) {
                    String tLetfScheme = mSchemeMap.get(tScheme);
                    if (!TextUtils.isEmpty(tLetfScheme) && !tScheme.equals(tLetfScheme)) {
                        // Only the leading scheme is rewritten.
                        tUrl = tLetfScheme + tUrl.substring(tScheme.length());
                    }
                }
                Log.i("StartActivityUriUtils", "parse end url: " + tUrl);
                rFinalUri = Uri.parse(tUrl);
            }

        } catch (Exception e) {
        }

        return rFinalUri;
    }

    public static boolean startActivityFormUri (Context pContext, Intent pIntent, Uri pUri) {
        if (pIntent == null || pUri == null) {
            return false;
        }
        if (pContext == null) {
            return false;
        }

        try {

            // parse returns pUri on any error, so a failed rewrite never stops the launch.
            pIntent.setData(parse(pContext, pUri));
            pContext.startActivity(pIntent);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(pContext, "页面失效", Toast.LENGTH_LONG).show();
        }

        return false;
    }

    public static boolean startActivityFormUri (Context pContext, String pUrlString) {
        if (pUrlString == null) {
            return false;
        }
        if (pContext == null) {
            return false;
        }
        try {
            // The new Intent carries only the rewritten data; the inner call handles the toast for
            // a failed launch.
            return startActivityFormUri(pContext, new Intent(), Uri.parse(pUrlString));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(pContext, "页面失效", Toast.LENGTH_LONG).show();
        }
        return false;
    }
}
