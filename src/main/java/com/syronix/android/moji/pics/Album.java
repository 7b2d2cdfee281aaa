package com.syronix.android.moji.pics;

import android.text.TextUtils;

import java.util.List;

/**
 * A folder of media shown as one album. Albums are equal by folder path, so the albums of a new
 * query match those of the previous one; order ranks them (the "recent" album first, then Camera,
 * Screenshots, Download, then the other folders by modification time).
 */
public class Album {
    public String path;
    public String name;
    public long order;
    public List<MediaEntity> items;

    @Override
    public boolean equals(Object other) {
        return other instanceof Album && TextUtils.equals(path, ((Album) other).path);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }
}
