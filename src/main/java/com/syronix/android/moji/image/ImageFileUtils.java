/*
 * Static helpers for loading images through the Fresco pipeline, downloading files with OkHttp,
 * extracting zip archives, deleting, copying and reading files, and a few bitmap and screen-size
 * calculations. Image display runs displayImage to displayImageWithRounding to
 * displayImageWithPlaceholder, and bitmap fetching runs fetchBitmapToHandler to fetchDecodedBitmap
 * to fetchProcessedBitmap, each step filling in defaults for the next. The file methods share
 * closeQuietly for stream cleanup, and deletePath hands off to deleteFile or the recursive
 * deleteDirectory. Both unzip methods are synchronized on the class, so only one extraction runs
 * at a time, and the lazily built Gson is kept in a static field.
 */
package com.syronix.android.moji.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;

import com.syronix.android.common.R;
import com.syronix.android.moji.cache.FaceApi;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.bralefen.camera.model.FaceItemBean;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ImageFileUtils {

    private static int defaultValue = -1;
    /**
     * Null until the first getGson call builds the instance, which is then reused.
     */
    private static Gson gson = null;

    /**
     * Decodes asynchronously and reports through the handler with message code what. On success
     * obj holds a mutable ARGB_8888 copy of the bitmap. A failure or a null bitmap sends an empty
     * message with the same code, so the receiver must check obj for null. A width and height of 0
     * skip resizing.
     */
    public static void fetchBitmapToHandler(final Handler handler, final int what,
            final Uri bmpUri, final int width, final int height, Context aContext) {
        final DataSource dataSource = ImageFileUtils.fetchDecodedBitmap(bmpUri, width, height,
                aContext);
        // CallerThreadExecutor runs these callbacks on whichever thread delivers the result, and
        // the handler moves the outcome onto its own looper.
        dataSource.subscribe(new BaseBitmapDataSubscriber() {
            @Override
            public void onFailureImpl(DataSource dataSource) {
                if (handler != null) {
                    handler.sendEmptyMessage(what);
                }
                dataSource.close();
            }

            @Override
            public void onNewResultImpl(Bitmap bitmap) {
                // A null bitmap is reported to the receiver the same way as a failure.
                if (bitmap == null) {
                    if (handler != null) {
                        handler.sendEmptyMessage(what);
                    }
                    return;
                }
                Message msg;
                if (handler != null) {
                    // The pipeline's bitmap should not be used after this callback returns and the
                    // data source is closed, so the receiver gets its own mutable copy.
                    msg = handler.obtainMessage(what,
                            bitmap.copy(Bitmap.Config.ARGB_8888, true));
                    msg.sendToTarget();
                }
                dataSource.close();
            }
        }, CallerThreadExecutor.getInstance());
    }


    /**
     * Decodes with optional downsampling only; passing 0 for both scale sizes leaves out the
     * center-crop postprocessor.
     */
    public static DataSource fetchDecodedBitmap(Uri bmpUri, int reqWidth, int reqHeight, Context aContext) {
        return ImageFileUtils.fetchProcessedBitmap(bmpUri, reqWidth, reqHeight, 0, 0, aContext);
    }

    /**
     * 设置并加载网络或本地的大图 Uri
     */
    public static DataSource fetchProcessedBitmap(Uri bmpUri, int reqWidth, int reqHeight,
            int scaleWidth, int scaleHeight, Context aContext) {
        // Local thumbnail previews and progressive rendering let intermediate results arrive
        // before the full image, and auto-rotate applies the image's orientation metadata.
        ImageRequestBuilder imageRequestBuilder =
                ImageRequestBuilder.newBuilderWithSource(bmpUri)
                        .setLocalThumbnailPreviewsEnabled(true)
                        .setProgressiveRenderingEnabled(true).setAutoRotateEnabled(true);
        // Both requested sizes must be nonzero to resize; for example, 400 by 0 decodes at full
        // size.
        if (reqWidth != 0 && reqHeight != 0) {
            imageRequestBuilder.setResizeOptions(new ResizeOptions(reqWidth, reqHeight));
        }
        // The same rule holds for the postprocessor: a 300 by 300 scale pair adds a
        // CenterCropPostprocessor built with the uri string, while any zero leaves the decoded
        // bitmap unchanged.
        if (scaleWidth != 0 && scaleHeight != 0) {
            imageRequestBuilder.setPostprocessor(new CenterCropPostprocessor(bmpUri.toString(), scaleWidth, scaleHeight));
        }
        ImageRequest imageRequest = imageRequestBuilder.build();
        // The application context is passed as the pipeline's caller context. The caller owns the
        // returned data source and must subscribe to it and close it.
        DataSource dataSource = Fresco.getImagePipeline()
                .fetchDecodedImage(imageRequest, aContext.getApplicationContext());
        return dataSource;
    }

    /**
     * Rectangle display with default, empty RoundingParams and the rectangular placeholder.
     */
    public static void displayImage(Uri uri, SimpleDraweeView draweeView, Context aContext) {
        displayImageWithRounding(uri, draweeView, aContext, new RoundingParams(), false);
    }

    /**
     * isCircle only chooses between the circular and rectangular placeholder drawables; the drawn
     * shape itself comes from roundingParams.
     */
    public static void displayImageWithRounding(Uri uri, SimpleDraweeView draweeView,
            Context aContext, RoundingParams roundingParams, boolean isCircle) {
        displayImageWithPlaceholder(uri, draweeView, aContext, roundingParams,
                isCircle?R.drawable.placeholder_cir:R.drawable.placeholder_rec);
    }

    /**
     * Builds a new hierarchy on each call, with the placeholder cropped to fill and a progress
     * drawable, then requests the image downsampled to the view's layout size.
     */
    public static void displayImageWithPlaceholder(Uri uri, SimpleDraweeView draweeView,
            Context aContext, RoundingParams roundingParams, int placeHolderID) {
        GenericDraweeHierarchy draweeHierarchy = GenericDraweeHierarchyBuilder.newInstance
                (aContext.getResources())
                .setPlaceholderImage(placeHolderID)
                .setPlaceholderImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
                .setProgressBarImage(aContext.getDrawable(R.drawable.progress_large))
                .setRoundingParams(roundingParams).build();

        // Layout sizes that are not positive, such as match_parent or wrap_content, which are
        // negative constants, fall back to 100, so such a view gets a 100 by 100 resize request.
        int width = draweeView.getLayoutParams().width > 0
                ? draweeView.getLayoutParams().width : 100;
        int height = draweeView.getLayoutParams().height > 0
                ? draweeView.getLayoutParams().height : 100;

        ImageRequestBuilder imageRequestBuilder =
                ImageRequestBuilder.newBuilderWithSource(uri)
                        .setLocalThumbnailPreviewsEnabled(true)
                        .setResizeOptions(new ResizeOptions(width, height))
                        .setProgressiveRenderingEnabled(true).setAutoRotateEnabled(true);
        ImageRequest request = imageRequestBuilder.build();

        // Passing the old controller lets Fresco reuse it when the view is rebound. Tap-to-retry
        // is off, and animated images start playing on their own.
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(draweeView.getController())
                .setTapToRetryEnabled(false)
                .setAutoPlayAnimations(true)
                .build();
        // Both the controller and the hierarchy are replaced on every call, the controller first.
        draweeView.setController(controller);
        draweeView.setHierarchy(draweeHierarchy);
    }

    /**
     * 通过url下载文件.
     */
    public static <T> void downloadFile(final String url, final String path,
            final ImageFileUtils.DownloadListener listener) {
        System.currentTimeMillis();
        // Requests go through the client returned by FaceApi.getHttpClient().
        OkHttpClient faceClient = FaceApi.getHttpClient();
        // The parent directory is everything before the last '/'; for example, /sdcard/a/b.zip
        // creates /sdcard/a. A path with no slash makes lastIndexOf return -1, and substring then
        // throws.
        File tmpFile = new File(path.substring(0, path.lastIndexOf("/")));
        if (!tmpFile.exists()) {
            tmpFile.mkdirs();
        }
        // Creating the empty file first is best effort and a failure is only printed; the
        // FileOutputStream opened later creates or truncates the file anyway.
        final File rb = new File(path);   //保存下载的文件
        if (!rb.exists()) {
            try {
                rb.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The Connection: close header asks the server not to keep the socket open after this
        // download.
        Request request = new Request.Builder().url(url).addHeader("Connection", "close").build();
        Call call = faceClient.newCall(request);
        // enqueue runs the request on OkHttp's background threads, so every listener callback
        // arrives off the main thread.
        call.enqueue(new Callback() {

            // The total size reported by the server, or -1 when unknown; it is set once the body
            // is opened.
            long contentLength;

            @Override
            public void onFailure(Call call, IOException exception) {
                exception.printStackTrace();
                //回调服务器请求失败
                listener.onFailure();
            }

            @Override
            public void onResponse(Call call, Response response) {
                byte[] buf = new byte[2048];
                int len = 0;
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    // A status outside 200 to 299 closes the body without reading it and reports
                    // failure.
                    if (!response.isSuccessful()) {
                        ImageFileUtils.closeQuietly(response.body());
                        //回调服务器请求失败
                        listener.onFailure();
                        return;
                    }
                    is = response.body().byteStream();
                    contentLength = response.body().contentLength();
                    fos = new FileOutputStream(rb);
                    long sum = 0;
                    while ((len = is.read(buf)) != -1) {
                        sum += len;
                        fos.write(buf, 0, len);
                        // Progress is a fraction, not a percentage; for example, 512 of 2048 bytes
                        // gives 0.25. With an unknown length of -1 the value is negative.
                        final float progress = (float) (sum * 1.0f / contentLength);
                        listener.onProgress(progress);
                    }
                    fos.flush();

                    // A short body or an unknown length counts as failure even though the bytes
                    // were written. For example, 1800 of 2048 bytes fails, and so does any
                    // response that reports no length.
                    if (sum < contentLength || contentLength <= 0) {
                        //回调服务器请求失败
                        listener.onFailure();
                    } else {
                        //回调服务器请求成功
                        listener.onSuccess();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    //回调服务器请求失败
                    listener.onFailure();
                } finally {
                    ImageFileUtils.closeQuietly(is);
                    ImageFileUtils.closeQuietly(fos);
                }
            }
        });
    }

    /**
     * Extracts every entry of the archive at path into indir, then deletes the archive file once
     * it has been opened, whether or not extraction succeeded. Entries whose name contains '../'
     * or whose resolved path lies outside indir are skipped. An IOException on one entry is
     * printed and the loop moves on to the next entry. Returns false only when opening or
     * iterating the archive throws, or another exception escapes the per-entry handler.
     */
    static public synchronized boolean unzipFile(String path, String indir) {
        FileOutputStream fos = null;
        InputStream is = null;
        String strEntry; // 保存每个zip的条目名称
        ZipFile zf = null;
        boolean result = true;

        try {
            zf = new ZipFile(path);
            Enumeration e = zf.entries();
            File fileDir = new File(indir);
            fileDir.mkdirs();
            while (e.hasMoreElements()) {
                ZipEntry ze = (ZipEntry) e.nextElement();
                strEntry = ze.getName();
                // The substring test rejects the common traversal form cheaply; isInsideDir then
                // compares canonical paths for everything else.
                if (strEntry == null || strEntry.contains("../")) {
                    continue;
                }
                // For example, indir /data/x and entry a/b.png resolve to /data/x/a/b.png and
                // pass; an entry that resolves above /data/x is dropped.
                if (!isInsideDir(fileDir, new File(indir + File.separator + strEntry))) {
                    continue;
                }

                try {
                    // 如果是文件夹，就创建个文件夹
                    if (ze.isDirectory()) {
                        // Directory entry names end with '/', so the last character is dropped;
                        // for example, 'res/' becomes 'res'.
                        strEntry = strEntry.substring(0, strEntry.length() - 1);
                        File f = new File(indir + File.separator + strEntry);
                        f.mkdirs();
                    } else {
                        // Parent folders are made for both backslash and slash separators, because
                        // entry names may use either one; both attempts run when both separators
                        // appear.
                        int index = strEntry.lastIndexOf("\\");
                        if (index != -1) {
                            File f = new File(indir + File.separator
                                    + strEntry.substring(0, index));
                            f.mkdirs();
                        }
                        index = strEntry.lastIndexOf("/");
                        if (index != -1) {
                            File f = new File(indir + File.separator
                                    + strEntry.substring(0, index));
                            f.mkdirs();
                        }
                        // 否则创建压缩包内的文件
                        File f = new File(indir + File.separator + strEntry);
                        is = zf.getInputStream(ze);
                        fos = new FileOutputStream(f);
                        byte[] buf = new byte[1024];
                        int len = 0;
                        while ((len = is.read(buf)) != -1) {
                            fos.write(buf, 0, len);
                        }
                        fos.flush();

                    }
                } catch (IOException e3) {
                    e3.printStackTrace();
                    if (fileDir.exists()){
                        fileDir.delete();
                    }
                } finally {
                    // The streams are set back to null after closing, so a later directory entry,
                    // which opens none, does not close the previous entry's streams again.
                    if (is != null) {
                        ImageFileUtils.closeQuietly(is);
                        is = null;
                    }
                    if (fos != null) {
                        ImageFileUtils.closeQuietly(fos);
                        fos = null;
                    }
                }
            }
        } catch (IOException e2) {
            e2.printStackTrace();
            result = false;
        } catch (IllegalArgumentException e4) {
            e4.printStackTrace();
            result = false;
        } catch (Exception e5) {
            e5.printStackTrace();
            result = false;
        } finally {
            // Runs on both success and failure. Once the archive has been opened it is closed and
            // the zip file is deleted, so a caller cannot retry from the same path.
            try {
                if (zf != null) {
                    zf.close();
                    File rf = new File(path);
                    if (rf.isFile()) {
                        rf.delete();
                    }
                    rf.exists();
                }
            } catch (IOException e) {
            }
        }
        return  result;
    }


    /**
     * Uses the same extraction as unzipFile, then renames the extracted item folder to
     * item.getId_ct(). When filterFilesWithoutItemId is true, the folder is assumed to be named
     * item.id. Otherwise the top-level name of the first directory entry is recorded as the old
     * folder, and its png named after that folder is renamed to item.id plus '.png' when the names
     * differ. Returns false with no renaming if extraction throws past the per-entry handler;
     * rename results are ignored, and the method still returns true.
     */
    static public synchronized boolean unzipFaceBundle(String path, String indir, FaceItemBean item,
            boolean filterFilesWithoutItemId) {
        FileOutputStream fos = null;
        InputStream is = null;
        String strEntry; // 保存每个zip的条目名称
        ZipFile zf = null;
        String oldItemDirName = null;

        try {
            zf = new ZipFile(path);
            Enumeration e = zf.entries();
            File fileDir = new File(indir);
            fileDir.mkdirs();
            while (e.hasMoreElements()) {
                ZipEntry ze = (ZipEntry) e.nextElement();
                strEntry = ze.getName();
                if (strEntry == null || strEntry.contains("../")) {
                    continue;
                }
                if (!isInsideDir(fileDir, new File(indir + File.separator + strEntry))) {
                    continue;
                }

                try {
                    // 如果是文件夹，就创建个文件夹
                    if (ze.isDirectory()) {
                        strEntry = strEntry.substring(0, strEntry.length() - 1);
                        File f = new File(indir + File.separator + strEntry);
                        f.mkdirs();
                        // Only the first segment of the first directory entry is kept; for
                        // example, entries 'abc/' and then 'abc/img/' record 'abc'.
                        if (!filterFilesWithoutItemId && oldItemDirName == null){
                            oldItemDirName = strEntry.split("/")[0];
                        }
                    } else {
                        int index = strEntry.lastIndexOf("\\");
                        if (index != -1) {
                            File f = new File(indir + File.separator
                                    + strEntry.substring(0, index));
                            f.mkdirs();
                        }
                        index = strEntry.lastIndexOf("/");
                        if (index != -1) {
                            File f = new File(indir + File.separator
                                    + strEntry.substring(0, index));
                            f.mkdirs();
                        }
                        // 否则创建压缩包内的文件
                        File f = new File(indir + File.separator + strEntry);
                        is = zf.getInputStream(ze);
                        fos = new FileOutputStream(f);
                        byte[] buf = new byte[1024];
                        int len = 0;
                        while ((len = is.read(buf)) != -1) {
                            fos.write(buf, 0, len);
                        }
                        fos.flush();

                    }
                } catch (IOException e3) {
                    e3.printStackTrace();
                    if (fileDir.exists()){
                        fileDir.delete();
                    }
                } finally {
                    // closeQuietly skips nulls, so directory entries that opened no stream need no
                    // check here.
                    ImageFileUtils.closeQuietly(is);
                    ImageFileUtils.closeQuietly(fos);
                }
            }
        } catch (IOException e2) {
            e2.printStackTrace();
            return false;
        } catch (IllegalArgumentException  e4) {
            e4.printStackTrace();
            return false;
        } catch (Exception  e5) {
            e5.printStackTrace();
            return false;
        } finally {
            try {
                if (zf != null) {
                    zf.close();
                    File rf = new File(path);
                    if (rf.isFile()) {
                        rf.delete();
                    }
                    rf.exists();
                }
            } catch (IOException e) {
            }
        }

        //重命名文件夹名称
        if (item != null){
            // Example with the filter off: folder 'abc' and item.id 'xyz' rename abc/abc.png to
            // abc/xyz.png, then rename folder abc to the getId_ct() name.
            String oldItemDirPath = indir + File.separator + (filterFilesWithoutItemId? item.id : oldItemDirName);
            String newItemDirPath = indir + File.separator + item.getId_ct();
            // The comparison ignores case, so a folder whose name differs from item.id only in
            // letter case keeps its png name.
            if (!filterFilesWithoutItemId && !item.id.equalsIgnoreCase(oldItemDirName)){
                File file = new File(oldItemDirPath + File.separator + oldItemDirName + ".png");
                if (file.exists()){
                    file.renameTo(new File(oldItemDirPath + File.separator+ item.id + ".png"));
                }
            }

            try {
                // renameTo reports failure by returning false rather than throwing, so this catch
                // only sees unchecked exceptions such as a SecurityException.
                new File(oldItemDirPath).renameTo(new File(newItemDirPath));
            }catch (Exception e3) {
                e3.printStackTrace();
            }
        }

        return true;
    }

    /**
     * Canonical paths resolve '.', '..' and symbolic links before the comparison. The trailing
     * separator on the prefix stops a sibling whose name starts the same way from matching; for
     * example, base /data/x accepts /data/x/a but rejects /data/xy. A path that cannot be resolved
     * counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Lazily builds one Gson that writes null fields, honors version annotations up to 1.0 and
     * pretty-prints output. The double null check takes the class lock only while the instance is
     * still missing.
     */
    static public final Gson getGson() {
        if (gson == null) {
            synchronized (ImageFileUtils.class) {
                if (gson == null) {
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    gsonBuilder.serializeNulls();
                    gsonBuilder.setVersion(1.0D);
                    gsonBuilder.setPrettyPrinting();
                    gson = gsonBuilder.create();
                }
            }
        }

        return gson;
    }

    /**
     * Deletes the file at the given path if it exists.
     *
     * @param filePath file name
     * @return the result of File.delete(), or false if the path is null or doesn't exist
     */
    public static boolean deleteFile(String filePath) {
        if (filePath == null) {
            return false;
        }
        File file = new File(filePath);

        if (file.exists()) {
            Log.d("FileUtils", "path: " + filePath);
            return file.delete();
        }

        return false;
    }

    /**
     * 删除文件或文件夹.
     */
    public static boolean deletePath(String path) {
        // Returns false for a missing path or for any exception, including the one from a null
        // path; otherwise it returns the delete result for the file or for the whole tree.
        boolean flag = false;
        try {
            File f = new File(path);

            if (!f.exists()) {
                return false;
            }

            if (f.isFile()) {
                flag = deleteFile(path);
            } else {
                flag = deleteDirectory(path);
            }

            return flag;

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Deletes the children depth first and the directory itself last, because File.delete fails on
     * a non-empty directory. It stops at the first child that cannot be deleted and returns false,
     * leaving the remaining children and the directory in place.
     */
    private static boolean deleteDirectory(String dir) {
        if (!dir.endsWith(File.separator)) {
            dir = dir + File.separator;
        }
        File dirFile = new File(dir);
        // 如果dir对应的文件不存在，或者不是一个目录，则退出
        if ((!dirFile.exists()) || (!dirFile.isDirectory())) {
            return false;
        }
        boolean flag = true;
        // 删除文件夹下的所有文件(包括子目录)
        File[] files = dirFile.listFiles();
        // listFiles returns null on an I/O error; no children are removed then, and the final
        // delete succeeds only if the directory is already empty.
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                // 删除子文件
                if (files[i].isFile()) {
                    flag = deleteFile(files[i].getAbsolutePath());
                    if (!flag) {
                        break;
                    }
                } else {
                    // 删除子目录
                    flag = deleteDirectory(files[i].getAbsolutePath());
                    if (!flag) {
                        break;
                    }
                }
            }
        }

        if (!flag) {
            return false;
        }

        // 删除当前目录
        return dirFile.delete();
    }

    /**
     * 读取path文件格式是。
     * 1.0020913291171802	0.1806151179241093
     * 0.7703735842728247	0.31536052465529506
     * 0.21932457412194127	0.4388754413535371
     * 0.09425504146492256	0.7080081855129128
     * <p/>
     * 返回格式{1.0020913291171802，0.1806151179241093，0.7703735842728247，0.31536052465529506...}
     */
    public static float[] readPointPairs(String path) {
        // Line i fills array slots 2i and 2i+1; for example, three lines give a six-element array.
        // A line with fewer than two tab-separated fields leaves its slots at 0. split drops
        // trailing empty strings, so a final newline adds no entry, and Float.parseFloat trims
        // whitespace, so a carriage return before each newline is tolerated.
        String content = readFileText(path);
        String[] arr = content.split("\n");
        float[] points = new float[2 * arr.length];

        for (int i = 0; i < arr.length; i++) {
            String line = arr[i];
            String[] pts = line.split("\t");
            if (pts.length >= 2) {
                points[i * 2] = Float.parseFloat(pts[0]);
                points[i * 2 + 1] = Float.parseFloat(pts[1]);
            }
        }

        return points;
    }


    //读取文件, 返回字符串
    public static String readFileText(String path) {
        // Reads the file with one read into a buffer sized by available() and decodes the bytes as
        // UTF-8. Returns null if the file cannot be opened or read.
        FileInputStream in = null;
        try {
            in = new FileInputStream(path);
            byte[] bytes = new byte[in.available()];
            in.read(bytes);
            return new String(bytes, "UTF-8");

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            ImageFileUtils.closeQuietly(in);
        }
        return null;
    }


    /**
     * 计算给定的图片进行decode时候的sampleSize。<br>
     */
    public static int calcSampleSize(Bitmap targetBitmap) {
        // Works from the longer side; for example, 1200 by 800 gives 1200 and returns 2, while any
        // longer side up to 660 returns 1.
        int maxSize = Math.max(targetBitmap.getWidth(), targetBitmap.getHeight());

        if (maxSize < 340) {
            return 1;
        } else if (maxSize <= 660) { // sampleSize == 2时的最小值
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * Convert a dp value to an int value of pixels
     */
    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel; for example, 10dp at density
        // 2.75 gives 27.5 + 0.5, which truncates to 28.
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * 拷贝文件
     */
    public static void copyFile(File sourceFile, File targetFile) throws IOException {
        // Overwrites targetFile from its start. I/O errors reach the caller after both streams
        // have been closed.
        InputStream inStream = null;
        FileOutputStream fs = null;

        try {
            inStream = new FileInputStream(sourceFile);
            fs = new FileOutputStream(targetFile);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inStream.read(buffer)) > 0) {
                fs.write(buffer, 0, length);
            }
        } finally {
            ImageFileUtils.closeQuietly(inStream);
            ImageFileUtils.closeQuietly(fs);
        }
    }

    /**
     * 安全地关闭 Closeable 对象，无异常抛出.
     */
    public static void closeQuietly(Closeable closeable) {
        // Catches every Exception, not only IOException, and just prints it.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 判断Nav Bar是否存在
     */
    public static boolean hasNavigationBar(Context context) {
        // Queries the window manager service through the Method lookups in ActivityResolver. Any
        // failure along the way, including a null result while unboxing, is printed and reported
        // as no navigation bar.
        boolean hasNavigationBar = false;
        try {
            Method getServiceMthod = ActivityResolver
                    .findMethod("android.view.WindowManagerGlobal", "getWindowManagerService");
            Object wm = ActivityResolver.invokeMethod(getServiceMthod, null);

            Method hasNavBarMethod = ActivityResolver
                    .findMethod("android.view.IWindowManager", "hasNavigationBar");
            hasNavigationBar = (boolean) ActivityResolver.invokeMethod(hasNavBarMethod, wm);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return hasNavigationBar;
    }


    /**
     * 获取NavBar高度
     */
    public static int getNavigationBarHeight(Context context) {
        // Reads the platform dimen navigation_bar_height only when a bar is reported. It returns 0
        // pixels when there is no bar, when the resource id is 0 or when the resource is not
        // found.
        int result = 0;
        if (ImageFileUtils.hasNavigationBar(context)) {
            Resources res = context.getResources();
            int resourceId;
            try {
                resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    result = res.getDimensionPixelSize(resourceId);
                }
            } catch (Resources.NotFoundException ex) {
                result = 0;
            }
        }

        return result;
    }

    /**
     * 根据Uri创建Bitmap, 按 orientation 旋转,
     * 旋转后宽度超过 1000 时等比缩小到 1000.
     */
    public static Bitmap decodeRotatedBitmap(Context context, Uri imageUri) {
        // FilePathResolver supplies the file path and a rotation in degrees; a null result means
        // the Uri could not be resolved, and null is returned.
        FilePathResolver.PathInfo pathInfo = FilePathResolver
                .resolveFilePath(context, imageUri, false);
        if (pathInfo == null) {
            return null;
        }

        BitmapFactory.Options localOptions = new BitmapFactory.Options();
        // Mutable, so that a bitmap returned without being transformed can still be edited by the
        // caller.
        localOptions.inMutable = true;
        Bitmap sourceBitmap = BitmapFactory.decodeFile(pathInfo.path, localOptions);
        // The bitmap is transformed when a rotation is needed or when it is wider than 1000; an
        // upright image 800 wide is returned as decoded.
        if (pathInfo.orientation != 0 || pathInfo.orientation == 0 && sourceBitmap.getWidth() > 1000) {
            Matrix localMatrix = new Matrix();
            localMatrix.postRotate(pathInfo.orientation);

            // The scale uses the side that becomes the width after rotation: the width for 0 or
            // 180 degrees, the height for 90 or 270. For example, a 3000 by 2000 image at 90
            // degrees scales by 1000 / 2000 = 0.5 and becomes 1000 by 1500.
            if (pathInfo.orientation % 180 == 0 && sourceBitmap.getWidth() > 1000) {
                localMatrix.postScale(1000.0F / sourceBitmap.getWidth(),
                        1000.0F / sourceBitmap.getWidth());
            } else if (pathInfo.orientation % 180 != 0 && sourceBitmap.getHeight() > 1000) {
                localMatrix.postScale(1000.0F / sourceBitmap.getHeight(),
                        1000.0F / sourceBitmap.getHeight());
            }
            // The filter flag smooths the scaled result. The source is recycled afterwards because
            // only the new bitmap is returned.
            Bitmap rotatedSourceBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0,
                    sourceBitmap.getWidth(), sourceBitmap.getHeight(), localMatrix, true);

            sourceBitmap.recycle();
            sourceBitmap = rotatedSourceBitmap;
        }

        return sourceBitmap;
    }

    public static Bitmap decodeDensityBitmap(Resources resources, int resId) {
        // openRawResource fills the TypedValue with the density of the resource bucket it came
        // from. Decoding with that density as the target keeps the bitmap at its stored pixel size
        // instead of scaling it to the screen density.
        TypedValue localTypedValue = new TypedValue();
        resources.openRawResource(resId, localTypedValue);

        BitmapFactory.Options localOptions = new BitmapFactory.Options();
        localOptions.inTargetDensity = localTypedValue.density;
        localOptions.inMutable = true;
        return BitmapFactory.decodeResource(resources, resId, localOptions);
    }


    /**
     * Callbacks for downloadFile, all called on OkHttp's background thread; onProgress may be
     * called many times before onFailure or onSuccess.
     */
    public interface DownloadListener {
        void onFailure();

        void onProgress(float progress);

        void onSuccess();
    }

}
