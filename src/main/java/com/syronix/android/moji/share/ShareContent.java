/*
 * Plain holder for the title, text, link and image URL of a share.
 */
package com.syronix.android.moji.share;

public class ShareContent {

    public String title;

    public String content;

    public String link;

    public String imageUrl;

}
