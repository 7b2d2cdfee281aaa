/*
 * Reads runtime permission state through ContextCompat. One method checks audio recording, and the
 * other filters a list down to the permissions not yet granted. Nothing here requests a
 * permission.
 */
package com.syronix.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PermissionChecker {

    public static boolean isRecordAudioGranted(Activity activity){
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED;
    }

    public static List<String> getNeedCheckPermissionList(Activity activity, List<String> needCheckPermissionList) {
        // An empty input is returned as the same list object, not a new one. A null list throws
        // NullPointerException.
        if(needCheckPermissionList.size() <= 0) return needCheckPermissionList;
        List<String> needCheckPermissionListResult = new ArrayList<>();
        for (String permission : needCheckPermissionList) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                Log.i("permission", "getNeedCheckPermissionList() permission =" + permission);
                // Results keep the input order, and a permission listed twice is added twice.
                needCheckPermissionListResult.add(permission);
            }
        }
        Log.i("permission", "getNeedCheckPermissionList() listSize =" + needCheckPermissionListResult.size());
        return needCheckPermissionListResult;
    }
}
