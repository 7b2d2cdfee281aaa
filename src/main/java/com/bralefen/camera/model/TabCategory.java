package com.bralefen.camera.model;

import java.io.Serializable;

/**
 * A material tab: a category (cid) and, for sub-tabs, a sub-category (sid; "-1" is the local tab,
 * "-2" the hot tab). The title may hold a JSON object with localized names (TabTitleHelper).
 */
public class TabCategory implements Serializable {
    /**
     * Kept fixed so tabs serialized before a field is added still deserialize.
     */
    public static final long serialVersionUID = 1L;

    private String cid;
    private String sid;
    private String title;
    private String showImg;

    /** New content since the tab was last seen. */
    public boolean redP;
    public boolean badge;
    public String version;
    /** Item count from the stats query. */
    public int total;

    public TabCategory() {
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getShowImg() {
        return showImg;
    }

    /** Tabs are the same tab when category and sub-category match. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TabCategory)) {
            return false;
        }
        TabCategory other = (TabCategory) o;
        // Title, image, badges, version and total play no part, so a refreshed copy of a tab still
        // matches.
        return same(cid, other.cid) && same(sid, other.sid);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, null counting as 0, so equal tabs hash alike.
        return (cid == null ? 0 : cid.hashCode()) * 31 + (sid == null ? 0 : sid.hashCode());
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
