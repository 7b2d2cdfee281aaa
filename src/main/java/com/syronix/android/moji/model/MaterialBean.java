/*
 * Plain serializable record of one material entry, with identifiers, links, subscript texts and a
 * title.
 */
package com.syronix.android.moji.model;

import com.bralefen.camera.model.FaceItemBean;

import java.io.Serializable;
import java.util.List;

public class MaterialBean implements Serializable {
    public static final long serialVersionUID = 1L;

    protected String filename;

    public String id;

    public int type;

    protected String keywords;

    protected List<String> category;

    protected String preview;

    public String url;

    protected int ismusic;

    protected String bakurl;

    protected String instructions;

    protected String version;

    protected int visibility;

    protected String subscript_tl;

    protected String subscript_tr;

    protected String subscript_br;

    protected String subscript_bl;

    public String title;

    public String img;

    public String ct;

    /**
     * Equality compares only id against the other object's id.
     */
    @Override
    public boolean equals(Object object) {
        if (null == this) {
            return false;
        }

        if (null == object) {
            return false;
        }

        if (this == object) {
            return true;
        }

        if (!(object instanceof FaceItemBean)) {
            return false;
        }

        FaceItemBean anchor = (FaceItemBean) object;
        return id.equals(anchor.id);
    }

    @Override
    public int hashCode() {
        // Hashing also rests on id alone, so id must be non-null before this object is hashed or
        // stored in a hash-based collection.
        return id.hashCode();
    }
}
