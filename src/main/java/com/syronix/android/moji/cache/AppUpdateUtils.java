/*
 * Supports an in-app update flow: it parses the server's version JSON, compares dotted version
 * strings, and checks, deletes or installs an APK cached as installVersion.apk in the external
 * "apk" files directory. hasDownloadedApk, deleteStaleApk and installDownloadedApk all build that
 * same path, so a rename must change all three. showInstallPromptIfReady also relies on the
 * "key_update_version" cache preference holding the version of that cached file. fileMd5 gives a
 * lowercase hex checksum of any file.
 */
package com.syronix.android.moji.cache;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import com.syronix.android.faceswap.support.PrefsManager;
import com.syronix.android.moji.AppImpl;
import com.syronix.android.moji.dialog.FaceDialogs;
import com.syronix.android.moji.image.AppVersionUtils;
import com.syronix.android.moji.image.ImageFileUtils;
import com.bralefen.camera.model.FaceItemBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUpdateUtils {

    private static final String TAG = "g";

    /**
     * 把版本string转换成number，3.3.3转成30303
     * */
    private static long versionToNumber(String version) {
        // Segments are weighted by powers of 100 from the right, so distinct versions map to
        // distinct numbers only while each segment stays within 0–99.
        String[] vs;
        try {
            if (version != null)
                vs = version.split("\\.");
            else
                return 0;
            // A string made only of dots, such as ".", splits to an empty array and lands here.
            if (vs.length == 0)
                return 0;
            long sum = 0;
            int temp = 1;
            // Walks right to left so the last segment gets weight 1, the one before it 100, and so
            // on.
            for (int i = vs.length - 1; i >= 0; i--) {
                sum = sum
                        + (Integer
                        .parseInt(vs[i].toString(), 10) * temp);
                temp *= 100;
            }
            return sum;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * @param versionCheck 如果服务端版本返回null则返回false
     */
    public static boolean isNewerThanCurrent(String versionCheck) {
        if (versionCheck == null)
            return false;
        // The server string is converted and then compared with the installed version code, so the
        // version code must follow the same encoding (3.3.3 ↔ 30303). A server string that fails
        // to convert gives 0 and is never newer than a non-negative code.
        long oldversion = AppVersionUtils.getVersionCode(AppImpl.getInstance());
        long versionnumber = versionToNumber(versionCheck);
        return versionnumber > oldversion;
    }

    public static boolean hasDownloadedApk(Context context) {
        // Only checks that the file exists, not which version it holds or whether it is intact.
        String cachePath = context.getExternalFilesDir("apk").getAbsolutePath();
        File file = new File(cachePath, "installVersion.apk");
        return file.exists();
    }

    public static void deleteStaleApk(Context context, FaceItemBean data) {
        String cachePath = context.getExternalFilesDir("apk").getAbsolutePath();
        File file = new File(cachePath, "installVersion.apk");
        // The cached file is deleted when the installed version name matches the offered version
        // data.ct, meaning that version is already installed.
        if (file.exists() && isVersionMatch(AppVersionUtils.getVersionName(AppImpl.getInstance()), data.ct)) {
            file.delete();
        }
    }

    /**
     * 已下载的安装包版本与目标版本一致时弹出安装提示
     */
    public static boolean showInstallPromptIfReady(Activity activity, boolean verified, FaceItemBean faceItem, int appClosePolicyId) {
        // Reads from the CACHE preferences. When nothing is stored, the empty default matches only
        // an empty faceItem.ct.
        String downloadVersion = PrefsManager.getInstance(activity).getStringOrDefault("key_update_version", "", PrefsManager.PrefsType.CACHE);
        // All three conditions must hold: the caller's check passed, the file exists, and the
        // stored version equals the offered one, ignoring case.
        if (verified && hasDownloadedApk(activity) && downloadVersion.equalsIgnoreCase(faceItem.ct)) {
            // Sets the 0x4 bit on top of the caller's policy flags before passing them to the
            // dialog.
            FaceDialogs.showUpdateDialog(activity, appClosePolicyId | 0x4, faceItem);
            return true;
        }
        return false;
    }

    /**
     * 解析服务端下发的版本信息. <br>
     * @return 当前版本是否在强制更新列表中
     */
    public static boolean parseUpdateInfo(String pkg, FaceItemBean data) {
        if (TextUtils.isEmpty(pkg))
            return false;
        try {
            JSONObject obj = new JSONObject(pkg);
            JSONObject vesioninfo = obj.optJSONObject("vesioninfo");
            if (vesioninfo != null) {
                // Uses the "cn" text on Chinese-language devices and "en" otherwise. optString
                // gives "" when the key is absent.
                if ("zh".equals(Locale.getDefault().getLanguage()))
                    data.title = vesioninfo.optString("cn");
                else
                    data.title = vesioninfo.optString("en");
            }
            // optString leaves an empty string here when the server sends no "md5".
            data.music = obj.optString("md5");
            JSONArray array = obj.optJSONArray("forceupdate");
            int arrayLen;
            String curversion = AppVersionUtils.getVersionName(AppImpl.getInstance());
            // If "forceupdate" is missing, array is null and no version is forced.
            arrayLen = array == null ? 0 : array.length();
            // Returns true at the first entry whose version matches the installed name; later
            // entries are not read.
            for (int i = 0; i < arrayLen; i++) {
                // A non-object element throws JSONException, which returns false, but data.title
                // and data.music are already set by then.
                obj = array.getJSONObject(i);
                String verison = obj.optString("verison");
                if (isVersionMatch(curversion, verison)) {
                    return true;
                }
            }
            return false;
        } catch (JSONException e) {
            Log.i(TAG, "e = " + e);
            return false;
        }
    }

    /**
     * 逐段比较两个版本号是否一致
     */
    public static boolean isVersionMatch(String oldversion, String versionnumber) {
        // An empty installed version never matches anything.
        if (TextUtils.isEmpty(oldversion)) {
            return false;
        }

        String[] mOldversion = oldversion.split("\\.");
        String[] mNewversion = versionnumber.split("\\.");
        // An empty second string splits to [""] and still passes this check. Only strings made of
        // dots give length 0.
        if (mNewversion.length == 0) {
            return false;
        }
        try {
            // Only the first argument's segments are compared. ("3.3", "3.3.9") is true because
            // the extra segment is ignored, while ("3.3.9", "3.3") indexes past the end, is
            // caught, and gives false.
            for (int j = 0; j < mOldversion.length; j++) {
                // Only the second string is trimmed, so a space inside the first makes parseInt
                // throw and the result false.
                if (Integer.parseInt(mNewversion[j].trim()) != Integer.parseInt(mOldversion[j])) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    public static String fileMd5(String filePath) {
        byte[] b = new byte[8192];
        FileInputStream fis = null;
        BigInteger bigInt = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            File file = new File(filePath);
            fis = new FileInputStream(file);
            int n = 0;
            // Feeds the file through the digest in chunks of up to 8 KB.
            while ((n = fis.read(b)) != -1) {
                md.update(b, 0, n);
            }
            byte[] hash = md.digest();
            // Signum 1 keeps the digest positive.
            bigInt = new BigInteger(1, hash);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes the stream on success and on failure alike.
            ImageFileUtils.closeQuietly(fis);
        }
        // bigInt stays null when the algorithm or the read failed, so the caller receives "".
        if (bigInt != null) {
            // 32 digits with leading zeros, as md5 sums are written
            return String.format("%032x", bigInt);
        } else {
            return "";
        }
    }

    public static void installDownloadedApk(Context context) {
        String cachePath = context.getExternalFilesDir("apk").getAbsolutePath();
        Log.d(TAG, "cachePath:" + cachePath);
        File file = new File(cachePath, "installVersion.apk");
        // Returns silently when no APK has been downloaded.
        if (!file.exists()) {
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        // Needed because starting an activity from a non-Activity context requires a new task.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, "AW_FileProvider", file);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        // The APK MIME type routes the intent to the system package installer.
        i.setDataAndType(uri, "application/vnd.android.package-archive");
        try {
            // Any failure to start the installer, such as no handler, is printed and swallowed.
            context.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isAppInBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
        // The app's process is found by matching the package name as its process name.
        for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
            if (processInfo.processName.equals(context.getPackageName())) {
                // Anything below foreground importance, such as visible or service, counts as
                // background.
                return processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        // Also returns false when no process matches.
        return false;
    }
}
