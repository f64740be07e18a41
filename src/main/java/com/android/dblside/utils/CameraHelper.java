package com.android.dblside.utils;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

/**
 * Opens a camera by id, tells its facing and mounting angle, and the preview rotation that suits
 * the activity's display.
 */
public class CameraHelper {

	public CameraHelper(Activity activity) {
	}

	public Camera openCamera(int id) {
		return Camera.open(id);
	}

	public void getCameraInfo(int id, CameraInfo2 cameraInfo) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(id, info);
		cameraInfo.facing = info.facing;
		cameraInfo.orientation = info.orientation;
	}

	/**
	 * Degrees the camera image turns clockwise to stand upright on the display. The front camera
	 * counts the other way round because its image is mirrored.
	 */
	public int getCameraDisplayOrientation(Activity activity, int id) {
		int degrees = 0;
		switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		default:
			break;
		}
		CameraInfo2 info = new CameraInfo2();
		getCameraInfo(id, info);
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			return (info.orientation + degrees) % 360;
		}
		return (info.orientation - degrees + 360) % 360;
	}

	public static class CameraInfo2 {
		public int facing;
		public int orientation;
	}
}
