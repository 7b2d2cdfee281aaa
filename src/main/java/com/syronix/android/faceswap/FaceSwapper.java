/*
 * Replaces or retouches a face in a bitmap using a stored source face, the Aw3dApi 3D fitting
 * calls and the native helper FaceSwapImplJni. A caller gets the singleton, calls init to create
 * the native helper, stores a source face with setFaceInfo or setFaceLandmarks (which fit the 3D
 * model and record yaw, eye distance and scale), picks a mode with setMode, then calls swapAsync
 * or swapFace. doSwap branches on the mode: modes 1 and 2 rotate and scale the source face to the
 * target pose, crop matching regions from both images, run the native swap and paste the result
 * back; mode 3 crops by bounding boxes; mode 4 warps landmark groups; mode 5 layers makeup
 * templates. Results arrive through FaceSwapCallback.onResult and rejections through onProgress
 * codes, while release clears the helper, the face data and the singleton.
 */
package com.syronix.android.faceswap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;

import com.aiwks.aw3d.Aw3dApi;
import com.syronix.android.faceswap.support.GeometryUtil;
import com.syronix.android.util.FaceInfo;

import java.io.Closeable;
import java.io.FileOutputStream;

public class FaceSwapper
{
	private static final String TAG = "a";
	/**
	 * Created lazily by getInstance and set back to null by releaseInstance, which recycle calls.
	 */
	private static FaceSwapper instance;
	/**
	 * Null until init and again after release; the native calls in modes 1 to 4 are skipped while
	 * it is null.
	 */
	private FaceSwapImplJni jni;
	/**
	 * Turns on the pose log line in modes 1 and 2 and saving of their result as a JPEG.
	 */
	public static boolean debugEnabled = false;

	// Strength control weights
	private static float rotationWeight = 1.5f;
	/**
	 * setStrength multiplies each weight by an integer strength; for example mouthWeight 0.3 with
	 * strength 3 gives mouthStrength 0.9.
	 */
	private static float mouthWeight = 0.3f;
	private static float noseWeight = 0.4f;
	private static float eyebrowWeight = 0.05f;
	private static float sizeWeight = 0.05f;
	private static float alphaWeight = 0.02f;

	// Scale factor for normalization
	private float scaleFactor = 1.0f;
	/**
	 * faceScale is the source face rectangle width divided by 275, so a 550 pixel wide face gives
	 * 2.0; scaleFactor above is rewritten by modes 1 and 2 as target eye distance over 275 and is
	 * reused by mode 3.
	 */
	private float faceScale = 1.0f;
	/**
	 * Mode 1 overwrites this with 0.1 or 0.0 on every run, and the value persists into later
	 * calls.
	 */
	private float blendStrength = 0.1f;
	/**
	 * Written by setIntensity and passed as the swap weight by runSwap, the path swapAsync uses.
	 */
	private float sensitivity = 0.55f;
	// When set, large crops are downscaled before swapping
	private boolean highQuality = false;

	// Face detection data
	private FaceInfo faceInfo;
	/**
	 * Center of the source face rectangle divided by the bitmap width and height, set by
	 * setFaceInfo and setFaceLandmarks.
	 */
	float normalizedCenterX;
	float normalizedCenterY;
	/**
	 * Source face yaw in degrees from the 3D fit; modes 1 and 2 rotate the source by the target
	 * yaw minus this value.
	 */
	private double yawDegrees;
	/**
	 * Distance between source points 0 and 18; modes 1 and 2 scale the source by target distance
	 * over this one, and mode 5 uses it to size the blusher template.
	 */
	private float eyeDistance;

	// Feature point collections
	private float[] eyePoints;
	/**
	 * setFaceInfo and setFaceLandmarks point all four arrays at the same landmark array, so in
	 * mode 4 they differ only by which one regionIndex selects.
	 */
	private float[] nosePoints;
	private float[] mouthPoints;
	private float[] chinPoints;

	// Control parameters
	private float rotationStrength;
	/**
	 * Set only by setStrength; the rotation, mouth and nose strengths drive computeWarpedPoints,
	 * while eyebrowStrength, blendScale and blendAlpha are passed to the native beauty effect.
	 */
	private float mouthStrength;
	private float noseStrength;
	private float eyebrowStrength;
	private float blendScale;
	private float blendAlpha;
	/**
	 * Used only by mode 3: when false the native swap gets a blend strength of 0.
	 */
	public static boolean useFaceMask = true;
	/**
	 * Selects the point group in mode 4 and the warp groups in computeWarpedPoints; setStrength
	 * sets it to 0, which picks eyePoints and all three warp groups.
	 */
	private int regionIndex;
	/**
	 * Set by init and cleared by release; checkInputs refuses to run while it is false.
	 */
	private boolean initialized;

	/**
	 * The constructor starts at 1; doSwap branches on it and swapAsync rejects 2 and 3.
	 */
	private int mode;

	/**
	 * The mode 3 result handed to onResult; recycle recycles it, so that bitmap becomes unusable
	 * after recycle or release.
	 */
	private Bitmap cachedBitmap;

	/**
	 * Mode 5 makeup templates; each layer is drawn only when the template it checks is non-null.
	 */
	Bitmap templateA;
	Bitmap templateB;
	Bitmap templateC;
	Bitmap templateD;
	Bitmap templateE;
	Bitmap templateF;
	Bitmap templateG;
	Bitmap templateH;
	Bitmap templateI;

	/**
	 * Offset arrays passed to the native makeup calls alongside the matching templates.
	 */
	float[] offsetE;
	float[] offsetF;
	float[] offsetG;
	float[] offsetC;
	float[] offsetD;
	float[] offsetB;
	float[] offsetH;
	float[] offsetI;

	/**
	 * Per-layer weights in mode 5: index 0 mouth, 1 applyEyeMakeup, 2 eyebrow, 3
	 * applyEyeMakeupRgb, 4 blusher.
	 */
	float regionWeights[] = new float[5];
	/**
	 * RGB triples per layer; init sets rows 2 and 3 to 0,0,0 and row 4 to 255,122,122, and rows 0
	 * and 1 stay zero.
	 */
	int regionColors[][];

