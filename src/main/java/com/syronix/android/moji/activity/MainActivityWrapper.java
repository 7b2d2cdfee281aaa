package com.syronix.android.moji.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.syronix.permission.PermissionChecker;

import java.util.Arrays;
import java.util.List;

/**
 * The launcher: asks for the permissions the camera screens need that are not granted yet, then
 * opens the photo camera screen, which needs extras to stay open (an empty entry leaves it on its
 * plain camera), and closes itself.
 */
public class MainActivityWrapper extends Activity {
    private static final List<String> PERMISSIONS = Arrays.asList(Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> missing = PermissionChecker.getNeedCheckPermissionList(this, PERMISSIONS);
        // Below Android M, permissions are granted at install, so nothing is requested.
        if (missing.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            openCamera();
        } else {
            // Request code 1 is never checked.
            requestPermissions(missing.toArray(new String[0]), 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Opens the camera whatever was granted or denied.
        openCamera();
    }

    private void openCamera() {
        Intent intent = new Intent(this, PhotoCameraActivity.class);
        // The empty entry keeps the camera screen open on its plain camera.
        intent.putExtra("two_level_entry", "");
        startActivity(intent);
        // Finished, so back from the camera does not return here.
        finish();
    }
}
