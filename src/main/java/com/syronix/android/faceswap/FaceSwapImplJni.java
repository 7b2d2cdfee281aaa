package com.syronix.android.faceswap;

import android.graphics.Bitmap;

public class FaceSwapImplJni {

    static {
        // Unlike PortraitEngine, a missing library is not caught here, so loading this class fails
        // if the library is absent.
        System.loadLibrary("aw_jni_faceswap");
    }

    private static native void faceSwap(Bitmap orgBitmap, Bitmap modelBitmap,
            float orgArrayFloat[], float modelArrayFloat[],
            float rotAngle, boolean isYUV, float transparent);

    private static native void faceSwapBack(Bitmap orgBitmap, Bitmap modelBitmap,
            float orgArrayFloat[], float modelArrayFloat[],
            float rotAngle, boolean isYUV, boolean isGender, boolean isHighQuality,
            float leftright, float updown, float rate);

    private static native void colorTransfer(Bitmap orgBitmap, Bitmap modelBitmap);

    /**
     * The last argument is passed to the native call's transparent parameter, so rate acts as the
     * blend amount.
     */
    public void swapFace(Bitmap originalBitmap, Bitmap modelBitmap,
            float[] originalArrays, float[] modelArrays,
            float rotAngle, boolean isYUV, float rate) {
        faceSwap(originalBitmap, modelBitmap, originalArrays, modelArrays, rotAngle,
                isYUV, rate);
    }

    /**
     * Arguments are passed in the same order the native faceSwapBack declares them. Swapping two
     * floats or booleans would still compile but change the result.
     */
    public void swapFaceBack(Bitmap originalBitmap, Bitmap modelBitmap,
            float[] originalArrays, float[] modelArrays,
            float rotAngle, boolean isYUV, boolean isGender,
            boolean isHighQuality,
            float leftright, float updown, float rate) {
        faceSwapBack(originalBitmap, modelBitmap, originalArrays, modelArrays, rotAngle,
                isYUV, isGender, isHighQuality, leftright, updown, rate);
    }


    /**
     * beauty effect
     */
    private static native void beautyEffect(Bitmap img, float[] pointPositioss,
            float[] posCenter, float resmoothAlpha,
            float rewhiteAlpha, float resaturationAlpha,
            float rescaleWeight);

    /**
     * Thin wrapper: the three alpha values and the scale weight go straight to native code with no
     * range check in Java.
     */
    public void applyBeautyEffect(Bitmap img, float[] pointPositioss, float[] posCenter,
            float resmoothAlpha, float rewhiteAlpha,
            float resaturationAlpha, float rescaleWeight) {
        beautyEffect(img, pointPositioss, posCenter, resmoothAlpha, rewhiteAlpha,
                resaturationAlpha, rescaleWeight);

    }


    /**
     * Eye mekeup function
     *
     * @param inputImg            Source picture
     * @param outputImg           Output picture
     * @param mask                Source pictures mask
     * @param inputImgFacePoints  Input picture face points
     * @param maskFacePoints      Source Edge detection
     * @param maskEyeEdgePoints   Source pictures eye edge shadow points
     * @param makeupAlpha         Target picture alpha
     * @param makeupIntensityRate The blush intensity
     */
    private static native void eyeMakeup(Bitmap inputImg, Bitmap outputImg, Bitmap mask,
            float[] inputImgFacePoints,
            float[] maskFacePoints, float[] maskEyeEdgePoints,
            float makeupAlpha, float makeupIntensityRate);

    private static native void eyeMakeupRGB(Bitmap inputImg, Bitmap outputImg, Bitmap mask,
            float[] inputImgFacePoints,
            float[] maskFacePoints, float[] maskEyeEdgePoints,
            int rgbR, int rgbG, int rgbB,
            float makeupAlpha, float makeupIntensityRate);

    private static native void eyeBrowMakeup(Bitmap inputImg, Bitmap outputImg, Bitmap mask,
            float[] inputImgFacePoints,
            float[] maskFacePoints, float[] maskEyeBrowWeight,
            int rgbR, int rgbG, int rgbB,
            float makeupAlpha, float makeupIntensityRate);


    /**
     * @param inputImg               Source picture
     * @param outputImg              Output picture
     * @param mask                   Source pictures mask
     * @param inputPointPositioning  Input picture face points
     * @param maskPointPositioning   Source Edge detection
     * @param maskEyeEdgeShadow      Source pictures eye edge shadow points
     * @param makeupIntensityRate    The intensity
     * @param transparency           The blush intensity
     */

    public void applyEyeMakeup(
            Bitmap inputImg, Bitmap outputImg, Bitmap mask, float[] inputPointPositioning,
            float[] maskPointPositioning, float[] maskEyeEdgeShadow,
            float makeupIntensityRate, float transparency) {
        eyeMakeup(inputImg, outputImg, mask, inputPointPositioning,
                maskPointPositioning, maskEyeEdgeShadow,
                makeupIntensityRate, transparency);
    }

    /**
     * Same argument mapping as applyEyeMakeup, with the colour passed as separate R, G, B ints.
     */
    public void applyEyeMakeupRgb(
            Bitmap inputImg, Bitmap outputImg, Bitmap mask, float[] inputPointPositioning,
            float[] maskPointPositioning, float[] maskEyeEdgeShadow,
            int rgbR, int rgbG, int rgbB,
            float makeupIntensityRate, float transparency) {
        eyeMakeupRGB(inputImg, outputImg, mask, inputPointPositioning,
                maskPointPositioning, maskEyeEdgeShadow,
                rgbR, rgbG, rgbB,
                makeupIntensityRate, transparency);
    }


