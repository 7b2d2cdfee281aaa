/*
 * Draws branding onto copies of bitmaps for saving and sharing. addLogo scales a logo drawable to
 * a fifth of the image width, rotates it to follow the EXIF orientation and paints it into one
 * corner of a mutable copy. addShareFrame places the image above a white strip sized from its
 * aspect ratio and draws the share logo on the left of the strip. When hasChannelIcon finds a
 * cached icon file, it also draws that icon on the right. The caller's bitmap is only copied, and
 * the intermediate bitmaps are recycled once drawn.
 */
package com.syronix.android.moji.watermark;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;

import com.syronix.android.common.R;
import com.syronix.android.faceswap.support.PrefsManager;
import com.syronix.android.faceswap.support.PrefsManager.PrefsType;
import com.syronix.android.moji.image.ImageFileUtils;

import java.io.File;

public class ImageFilter {

    public static Bitmap addLogo(Context context, Bitmap src) {
        return addLogo(context, src, 0);
    }

    public static Bitmap addLogo(Context context, Bitmap src, int orientationFromExif) {
        Bitmap bitmap = src.copy(Bitmap.Config.ARGB_8888, true);
        // Bitmap.copy can return null, which is passed straight back.
        if (null == bitmap) {
            return bitmap;
        }
        Bitmap logoSrc = ImageFileUtils.decodeDensityBitmap(context.getResources(), R.drawable.moji_logo);

        // Example: a 1000-pixel-wide image gives a 200-pixel logo, and a 400-pixel-wide logo
        // source then scales by s = 0.5.
        int logoDan = (int) (bitmap.getWidth() * 0.2f);

        Matrix tempMatrix = new Matrix();
        float s = logoDan * 1f / logoSrc.getWidth();
        // Multiples of 180 keep their value while 90 and 270 swap, so orientation 90 turns the
        // logo by 270 degrees and 270 turns it by 90.
        int degree = orientationFromExif % 180 == 0 ? orientationFromExif : (orientationFromExif + 180) % 360;
        tempMatrix.postScale(s, s);
        tempMatrix.postRotate(degree);
        Bitmap logo = Bitmap.createBitmap(logoSrc, 0, 0, logoSrc.getWidth(), logoSrc.getHeight(), tempMatrix, true);

        Canvas canvas = new Canvas(bitmap);
        logo.setDensity(bitmap.getDensity());
        // Each angle has its own corner: 0 bottom-left, 90 top-left, 180 top-right, 270
        // bottom-right. Any other angle draws nothing and returns the plain copy.
        switch (degree) {
            case 0:
                canvas.drawBitmap(logo, 0, bitmap.getHeight() - logo.getHeight(), null);
                break;
            case 90:
                canvas.drawBitmap(logo, 0, 0, null);
                break;
            case 180:
                canvas.drawBitmap(logo, bitmap.getWidth() - logo.getWidth(), 0, null);
                break;
            case 270:
                canvas.drawBitmap(logo, bitmap.getWidth() - logo.getWidth(), bitmap.getHeight() - logo.getHeight(), null);
                break;
        }
        logoSrc.recycle();
        logo.recycle();

        return bitmap;
    }

    //分享图片加底框和logo
    public static Bitmap addShareFrame(Context context, Bitmap src) {
        Bitmap bitmap = src.copy(Bitmap.Config.ARGB_8888, true);
        //框框大小
        int kuangHeight = 0;
        // Wide images use a sixth of the width, unless integer width/height exceeds 10, in which
        // case a sixth of the height keeps the strip thin; all other images use a fifth of the
        // width. Examples: 1200x800 gives 200, 2200x200 gives 33, and 1000x1500 gives 200.
        if (bitmap.getWidth() > bitmap.getHeight()) {
            if (bitmap.getWidth() / bitmap.getHeight() > 10) {//超长图
                kuangHeight = bitmap.getHeight() / 6;
            } else {
                kuangHeight = bitmap.getWidth() / 6;
            }
        } else {
            kuangHeight = bitmap.getWidth() / 5;
        }
        //合成图
        int composeWidth = bitmap.getWidth();
        int composeHeight = bitmap.getHeight() + kuangHeight;
        Bitmap composeBitmap = Bitmap.createBitmap(composeWidth, composeHeight, Bitmap.Config.ARGB_8888);
        Canvas canvasBg = new Canvas(composeBitmap);
        Rect rect = new Rect(0, 0, composeWidth, bitmap.getHeight());
        // The copy fills the top part at its own size and is recycled right after; the strip below
        // it is painted white.
        canvasBg.drawBitmap(bitmap, null, rect, null);
        bitmap.recycle();

        //框框
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        paint.setColor(Color.WHITE);
        int border = composeHeight - kuangHeight;
        Rect rect1 = new Rect(0, border, composeWidth, composeHeight);
        canvasBg.drawRect(rect1, paint);

        //logo
        Bitmap src1 = ImageFileUtils.decodeDensityBitmap(context.getResources(), R.drawable.share_logo);
        // The logo is 65% of the strip height, inset from the left by 12% of its own height and
        // from the top of the strip by 15% of the strip height.
        int logoHeight = (int) (kuangHeight * 0.65);
        Matrix tempMatrix = new Matrix();
        float s = logoHeight * 1f / src1.getHeight();
        tempMatrix.postScale(s, s);
        Bitmap logo = Bitmap.createBitmap(src1, 0, 0, src1.getWidth(), src1.getHeight(), tempMatrix, true);
        src1.recycle();
        logo.setDensity(composeBitmap.getDensity());
        canvasBg.drawBitmap(logo, (int) (logoHeight * 0.12), border + (int) (kuangHeight * 0.15), null);
        logo.recycle();

        //频道头像
        if (hasChannelIcon(context)) {
            String cachePath = PrefsManager.getInstance(context).getString("channel_icon", PrefsType.CACHE);
            Bitmap src2 = BitmapFactory.decodeFile(cachePath);
            // An icon path that does not decode still returns the framed image with its logo, just
            // without the icon.
            if (src2 == null) {
                return composeBitmap;
            }
            // The icon is three quarters of the strip height and sits an eighth of the strip from
            // the right edge and from the top of the strip; for example, a 200-pixel strip gives a
            // 150-pixel icon with a 25-pixel offset.
            int iconHeight = kuangHeight * 3 / 4;
            Matrix matrix = new Matrix();
            float s2 = iconHeight * 1f / src2.getHeight();
            matrix.postScale(s2, s2);
            Bitmap icon = Bitmap.createBitmap(src2, 0, 0, src2.getWidth(), src2.getHeight(), matrix, true);
            src2.recycle();

            int offset = kuangHeight / 8;
            int iconX = composeWidth - icon.getWidth() - offset;
            int iconY = border + offset;
            icon.setDensity(composeBitmap.getDensity());
            canvasBg.drawBitmap(icon, iconX, iconY, null);
            icon.recycle();
        }

        return composeBitmap;
    }

    /**
     * 检查缓存的频道头像文件是否存在
     */
    public static boolean hasChannelIcon(Context context) {
        // True only when a non-empty path is stored under "channel_icon" in the cache preferences
        // and a file exists at that path.
        String cachePath = PrefsManager.getInstance(context).getStringOrDefault("channel_icon", "", PrefsType.CACHE);
        if (TextUtils.isEmpty(cachePath)) {
            return false;
        } else {
            File file = new File(cachePath);
            return file.exists();
        }
    }

}
