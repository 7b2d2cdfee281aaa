/*
 * Holds the settings of one face effect in public fields that other code fills in. The constructor
 * only presets screen to the default mode and sets sefacecount to 1; every other field keeps
 * Java's zero or null default.
 */
package com.syronix.android.moji.faceu;

import java.util.ArrayList;

public class FaceuConfigBean {
    public static final int SCREEN_TYPE_DEFAULT = 0;
    public static final int SCREEN_TYPE_COLOUR_FILTER = 1;

    public int version;
    public String ID;
    public int actiontype;
    public String Name;
    public int Type;
    public int screen;
    public ArrayList<TextureBean> texture;
    public String music;

    public int fabbytype;
    public int loop;
    public int sefacecount;
    public String instructions;
    public int framerate;


    public FaceuConfigBean(){
        this.screen = SCREEN_TYPE_DEFAULT;
        this.sefacecount = 1;
    }


}
