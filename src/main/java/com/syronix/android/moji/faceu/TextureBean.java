/*
 * Holds the settings of one texture layer of an effect, as listed in FaceuConfigBean.texture;
 * other code fills in the public fields.
 */
package com.syronix.android.moji.faceu;

public class TextureBean {

    public String imageName;
    public int framerate;
    public int efaceindex;
    public int radius_Type;
    public float mid_x;
    public float mid_y;
    public int mid_Type;
    public int mradius;
    public int anchor_offset_x;
    public int anchor_offset_y;
    public int asize_offset_x;
    public int asize_offset_y;
    public int notscale;
    public String cover;
    public float scale_ratio;
    public int scale_Type;
    public int particle;
    public int mIntroCount;
    public int mframeCount;
    public int mfaceCount;
    public int expressiontype;
    public int foreground;

    /**
     * Most fields are set to the zero or null that Java would give them anyway. Only efaceindex
     * and foreground start at 1, so any layer built here has both set to 1 unless changed later.
     */
    public TextureBean(){
        this.imageName = null;
        this.framerate = 0;
        this.efaceindex = 1;
        this.radius_Type = 0;
        this.mid_x = 0;
        this.mid_y = 0;
        this.mid_Type = 0;
        this.mradius = 0;
        this.anchor_offset_x = 0;
        this.anchor_offset_y = 0;
        this.asize_offset_x = 0;
        this.asize_offset_y = 0;
        this.notscale = 0;
        this.cover = null;
        this.scale_ratio = 0;
        this.scale_Type = 0;
        this.particle = 0;
        this.mIntroCount = 0;
        this.mframeCount = 0;
        this.mfaceCount = 0;
        this.expressiontype = 0;
        this.foreground = 1;

    }



}
