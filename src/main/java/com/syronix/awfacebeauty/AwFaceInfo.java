/*
 * Plain data holder for one face: its points, gender, skin and source image size, passed as an
 * array to setFaceInfo.
 */
package com.syronix.awfacebeauty;

public class AwFaceInfo {

    public float[] facePoints;
    public int pointItemCount;
    public int gender = 0;
    public int skin = 0;
    public int imgWidth;
    public int imgHeight;
}
