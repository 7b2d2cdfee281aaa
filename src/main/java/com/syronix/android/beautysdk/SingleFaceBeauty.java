/*
 * Applies beauty to a single still NV21 photo through a BeautyShot engine created in the
 * constructor. setFaces feeds it the first detected face, mapped with the same orientation table
 * as the preview renderer. process runs the beautification and returns the engine's output bytes.
 * setViewSize sets a beauty level.
 */
package com.syronix.android.beautysdk;

import com.syronix.android.util.FaceInfo;
import com.syronix.awfacebeauty.AwFaceInfo;
import com.syronix.awfacebeauty.BeautyShot;

public class SingleFaceBeauty {

	private BeautyShot beautyEngine;
	
	public SingleFaceBeauty(){
		beautyEngine = new BeautyShot();
	}
	
	/**
	 * Only calls release on the engine made by the constructor; nothing here creates a
	 * replacement.
	 */
	public void init(){
		beautyEngine.release();
	}
	
	/**
	 * Called as (level type, level): sets one beauty level of the still-photo engine, scaled as
	 * FaceBeautyRenderer.setSmoothLevel scales the preview's.
	 */
	public void setViewSize(int width, int height) {
		beautyEngine.setBeautyLevel(width, ((float)height) / 80);
	}
	
	/**
	 * Height comes before width in this signature, unlike FaceBeautyRenderer.setFaces, so callers
	 * must pass sizes in this order. Only faces[0] is used, and null or empty input clears the
	 * engine's faces.
	 */
	public void setFaces(FaceInfo[] faces, int isFrontCamera,int sourceHeight, int sourceWidth, int orientaion, float scale){
		if(faces == null || faces.length == 0){
			if(beautyEngine != null){
				beautyEngine.setFaceInfo(null);
			}
			return;
		}
		AwFaceInfo aw_info = new AwFaceInfo();
		// The height, width order matches transformPoints' own signature, so sourceHeight and
		// sourceWidth keep their meaning inside it.
		aw_info.facePoints = transformPoints(faces[0].points,isFrontCamera != 0, sourceHeight, sourceWidth, orientaion, scale);
		aw_info.imgWidth = sourceWidth;
		aw_info.imgHeight = sourceHeight;
		// The transformed array has the same length as the input, so this count equals the number
		// of floats, twice the point count.
		aw_info.pointItemCount = aw_info.facePoints.length;
		beautyEngine.setFaceInfo(new AwFaceInfo[]{aw_info});
	}
	
	public void setIntensity(float smoothValue) {
	}
	
	/**
	 * Passes only data, width and height to the engine's NV21 path.
	 */
	public byte[] process(byte[] data, int width, int height, int format){
		return beautyEngine.processNv21(data, width, height);
	}
		
	/**
	 * Same mapping table as the preview renderer, with height as the first size argument. Example:
	 * back camera, case 2, scale 0.5, sourceHeight 480 maps (100, 60) to (30, 430).
	 */
	private float[] transformPoints(float[] in_point, boolean front, int sourceHeight, int sourceWidth, int orientation,float scale){
		float[] out_points = new float[in_point.length];
		int pixel_angle = orientation;
		if(front){
			switch(pixel_angle){
			case 0:
				for(int j = 0;j<in_point.length;j+=2){
					out_points[j] = in_point[j+1] * scale;
					out_points[j+1] = sourceHeight - in_point[j] * scale;
				}
				break;
			case 1:
				for(int j = 0;j<in_point.length;j+=2){
					out_points[j] = in_point[j]* scale;
					out_points[j+1] = in_point[j+1]* scale;
				}
				break;
			case 2:
				for(int j = 0;j<in_point.length;j+=2){
					out_points[j] = sourceWidth - in_point[j+1]* scale;
					out_points[j+1] = in_point[j]* scale;
				}
				break;
			case 3:
				for(int j = 0;j<in_point.length;j+=2){
					out_points[j] = sourceWidth - in_point[j]* scale;
					out_points[j+1] = sourceHeight - in_point[j+1]* scale;
				}
				break;
			}
		}else{
			switch(pixel_angle){
			case 0:
				for(int j = 0;j<in_point.length;j+=2){
					out_points[j] = sourceWidth - in_point[j + 1]* scale;						
					out_points[j + 1] = in_point[j]* scale;			
				}
				break;
			case 1:
				for(int j = 0;j<in_point.length;j+=2){
					out_points[j] = sourceWidth - in_point[j]* scale;						
					out_points[j + 1] = sourceHeight - in_point[j + 1] * scale ;						
				}
				break;
			case 2:
				for(int j = 0;j<in_point.length;j+=2){
					out_points[j] = in_point[j + 1]* scale;						
					out_points[j + 1] = sourceHeight - in_point[j]* scale;				
				}
				break;
			case 3:
				for(int j = 0;j<in_point.length;j+=2){
					out_points[j] = in_point[j]* scale;						
					out_points[j + 1] = in_point[j + 1]* scale;						
				}
				break;
			}
		}
		return out_points;
	}
}
