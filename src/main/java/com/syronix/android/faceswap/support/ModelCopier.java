/*
 * Copies three bundled asset folders (FaceModels, SyroNixModels, HandGestureMode) into folders of
 * the same names under the app's files directory, and checks whether those copies are complete.
 * copyModels creates or keeps each target folder and hands it to copyAssetDir. copyAssetDir passes
 * each file to copyStream unless a file of matching size is already there. hasAllModels runs the
 * same size test per folder through isSubModelComplete without writing anything. The static
 * getters build paths under the files directory.
 */
package com.syronix.android.faceswap.support;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ModelCopier {
  /**
   * The three folders are handled in turn. An IOException in one folder is printed and the next
   * folder is still processed. A failed mkdirs only logs a warning, and the copy into that folder
   * is still tried.
   */
  public void copyModels(Context context) {
    String faceModelsFolder = getFaceModelsDir(context);
    File faceModelsFolderFile=new File(faceModelsFolder);
    if (!faceModelsFolderFile.exists()){
      if (!faceModelsFolderFile.mkdirs()) {
          Log.w("FaceModelCopy", "mkdirs error");
      }
    }else{
      // clearDir does nothing, so existing files stay and copyAssetDir decides per file whether to
      // overwrite them.
      clearDir(faceModelsFolder);
    }

    AssetManager assets = context.getAssets();
    try {
        String assetPath = "FaceModels";
        copyAssetDir(assets , assetPath , faceModelsFolder);
    } catch (IOException e) {
        e.printStackTrace();
    }

    String SyroNixFolder = getSyronixModelsDir(context);
    File SyroNixModelsFolderFile=new File(SyroNixFolder);
    if (!SyroNixModelsFolderFile.exists()){
        if (!SyroNixModelsFolderFile.mkdirs()) {
            Log.w("FaceModelCopy", "mkdirs error");
        }
    }else{
        clearDir(SyroNixFolder);
    }

    try {
        String assetPath = "SyroNixModels";
        copyAssetDir(assets , assetPath , SyroNixFolder);
    } catch (IOException e) {
        e.printStackTrace();
    }


    String handGestureFolder = getHandGestureDir(context);
    File handGestureFolderFile=new File(handGestureFolder);
    if (!handGestureFolderFile.exists()){
        if (!handGestureFolderFile.mkdirs()) {
            Log.w("FaceModelCopy", "mkdirs error");
        }
    }else{
        clearDir(handGestureFolder);
    }

    try {
        String assetPath = "HandGestureMode";
        copyAssetDir(assets , assetPath , handGestureFolder);
    } catch (IOException e) {
        e.printStackTrace();
    }
  }

  /**
   * Copies only the top-level entries listed under assetPath. Each asset is opened first. When the
   * target exists and its length equals the stream's available() count, the stream is closed and
   * the file is skipped. Otherwise copyStream takes the stream and closes it.
   */
  private void copyAssetDir(AssetManager assets, String assetPath , String dstFolder) throws IOException{

      String[] fileList = assets.list(assetPath);
      for (String item:fileList){
          String dstPath = dstFolder + File.separator + item;
          File dstFile=new File(dstPath);
          String srcPath = assetPath + File.separator + item;
          InputStream inputStream = assets.open(srcPath);
          if (dstFile.exists() && inputStream.available() == dstFile.length()) {
              closeQuietly(inputStream);
          } else {
              copyStream(inputStream, dstFile);
          }
      }
  }

  private void clearDir(String path) {
      // intentionally empty
  }

    private void copyStream(InputStream is, File tagFile) {
        // Bytes go to a sibling file ending in .temp. The target is replaced only if the write
        // finished without an exception and the temp file is non-empty, so a failed copy leaves
        // any earlier target unchanged.
        File tempFile = new File(tagFile.getPath() + ".temp");
        FileOutputStream fos = null;
        boolean copied = false;
        try {
            fos = new FileOutputStream(tempFile);
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
            fos.flush();
            copied = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The input stream is closed here in every case, so callers must not reuse it.
            ModelCopier.closeQuietly(is);
            if (fos != null) {
                try {
                    fos.close();
                    if (copied && tempFile.exists() && tempFile.length() > 0) {
                        // The existing target is deleted before renameTo. Either failure is
                        // logged, not thrown.
                        if (tagFile.exists()) {
                            boolean delSuccess = tagFile.delete();
                            if (!delSuccess) {
                                Log.w("FaceModelCopy", "delete error:" + tagFile);
                            }
                        }
                        boolean renameSuccess = tempFile.renameTo(tagFile);
                        if (!renameSuccess) {
                            Log.w("FaceModelCopy", "renameTo error:" + tempFile);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

  public static String getFaceModelsDir(Context context) {
    return context.getFilesDir().getAbsolutePath() + File.separator + "FaceModels";
  }

  public static String getSyronixModelsDir(Context context) {
      return context.getFilesDir().getAbsolutePath() + File.separator + "SyroNixModels";
  }

  public static String getHandGestureDir(Context context) {
      return context.getFilesDir().getAbsolutePath() + File.separator + "HandGestureMode";
  }

  public static String getFaceSwapDir(Context context) {
    // Only this getter checks for a null context, and in that case it returns null instead of a
    // path.
    return context==null?null :context.getFilesDir().getAbsolutePath() + File.separator + "faceSwap";
  }

  public static String getFaceEffDir(Context context) {
    return context.getFilesDir().getAbsolutePath() + File.separator + "faceeff";
  }

  public static String getRealtimeDir(Context context) {
    return context.getFilesDir().getAbsolutePath() + File.separator + "realtime";
  }

  public static String getBgSwapDir(Context context) {
    return context.getFilesDir().getAbsolutePath() + File.separator + "bg_swap";
  }
  public static String getVideoDir(Context context) {
    return context.getFilesDir().getAbsolutePath() + File.separator + "video";
  }

    /**
     * True only when all three asset folders pass isSubModelComplete. They are checked in order,
     * and checking stops at the first that fails.
     */
    public static boolean hasAllModels(Context context) {
        boolean result = false;
        AssetManager assets = context.getAssets();

        if (isSubModelComplete(assets, context, "FaceModels")) {
            if (isSubModelComplete(assets, context, "SyroNixModels")) {
                if (isSubModelComplete(assets, context, "HandGestureMode")) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Walks the top-level entries of the asset folder and returns false at the first one whose
     * copy under the files directory is missing, or whose length differs from the asset stream's
     * available() count. An empty listing returns true.
     */
    private static boolean isSubModelComplete(AssetManager assets, Context context, String assetPath) {
        boolean result = true;
        InputStream inputStream = null;
        try {
            String[] fileList = assets.list(assetPath);
            for (String item : fileList){
                String dstPath = context.getFilesDir().getAbsolutePath() + File.separator + assetPath + "/" + item;
                File dstFile=new File(dstPath);
                String srcPath = assetPath + "/" + item;
                if (dstFile.exists()) {
                    inputStream = assets.open(srcPath);
                    if (inputStream.available() != dstFile.length()) {
                        result = false;
                        break;
                    } else {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    result = false;
                    break;
                }
            }
        } catch (IOException e) {
            Log.w("FaceModelCopy", "isSubFaceModleExists e:" + e);
            e.printStackTrace();
        } finally {
            // Closes the stream that is left open when the loop breaks on a size mismatch.
            closeQuietly(inputStream);
        }

        return result;
    }


  /**
   * Accepts null and swallows any exception from close.
   */
  public static void closeQuietly(Closeable stream) {
    try {
      if (stream != null) {
        stream.close();
      }
    } catch (Exception e) {
      // ignore
    }
  }
}
