/*
 * Image record that adds size, date, favorite flag, type, title and folder to the shared media
 * fields, and that takes its identity from the file path alone, not from the id comparison of the
 * base class.
 */
package com.syronix.android.moji.pics;

public class ImageEntity extends MediaEntity {

    public long size;
    public long dateAdded;
    public boolean favorite;
    public int photoType;
    public String title;
    public String folder;

    @Override
    public String toString() {
        return "ImageEntity{" +
                "path='" + path + '\'' +
                ", title='" + title + '\'' +
                ", photoType=" + photoType +
                ", dateAdded=" + dateAdded +
                ", dateModify=" + dateModified +
                ", width=" + width +
                ", height=" + height +
                '}';
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // The exact class check means an ImageEntity never equals a plain MediaEntity or another
        // subclass, even one with the same path.
        if (obj == null || getClass() != obj.getClass()) return false;
        ImageEntity imageEntity = (ImageEntity) obj;
        // The path of this object must be non-null, or the call throws a NullPointerException.
        return this.path.equals(imageEntity.path);
    }

    @Override
    public int hashCode() {
        // Hashes the same field that equals compares, so images with equal paths land in the same
        // hash bucket.
        return this.path.hashCode();
    }

}
