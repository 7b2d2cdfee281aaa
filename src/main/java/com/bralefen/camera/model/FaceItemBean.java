package com.bralefen.camera.model;

import com.syronix.android.moji.model.MaterialBean;

/**
 * One downloadable material (sticker, face-swap model, background, video template or app update),
 * as the server lists it and as the caches store it. Equal by id (see MaterialBean).
 */
public class FaceItemBean extends MaterialBean {

    /** Music file name; the gender tag of face-swap models; the md5 and version of update items. */
    public String music;

    /** Download progress in degrees, 0 to 360. */
    public int position;

    /** Category and sub-category ids of the tab the item was listed under. */
    public String cid;
    public String sid;

    public FaceItemBean() {
    }

    /** The installed folder name: id and version joined by "_". */
    public String getId_ct() {
        // For id "12" and ct "3" this gives "12_3".
        return id + "_" + ct;
    }

    public boolean isMusic() {
        // True only for exactly 1; any other value of ismusic counts as false.
        return ismusic == 1;
    }
}
