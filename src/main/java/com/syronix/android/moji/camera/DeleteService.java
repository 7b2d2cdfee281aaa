/*
 * IntentService that handles an "action.clear.temp" intent whose extras carry a directory path. It
 * removes the directory's entries whose names start with "Camera_" and that have no "<name>.jpg"
 * beside the directory. Intents are handled one at a time on the IntentService worker thread, and
 * intents with another action, no extras or no path are ignored.
 */
package com.syronix.android.moji.camera;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;

public class DeleteService extends IntentService {

    public DeleteService() {
        // The name given to the superclass is used for the worker thread.
        super(DeleteService.class.getSimpleName());
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("DeleteService", "onDestroy ");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("DeleteService", "onHandleIntent " + intent);

        if (intent == null)
            return;

        // getAction() can be null; such intents are ignored here.
        if (!"action.clear.temp".equals(intent.getAction())) {
            return;
        }


        Bundle mExtras = intent.getExtras();
        if (mExtras == null) {
            return;
        }
        String filePath = mExtras.getString("extras.file.path");
        if (filePath == null ) {
            return;
        }

        deleteStaleCaptures(filePath);
        Log.d("DeleteService", "onHandleIntent end");
    }

    // Deletes "Camera_" entries of the directory that have no matching .jpg in its parent directory.
    private void deleteStaleCaptures(String filePath) {
        // A missing path, a plain file, or a directory without an existing parent ends the call
        // silently.
        File f = new File(filePath);
        if (!f.exists() || !f.isDirectory()) {
            return;
        }

        File parentFileDir = f.getParentFile();
        if (parentFileDir == null || !parentFileDir.exists()) {
            return;
        }

        String[] caFiles = f.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                if (name != null && name.startsWith("Camera_")) {
                    return true;
                }
                return false;
            }
        });
        if (caFiles != null) {
            for (int i = 0; i < caFiles.length; i++) {
                String name = caFiles[i];
                // Example: if /x/tmp contains Camera_1, that entry survives only when
                // /x/Camera_1.jpg exists.
                String caludatePath =  parentFileDir.getAbsolutePath() + File.separator + name + ".jpg";
                if (!new File(caludatePath).exists()) {
                    Log.d("DeleteService", "delete " + name);
                    deleteRecursively(new File(filePath, name));
                }
            }
        }

    }
    /**
     * Depth-first delete that stops at the first child it cannot delete and returns false, leaving
     * the remaining entries and f itself in place.
     */
    private static boolean deleteRecursively(File f) {
        if (f.isDirectory()) {
            String[] children = f.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursively(new File(f, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        return f.delete();
    }
}
