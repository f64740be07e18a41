/*
 * Opens an Android camera, hands it to GPUImage for a filtered preview, and captures JPEG photos
 * that are rotated, saved to a file and passed to a caller's callback. The owner drives the
 * camera's lifetime through onResume and onPause, and swaps lenses with the switch methods, each
 * of which releases the current camera before opening another. The mCameraInstance and
 * isPreviewing fields are shared state that nearly every method checks before touching the camera.
 * A capture stops the preview, so the next takePicture call restarts the preview instead of
 * shooting.
 */
package com.android.dblside.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;

import com.android.dblside.utils.CamParaUtil;
import com.android.dblside.utils.CameraHelper;
import com.android.dblside.utils.DisplayUtil;
import com.android.dblside.utils.ImageUtil;
import com.avoscloud.leanchatlib.utils.FileUtil;
import com.avoscloud.leanchatlib.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;

public class CameraLoader {

	/**
	 * Starts as the first back-facing camera id, or -1 when the device has none.
	 */
	private int mCurrentCameraId = 0;
    private Camera mCameraInstance = null;
    /**
     * Set as soon as a camera opens, cleared after a capture and on release; it decides whether
     * stopPreview, autoFocus and a capture may run.
     */
    private boolean isPreviewing = false;
	private Context mContext;
	private GPUImage mGPUImage;
	private CameraHelper mCameraHelper;
	private CaptureCompletedCallback mCallback = null;
	/**
	 * True at first so the first onResume opens a camera; afterwards it holds whether a preview
	 * was running at the last onPause.
	 */
	private boolean isRestart = true;
	
	// 0 means the preview only uses half of the screen height
	private int mCameraMode = 1;
	
    Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback() {
		@Override
		public void onShutter() {
		}
	};
	
