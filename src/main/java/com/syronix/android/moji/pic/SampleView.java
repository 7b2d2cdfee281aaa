package com.syronix.android.moji.pic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import com.syronix.android.moji.image.ImageFileUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Plays a GIF in a loop, fitted and centred in the view. Movie draws only on a software layer.
 */
public class SampleView extends View {
    private Movie movie;
    private long startTime;

    public SampleView(Context context, Uri uri) {
        super(context);
        InputStream in = null;
        try {
            in = new BufferedInputStream(context.getContentResolver().openInputStream(uri));
            movie = Movie.decodeStream(in);
        } catch (IOException e) {
            Log.e("SampleView", "cannot read " + uri, e);
        } finally {
            ImageFileUtils.closeQuietly(in);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (startTime == 0) {
            startTime = now;
        }
        int duration = movie.duration();
        movie.setTime(duration > 0 ? (int) ((now - startTime) % duration) : 0);
        float scale = Math.min(getWidth() * 1f / movie.width(), getHeight() * 1f / movie.height());
        canvas.save();
        canvas.translate((getWidth() - movie.width() * scale) / 2, (getHeight() - movie.height() * scale) / 2);
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();
        invalidate();
    }
}