    /**
     * Eyebrow makeup function
     *
     * @param inputImg              Source picture
     * @param outputImg             Output picture
     * @param mask                  Source pictures mask
     * @param inputPointPositioning Input picture face points
     * @param maskPointPositioning  The eyebrows materials points
     * @param maskEyeBrowBasePoints Shadowing points, core area points, color attenuation points
     * @param rgbR                  R
     * @param rgbG                  G
     * @param rgbB                  B
     * @param makeupIntensityRate   The intensity
     */

    public void applyEyeBrowMakeup(
            Bitmap inputImg, Bitmap outputImg, Bitmap mask, float[] inputPointPositioning,
            float[] maskPointPositioning, float[] maskEyeBrowBasePoints,
            int rgbR, int rgbG, int rgbB,
            float makeupIntensityRate, float transparency) {
        eyeBrowMakeup(inputImg, outputImg, mask, inputPointPositioning,
                maskPointPositioning, maskEyeBrowBasePoints, rgbR, rgbG, rgbB,
                makeupIntensityRate, transparency);
    }


    /**
     * Mouth makeup function
     *
     * @param inputImg                      Source picture
     * @param outputImg                     Output picture
     * @param inputImgFacePoints            Input picture face edge detection points
     * @param colorAlpha                    Color mask transparency
     * @param makeupIntensityRate           The intensity of makeup
     */
    private static native void mouthMakeup(Bitmap inputImg, Bitmap outputImg,
            float[] inputImgFacePoints,
            float colorAlpha,
            float makeupIntensityRate);


    /**
     * @param inputImg                      Source picture
     * @param outputImg                     Output picture
     * @param makeupImgMask                 Source pictures mask
     * @param inputImgFacePoints            Input picture face edge detection points
     * @param makeupImgFaceFacePoints       Target picture face effects material points
     * @param colorAlpha                    Color mask transparency
     * @param makeupAlpha                   Color mask transparency
     */
    private static native void mouthYCMakeup(Bitmap inputImg, Bitmap outputImg, Bitmap makeupImgMask,
            float[] inputImgFacePoints,
            float[] makeupImgFaceFacePoints,
            float colorAlpha, float makeupAlpha);


    public void applyMouthYCMakeup(Bitmap inputImg, Bitmap outputImg, Bitmap makeupImgMask,
            float[] inputImgFacePoints,
            float[] makeupImgFaceFacePoints, float colorAlpha, float makeupAlpha) {
        mouthYCMakeup(inputImg, outputImg, makeupImgMask, inputImgFacePoints,
                makeupImgFaceFacePoints, colorAlpha, makeupAlpha);


    }


    /**
     * @param inputImg                      Source picture
     * @param outputImg                     Output picture
     * @param inputImgFacePoints            Input picture face edge detection points
     * @param inputImgBlusherPoints         Input picture blush location points
     * @param overlayColorRedIntensityRate  Blush color R, 0 to 255
     * @param overlayColorGreenIntensityRate G
     * @param overlayColorBlueIntensityRate B
     * @param blusherTransparencyThreshold  Blush transparency
     * @param blusherPowderThickness        Blush intensity
     */

    private static native void blusherMakeup(Bitmap inputImg, Bitmap outputImg, float[] inputImgFacePoints,
            float[] inputImgBlusherPoints,
            int overlayColorRedIntensityRate,
            int overlayColorGreenIntensityRate,
            int overlayColorBlueIntensityRate,
            float blusherTransparencyThreshold,
            float blusherPowderThickness);

    /**
     * The colour values are documented as 0 to 255, but nothing in Java clamps them.
     */
    public void applyBlusherMakeup(Bitmap inputImg, Bitmap outputImg, float[] inputImgFacePoints,
            float[] inputImgBlusherPoints,
            int overlayColorRedIntensityRate, int overlayColorGreenIntensityRate,
            int overlayColorBlueIntensityRate, float blusherTransparencyThreshold,
            float blusherPowderThickness) {
        blusherMakeup(inputImg, outputImg, inputImgFacePoints, inputImgBlusherPoints,
                overlayColorRedIntensityRate, overlayColorGreenIntensityRate,
                overlayColorBlueIntensityRate, blusherTransparencyThreshold,
                blusherPowderThickness);
    }

    private static native void cutPictureByMask(Bitmap mask, Bitmap orgBitMap);

    private static native void setMaskModel(Bitmap bmpMask, float[] mask_pts, boolean isHighQuality);

    private static native byte[] facemask(int nWidth, int nHeight, byte[] pYuvData, float[] keyPts);

    public static native void dismissLight(Bitmap orgBitMap);

    public static native void addWaterLogoNV21(int width, int high, byte[] outNV21, Bitmap logoSourceBitmap, int logoX, int logoY);

    /**
     * Takes the class lock, so this call cannot run at the same time as getFaceMask on another
     * thread.
     */
    public static void setMaskModelSync(Bitmap bmpMask, float mask_pts[], boolean isHighQuality) {
        synchronized (FaceSwapImplJni.class) {
            setMaskModel(bmpMask, mask_pts, isHighQuality);
        }
    }

    /**
     * Shares the class lock with setMaskModelSync, so a mask is never computed while a new mask
     * model is being set.
     */
    public static byte[] getFaceMask(int nWidth, int nHeight, byte[] pYuvData, float[] keyPts) {
        synchronized (FaceSwapImplJni.class) {
            return facemask(nWidth, nHeight, pYuvData, keyPts);
        }
    }
}
