/*
 * Wraps the legacy android.hardware.Camera API in a process-wide singleton that holds one open
 * camera at a time. It picks preview and picture sizes, starts preview on a SurfaceTexture, and
 * drives flash, exposure and focus. The expected order is openCamera, then choosePreviewSize with
 * the display size, then startPreview with that size, and finally releaseCamera. Most other
 * methods return early while the camera field is null. Tap focus (handleFocus, autoFocus),
 * cancelManualFocus and the continuous-focus move listener all rewrite the focus mode and areas on
 * the same Camera. Size choice sorts the supported sizes ascending and scans from the largest
 * down, matching the screen's long-to-short ratio within 0.06.
 */
package com.syronix.android.moji.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import com.syronix.android.faceswap.support.PrefsManager;
import com.syronix.android.moji.image.AppConfig;
import com.syronix.android.moji.image.ScreenUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraManager {
	/**
	 * Volatile so the double-checked creation in getInstance publishes a fully built instance.
	 */
	private static volatile CameraManager INSTANCE = null;
	private Camera camera;
	/**
	 * Set true only after every step of startPreview succeeds and cleared first in releaseCamera;
	 * getPreviewSize and the move listener read it.
	 */
	private volatile boolean previewing = false;
	
	/**
	 * Both sizes are recorded by startPreview. bestPreviewSize also gives the view dimensions that
	 * handleFocus maps taps against.
	 */
	private Camera.Size bestPreviewSize;
	private Camera.Size bestPictureSize;

	/**
	 * Set by openCamera through isAutoFocusSupported, so it needs at least one focus area and AUTO
	 * mode.
	 */
	private boolean focusAreaSupported = false;
	private volatile Rect focusArea;
	private boolean continuousFocusSupported = false;
	private boolean autoFocusSupported = false;
	/**
	 * -1 means no camera of that kind was found; cameraId stays -1 when the device has none.
	 */
	private int cameraId = -1;
	private int frontCameraId = -1;
	private int backCameraId = -1;
	/**
	 * Overwritten in startPreview with the value from getDisplayOrientation.
	 */
	private int displayOrientation = 90;
	/**
	 * Torch state is remembered per facing so startPreview can turn the torch back on after a
	 * reopen or switch.
	 */
	private boolean frontTorchOn = false;
	private boolean backTorchOn = false;
	/**
	 * Counts consecutive failed autoFocus attempts; reset when a result is finally reported.
	 */
	private int focusRetries = 0;
	/**
	 * Set by handleFocus and cleared by its callback or by cancelManualFocus; isFocusing reads it
	 * to drop overlapping taps.
	 */
	private volatile boolean focusing = false;
	private AutoFocusMoveListener autoFocusMoveListener = new AutoFocusMoveListener();
	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	private int rotation = 0;
	private CameraInfo[] cameraInfos;
	private int pendingCount = 0;
	private SizeComparator sizeComparator = new SizeComparator();
	
	
	/**
	 * Creates the instance lazily on first call; the constructor queries the camera hardware.
	 */
	public static synchronized CameraManager getInstance() {
		if (INSTANCE == null) {
			synchronized (CameraManager.class) {
				if (INSTANCE == null) {
					INSTANCE = new CameraManager();
				}
			}
		}
		return INSTANCE;
	}

	
	/**
	 * Prefers the front camera and falls back to the back one; with neither, it logs and leaves
	 * cameraId at -1.
	 */
	private CameraManager() {
		initCameras();
		if (frontCameraId == -1 && backCameraId == -1) {
			Log.e("CameraManager", "Has no camera,exit");
			return;
		}
		cameraId = frontCameraId;
		if (cameraId == -1) {
			cameraId = backCameraId;
		}
	}

	
	/**
	 * Fills cameraInfos with one entry per hardware index. Each front- or back-facing entry stores
	 * its facing constant in frontCameraId or backCameraId.
	 */
	private void initCameras() {
		int cameraCount = getCameraCount();
		cameraInfos = new CameraInfo[cameraCount];
		for (int i = 0; i < cameraCount; i++) {
			cameraInfos[i] = new CameraInfo();
			android.hardware.Camera.getCameraInfo(i, cameraInfos[i]);
			if (cameraInfos[i].facing == CameraInfo.CAMERA_FACING_FRONT) {
				frontCameraId = cameraInfos[i].facing;
			} else if (cameraInfos[i].facing == CameraInfo.CAMERA_FACING_BACK) {
				backCameraId = cameraInfos[i].facing;
			}
		}
	}

	
	public int getCameraCount() {
		return android.hardware.Camera.getNumberOfCameras();
	}


	public boolean isPreviewing() {
		return previewing;
	}


	/**
	 * True only on devices with focus-area support while a tap focus is pending, so handleFocus
	 * blocks new taps only there.
	 */
	public synchronized boolean isFocusing() {
		return focusAreaSupported && focusing;
	}
	

	/**
	 * Keeps its own copy, so later changes to the caller's Rect do not affect the stored area.
	 */
	public synchronized void setFocusArea(Rect area) {
		if (area != null) {
			focusArea = new Rect(area);
		} else {
			focusArea = null;
		}
	}

	
	public synchronized boolean hasFocusArea() {
		return focusArea != null;
	}

	
	public int getCameraId() {
		return cameraId;
	}


	public void setCameraId(int cameraId) {
		this.cameraId = cameraId;
	}

	
	/**
	 * Returns null unless a camera is open and preview has started.
	 */
	public Size getPreviewSize() {
		if(camera != null && previewing) {
			return bestPreviewSize;
		}else {
			 return null;
		}
	}

	
	public Size getPictureSize() {
		if(camera != null) {
			return bestPictureSize;
		}else {
			 return null;
		}
	}
	
	
	/**
	 * Compares against 0, the value of CameraInfo.CAMERA_FACING_BACK.
	 */
	public boolean isBackCamera() {
		return cameraId == 0;
	}
	
	
	public CameraInfo[] getCameraInfos() {
		return cameraInfos;
	}


	/**
	 * Reports a flash only when the device lists at least two flash modes and a non-empty current
	 * mode. A failed parameter read yields false.
	 */
	public boolean isFlashAvailable() {
	    if (camera == null) {
	        return false;
	    }
		Parameters param = null;
		try {
			param = camera.getParameters();
		} catch (Exception e) {
		}
		if (param == null) {
			return false;
		}
		List<String> flashModes = param.getSupportedFlashModes();
		if (flashModes == null || flashModes.size() < 2) {
			return false;
		} else {
			String flashMode = param.getFlashMode();
			if (TextUtils.isEmpty(flashMode)) {
				return false;
			}
		}
		return true;
	}

	
	/**
	 * Same test as isFlashAvailable, on parameters the caller already fetched, as startPreview
	 * needs.
	 */
	private boolean checkFlashSupport(Parameters param) {
		List<String> flashModes = param.getSupportedFlashModes();
		if (flashModes == null || flashModes.size() < 2) {
			return false;
		} else {
			String flashMode = param.getFlashMode();
			if (TextUtils.isEmpty(flashMode)) {
				return false;
			}
		}
		return true;
	}


	/**
	 * Torch and on both count as lit.
	 */
	public boolean isFlashOn() {
	    if (camera == null) {
	        return false;
	    }
		Parameters params = camera.getParameters();
		if (params == null) {
			return false;
		}
		String flashMode = params.getFlashMode();
		return (Parameters.FLASH_MODE_TORCH.equals(flashMode) || Parameters.FLASH_MODE_ON
				.equals(flashMode));
	}

	
	/**
	 * Keyed by facing constant; any other id reports off.
	 */
	public boolean isTorchOn(int cameraId) {
		if (cameraId == CameraInfo.CAMERA_FACING_FRONT) {
			return frontTorchOn;
		} else if (cameraId == CameraInfo.CAMERA_FACING_BACK) {
			return backTorchOn;
		} else {
			return false;
		}
	}


	/**
	 * Torch mode keeps the light on continuously rather than only at capture. The remembered flag
	 * is updated even if setParameters threw, so it follows the request.
	 */
	public void setFlash(boolean flashOn) {
	    if (camera == null) {
	        return;
	    }
		try {
			Parameters params = camera.getParameters();
			if (flashOn) {
				params.setFlashMode(Parameters.FLASH_MODE_TORCH);
			} else {
				params.setFlashMode(Parameters.FLASH_MODE_OFF);
			}
			camera.setParameters(params);
		} catch (Exception ignore) {
		}
		if (getCameraId() == CameraInfo.CAMERA_FACING_FRONT) {
			frontTorchOn = flashOn;
		} else if (getCameraId() == CameraInfo.CAMERA_FACING_BACK) {
			backTorchOn = flashOn;
		}
	}
	
	
	/**
	 * Maps progress 0..1 inversely onto the compensation range, using at most 80% of it above the
	 * minimum. With min -12, max 12: progress 0.5 gives (int)(24*0.5*0.8)=9, so -3; progress 0
	 * gives 19, so 7; progress 1 gives -12.
	 */
	public void setExposure(float progress) {
	    if (camera == null) {
	        return;
	    }
		try {
			Parameters params = camera.getParameters();
			int min = params.getMinExposureCompensation();
			int max = (int)((params.getMaxExposureCompensation()-min) * (1 - progress)*0.80f);
			int p = min + max;
			params.setExposureCompensation(p);
			camera.setParameters(params);
		} catch (Exception ignore) {
		}
	}
	
	
	/**
	 * Returns false only when no camera is open or the device reports zero focus areas.
	 */
	public boolean isFocusAreaAvailable() {
        if (camera == null) {
            return false;
        }
		try {
			Parameters params = camera.getParameters();
			if (params.getMaxNumFocusAreas() <= 0) {
				Log.i("CameraManager", "focus areas not supported");
				return false;
			}
		} catch (Exception e) {
		}
		return true;
	}

	
	/**
	 * If a camera is already open it returns true without reopening, even for a different id.
	 * Otherwise it tries to open, then chooses continuous-picture focus with the move listener, or
	 * else AUTO focus. It asks for JPEG at quality 100 when supported. A failed setParameters is
	 * only logged, and the method still returns true.
	 */
	public synchronized boolean openCamera(int cameraId) {
        if (camera != null) {
            Log.d("CameraManager", "open camera but already exists");
            return true;
        }
		Log.d("CameraManager", "openCamera start");
		try {
			camera = Camera.open(cameraId);
		} catch (Exception e) {
			Log.i("CameraManager", "openCamera failed e : " + e);
		}
		// One retry after a one-second pause. The pause blocks the calling thread while the
		// instance lock is held.
		if (camera == null) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ignore) {
			}
			try {
				camera = Camera.open(cameraId);
			} catch (Exception e) {
				Log.i("CameraManager", "openCamera failed again e : " + e);
			}
		}
		if (camera == null) {
			return false;
		}
		this.cameraId = cameraId;
		Parameters parameters = camera.getParameters();
		focusAreaSupported = isAutoFocusSupported(parameters);
		continuousFocusSupported = listContains(parameters.getSupportedFocusModes(),
				Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		autoFocusSupported = listContains(parameters.getSupportedFocusModes(),
				Parameters.FOCUS_MODE_AUTO);
		if (continuousFocusSupported) {
			parameters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			camera.setAutoFocusMoveCallback(autoFocusMoveListener);
		} else if (autoFocusSupported) {
			parameters.setFocusMode(Parameters.FOCUS_MODE_AUTO);
			camera.setAutoFocusMoveCallback(null);
		}
		if (listContainsInt(parameters.getSupportedPictureFormats(), ImageFormat.JPEG)) {
			parameters.setPictureFormat(ImageFormat.JPEG);
			parameters.setJpegQuality(100);
			Log.d("CameraManager", "camera support jpeg picture");
		}
		try {
			camera.setParameters(parameters);
		} catch (Exception e) {
			Log.i("CameraManager", "openCamera setParameters failed e : " + e);
		}
		Log.d("CameraManager", "openCamera over");
		return true;
	}
	
	
	/**
	 * displaySize needs at least two entries; displaySize[0] serves as the minimum short-side
	 * threshold for the scan.
	 */
	public synchronized Size choosePreviewSize(int[] displaySize){
        if (camera == null) {
            Log.d("CameraManager", "Camera has not opened,can not get previewSize");
            return null;
        }
        Log.d("CameraManager", "startPreview start displaySize:" + displaySize[0] + "x" + displaySize[1]);
        
        Parameters parameters = camera.getParameters();

        return choosePreviewSizeByThreshold(parameters.getSupportedPreviewSizes(), displaySize[0], displaySize);
	}
	
	
	/**
	 * previewSize is expected to come from choosePreviewSize. The picture size is capped at the
	 * pixel count from AppConfig.computeMaxPixels.
	 */
	public synchronized void startPreview(Context context, SurfaceTexture surface, int[] displaySize,Size previewSize) {
        if (camera == null) {
            Log.d("CameraManager", "Camera has not opened,can not start preview");
            return;
        }
        Log.d("CameraManager", "startPreview");
        
        Parameters parameters = camera.getParameters();

		Size pictureSize = choosePictureSize(parameters.getSupportedPictureSizes(), AppConfig.computeMaxPixels(context), displaySize);

        parameters.setPreviewSize(previewSize.width, previewSize.height);
        parameters.setPictureSize(pictureSize.width, pictureSize.height);
        if (checkFlashSupport(parameters)) {
            if (isTorchOn(cameraId)) {
			    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            }
        }

        // Restores the saved exposure with the same inverse mapping as setExposure; the default
        // 0.5 lands just below the middle of the range.
        float ex = PrefsManager.getInstance(context).getFloat("key_exposure_value",0.5f, PrefsManager.PrefsType.CACHE);
        
        int min = parameters.getMinExposureCompensation();
        int max = (int)((parameters.getMaxExposureCompensation()-min) * (1 - ex)*0.80f);
        int p = min + max;
        parameters.setExposureCompensation(p);
        Log.d("CameraManager", "startPreview@:" + previewSize.width + "x" + previewSize.height);
		
		// Clears any stored tap area from an earlier session.
		setFocusArea((Rect)null);

		// Recorded before the parameters are applied; the getters and tap-focus mapping read these
		// values.
		bestPreviewSize = previewSize;
		bestPictureSize = pictureSize;
		
        try {
            camera.setParameters(parameters);
            // Read back after applying, so the face-detection check uses what the camera accepted.
            Parameters localParameters = camera.getParameters();
            displayOrientation = getDisplayOrientation(context, cameraId);
            camera.setDisplayOrientation(displayOrientation);
            camera.setPreviewTexture(surface);
            // Starts with no preview callback; callers attach one through setPreviewCallback.
            camera.setPreviewCallback(null);
            camera.startPreview();
            if (localParameters.getMaxNumDetectedFaces() > 0) {
                camera.startFaceDetection();
            }
            // Reached only if every preceding call succeeded; any exception leaves previewing
            // false and is just printed.
            previewing = true;
            Log.d("CameraManager", "startPreview over");
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	
	public void setPreviewCallback(PreviewCallback callback) {
		Log.d("CameraManager", "setPreviewCallback start");
		if (camera != null) {
			try {
				camera.setPreviewCallback(callback);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Log.d("CameraManager", "setPreviewCallback over");
	}


	/**
	 * previewing is cleared first, so the move listener ignores events that arrive during
	 * teardown. The field is set to null only if stop and release both succeed.
	 */
	public synchronized void releaseCamera() {
		Log.d("CameraManager", "releaseCamera start");
		if (camera != null) {
			try {
				previewing = false;
				camera.setPreviewCallback(null);
				camera.stopPreview();
				camera.release();
				camera = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Log.d("CameraManager", "releaseCamera over");
	}

	
	/**
	 * Only computes the other facing constant and does not open anything. With a single camera the
	 * input comes back unchanged.
	 */
	public int switchCameraId(int cameraId) {
		if (getCameraCount() > 1) {
			if (cameraId == CameraInfo.CAMERA_FACING_BACK) {
				cameraId = CameraInfo.CAMERA_FACING_FRONT;
			} else {
				cameraId = CameraInfo.CAMERA_FACING_BACK;
			}
		}
		return cameraId;
	}
	

	/**
	 * Switches to AUTO focus, runs a focus cycle, and on failure calls itself again. Each retry
	 * reads the focus mode anew before restoring it. Retries continue while focusRetries is at
	 * most 10, giving up to 12 attempts. Then the mode read at entry is restored, the counter is
	 * reset, and the callback receives the final result.
	 */
	public void autoFocus(final CameraFocusView.FocusCallback callback) {
		if (!isFocusAreaAvailable()){
			return ;
		}
		try {
			camera.cancelAutoFocus();
			Parameters params = camera.getParameters();
			final String savedFocusMode = params.getFocusMode();
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			camera.setParameters(params);
			camera.autoFocus(new Camera.AutoFocusCallback() {
				@Override
				public void onAutoFocus(boolean success, Camera camera) {
					if (!success && focusRetries <= 10) {
						focusRetries += 1;
						autoFocus(callback);
					} else {
						Log.i("CameraManager", "onAutoFocus success " + success);
						Parameters params = camera.getParameters();
						params.setFocusMode(savedFocusMode);
						camera.setParameters(params);
						focusRetries = 0;
						if (callback != null) {
							callback.onHoldChanged(success);
						}
					}
				}
			});
		} catch (Exception e) {
			Log.e("CameraManager", "autoFocus fail");
		}
	}


	/**
	 * x and y are in the pixel space of bestPreviewSize. Without focus-area support it runs a
	 * plain autofocus cycle and leaves focusing false.
	 */
	public void handleFocus(float x, float y, final CameraFocusView.FocusCallback callback) {
	    if (camera == null) {
	        return;
	    }
		if (isFocusing()) {
			Log.d("CameraManager", "camera isFocusing,return");
			return;
		}
		Log.i("CameraManager", "handleFocus x = " + x + ",y = " + y);
		try {
			Camera.Parameters params = camera.getParameters();
			if (focusAreaSupported) {
				List<Camera.Area> mFocusArea = new ArrayList<Camera.Area>();
				// The single area has weight 1; calculateTapArea fills its rect in place.
				mFocusArea.add(new Camera.Area(new Rect(), 1));
				calculateTapArea(1.0f, (int) x, (int) y, bestPreviewSize.width,
						bestPreviewSize.height, mFocusArea.get(0).rect);
				params.setFocusAreas(mFocusArea);
				params.setFocusMode(Parameters.FOCUS_MODE_AUTO);
				camera.setAutoFocusMoveCallback(null);
				Log.i("CameraManager", "mFocusArea  = " + mFocusArea.get(0).rect);
				focusing = true;
				// The same area drives metering when the device supports metering areas.
				if (params.getMaxNumMeteringAreas() > 0) {
					params.setMeteringAreas(mFocusArea);
				}
			}
			camera.setParameters(params);
			camera.autoFocus(new Camera.AutoFocusCallback() {
				@Override
				public void onAutoFocus(boolean success, Camera camera) {
					Log.i("CameraManager", "onAutoFocus success = " + success);
					focusing = false;
					if (callback != null) {
						callback.onHoldChanged(success);
					}
				}
			});
		} catch (Exception e) {
		}
	}


	/**
	 * Returns to continuous-picture focus and its move listener when supported, or else just
	 * detaches the listener. focusing is cleared in every case, so a new tap is accepted
	 * afterward.
	 */
	public synchronized void cancelManualFocus() {
		if (camera != null) {
			if (focusAreaSupported && previewing) {
				try {
					Log.i("CameraManager", "cancelManulFocus");
					Parameters params = camera.getParameters();
					if (continuousFocusSupported) {
						params.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
						camera.setAutoFocusMoveCallback(autoFocusMoveListener);
						camera.setParameters(params);
					} else {
						camera.setAutoFocusMoveCallback(null);
					}
					camera.cancelAutoFocus();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		focusing = false;
	}


	/**
	 * Builds a square around the tap in view pixels and maps it into the camera's -1000..1000 area
	 * space. The forward matrix rotates 90, scales by size/2000 and centres; its inverse does the
	 * opposite. Example: 1280x720 view, tap (10,10): the side is 160, clamped to 0,0,160,160. This
	 * maps to left -1000, right -556, top 750, bottom 1000.
	 */
	public static void calculateTapArea(float focusScale, int x, int y, int width, int height,
			Rect rect) {
		Matrix matrix = new Matrix();
		Matrix matrixInvert = new Matrix();
		matrix.setScale(1.f, 1.f);
		matrix.postRotate(90);
		matrix.postScale(width / 2000f, height / 2000f);
		matrix.postTranslate(width / 2f, height / 2f);
		matrix.invert(matrixInvert);
		// Integer division happens before focusScale is applied, so 1000/8 gives 125.
		int areaSize = (int) (Math.max(width, height) / 8 * focusScale);
		int left = clamp(x - areaSize / 2, 0, width - areaSize);
		int top = clamp(y - areaSize / 2, 0, height - areaSize);
		RectF rectF = new RectF(left, top, left + areaSize, top + areaSize);
		matrixInvert.mapRect(rectF);
		rectFToRect(rectF, rect);
	}
	
	
	/**
	 * Combines the sensor mount angle with the current screen rotation. The front camera's result
	 * is mirrored. Example: front sensor at 270 with rotation 0 gives 270, then (360-270)%360=90;
	 * back sensor at 90 with rotation 90 gives 0.
	 */
	public int getDisplayOrientation(Context context, int cameraId) {
		CameraInfo info = new CameraInfo();
		android.hardware.Camera.getCameraInfo(cameraId, info);
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		int rotation = wm.getDefaultDisplay().getRotation();
		int degrees = 0;
		switch (rotation) {
		case Surface.ROTATION_0:
			degrees = 0;
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}
		int result;
		if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360;
		} else {
			result = (info.orientation - degrees + 360) % 360;
		}
		return result;
	}

	
	/**
	 * Rounds each edge to the nearest integer.
	 */
	private static void rectFToRect(RectF rectF, Rect rect) {
		rect.left = Math.round(rectF.left);
		rect.top = Math.round(rectF.top);
		rect.right = Math.round(rectF.right);
		rect.bottom = Math.round(rectF.bottom);
	}
	
	
	/**
	 * Requires both at least one focus area and AUTO among the focus modes.
	 */
	public static boolean isAutoFocusSupported(Parameters parameters) {
		return parameters.getMaxNumFocusAreas() > 0
				&& containsMode(Parameters.FOCUS_MODE_AUTO, parameters.getSupportedFocusModes());
	}

	
	/**
	 * A null list counts as not containing the mode.
	 */
	private static boolean containsMode(String mode, List<String> modes) {
		return (modes != null && modes.indexOf(mode) >= 0);
	}
	
	
	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	
	public int getRotation() {
		return rotation;
	}
	
	
	/**
	 * Tags the JPEG with the sensor orientation, ignoring screen rotation, and cancels focus
	 * before capture. Any exception is swallowed, in which case the callback is not called.
	 */
	public void takePicture(PictureCallback callback) {
	    if (camera == null) {
	        return;
	    }
		try {
			Camera.Parameters parameters = camera.getParameters();
			parameters.setRotation(getCameraOrientation(cameraId, 0));
			camera.setParameters(parameters);
			camera.cancelAutoFocus();
			camera.takePicture(null, null, callback);
		} catch (Exception ignore) {
		}
	}
	
	
	/**
	 * Example: back sensor at 90 with degrees 0 gives 90; front sensor at 270 with degrees 90
	 * gives (270-90+360)%360=180.
	 */
	public static int getCameraOrientation(int cameraId, int degrees) {
		CameraInfo info = new CameraInfo();
		android.hardware.Camera.getCameraInfo(cameraId, info);
		int result;
		if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation - degrees + 360) % 360;
		} else {
			result = (info.orientation + degrees) % 360;
		}
		return result;
	}

	
	/**
	 * When continuous focus starts moving during preview, it drops any tap focus and metering
	 * areas and reasserts continuous-picture mode. A region from an earlier tap therefore does not
	 * persist. Stop events and events outside preview are ignored.
	 */
	private final class AutoFocusMoveListener implements Camera.AutoFocusMoveCallback {
		@Override
		public void onAutoFocusMoving(boolean start, Camera camera) {
			Log.i("CameraManager", "onAutoFocusMoving start = " + start);
			if (camera == null || !previewing) {
				return;
			}
			if (!start) {
				return;
			}
			try {
				Parameters params = camera.getParameters();
				params.setFocusAreas(null);
				params.setMeteringAreas(null);
				if (continuousFocusSupported) {
					params.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
					CameraManager.this.camera.setAutoFocusMoveCallback(autoFocusMoveListener);
				} else {
					CameraManager.this.camera.setAutoFocusMoveCallback(null);
				}
				camera.setParameters(params);
			} catch (Exception e) {
				Log.d("CameraManager", "onAutoFocusMoving e=" + e.getMessage());
			}
		}
	}

	
	/**
	 * modes must not be null; a match needs String.equals.
	 */
	private boolean listContains(List<String> modes, String mode) {
		for (int i = 0; i < modes.size(); i += 1) {
			if (mode.equals(modes.get(i))){
				return true;
			}
		}
		return false;
	}
	
	
	private boolean listContainsInt(List<Integer> modes, int mode) {
		for (int i = 0; i < modes.size(); i += 1) {
			// Each element is unboxed for the comparison, so the list must not hold null.
			if (mode ==(modes.get(i))){
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Uses long side over short side, so orientation does not matter. Example: 1920x1080 gives
	 * 1.778, which matches a 16:9 screen; 1280x960 gives 1.333, which is 0.444 away and fails.
	 */
	private boolean isRatioMatch(Camera.Size size, float ratio) {
	    float diff = Math.abs((float)(Math.max(size.width, size.height)) / Math.min(size.width, size.height) - ratio);
		if (diff <= 0.060) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * Scans from largest to smallest. Among ratio matches, lowerBound keeps moving to smaller
	 * sizes while the short side exceeds the threshold. The scan stops at an exact match, or at
	 * the first match below the threshold, which is taken only if nothing above it matched.
	 * Example with threshold 1000 and 16:9: 3840x2160, then 1920x1080, then 1280x720 stops the
	 * scan, giving 1920x1080.
	 */
	private Size choosePreviewSizeByThreshold(List<Camera.Size> sizes, int thresholdMinPix,int[] displaySize) {
		Log.d("CameraManager", "getPropPreviewSize th:" + thresholdMinPix + ",size:" + displaySize[0]+"x"+displaySize[1]);

		// Sorts the caller's list in place, ascending by width then height.
		Collections.sort(sizes, sizeComparator);
		float screenRatio = Math.max(displaySize[0], displaySize[1]) * 1.0f / Math.min(displaySize[0], displaySize[1]);
		// When ScreenUtils.isSquare reports the ratio as square, sizes are matched against 4:3
		// instead.
		if (ScreenUtils.isSquare(screenRatio)) {
		    screenRatio = 4f/3f;
        }
		// sizes.size() is the sentinel for no size chosen yet.
		int lowerBound = sizes.size();
		for (int i = sizes.size() - 1; i >= 0; i--) {
			Camera.Size size = sizes.get(i);
			if (isRatioMatch(size, screenRatio)) {
			    if (Math.min(size.width, size.height) < thresholdMinPix) {
			        if (lowerBound == sizes.size()) {
                        // 尚未找到时，取小于最小阈值的第一个 size
                        lowerBound = i;
                    }
                    break;
                }
                if (Math.min(size.width, size.height) == thresholdMinPix) {
                    lowerBound = i;
                    break;
                }
				lowerBound = i;
			}
		}
		// Zero, so the fallback considers every size.
		int startIndex = 0;
		Log.d("CameraManager", "getBest startIndex:" + startIndex + ",selectIndex:" + lowerBound);
		if (lowerBound == sizes.size()) {
		    // 未找到的情况下
			return chooseFallbackPreviewSize(sizes, startIndex, thresholdMinPix, screenRatio);
		} else {
			Log.d("CameraManager", "1 getPropPreviewSize size:" + sizes.get(lowerBound).width + "x" + sizes.get(lowerBound).height);
			return sizes.get(lowerBound);
		}
	}

    /**
     * 未找到合适的 PreviewSize 时的兜底逻辑：在不小于阈值的 Size 中，选宽高比与屏幕最接近的 PreviewSize
     */
    private Camera.Size chooseFallbackPreviewSize(List<Camera.Size> sizes, int bestIndex, int thresholdMinPix, float screenRatio) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        // The threshold is lowered to 80% of the largest size's short side when that is smaller.
        // Example: largest 1280x720 with threshold 1080 gives 576, so the larger sizes can still
        // qualify.
        Camera.Size maxSize = sizes.get(sizes.size() - 1);
        int realThreshold = Math.min((int)(Math.min(maxSize.width, maxSize.height) * 0.80f), thresholdMinPix);
        int resultIndex = -1;
        // 初始化选中 Camera.Size 比例和屏幕比例之间的差值（越接近0，说明比例越适配屏幕）
        float bestDiff = Float.MAX_VALUE;
        for (int i = sizes.size()-1; i >= bestIndex; i--) {
            Camera.Size size = sizes.get(i);
            if (Math.min(size.width, size.height) < realThreshold) {
                // 过滤掉小于设定阈值的 Size
                continue;
            }
            float ratioDiff = Math.abs(Math.max(size.width, size.height) * 1.0f / Math.min(size.width, size.height) - screenRatio);
            // Strict comparison with a downward scan means ties keep the larger size.
            if (ratioDiff < bestDiff) {
                // 优先选比屏幕宽高比接近的 Size
                bestDiff = ratioDiff;
                resultIndex = i;
            }
        }
        Log.d("CameraManager", "2 getPropPreviewSize size:" + sizes.get(resultIndex).width + "x" + sizes.get(resultIndex).height);
        return sizes.get(resultIndex);
    }

    /**
     * The first pass takes the largest size within the pixel cap that matches the ratio, accepted
     * only if it has at least the display's pixel count. Otherwise a second pass picks the closest
     * ratio among capped sizes taller than displaySize[0].
     */
    private Camera.Size choosePictureSize(List<Camera.Size> sizes, int thresholdMaxPix, int[] displaySize) {
        Log.d("CameraManager", "getPropPictureSize th:" + thresholdMaxPix + ",size:" + displaySize[0]+"x"+displaySize[1]);
        Collections.sort(sizes, sizeComparator);
        float prop = Math.max(displaySize[1], displaySize[0]) * 1.0f / Math.min(displaySize[1], displaySize[0]);
        for (int i = sizes.size() - 1; i >= 0; i--) {
            Camera.Size size = sizes.get(i);
            if (size.width * size.height > thresholdMaxPix) {
                continue;
            }
            if (!isRatioMatch(size, prop)) {
                continue;
            }
            if (size.width * size.height >= displaySize[0]*displaySize[1]) {
                Log.d("CameraManager", "1 getPropPictureSize size:" + size .width + "x" + size .height);
                return size;
            }
            Log.d("CameraManager", "0 getPropPictureSize size too small");
            // Only the largest capped, ratio-matching size is tried; smaller ones would be smaller
            // still.
            break;
        }
        float bestDiff = Float.MAX_VALUE;
        // Defaults to the largest size when nothing passes the second-pass filters.
        int selectIndex = sizes.size() - 1;
        for (int i = sizes.size() - 1; i >= 0; i--) {
            Camera.Size size = sizes.get(i);
            if (size.width * size.height > thresholdMaxPix) {
                continue;
            }
            if (size.height <= displaySize[0]) {
                continue;
            }
            float diff = Math.abs(Math.max(size.width, size.height) * 1.0f / Math.min(size.width, size.height) - prop);
            if (diff < bestDiff) {
                bestDiff = diff;
                selectIndex = i;
            }
        }
        Log.d("CameraManager", "2 getPropPictureSize size:" + sizes.get(selectIndex).width + "x" + sizes.get(selectIndex).height);
        return sizes.get(selectIndex);
    }
	

	/**
	 * max is checked first, so when max is below min the result is max.
	 */
	private static int clamp(int x, int min, int max) {
		if (x > max) {
			return max;
		}
		if (x < min) {
			return min;
		}
		return x;
	}
	

	/**
	 * Orders sizes ascending by width, then by height for equal widths.
	 */
	private class SizeComparator implements Comparator {
		@Override
		public int compare(Object lhs, Object rhs) {
			return compareSizes((Size) lhs, (Size) rhs);
		}
		
		public int compareSizes(Camera.Size size, Camera.Size size2) {
			if (size.width == size2.width) {
				if (size.height > size2.height) {
					return 1;
				} else if (size.height < size2.height) {
					return -1;
				} else {
					return 0;
				}
			} else if (size.width > size2.width) {
				return 1;
			} else {
				return -1;
			}
		}
	}
	
	
}
