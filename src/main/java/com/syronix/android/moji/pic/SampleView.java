package com.syronix.android.moji.pic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import com.syronix.android.moji.image.ImageFileUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Plays a GIF in a loop, fitted and centred in the view (the media viewer's GIF pages and the
 * GIF review page). Movie draws only on a software layer.
 */
public class SampleView extends View {
    private Movie movie;
    private long startTime;
    private boolean paused;

    public SampleView(Context context, Uri uri) {
        super(context);
        setMovie(uri);
    }

    /** Plays the GIF at uri from its start. */
    public void setMovie(Uri uri) {
        InputStream in = null;
        try {
            in = new BufferedInputStream(getContext().getContentResolver().openInputStream(uri));
            movie = Movie.decodeStream(in);
        } catch (IOException e) {
            Log.e("SampleView", "cannot read " + uri, e);
            movie = null;
        } finally {
            ImageFileUtils.closeQuietly(in);
        }
        startTime = 0;
        paused = false;
        invalidate();
    }

    /** Holds the frame on screen until the next setMovie. */
    public void pause() {
        paused = true;
    }

    public int getGifWidth() {
        return movie == null ? 0 : movie.width();
    }

    public int getGifHeight() {
        return movie == null ? 0 : movie.height();
    }

    /** The area the GIF is drawn in, in the parent's coordinates (the whole view with no GIF). */
    public void getCenteredRect(Rect out) {
        boolean none = movie == null || movie.width() <= 0 || movie.height() <= 0;
        int width = none ? getWidth() : Math.round(movie.width() * scale());
        int height = none ? getHeight() : Math.round(movie.height() * scale());
        out.left = getLeft() + (getWidth() - width) / 2;
        out.top = getTop() + (getHeight() - height) / 2;
        out.right = out.left + width;
        out.bottom = out.top + height;
    }

    private float scale() {
        return Math.min(getWidth() * 1f / movie.width(), getHeight() * 1f / movie.height());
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
        if (!paused) {
            movie.setTime(duration > 0 ? (int) ((now - startTime) % duration) : 0);
        }
        float scale = scale();
        canvas.save();
        canvas.translate((getWidth() - movie.width() * scale) / 2, (getHeight() - movie.height() * scale) / 2);
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();
        if (!paused) {
            invalidate();
        }
    }
}
