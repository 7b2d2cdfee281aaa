/*
 * Data holder for a local video whose equality and hash depend only on its path.
 */
package com.syronix.android.moji.pics;

import android.graphics.Bitmap;

/** 本地视频实体 */
public class VideoEntity extends MediaEntity {
    public String title;
    public String album;
    public String artist;
    public String displayName;
    public String mimeType;
    public long   size;
    /**
     * ImageAdapter divides this by 1000 before passing it to formatDuration, so 90000 is formatted
     * as 90.
     */
    public long   duration;
    public Bitmap thumbnail;

    @Override
    public String toString() {
        return "VideoEntity{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", album='" + album + '\'' +
                ", artist='" + artist + '\'' +
                ", displayName='" + displayName + '\'' +
                ", mimeType='" + mimeType + '\'' +
                ", path='" + path + '\'' +
                ", size=" + size +
                ", duration=" + duration +
                ", thumbnail=" + thumbnail +
                ", modify=" + dateModified +
                ", width=" + width +
                ", height=" + height +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass check means a VideoEntity never equals an instance of another class,
        // subclasses included, even when the paths match.
        if (o == null || getClass() != o.getClass()) return false;

        VideoEntity that = (VideoEntity) o;
        return path.equals(that.path);

    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
