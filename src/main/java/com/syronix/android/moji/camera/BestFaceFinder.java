/*
 * Helpers for a per-image cache of files named by integers. rotateBitmap turns a bitmap.
 * findNearestCache uses listCacheIndexes to pick the cached file whose number lies closest to a
 * target. The cache folder for an image is .swapCache/<name without its last extension> next to
 * the image, and both methods build that path the same way, so a change to one must be made to the
 * other.
 */
package com.syronix.android.moji.camera;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BestFaceFinder {

    /**
     * Angle 0 returns the same bitmap untouched and unrecycled. Any other angle returns a filtered
     * rotated copy, for example 90 turns 400x300 into 300x400. The source is recycled only when
     * isRecycled is set, and callers must not use it afterwards.
     */
    public static Bitmap rotateBitmap(Bitmap source, int angle, boolean isRecycled) {
        if (angle == 0) {
            return source;
        }
        int w = source.getWidth();
        int h = source.getHeight();
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap rotated = Bitmap.createBitmap(source, 0, 0, w, h, matrix, true);
        if (isRecycled) {
            source.recycle();
        }
        return rotated;
    }

    /**
     * Returns null when the image has no parent folder or the cache folder holds no non-empty
     * files. Otherwise it returns the integer file names in listing order, unsorted. Names that
     * are not integers, such as 12.jpg, are skipped, so the list can be empty.
     */
    public static List<Integer> listCacheIndexes(File origin) {
        String name = origin.getName();
        String parentPath = origin.getParent();
        if (parentPath == null) {
            return null;
        }

        String cacheFolder;
        int dot = name.lastIndexOf(".");// eg. test.jpg
        if (dot < 0) { // 文件名中没有扩展名：eg.test
            cacheFolder = parentPath + "/.swapCache/" + name;
        } else { // 文件名中存在扩展名：eg.test.jpg
            // Only the last extension is removed: photo.v2.jpg maps to .swapCache/photo.v2.
            cacheFolder = parentPath + "/.swapCache/" + name.substring(0, dot);
        }

        // 获取index列表
        File[] raws = new File(cacheFolder).listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isFile() && file.length() > 0;
            }
        });
        if (raws == null || raws.length == 0) {
            return null;
        }
        List<Integer> indexes = new ArrayList<Integer>();
        for (int i = 0; i < raws.length; i++) {
            String index = raws[i].getName();
            if (index != null) {
                try {
                    indexes.add(Integer.parseInt(index));
                } catch (Exception e) {
                    // catch parse error
                }
            }
        }

        return indexes;
    }

    public static String findNearestCache(File origin, int threshold, int target) {
        List<Integer> indexes = listCacheIndexes(origin);
        if (indexes == null || indexes.size() == 0) {
            return null;
        }

        // Sorting makes ties go to the smaller index, because only a strictly smaller distance
        // replaces the best so far; with indexes 2 and 8 and target 5, 2 wins.
        Collections.sort(indexes);

        int distance = Math.abs(target - indexes.get(0));
        int bestValue = indexes.get(0);

        for (int i = 0; i < indexes.size(); i++) {
            int index = indexes.get(i);
            int d = Math.abs(index - target);

            if (d < distance) {
                distance = d;
                bestValue = indexes.get(i);
            }
        }

        // The match is rejected when its distance exceeds |threshold - target|. With threshold 10
        // and target 7, up to 3 is allowed, so index 11 (distance 4) gives null and index 9 gives
        // a path.
        if (Math.abs(threshold - target) < distance) {
            return null;
        }

        String name = origin.getName();
        String parentPath = origin.getParent();
        if (parentPath == null) {
            return null;
        }

        String cacheFolder;
        int dot = name.lastIndexOf(".");// eg. test.jpg
        if (dot < 0) { // 文件名中没有扩展名：eg.test
            cacheFolder = parentPath + "/.swapCache/" + name;
        } else { // 文件名中存在扩展名：eg.test.jpg
            cacheFolder = parentPath + "/.swapCache/" + name.substring(0, dot);
        }

        // The chosen index is the file name inside the cache folder, for example
        // <parent>/.swapCache/test/9.
        return cacheFolder + File.separator + bestValue;
    }

}
