/*
 * Base media record shared by images and videos. Any two MediaEntity objects with the same numeric
 * id are equal, and any other object is compared by identity.
 */
package com.syronix.android.moji.pics;

public class MediaEntity {

    public int id;
    public String label;
    public int height;
    public int width;
    public String path;
    public int orientation;
    public long dateModified;

    @Override
    public boolean equals(Object other) {
        if (other instanceof MediaEntity) {
            MediaEntity ae = (MediaEntity) other;
            return this.id == ae.id;
        }
        return super.equals(other);
    }

    @Override
    public int hashCode() {
        // Adds id, width, height and the hash of a fixed string; int addition wraps on overflow.
        return id + width + height + "BaseEntity".hashCode();
    }
}