	/**
	 * Euclidean distance between two points; the landmark measures below all use it.
	 */
	private float distance(float x1, float y1, float x2, float y2) {
		float dx = x2 - x1;
		float dy = y2 - y1;
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Lazily creates the single shared instance; the method lock and the inner class lock both
	 * guard the null check.
	 */
	public static synchronized FaceSwapper getInstance() {
		if (instance == null) {
			synchronized (FaceSwapper.class) {
				if (instance == null) {
					instance = new FaceSwapper();
				}
			}
		}
		return instance;
	}

	/**
	 * Drops the shared reference, so the next getInstance builds a fresh object with jni null and
	 * initialized false, which needs init again.
	 */
	private static void releaseInstance() {
		synchronized (FaceSwapper.class) {
			instance = null;
		}
	}

	/**
	 * regionColors starts as five zeroed RGB rows and mode starts at 1.
	 */
	private FaceSwapper() {
		regionColors = new int[5][3];
		mode = 1;
	}

	/**
	 * Maps intensity linearly to sensitivity: 0 gives 0.8, 0.5 gives 0.55 (the default), 1 gives
	 * 0.3, so higher intensity lowers the stored value.
	 */
	public void setIntensity(float intensity) {
		float nonlinearValue = 1.0f - (0.2f + intensity / 2.0f);
		this.sensitivity = nonlinearValue;
	}

	/**
	 * Mode 1 overwrites this during doSwap, so a value set here only survives into modes 2 and 3.
	 */
	public void setBlendStrength(float strength) {
		this.blendStrength = strength;
	}

	/**
	 * @param highQuality when true, crops wider than 275 pixels are downscaled before swapping
	 */
	public void setHighQuality(boolean highQuality) {
		this.highQuality = highQuality;
	}

	/**
	 * The path used by swapAsync: passes the stored sensitivity as swap weight and 0 as rotation
	 * factor.
	 */
	private void runSwap(Bitmap inputImage, Bitmap faceImage,
			float[] targetLandmarks, FaceSwapCallback callback) {
		doSwap(inputImage, faceImage, targetLandmarks, this.sensitivity, 0.0f,
				callback);
	}

	/**
	 * Runs synchronously on the caller's thread and skips checkInputs, unlike swapAsync.
	 */
	public void swapFace(Bitmap inputImage, Bitmap faceImage,
			float[] targetLandmarks, float swapMode, float blendLevel,
			FaceSwapCallback callback) {
		doSwap(inputImage, faceImage, targetLandmarks, swapMode, blendLevel,
				callback);
	}

	/**
	 * Branches on mode and reports only through the callback; in modes 1 to 4, inputs that fail
	 * the branch's checks end the call with no callback at all, and an unknown mode reports
	 * onProgress(2).
	 */
	public void doSwap(Bitmap inputImage, Bitmap faceMaterial, float[] targetLandmarks,
					   float swapWeight, float rotationFactor, FaceSwapCallback callback) {
		float[] newFaceFloat;
		float[] sourceFaceFloat;
		Bitmap clonedOriginFaceBitmap;
		Bitmap originFaceBitmap;
		// Start of the timings printed at the end of modes 1 and 2.
		long startTime = System.currentTimeMillis();
		switch (this.mode) {
			case 1:
			case 2:
				if (inputImage != null && !inputImage.isRecycled() &&
						faceMaterial != null && !faceMaterial.isRecycled() &&
						this.faceInfo != null) {

					// Works on mutable ARGB copies so the caller's bitmaps are not drawn on;
					// originFaceBitmap becomes the result.
					originFaceBitmap = inputImage.copy(Bitmap.Config.ARGB_8888, true);
					clonedOriginFaceBitmap = faceMaterial.copy(Bitmap.Config.ARGB_8888, true);

					// Fit the 3D model to the target landmarks to get the head pose
					Aw3dApi.AW3DFitting(originFaceBitmap.getWidth(), originFaceBitmap.getHeight(), targetLandmarks);

					// Converted to degrees because Matrix.postRotate below takes degrees.
					double originYaw = Math.toDegrees(Aw3dApi.AW3DYaw());
					double originRoll = Math.toDegrees(Aw3dApi.AW3DRoll());

					long modelTime = System.currentTimeMillis();
					if (debugEnabled) {
						Log.i(TAG, "model percent : " + swapWeight + ", rollB : " + originRoll);
					}

					// Pose and size of the stored source face
					double referenceYaw = this.yawDegrees;
					float referenceEyeDistance = this.eyeDistance;

					if (this.faceInfo == null) {
						break;
					}

					// Holds the source landmarks for now; the variable is reused later for a copy
					// of the target landmarks.
					sourceFaceFloat = this.faceInfo.points;

					// Uses points 0 and 18 (indices 0,1 and 36,37), the same measure setFaceInfo
					// stores as eyeDistance, so the ratio below compares like with like.
					float eyeDistance = distance(
							targetLandmarks[0],targetLandmarks[1],
							targetLandmarks[0 + 18*2], targetLandmarks[1 + 18*2]);

					// Small target faces are scaled up so the measured distance is at least 150
					float scale = 1.0f;
					// For example a distance of 100 gives scale 1.5: the landmarks are multiplied
					// by 1.5 into a destination 1.5 times the size, so transformPoints adds no
					// offset beyond int truncation, and the image itself is not scaled here.
					if (eyeDistance < 150) {
						scale = 150 / eyeDistance;
						eyeDistance = 150;
						targetLandmarks = transformPoints(targetLandmarks,inputImage.getWidth(), inputImage.getHeight(),
								(int) (inputImage.getWidth() * scale), (int) (inputImage.getHeight() * scale), scale, 0);
					}

					// At least 150/275, about 0.545, because of the clamp above; a distance of 275
					// gives 1.0.
					this.scaleFactor = 1 * eyeDistance / 275;

					// Set up matrix for rotation and scaling
					float rotation = (float) (originYaw - referenceYaw);
					// Rotates by the yaw difference, then scales so the source eye distance
					// matches the target, e.g. target 300 and source 200 give 1.5.
					Matrix matrix = new Matrix();
					matrix.postRotate(rotation);
					matrix.postScale(
							eyeDistance / referenceEyeDistance,
							eyeDistance / referenceEyeDistance);

					// Rotate and scale the source face to the target pose
					Bitmap tempTransformedFaceMaterial = Bitmap.createBitmap(clonedOriginFaceBitmap, 0, 0,
							clonedOriginFaceBitmap.getWidth(),
							clonedOriginFaceBitmap.getHeight(),
							matrix,
							true);

					// Applies the same scale and rotation to the source points, then shifts them
					// by half the size difference so they line up with the rotated bitmap, which
					// createBitmap makes larger to hold the rotated content.
					float[] tempTransformedFacePoints = transformPoints(
							sourceFaceFloat,
							clonedOriginFaceBitmap.getWidth(),
							clonedOriginFaceBitmap.getHeight(),
							tempTransformedFaceMaterial.getWidth(),
							tempTransformedFaceMaterial.getHeight(),
							eyeDistance / referenceEyeDistance,
							rotation);

					// The clone is no longer needed once the transformed copy exists.
					clonedOriginFaceBitmap.recycle();

					// Both rectangles are now in the same pixel scale: target landmarks scaled to
					// at least 150 eye distance, source scaled to the same eye distance.
					Rect newFaceRect = computeBoundingRect(targetLandmarks);
					Rect sourceFaceRect = computeBoundingRect(tempTransformedFacePoints);
					// The larger of the two widths and heights is used as a half-extent, so each
					// crop box spans up to twice the face size around its center.
					int minWidth = newFaceRect.width() > sourceFaceRect.width() ? newFaceRect.width() : sourceFaceRect.width();
					int minHeight = newFaceRect.height() > sourceFaceRect.height() ? newFaceRect.height() : sourceFaceRect.height();

					// Crop area around the source face
					int left1 = sourceFaceRect.centerX() - minWidth;
					int top1 = sourceFaceRect.centerY() - minHeight;
					int right1 = sourceFaceRect.centerX() + minWidth;
					int bottom1 = sourceFaceRect.centerY() + minHeight;

					// Clamp the source box to the transformed bitmap.
					if (left1 < 0)
						left1 = 0;
					if (top1 < 0)
						top1 = 0;
					if (right1 > tempTransformedFaceMaterial.getWidth())
						right1 = tempTransformedFaceMaterial
								.getWidth();
					if (bottom1 > tempTransformedFaceMaterial
							.getHeight())
						bottom1 = tempTransformedFaceMaterial
								.getHeight();

					// Crop area around the target face
					int left2 = newFaceRect.centerX() - minWidth;
					int top2 = newFaceRect.centerY() - minHeight;
					int right2 = newFaceRect.centerX() + minWidth;
					int bottom2 = newFaceRect.centerY() + minHeight;

					// Clamp the target box; the far bounds use image size times scale because
					// targetLandmarks are in scaled coordinates.
					if (left2 < 0)
						left2 = 0;
					if (top2 < 0)
						top2 = 0;
					if (right2 > originFaceBitmap.getWidth()
							* scale)
						right2 = (int) (originFaceBitmap
								.getWidth()
								* scale);
					if (bottom2 > originFaceBitmap.getHeight()
							* scale)
						bottom2 = (int) (originFaceBitmap
								.getHeight()
								* scale);

					// Extents that fit into both crop areas
					int offsetLeft = sourceFaceRect.centerX() - left1 < newFaceRect
							.centerX() - left2 ? sourceFaceRect
							.centerX() - left1 : newFaceRect
							.centerX() - left2;
					int offsetRight = right1 - sourceFaceRect.centerX() < right2
							- newFaceRect.centerX() ? right1
							- sourceFaceRect.centerX()	: right2 - newFaceRect.centerX();

					int offsetUp = sourceFaceRect.centerY() - top1 < newFaceRect
							.centerY() - top2 ? sourceFaceRect.centerY()
							- top1 : newFaceRect.centerY()	- top2;
					int offsetDown = bottom1 - sourceFaceRect.centerY() < bottom2
							- newFaceRect.centerY() ? bottom1
							- sourceFaceRect.centerY() : bottom2
							- newFaceRect.centerY();

					// Shared crop size in the scaled pixel space of both faces.
					int w = offsetLeft + offsetRight;
					int h = offsetUp + offsetDown;

					// Downscale large crops
					float resizedScale = 1.0f;
					// Mode 2 always qualifies; e.g. w 600 gives 0.5 (300 wide), w 400 gives 0.6875
					// (275 wide), and w at most 275 is left unchanged.
					if (highQuality || this.mode == 2) {
						if (w > 550) resizedScale = 0.5f;
						else if (w > 275) resizedScale = 275.0f/w;
					}

					Matrix scaleMatrix = new Matrix();
					scaleMatrix.postScale(resizedScale,resizedScale);

					// Crop of the transformed source face
					Bitmap cropByEyeScaleResizeBitmapA = Bitmap.createBitmap(
							tempTransformedFaceMaterial,
							sourceFaceRect.centerX() - offsetLeft,
							sourceFaceRect.centerY() - offsetUp,
							w,
							h,
							scaleMatrix,
							true);
					// The transformed source is no longer needed after the crop.
					tempTransformedFaceMaterial.recycle();

					// Crop B is taken from the unscaled original at size w/scale, so adding scale
					// here brings it to w times resizedScale, the same size as crop A; e.g. scale
					// 1.5 and w 300 take a 200 pixel crop and grow it back to 300.
					scaleMatrix.postScale(scale, scale);

					// Crop of the target face from the unscaled target image
					Bitmap cropByEyeScaleResizeBitmapB = Bitmap.createBitmap(
							originFaceBitmap,
							(int) ((newFaceRect.centerX() - offsetLeft) / scale),
							(int) ((newFaceRect.centerY() - offsetUp) / scale),
							(int) (w / scale),
							(int) (h / scale),
							scaleMatrix, true);

					// Moves the source points into crop A coordinates, clamped to the w by h crop
					// before resizing.
					translateAndClampPoints(tempTransformedFacePoints, sourceFaceRect
							.centerX() - offsetLeft,
							sourceFaceRect.centerY() - offsetUp, w, h);

					// A copy is shifted so the target landmark array given to doSwap is not
					// changed in place.
					sourceFaceFloat = new float[targetLandmarks.length];
					System.arraycopy(targetLandmarks, 0, sourceFaceFloat, 0,
							targetLandmarks.length);

					translateAndClampPoints(sourceFaceFloat, newFaceRect
									.centerX() - offsetLeft,
							newFaceRect.centerY() - offsetUp, w,
							h);

					long cutTime = System.currentTimeMillis();

					// Resizes both point sets to match the resized crops.
					if (resizedScale != 1.0f) {
						for(int i =0; i< tempTransformedFacePoints.length; i++){
							sourceFaceFloat[i] = sourceFaceFloat[i] * resizedScale;
							tempTransformedFacePoints[i] = tempTransformedFacePoints[i] * resizedScale;
						}
					}

					// Mode 2 keeps these defaults: mouth swapped, eyes not.
					boolean shouldSwapMouth = true;
					boolean shouldSwapEyes = false;
					// Mode 1 swaps the mouth only when the source mouth is closed and the target
					// mouth open (then with blend 0), and the eyes only when the target eyes are
					// closed and the source eyes open; here sourceFaceFloat holds the target
					// points.
					if (this.mode == 1) {
						double isMouthOpenA = isMouthOpen(tempTransformedFacePoints)? 1 : 0;
						double isMouthOpenB = isMouthOpen(sourceFaceFloat)? 1 : 0;
						shouldSwapMouth = false;

						if (isMouthOpenA > 0 || isMouthOpenB == 0) {
							setBlendStrength(0.1f);
						} else {
							setBlendStrength(0.0f);
							shouldSwapMouth = true;
						}

						shouldSwapEyes = false;
						if (isEyesOpen(sourceFaceFloat) || !isEyesOpen(tempTransformedFacePoints)) {
							shouldSwapEyes = false;
						} else {
							shouldSwapEyes = true;
						}
					}

					// JNI call to native processing
					if (jni != null) {
						// Crop B is what gets pasted back below, so whatever the native call
						// leaves in it appears in the output.
						jni.swapFaceBack(
								cropByEyeScaleResizeBitmapB,
								cropByEyeScaleResizeBitmapA,
								sourceFaceFloat,
								tempTransformedFacePoints,
								scaleFactor * resizedScale,
								this.mode == 2,
								shouldSwapMouth,
								shouldSwapEyes,
								swapWeight,
								rotationFactor,
								blendStrength);
					}

					cropByEyeScaleResizeBitmapA.recycle();

					long swapTime = System.currentTimeMillis();

					// Leaves without any callback if the result bitmap was recycled meanwhile.
					if(originFaceBitmap.isRecycled()) {
						break;
					}

					// In mode 2 the caller's input bitmap is recycled here, so the caller must not
					// use it after the swap.
					if (this.mode == 2) {
						inputImage.recycle();
					}
					// Draw the swapped crop back onto the target image
					Canvas canvas = new Canvas(originFaceBitmap);
					Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
					// Scaling the canvas by 1/(scale*resizedScale) and multiplying the position by
					// resizedScale places crop B at (center - offset)/scale in original pixels,
					// its original spot.
					float f = 1 / scale;
					canvas.scale(f/resizedScale, f/resizedScale);
					canvas.drawBitmap(
							cropByEyeScaleResizeBitmapB,
							(newFaceRect.centerX() - offsetLeft)*resizedScale,
							(newFaceRect.centerY() - offsetUp)*resizedScale,
							paint);
					cropByEyeScaleResizeBitmapB.recycle();
					long allTime = System.currentTimeMillis();
					// Debug copy of the result written to a fixed path.
					if (debugEnabled)
						saveBitmap(originFaceBitmap, "/sdcard/FaceTest/swapover.jpg");
					// The result is the mutable copy made at the start; the caller owns it.
					callback
							.onResult(originFaceBitmap);
					// Splits elapsed time into fitting, cropping, native swap and paste.
					Log.i(TAG,"facemorph all time : " + (allTime-startTime)
							+ ", 3d time : " + (modelTime-startTime)
							+ ", cut time : " + (cutTime-modelTime)
							+ ", swap time : " + (swapTime-cutTime)
							+ ", fix over : " + (allTime-swapTime));
				}
				break;
			// Mode 3 crops each face by its bounding box with 15 units of margin left and top and
			// 30 beyond the right and bottom edges, in faceScale units for the material and
			// scaleFactor units for the input; e.g. faceScale 2 and a rect at left 100, width 200
			// give 70 to 360.
			case 3:
				if (inputImage != null && !inputImage.isRecycled()
						&& faceMaterial != null && !faceMaterial.isRecycled()) {
					if (faceInfo != null) {
						// Copies both point sets because translateAndClampPoints shifts in place.
						newFaceFloat = new float[faceInfo.points.length];
						System.arraycopy(faceInfo.points, 0, newFaceFloat, 0, newFaceFloat.length);

						float[] oldFaceFloat = new float[targetLandmarks.length];
						System.arraycopy(targetLandmarks, 0, oldFaceFloat, 0, oldFaceFloat.length);

						Rect newFaceRect = computeBoundingRect(newFaceFloat);
						Rect oldFaceRect = computeBoundingRect(targetLandmarks);

						// Process face material
						int left1 = (int) (newFaceRect.left - 15 * faceScale);
						int top1 = (int) (newFaceRect.top - 15 * faceScale);
						int right1 = (int) (newFaceRect.left + newFaceRect.width() + 15 * 2 * faceScale);
						int bottom1 = (int) (newFaceRect.top + newFaceRect.height() + 15 * 2 * faceScale);

						if (left1 < 0)
							left1 = 0;
						if (right1 > faceMaterial.getWidth())
							right1 = faceMaterial.getWidth();
						if (top1 < 0)
							top1 = 0;
						if (bottom1 > faceMaterial.getHeight())
							bottom1 = faceMaterial.getHeight();

						Bitmap cropMaterialBitmap = Bitmap.createBitmap(faceMaterial, left1, top1, right1 - left1, bottom1 - top1);

						translateAndClampPoints(newFaceFloat, left1, top1,
								cropMaterialBitmap.getWidth(),
								cropMaterialBitmap.getHeight());

						// Process original image
						left1 = (int) (oldFaceRect.left - 15 * scaleFactor);
						top1 = (int) (oldFaceRect.top - 15 * scaleFactor);
						right1 = (int) (oldFaceRect.left + oldFaceRect.width() + 15 * 2
								* scaleFactor);
						bottom1 = (int) (oldFaceRect.top + oldFaceRect.height() + 15 * 2
								* scaleFactor);

						if (left1 < 0)
							left1 = 0;
						if (right1 > inputImage.getWidth())
							right1 = inputImage.getWidth();
						if (top1 < 0)
							top1 = 0;
						if (bottom1 > inputImage.getHeight())
							bottom1 = inputImage.getHeight();

						// The input crop is later drawn over a copy of the input at the same
						// left1, top1, so the box must stay as computed here.
						Bitmap cropSourceBitmap = Bitmap.createBitmap(inputImage, left1, top1, right1
								- left1, bottom1 - top1);

						translateAndClampPoints(oldFaceFloat, left1, top1,
								cropSourceBitmap.getWidth(),
								cropSourceBitmap.getHeight());

						if (jni != null) {
							jni.swapFace(
											cropSourceBitmap, cropMaterialBitmap, oldFaceFloat, newFaceFloat,
											scaleFactor, useFaceMask, useFaceMask ? blendStrength : 0);
						}

						// Paste the swapped crop into a copy of the original
						this.cachedBitmap = inputImage.copy(Bitmap.Config.ARGB_8888, true);
						Canvas c = new Canvas(this.cachedBitmap);
						c.drawBitmap(cropSourceBitmap, left1, top1, null);
						// Sets eyebrowStrength to 0.15 and regionIndex to 0; the beauty call below
						// uses blendScale and blendAlpha from earlier setStrength calls, which
						// stay zero until one is made.
						setStrength(5, 3);
						if (jni != null) {
							jni.applyBeautyEffect(
											this.cachedBitmap,
											null, null,
											this.scaleFactor,
											blendScale,
											blendAlpha, 1.0f);

						}

						callback.onResult(
										this.cachedBitmap);
					}
				}
				break;
			case 4:
				// Requires a source face, whose points setFaceInfo or setFaceLandmarks keeps as
				// eyePoints and the other feature arrays. An unhandled regionIndex leaves the point
				// array null.
				if (this.eyePoints != null && !faceMaterial.isRecycled()) {

					// The warp is applied to a copy of the material, which becomes the result; the
					// input image is not used in this mode, which checkInputs allows.
					Bitmap localBitmap3 = faceMaterial.copy(Bitmap.Config.ARGB_8888, true);
					float[] arrayOfFloat2 = null;
					switch (this.regionIndex) {
						case 0:
							arrayOfFloat2 = this.eyePoints;
							break;
						case 1:
							arrayOfFloat2 = this.nosePoints;
							break;
						case 2:
							arrayOfFloat2 = this.mouthPoints;
							break;
						case 3:
							arrayOfFloat2 = this.chinPoints;
							break;
						case 4:
							arrayOfFloat2 = this.mouthPoints;
							break;
						case 5:
							arrayOfFloat2 = this.eyePoints;
							break;
						default:
							break;
					}

					// The native effect receives both the original and the warped points.
					float[] arrayOfFloat1 = this
							.computeWarpedPoints(arrayOfFloat2);

					if (jni != null) {
						jni.applyBeautyEffect(
								localBitmap3,
								arrayOfFloat2,
								arrayOfFloat1,
								this.faceScale, blendScale, blendAlpha, this.eyebrowStrength);
					}

					callback.onResult(
									localBitmap3);

				}
				break;
			// Mode 5 layers eye, mouth, eyebrow, second eye and blusher templates in that order
			// onto one bitmap made from faceMaterial, using the source points from faceInfo.
			case 5:
				Bitmap localBitmap = Bitmap.createBitmap(faceMaterial);
				if( templateC != null ) {
					jni.applyEyeMakeup(
							templateC,
							templateD,
							localBitmap,
							offsetC,
							offsetD,
							this.faceInfo.points,
							this.regionWeights[1],
							this.faceScale / 2.0f);
				}

				if( templateA != null && templateB != null ) {
					jni.applyMouthYCMakeup(
							localBitmap,
							templateA,
							templateB,
							this.faceInfo.points,
							offsetB,
							this.regionWeights[0],
							this.faceScale);
				}

				if( templateF != null ) {
					jni.applyEyeBrowMakeup(
							templateF,
							templateG,
							localBitmap,
							offsetG,
							offsetF,
							this.faceInfo.points,
							this.regionColors[2][0],
							this.regionColors[2][1],
							this.regionColors[2][2],
							this.regionWeights[2],
							this.faceScale / 2.0f);
				}

				if( templateH != null ) {
					jni.applyEyeMakeupRgb(
							templateH,
							templateI,
							localBitmap,
							offsetH,
							offsetI,
							this.faceInfo.points,
							this.regionColors[3][0],
							this.regionColors[3][1],
							this.regionColors[3][1],
							this.regionWeights[3],
							this.faceScale / 2.0f);
				}

				// The blusher scale is the source eye distance over the template width, e.g. 120
				// over 240 gives 0.5.
				if( templateE != null ) {
					jni.applyBlusherMakeup(
							templateE,
							localBitmap,
							offsetE,
							this.faceInfo.points,
							this.regionColors[4][0],
							this.regionColors[4][1],
							this.regionColors[4][1],
							this.regionWeights[4],
							this.eyeDistance * 1.0f / templateE.getWidth());
				}
				callback.onResult(localBitmap);
				break;
			default:
				// The same code swapAsync reports for modes 2 and 3.
				callback.onProgress(2);
				break;
		}
	}

	/**
	 * Ratio of the distance between points 89 and 93 to that between points 78 and 84; above 0.3
	 * counts as open, e.g. 35 over 100 gives 0.35. Needs at least 188 floats.
	 */
	private boolean isMouthOpen(float[] landmarks) {
		float f1 = distance(landmarks[156], landmarks[157],	landmarks[168], landmarks[169]);
		float f2 = distance(landmarks[178], landmarks[179], landmarks[186], landmarks[187]);
		if (f2 / f1 > 0.3f) {
			return true;
		}
		return false;
	}

	/**
	 * Ratio of the distance between points 39 and 45 to that between points 42 and 48; above 0.2
	 * counts as open. If both are zero the ratio is NaN and the test is false.
	 */
	private boolean isEyesOpen(float[] landmarks) {

		float f1 = distance(landmarks[84], landmarks[85], landmarks[96], landmarks[97]);
		float f2 = distance(landmarks[78], landmarks[79], landmarks[90], landmarks[91]);
		if (f2 / f1 > 0.2f) {
			return true;
		}
		return false;
	}

	/**
	 * Finds the face whose center is closest to a normalized hint position.
	 *
	 * @param faceInfos detected faces
	 * @param width image width
	 * @param height image height
	 * @param hintRect normalized hint position (x, y)
	 * @return index of the closest face
	 */
	public int findClosestFace(FaceInfo[] faceInfos, int width, int height,
							   float[] hintRect) {
		// Compares faces by Manhattan distance between their normalized rectangle centers and the
		// hint, e.g. a center at (0.4, 0.6) against hint (0.5, 0.5) scores 0.2. Returns 0 when the
		// hint is null or the array empty.
		int i = 0;
		int j = 0;
		float nearestDist = 0.0F;
		if (hintRect == null)
			return i;

		while (j < faceInfos.length) {
			FaceInfo faceInfo = faceInfos[j];
			float xDist = Math.abs(faceInfo.getFaceRect().centerX() * 1.0f	/ width - hintRect[0]);
			float yDist = Math.abs(faceInfo.getFaceRect().centerY() * 1.0f / height - hintRect[1]);
			float totalDist = xDist + yDist;

			if (nearestDist == 0.0F || totalDist < nearestDist) {
				nearestDist = totalDist;
				i = j;
			}
			j++;
		}
		return i;
	}

	/**
	 * Computes the face center normalized to the bitmap size.
	 *
	 * @param landmarks face landmarks
	 * @param bitmap image bitmap
	 * @return normalized x and y of the face center
	 */
	public float[] computeNormalizedCenter(float[] landmarks, Bitmap bitmap) {
		// Returns zeros when either argument is null.
		float[] normalizedCenter = new float[2];
		if ((landmarks == null) || (bitmap == null)) {
			return normalizedCenter;
		}
		Rect faceRect = computeBoundingRect(landmarks);

		float xNorm = faceRect.centerX() * 1.0f / bitmap.getWidth();
		float yNorm = faceRect.centerY() * 1.0f / bitmap.getHeight();

		normalizedCenter[0] = xNorm;
		normalizedCenter[1] = yNorm;

		return normalizedCenter;
	}

	/**
	 * Scales and optionally rotates points into a bitmap of the destination size.
	 *
	 * @param sourcePoints source points
	 * @param srcWidth source image width
	 * @param srcHeight source image height
	 * @param dstWidth destination image width
	 * @param dstHeight destination image height
	 * @param scaleFactor scale factor
	 * @param rotationAngle rotation angle
	 * @return transformed points
	 */
	private float[] transformPoints(float[] sourcePoints, int srcWidth,
									int srcHeight, int dstWidth, int dstHeight, float scaleFactor,
									float rotationAngle) {
		// Scales each point, rotates it around the center of the scaled source when the angle is
		// non-zero, then shifts it by half the size difference so the scaled source sits centered
		// in the destination: e.g. 100x100 at scale 2 in 240x240 shifts by 20.
		float[] transformedPoints = new float[sourcePoints.length];
		// Center of the scaled source
		float centerX1 = srcWidth * scaleFactor / 2;
		float centerY1 = srcHeight * scaleFactor / 2;

		// Offset of the scaled source inside the destination
		float centerX2 = (dstWidth - srcWidth * scaleFactor) / 2;
		float centerY2 = (dstHeight - srcHeight * scaleFactor) / 2;

		for (int j = 0; j < sourcePoints.length / 2; j++) {
			int xIndex = 2 * j;
			int yIndex = xIndex + 1;

			transformedPoints[xIndex] = (scaleFactor * sourcePoints[xIndex]);
			transformedPoints[yIndex] = (scaleFactor * sourcePoints[yIndex]);

			if (rotationAngle != 0.0F) {
				PointF rotatedPoint = GeometryUtil.rotatePoint(centerX1, centerY1,
						transformedPoints[xIndex], transformedPoints[yIndex], rotationAngle);
				transformedPoints[xIndex] = (rotatedPoint.x + centerX2);
				transformedPoints[yIndex] = (rotatedPoint.y + centerY2);
			} else {
				transformedPoints[xIndex] = transformedPoints[xIndex] + centerX2;
				transformedPoints[yIndex] = transformedPoints[yIndex] + centerY2;
			}
		}
		return transformedPoints;
	}

	/**
	 * Computes the bounding rectangle of the first 95 points.
	 *
	 * @param points point array
	 * @return bounding rectangle
	 */
	public Rect computeBoundingRect(float[] points) {
		// Reads exactly 95 points, so the array needs at least 190 floats; zero doubles as not yet
		// set, so each bound takes the next point's value while it is 0. Coordinates are truncated
		// to int.
		Rect resultRect = new Rect();
		float t, l, b, r;
		b = t = l = r = 0.0f;

		for (int idx = 0; idx < 95; ++idx) {
			if (l == 0.0f || l > points[idx * 2]) {
				l = points[idx * 2];
			}

			if (t == 0.0f || t > points[idx * 2 + 1]) {
				t = points[idx * 2 + 1];
			}

			if (r == 0.0f || r < points[idx * 2]) {
				r = points[idx * 2];
			}

			if (b == 0.0f || b < points[idx * 2 + 1]) {
				b = points[idx * 2 + 1];
			}
		}

		resultRect.top = (int) t;
		resultRect.bottom = (int) b;
		resultRect.left = (int) l;
		resultRect.right = (int) r;

		return resultRect;
	}

	/**
	 * Resets all face related data.
	 */
	public void reset() {
		// setStrength(0, 0) takes the default branch: every strength becomes 0, blendScale 0.75
		// and blendAlpha 1.0. With faceInfo cleared, checkInputs then rejects swaps with
		// onProgress(3).
		setStrength(0, 0);
		faceInfo = null;
		faceScale = 1.0f;
		yawDegrees = 0.0;
		eyeDistance = 0.0f;
		eyePoints = null;
		mouthPoints = null;
		nosePoints = null;
		chinPoints = null;
	}

	/**
	 * Sets the source face from landmarks.
	 *
	 * @param landmarks face landmarks
	 * @param bitmap image the landmarks belong to
	 */
	public void setFaceLandmarks(float[] landmarks, Bitmap bitmap) {
		// Builds a FaceInfo around the given array itself, computes its rectangle, then fits the
		// 3D model and reads yaw right after the fit, the same order doSwap uses. A 275 pixel wide
		// face gives faceScale 1.0.
		if ((landmarks != null) && (bitmap != null)) {
			FaceInfo faceInfo = new FaceInfo();
			faceInfo.points = landmarks;
			faceInfo.faceRect = computeBoundingRect(landmarks);
			this.faceInfo = faceInfo;
			eyePoints = nosePoints = mouthPoints = chinPoints = landmarks;
			faceScale = faceInfo.faceRect.width()
					* 1.0f / 275;
			normalizedCenterX = faceInfo.faceRect.centerX()
					* 1.0f / bitmap.getWidth();
			normalizedCenterY = faceInfo.faceRect.centerY()
					* 1.0f / bitmap.getHeight();
			Aw3dApi.AW3DFitting(bitmap.getWidth(),	bitmap.getHeight(), faceInfo.points);
			yawDegrees = Math.toDegrees(Aw3dApi.AW3DYaw());
			eyeDistance = distance(
					faceInfo.points[0],
					faceInfo.points[1],
					faceInfo.points[18 * 2],
					faceInfo.points[18 * 2 + 1]);
		}
	}

	/**
	 * Sets the source face from detected face info.
	 *
	 * @param faceInfo face info
	 * @param bitmap image the face belongs to
	 */
	public void setFaceInfo(FaceInfo faceInfo, Bitmap bitmap) {
		// Same as setFaceLandmarks but uses the face rectangle already in faceInfo instead of
		// computing one.
		if ((faceInfo != null) && (bitmap != null)) {
			this.faceInfo = faceInfo;
			eyePoints = nosePoints = mouthPoints = chinPoints = faceInfo.points;
			faceScale = this.faceInfo.getFaceRect().width()
					* 1.0f / 275;
			normalizedCenterX = this.faceInfo.getFaceRect().centerX()
					* 1.0f / bitmap.getWidth();
			normalizedCenterY = this.faceInfo.getFaceRect().centerY()
					* 1.0f / bitmap.getHeight();
			Aw3dApi.AW3DFitting(bitmap.getWidth(), bitmap.getHeight(), this.faceInfo.points);
			yawDegrees = Math.toDegrees(Aw3dApi.AW3DYaw());
			eyeDistance = distance(
					this.faceInfo.points[0],
					this.faceInfo.points[1],
					this.faceInfo.points[18 * 2],
					this.faceInfo.points[18 * 2 + 1]);
		}
	}

	/**
	 * Sets the strength of one adjustment, or of all of them for other area values.
	 *
	 * @param area adjustment to change
	 * @param strength strength value
	 */
	public void setStrength(int area, int strength) {
		// Areas 1 to 5 set a single value; any other area sets them all, where nose uses integer
		// strength/2, so strength 5 gives noseStrength 0.4*2 = 0.8 rather than 1.0. Every call
		// sets regionIndex to 0.
		switch (area) {
			case 1:
				rotationStrength = (rotationWeight * strength);
				break;
			case 2:
				mouthStrength = (mouthWeight * strength);
				break;
			case 3:
				noseStrength = (noseWeight * strength);
				break;
			case 4:
				blendScale = ((sizeWeight * strength) + 0.75f);
				blendAlpha = (1.0f - alphaWeight * strength);
				break;
			case 5:
				eyebrowStrength = (eyebrowWeight * strength);
				break;
			default:
				rotationStrength = (rotationWeight * strength);
				mouthStrength = (mouthWeight * strength);
				noseStrength = (noseWeight * (strength / 2));
				eyebrowStrength = (eyebrowWeight * strength);
				blendScale = ((sizeWeight * strength) + 0.75f);
				blendAlpha = (1.0f - alphaWeight * strength);
		}
		regionIndex = 0;
	}

	/**
	 * Moves mirrored point pairs towards or away from each other.
	 *
	 * @param originalPoints original points
	 * @return warped points
	 */
	private float[] computeWarpedPoints(float[] originalPoints) {
		// Copies the points, then moves pairs along the line joining them by faceScale times a
		// strength times a weight, divided by their distance so the shift is in pixels regardless
		// of spacing: e.g. point 4 and mirror 14 with weight 0.5 each move
		// faceScale*rotationStrength*0.5 pixels toward each other.
		float[] warpedPoints = new float[originalPoints.length];
		System.arraycopy(originalPoints, 0, warpedPoints, 0,
				originalPoints.length);

		int index;
		int mirrorIndex;
		float aspectRatio;

		// Contour points 1..8 and their mirrors
		if (regionIndex == 0 || regionIndex == 1) {
			// Pairs point i with point 18 - i for i from 1 to 8; the weight i/8 grows from 0.125
			// to 1.
			for (index = 1; index < 9; ++index) {
				mirrorIndex = 18 - index;

				aspectRatio = index / 8.0f;

				warpedPoints[index * 2] = originalPoints[index * 2]
						+ ((faceScale * rotationStrength)
						* aspectRatio
						* (originalPoints[mirrorIndex * 2] - originalPoints[index * 2]))
						/ distance(
						originalPoints[index * 2],
						originalPoints[index * 2 + 1],
						originalPoints[mirrorIndex * 2],
						originalPoints[mirrorIndex * 2 + 1]);

				warpedPoints[index * 2 + 1] = originalPoints[index
						* 2 + 1]
						+ ((faceScale * rotationStrength)
						* aspectRatio
						* (originalPoints[mirrorIndex * 2 + 1] - originalPoints[index * 2 + 1]))
						/ distance(
						originalPoints[index * 2],
						originalPoints[index * 2 + 1],
						originalPoints[mirrorIndex * 2],
						originalPoints[mirrorIndex * 2 + 1]);

				warpedPoints[mirrorIndex * 2] = originalPoints[mirrorIndex
						* 2]
						+ ((faceScale * rotationStrength)
						* aspectRatio
						* (-originalPoints[mirrorIndex * 2] + originalPoints[index * 2]))
						/ distance(
						originalPoints[index * 2],
						originalPoints[index * 2 + 1],
						originalPoints[mirrorIndex * 2],
						originalPoints[mirrorIndex * 2 + 1]);

				warpedPoints[mirrorIndex * 2 + 1] = originalPoints[mirrorIndex
						* 2 + 1]
						+ ((faceScale * rotationStrength)
						* aspectRatio
						* (-originalPoints[mirrorIndex * 2 + 1] + originalPoints[index * 2 + 1]))
						/ distance(
						originalPoints[index * 2],
						originalPoints[index * 2 + 1],
						originalPoints[mirrorIndex * 2],
						originalPoints[mirrorIndex * 2 + 1]);
			}
		}

		// Two groups of five point pairs, the second 12 points further on
		if (regionIndex == 0 || regionIndex == 2) {
			// With regionIndex 0 the pairs are 40-50 through 44-46 and, 12 points on, 52-62
			// through 56-58; weights run 1/3, 2/3, 1, 2/3, 1/3, and the negative sign moves
			// positive-strength pairs apart.
			index = 1;
			if (regionIndex == 0)
				index = 40;

			for (mirrorIndex = index; mirrorIndex < index + 5; mirrorIndex++) {
				int oppositeIndex = index * 2 + 10 - mirrorIndex;
				aspectRatio = distance(
						originalPoints[mirrorIndex * 2],
						originalPoints[mirrorIndex * 2 + 1],
						originalPoints[oppositeIndex * 2],
						originalPoints[oppositeIndex * 2 + 1]);

				int adjustedIndex = mirrorIndex - index;
				adjustedIndex = (adjustedIndex < 2) ? (adjustedIndex + 1)
						: (5 - mirrorIndex + index);
				float aspectValue = adjustedIndex / 3.0f;

				warpedPoints[mirrorIndex * 2] = originalPoints[mirrorIndex
						* 2]
						+ (-(faceScale * mouthStrength)
						* aspectValue
						* (originalPoints[oppositeIndex * 2] - originalPoints[mirrorIndex * 2]))
						/ aspectRatio;

				warpedPoints[mirrorIndex * 2 + 1] = originalPoints[mirrorIndex
						* 2 + 1]
						+ (-(faceScale * mouthStrength)
						* aspectValue
						* (originalPoints[oppositeIndex * 2 + 1] - originalPoints[mirrorIndex * 2 + 1]))
						/ aspectRatio;

				warpedPoints[oppositeIndex * 2] = originalPoints[oppositeIndex
						* 2]
						+ (-(faceScale * mouthStrength)
						* aspectValue
						* (-originalPoints[oppositeIndex * 2] + originalPoints[mirrorIndex * 2]))
						/ aspectRatio;

				warpedPoints[oppositeIndex * 2 + 1] = originalPoints[oppositeIndex
						* 2 + 1]
						+ (-(faceScale * mouthStrength)
						* aspectValue
						* (-originalPoints[oppositeIndex * 2 + 1] + originalPoints[mirrorIndex * 2 + 1]))
						/ aspectRatio;

				int leftCornerIndex = mirrorIndex + 12;
				oppositeIndex = (index + 12) * 2 + 10 - leftCornerIndex;
				aspectRatio = distance(
						originalPoints[leftCornerIndex * 2],
						originalPoints[leftCornerIndex * 2 + 1],
						originalPoints[oppositeIndex * 2],
						originalPoints[oppositeIndex * 2 + 1]);

				warpedPoints[leftCornerIndex * 2] = originalPoints[leftCornerIndex
						* 2]
						+ (-(faceScale * mouthStrength)
						* aspectValue
						* (originalPoints[oppositeIndex * 2] - originalPoints[leftCornerIndex * 2]))
						/ aspectRatio;

				warpedPoints[leftCornerIndex * 2 + 1] = originalPoints[leftCornerIndex
						* 2 + 1]
						+ (-(faceScale * mouthStrength)
						* aspectValue
						* (originalPoints[oppositeIndex * 2 + 1] - originalPoints[leftCornerIndex * 2 + 1]))
						/ aspectRatio;

				warpedPoints[oppositeIndex * 2] = originalPoints[oppositeIndex
						* 2]
						+ (-(faceScale * mouthStrength)
						* aspectValue
						* (-originalPoints[oppositeIndex * 2] + originalPoints[leftCornerIndex * 2]))
						/ aspectRatio;

				warpedPoints[oppositeIndex * 2 + 1] = originalPoints[oppositeIndex
						* 2 + 1]
						+ (-(faceScale * mouthStrength)
						* aspectValue
						* (-originalPoints[oppositeIndex * 2 + 1] + originalPoints[leftCornerIndex * 2 + 1]))
						/ aspectRatio;
			}
		}

		// Six point pairs starting at index 63
		if (regionIndex == 0 || regionIndex == 3) {
			// With regionIndex 0 the pairs are 63-74 through 68-69 at full weight, moved toward
			// each other for positive strength.
			index = 0;
			if (regionIndex == 0)
				index = 63;

			for (mirrorIndex = index; mirrorIndex < index + 6; mirrorIndex++) {
				aspectRatio = distance(
						originalPoints[mirrorIndex * 2],
						originalPoints[mirrorIndex * 2 + 1],
						originalPoints[(index * 2 + 11 - mirrorIndex) * 2],
						originalPoints[(index * 2 + 11 - mirrorIndex) * 2 + 1]);

				float percentage = 1.0f;

				warpedPoints[mirrorIndex * 2] = originalPoints[mirrorIndex
						* 2]
						+ ((faceScale * noseStrength)
						* percentage
						* (originalPoints[(index * 2 + 11 - mirrorIndex) * 2] - originalPoints[mirrorIndex * 2]))
						/ aspectRatio;

				warpedPoints[mirrorIndex * 2 + 1] = originalPoints[mirrorIndex
						* 2 + 1]
						+ ((faceScale * noseStrength)
						* percentage
						* (originalPoints[(index * 2 + 11 - mirrorIndex) * 2 + 1] - originalPoints[mirrorIndex * 2 + 1]))
						/ aspectRatio;

				warpedPoints[(index * 2 + 11 - mirrorIndex) * 2] = originalPoints[(index * 2
						+ 11 - mirrorIndex) * 2]
						+ ((faceScale * noseStrength)
						* percentage
						* (-originalPoints[(index * 2 + 11 - mirrorIndex) * 2] + originalPoints[mirrorIndex * 2]))
						/ aspectRatio;

				warpedPoints[(index * 2 + 11 - mirrorIndex) * 2 + 1] = originalPoints[(index * 2
						+ 11 - mirrorIndex) * 2 + 1]
						+ ((faceScale * noseStrength)
						* percentage
						* (-originalPoints[(index * 2 + 11 - mirrorIndex) * 2 + 1] + originalPoints[mirrorIndex * 2 + 1]))
						/ aspectRatio;
			}
		}
		return warpedPoints;
	}

	/**
	 * Shifts points by an offset in place and clamps them to the image bounds.
	 *
	 * @param points point array
	 * @param offsetX x offset
	 * @param offsetY y offset
	 * @param width image width
	 * @param height image height
	 */
	private void translateAndClampPoints(float[] points, float offsetX, float offsetY,	int width, int height) {
		// Works in place; e.g. offset 50 turns x 40 into -10, clamped to 0, and anything past the
		// last pixel becomes width - 1.
		for (int i = 0; i < points.length / 2; i++) {
			points[i * 2] = points[i * 2]	- offsetX;
			points[i * 2 + 1] = points[i * 2 + 1] - offsetY;
			if (points[i * 2] < 0.0f)
				points[i * 2] = 0.0f;

			if (points[i * 2 + 1] < 0.0f)
				points[i * 2 + 1] = 0.0f;

			if (points[i * 2] > (width - 1))
				points[i * 2] = (width - 1);

			if (points[i * 2 + 1] > (height - 1))
				points[i * 2 + 1] = (height - 1);

		}
	}

	/**
	 * Must run before any swap, or checkInputs reports onProgress(1); the native helper is created
	 * only once and the makeup colors are reset on every call.
	 */
	public void init(Context context) {
		initialized = true;
		if (jni == null)
			jni = new FaceSwapImplJni();

		this.regionColors[2][0] = 0;
		this.regionColors[2][1] = 0;
		this.regionColors[2][2] = 0;
		this.regionColors[3][0] = 0;
		this.regionColors[3][1] = 0;
		this.regionColors[3][2] = 0;
		this.regionColors[4][0] = 255;
		this.regionColors[4][1] = 122;
		this.regionColors[4][2] = 122;

	}

	/**
	 * Clears the helper and face data, then recycle drops the singleton, so later callers of
	 * getInstance get a new object needing init.
	 */
	public void release() {
		jni = null;
		initialized = false;
		reset();
		recycle();
	}

	/**
	 * Reports 1 when not initialized and 3 when an input is missing; mode 4 accepts a null input
	 * image, and a null callback fails silently.
	 */
	public boolean checkInputs(Object inputImage, Bitmap faceImage,
			FaceSwapCallback callback) {

		if (!initialized) {
			Log.e(TAG, "Changer is not init yet!!");
			callback.onProgress(1);
			return false;
		}
		if ((inputImage == null && mode != 4) ||
				faceImage == null ||
				faceInfo == null ||
				callback == null) {
			Log.e(TAG, "input null error");
			if (callback != null) {
				callback.onProgress(3);
			}
			return false;
		}
		return true;
	}

	/**
	 * Modes 2 and 3 are refused with onProgress(2); otherwise the swap runs on a new thread, so
	 * callbacks arrive on that background thread.
	 */
	public void swapAsync(final Bitmap inputImage, final Bitmap faceMaterial,
						  final float[] targetLandmarks, final FaceSwapCallback callback) {
		if (mode != 2 && mode != 3) {
			if (!checkInputs(inputImage, faceMaterial, callback))
				return;
			Thread localThread = new Thread(new Runnable() {
				@Override
				public void run() {
					runSwap(inputImage, faceMaterial,
							targetLandmarks, callback);
				}
			});
			localThread.start();
		} else {
			callback.onProgress(2);
		}
	}

	/**
	 * Recycles the mode 3 result and drops the shared instance.
	 */
	public void recycle() {
		if (null != this.cachedBitmap) {
			this.cachedBitmap.recycle();
		}
		releaseInstance();
	}

	/**
	 * Saves a bitmap as JPEG.
	 *
	 * @param bitmap bitmap to save
	 * @param filename target file
	 */
	public static void saveBitmap(Bitmap bitmap, String filename) {
		// Writes a quality 90 JPEG; failures are printed, not thrown.
		FileOutputStream out = null;
		try{
			out = new FileOutputStream(filename);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeQuietly(out);
		}
	}

	/**
	 * Closes the stream if present, printing rather than throwing any failure.
	 */
	public static void closeQuietly(Closeable closeable) {
		try {
			if (closeable != null)
				closeable.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Not validated; values outside 1 to 5 reach the default branch of doSwap.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}
}
