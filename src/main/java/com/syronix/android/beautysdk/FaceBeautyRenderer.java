/*
 * Wraps a BeautyFrame engine to beautify GL preview frames. init must run first, because every
 * other method except setFaces dereferences the engine it creates. setFaces turns each detected
 * face's landmark array into engine coordinates, choosing the mapping by camera facing and
 * orientation. drawBeauty and drawBeautyAlt then render a texture through the engine's face or
 * soft path and rebind the default framebuffer. setSmoothLevel rescales integer levels for the
 * engine.
 */
package com.syronix.android.beautysdk;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLES20;

import com.syronix.android.util.FaceInfo;
import com.syronix.awfacebeauty.AwFaceInfo;
import com.syronix.awfacebeauty.BeautyFrame;

public class FaceBeautyRenderer {
	
	private BeautyFrame beautyEngine;
	private PointF[]  lastPoints;
	
	/**
	 * Each call builds a fresh engine and turns OES input off before the ready check; it returns 1
	 * when the engine reports ready and 0 otherwise.
	 */
	public int init(Context context){
		beautyEngine = new BeautyFrame();
		beautyEngine.setUseOES(false);
		return beautyEngine.isReady()?1:0;
	}
	
	public boolean isReady(){
		return beautyEngine.isReady();
	}
	
	/**
	 * The field keeps pointing at the released engine, so calling isReady or a draw method before
	 * init runs again reaches a released instance.
	 */
	public void release(){
		beautyEngine.release();
		lastPoints=null;
	}
	
	/**
	 * Convenience overload that renders at the source size by passing sourceSize as renderSize
	 * too.
	 */
	public void drawBeauty(int textrue, float[] matrix,
			int orientation, int[] sourceSize, float smoothLevel){
		drawBeauty(textrue, matrix, orientation, sourceSize, sourceSize, smoothLevel);
	}
	
	/**
	 * Both size arrays are read as {width, height}. Rebinding framebuffer 0 afterwards sends later
	 * GL drawing to the default framebuffer rather than any one the engine left bound.
	 */
	public void drawBeauty(int textrue, float[] matrix,
			int orientation, int[] sourceSize, int[] renderSize, float smoothLevel){
		beautyEngine.drawFaceBeautyFrame(textrue, matrix, sourceSize[0],
				sourceSize[1], renderSize[0], renderSize[1], orientation, smoothLevel);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
	}
	
	public void drawBeautyAlt(int textrue, float[] matrix,
			int orientation, int[] sourceSize, float smoothLevel){
		drawBeautyAlt(textrue, matrix, orientation, sourceSize, sourceSize, smoothLevel);
	}
	
	public void drawBeautyAlt(int textrue, float[] matrix,
			int orientation, int[] sourceSize, int[] renderSize, float smoothLevel){
		beautyEngine.drawSoftBeautyFrame(textrue, matrix, sourceSize[0],
				sourceSize[1], renderSize[0], renderSize[1], orientation, smoothLevel);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
	}
	
	/**
	 * The integer is divided by 80 with no clamp: 40 gives 0.5, 80 gives 1.0, and 120 gives 1.5.
	 */
	public void setSmoothLevel(int type, int value){
		beautyEngine.setBeautyLevel(type, ((float)value) / 80);
	}

	/**
	 * Null or empty input clears the engine's faces and returns. pointItemCount is the raw float
	 * count, twice the number of points.
	 */
	public void setFaces(FaceInfo[] faces, int isFrontCamera,
			int sourceWidth, int sourceHeight, int orientation, float scale){
		if(faces == null || faces.length == 0){
			if(beautyEngine != null){
				beautyEngine.setFaceInfo(null);
			}
			return;
		}
		AwFaceInfo[] verts = new AwFaceInfo[faces.length];
		for(int i = 0; i < faces.length; i++){
			AwFaceInfo aw_info = new AwFaceInfo();
			aw_info.facePoints = 
					transformPoints(faces[i].points,isFrontCamera != 0, sourceWidth, sourceHeight, orientation, scale);
			aw_info.imgWidth = sourceWidth;
			aw_info.imgHeight = sourceHeight;
			aw_info.pointItemCount = faces[i].points.length;
			verts[i] = aw_info;
		}
		beautyEngine.setFaceInfo(verts);
	}
	
	/**
	 * Input is interleaved x,y pairs, so the length must be even or j+1 overruns. Each pair is
	 * scaled, then rotated or mirrored; an orientation outside 0..3 returns all zeros. Back-camera
	 * case k uses the front-camera mapping for (k+2) mod 4. Example: front camera, case 0, scale
	 * 1, sourceHeight 480 maps (100, 200) to (200, 380).
	 */
	private float[] transformPoints(float[] in_point, boolean front, int sourceWidth, int sourceHeight, int orientation,float scale){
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
					out_points[j + 1] = in_point[j]* scale	;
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
