package com.syronix.awmakeup;

public class AwMakeUpApi {
	static {
		System.loadLibrary("aw_jni_makeup");
	}

	/**
	 * Holds the native object handle; destroy sets it to -1 after release, so -1 marks a released
	 * instance.
	 */
	public int mMakeupPtr; // mMakeupPtr全局变量存放native层的对象指针

	// 美型标志位
	public static final int SMALL_FACE = 0; // 瘦脸
	public static final int BIG_EYE = 1; // 大眼
	public static final int BRIGHT_EYE = 2; // 亮眼
	public static final int BIG_NOSE = 3; // 大鼻子
	
	// 美颜标志位
	public static final int SMOOTH_FACE = 4;
	public static final int BRIGHT_WHITE = 5;
	public static final int BEAUTY_ALL = 6;

	/**
	 * 初始化函数，需要在其他函数前先调用
	 * 
	 * @param is_oes_tex
	 *            false为普通纹理，true为OES纹理
	 */
	public native int init(boolean is_oes_tex);

	public void destroy() {
		// Native resources are released before the handle is reset, so release still sees the live
		// handle.
		release();
		mMakeupPtr = -1;
	}

	/**
	 * 设置是否使用OES纹理
	 * 
	 * @param is_oes_tex
	 *            false为普通纹理，true为OES纹理
	 */
	public native void setUseOES(boolean is_oes_tex);
	
	/**
	 * 处理ARGB图片数据
	 * 
	 * @param argb
	 *            图片数据
	 * @param width
	 *            图片的宽度
	 * @param height
	 *            图片的高度
	 * @param direction
	 *            图片的方向
	 * @return 处理后的图片数据
	 */
	public native byte[] processArgb(byte[] argb, int width, int height, int direction);
	
	/**
	 * 处理NV21图片数据
	 * 
	 * @param nv21
	 *            图片数据，NV21的格式
	 * @param width
	 *            图片的宽度
	 * @param height
	 *            图片的高度
	 * @param direction
	 *            图片的方向
	 * @return 处理后的图片数据
	 */
	public native byte[] processNv21(byte[] nv21, int width, int height, int direction);
	
    /**
     * 释放资源
     */
    public native void release();
    
    /**
     * 获取美型模块版本号
     */
    public native String getVersion();

	/**
	 * 保存人脸信息
	 * 
	 * @param face_infos
	 *            人脸数据
	 */
	public native void setFaceInfo(AwFaceInfo[] face_infos);
	
    /**
     * 设置美颜or美型强度
     * 
     * @param type
     *          美颜or美型类型
     * @param arg0
     *          强度值
     */
    public native void setBeautyLevel(int type, float arg0);

	/**
	 * Renders into the given texture using the supplied face points; displayMirror is passed as a
	 * float, not a boolean.
	 */
	public native void drawBeautyFrame(int texture, float[] facePoints, int imgWidth, int imgHeight, int deviceRotation, int gender, int displayOrientation,
									float displayMirror);

	public native void drawMakeupFrame(int texture, float[] facePoints, int imgWidth, int imgHeight, int deviceRotation, int gender, int displayOrientation,
									float displayMirror);
	
}