	/**
	 * Runs after a capture; every path ends in exactly one takePictureCompleted call, including a
	 * thrown exception, whose message is reported.
	 */
	Camera.PictureCallback mJpegPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
        	Bitmap b = null;
			try {
				if (data != null) {   
					b = BitmapFactory.decodeByteArray(data, 0, data.length);
					// Stops the preview so it rests on the captured frame; takePicture then
					// restarts it on its next call.
					if (mCameraInstance != null && isPreviewing) {
			            mCameraInstance.stopPreview();
			        }
					isPreviewing = false;
				}   
				if (b != null) {   
					String name = "backCamera.jpg";
					boolean ismirror = false;
					float inAngle = 90;
					int inWidth = DisplayUtil.getScreenMetrics(mContext).x;
					int inHeight = DisplayUtil.getScreenMetrics(mContext).y;
					// For example, a 1080x1920 screen gives a target of 1080 by 1920, or 1080 by
					// 960 in mode 0.
					if (getMode() == 0) {
						inHeight = inHeight / 2;
					}
					
					Camera.CameraInfo info = new Camera.CameraInfo();
			        Camera.getCameraInfo(getCurrentId(), info);
			        // A front camera is mirrored and turned 270 degrees; a back camera is turned
			        // 90 degrees without mirroring.
			        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			        	name = "frontCamera.jpg";
			        	ismirror = true;    
			        	inAngle = 270;
			        }
			        Bitmap rotated = ImageUtil.getRotateBitmap(b, inAngle, ismirror, inHeight, inWidth);
					
					// The file name is fixed per facing, so each capture replaces the previous one
					// from the same lens.
					String path = FileUtil.saveBitmap(mContext, rotated, name, Bitmap.CompressFormat.JPEG);   
					if (path != null) {
						mCallback.takePictureCompleted(true, path, rotated);
					} else {
						mCallback.takePictureCompleted(false, "", null);
					}
				} else {
					mCallback.takePictureCompleted(false, "", null);
				}   
			} catch (Exception e) {
				mCallback.takePictureCompleted(false, e.getMessage(), null);
			}   
			
			// Only the decoded frame is recycled here; the rotated bitmap belongs to the callback.
			if (b != null) {
				b.recycle();   
			}
		}
	};
	
	public CameraLoader(Context context, GPUImage gpuImage, CameraHelper cameraHelper, GLSurfaceView view) {
		mContext = context;
		mGPUImage = gpuImage;
		mCameraHelper = cameraHelper;
		// No camera is opened here; the first onResume opens it.
		mCurrentCameraId = findBackCamera();
	}
	
	public void onResume() {
		if (isRestart) {
			setUpCamera(mCurrentCameraId);
		}
	}   
	   
    public void onPause() {
    	// Records whether the preview was running so onResume reopens the camera only in that
    	// case.
    	isRestart = isPreviewing;
        releaseCamera();
    }
    
    public void setMode(int mode) {
    	mCameraMode = mode;
    }
    
    public int getMode() {
    	return mCameraMode;
    }
    
    /**
     * Picks the first camera facing the other way; if none exists the id stays -1 and the current
     * camera is reopened.
     */
    public void switchCamera() {
    	int cameraId = -1;
		Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCurrentCameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
        	// switch to front camera
        	cameraId = findFrontCamera();
        	
        } else {
        	// switch to back camera
        	cameraId = findBackCamera();
        }
        switchCamera(cameraId);
    }
    
    public void switchCamera(int cameraId) {
    	// The id is -1 when no camera of the wanted facing exists; the current camera is then
    	// opened again.
    	if (cameraId != -1) {
    		mCurrentCameraId = cameraId;
    	}
    	// The old instance is stopped and released before the new id is opened.
    	releaseCamera();
        setUpCamera(mCurrentCameraId);
    }
    
    public void switchFrontCamera() {
    	int cameraId = findFrontCamera();
    	switchCamera(cameraId);
    }
    
    public void switchBackCamera() {
    	int cameraId = findBackCamera();
    	switchCamera(cameraId);
    }
    
    public int getCurrentId() {
    	return mCurrentCameraId;
    }
    
    @SuppressLint("InlinedApi")
	public boolean isFrontCamera() {
    	boolean r = false;
    	Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(getCurrentId(), info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
        	r = true;
        }
    	return r;
    }
    
    @SuppressLint("InlinedApi")
	public boolean isBackCamera() {
    	boolean r = false;
    	Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(getCurrentId(), info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
        	r = true;
        }
    	return r;
    }
    
    public String getFocusMode() {
    	if (mCameraInstance != null) {
    		Camera.Parameters parameters = mCameraInstance.getParameters();
    		if (parameters != null) {
    			return parameters.getFocusMode();
    		}
    	}
    	return "";
    }
    
    public void focusOnTouch(float x, float y) {
    	if (mCameraInstance != null) {
    		// The focus square spans 300 area units and the metering square 450, both centred on
    		// the tap.
    		Rect focusRect = calculateTapArea(x, y, 1f);
            Rect meteringRect = calculateTapArea(x, y, 1.5f);
            
    		Camera.Parameters parameters = mCameraInstance.getParameters();
    		// Areas are set only when the device reports support for them, each with weight 1000.
    		if (parameters.getMaxNumFocusAreas() > 0) {
                List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
                focusAreas.add(new Camera.Area(focusRect, 1000));
                parameters.setFocusAreas(focusAreas);
            }
            if (parameters.getMaxNumMeteringAreas() > 0) {
                List<Camera.Area> meteringAreas = new ArrayList<Camera.Area>();
                meteringAreas.add(new Camera.Area(meteringRect, 1000));
                parameters.setMeteringAreas(meteringAreas);
            }
            mCameraInstance.setParameters(parameters);
    	}
    }
    
    // Maps a preview position to the camera's -1000..1000 area coordinates
    private Rect calculateTapArea(float x, float y, float coefficient) {
        float focusAreaSize = 300;
        int areaSize = Float.valueOf(focusAreaSize * coefficient).intValue();
        // For a 640x480 preview, a tap at (320, 120) gives centre (0, -500) and a focus rect from
        // (-150, -650) to (150, -350).
        int centerX = (int) (x / getResolution().width * 2000 - 1000);
        int centerY = (int) (y / getResolution().height * 2000 - 1000);
        
        // Near an edge the square shrinks rather than shifts: a tap at x = 640 gives left 850 and
        // right clamped from 1150 to 1000.
        int left = clamp(centerX - areaSize / 2, -1000, 1000);
        int right = clamp(left + areaSize, -1000, 1000);
        int top = clamp(centerY - areaSize / 2, -1000, 1000);
        int bottom = clamp(top + areaSize, -1000, 1000);
        return new Rect(left, top, right, bottom);
    }
    
    private int clamp(int x, int min, int max) {
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }

    public Camera.Size getResolution() {
        // Needs an open camera; focusOnTouch checks that before using this.
        Camera.Parameters params = mCameraInstance.getParameters();
        return params.getPreviewSize();
    }
    
    public boolean isPreviewing() {
    	return isPreviewing;
    }
    
    public void setParameters(Camera.Parameters params) {
    	if (mCameraInstance != null) {
			mCameraInstance.setParameters(params);
		}
    }
    
    /**
     * With no camera open this opens one instead of focusing, and the callback is not invoked.
     */
    public void autoFocus(Camera.AutoFocusCallback cb) {
    	if (mCameraInstance != null) {
    		if (isPreviewing) {
    			mCameraInstance.autoFocus(cb);
    		}
		} else {
			setUpCamera(mCurrentCameraId);
		}
    }
   
    /**
     * Returns false only when no camera is open; true means a capture was started or the preview
     * was restarted.
     */
    public boolean takePicture(boolean flashon, CaptureCompletedCallback cb) {
    	boolean ret = true;
    	mCallback = cb;
    	if (mCameraInstance != null) {
    		// The stored callback fires only from the JPEG callback once a capture started here
    		// finishes.
    		if (isPreviewing) {
				Camera.Parameters mParams = mCameraInstance.getParameters();
				// A camera without flash (most front cameras) lists no flash modes and refuses one.
				List<String> flashModes = mParams.getSupportedFlashModes();
				if (flashon && flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
					mParams.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
				} else if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
					mParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				}
				mCameraInstance.setParameters(mParams);   
				mCameraInstance.takePicture(mShutterCallback, null, mJpegPictureCallback);
			} else {
				// A stopped preview, as after a capture, is restarted and no picture is taken on
				// this call.
				mCameraInstance.startPreview();
				isPreviewing = true;
			}
		} else {
			ret = false;
		}
    	return ret;
    }
    
    @SuppressLint("InlinedApi")
	private void setUpCamera(int id) {
    	mCameraInstance = openCamera(id);   
		if (mCameraInstance == null) {
			// On failure only a toast is shown, leaving mCameraInstance null so later calls see no
			// camera.
			Utils.toast(mContext, "打开摄像头失败");
		} else {
			int minPictureWidth = DisplayUtil.getScreenMetrics(mContext).x;
		    // The picture width is the screen width capped at 1280, e.g. 1440 becomes 1280 and 720
		    // stays 720.
		    if (1280 < minPictureWidth) {    
		    	minPictureWidth = 1280;  
		    }
			Camera.Parameters mParams = mCameraInstance.getParameters();   
			Camera.Size pictureSize = CamParaUtil.getInstance().getPropPictureSize(mParams.getSupportedPictureSizes(), -1, minPictureWidth);
			mParams.setPictureSize(pictureSize.width, pictureSize.height);
	
			Camera.Size previewSize = CamParaUtil.getInstance().getPropPreviewSize(mParams.getSupportedPreviewSizes(), -1, 480);
			mParams.setPreviewSize(previewSize.width, previewSize.height);   
			
			// Continuous picture focus is used only when listed; otherwise the device default
			// stays.
			if (mParams.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
	    		mParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
	    	}
			
			mCameraInstance.setParameters(mParams);
	
			// Orientation and a horizontal flip for front cameras let GPUImage draw the preview
			// upright and mirrored like the captured photo.
			int orientation = mCameraHelper.getCameraDisplayOrientation((Activity)mContext, mCurrentCameraId);
			CameraHelper.CameraInfo2 cameraInfo = new CameraHelper.CameraInfo2();
			mCameraHelper.getCameraInfo(mCurrentCameraId, cameraInfo);
			boolean flipHorizontal = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
			mGPUImage.setUpCamera(mCameraInstance, orientation, flipHorizontal, false);
		}
    }
    
    /**
     * Any exception while opening is printed and turned into a null return.
     */
    private Camera openCamera(int id) {
		Camera camera = null;
		try {
			camera = mCameraHelper.openCamera(id);
			isPreviewing = true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}   
		return camera;
	}
    
    public boolean isRelease() {
    	return mCameraInstance == null;
    }
    
	public void releaseCamera() {
        if (mCameraInstance != null) {
        	// The preview callback is cleared before stopping and releasing so no frame is
        	// delivered to a released camera.
        	mCameraInstance.setPreviewCallback(null);   
			
			if (isPreviewing) {   
				mCameraInstance.stopPreview();
			}
			
    		mCameraInstance.release();
    		mCameraInstance = null;
        }
        isPreviewing = false;
    }
   
    /**
     * Returns the lowest id with a front-facing lens, or -1 if none is found.
     */
    private int findFrontCamera() {  
        int cameraId = -1;  
        // Search for the front facing camera   
        int numberOfCameras = Camera.getNumberOfCameras();  
        for (int i = 0; i < numberOfCameras; i++) {
        	Camera.CameraInfo info = new Camera.CameraInfo();  
            Camera.getCameraInfo(i, info);  
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {  
                cameraId = i;  
                break;  
            }  
        }
        
        return cameraId;
    }
   
    private int findBackCamera() {  
        int cameraId = -1;  
        // Search for the back facing camera   
        int numberOfCameras = Camera.getNumberOfCameras();  
        for (int i = 0; i < numberOfCameras; i++) {
        	Camera.CameraInfo info = new Camera.CameraInfo();  
            Camera.getCameraInfo(i, info);  
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {  
                cameraId = i;  
                break;  
            }  
        }
        
        return cameraId;   
    }   
    
    /**
     * r is true with the saved path and rotated bitmap, or false with an empty string or an
     * exception message and a null bitmap.
     */
    public interface CaptureCompletedCallback {   
    	public void takePictureCompleted(boolean r, String message, Bitmap bitmap);
    }
}
