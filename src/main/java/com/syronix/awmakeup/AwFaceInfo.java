package com.syronix.awmakeup;

// Java类，用来描述人脸信息
public class AwFaceInfo {
	/**
	 * Plain data holder passed to native code in an array; fields are read there by name.
	 */
	public int gender; // 性别
	public int pointItemCount; // 人脸点的格式
	public float[] facePoints; // 人脸点数据
	public int faceOrientation; // 人脸朝向
	public int imgWidth;		//图片宽度
	public int imgHeight;		//图片高度
}
