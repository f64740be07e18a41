/*
 * Stand-in for the phone's camera device (test scope; registered for the whole run in
 * robolectric.properties): Robolectric has no camera. The device has a back camera (id 0) and a
 * front camera (id 1); an auto-focus ends at once, in focus; a shot hands the JPEG callback a
 * plain solid-colour frame of the picture size set in the parameters, BACK_COLOR from the back
 * camera and FRONT_COLOR from the front one. Callbacks arrive on the main looper, as on a phone.
 * A test may set count to 1 for a phone with the back camera only; an unknown id is refused. The
 * front camera has no flash, and parameters with a flash mode the camera does not list are refused.
 */
package com.android.dblside.host;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.util.List;

@Implements(Camera.class)
public class ShadowCameraDevice extends ShadowCamera {
	public static final int BACK_COLOR = 0xff1e88e5;
	public static final int FRONT_COLOR = 0xfffb8c00;
	public static int count = 2;

	@RealObject
	private Camera camera;
	private int cameraId;

	@Implementation
	protected static Camera open(int id) {
		known(id);
		Camera camera = ShadowCamera.open(id);
		((ShadowCameraDevice) Shadow.extract(camera)).cameraId = id;
		if (id == 1) {
			camera.getParameters().remove("flash-mode-values");
			camera.getParameters().remove("flash-mode");
		}
		return camera;
	}

	private static void known(int id) {
		if (id < 0 || id >= count) {
			throw new RuntimeException("Unknown camera ID");
		}
	}

	@Implementation
	protected static int getNumberOfCameras() {
		return count;
	}

	@Implementation
	protected static void getCameraInfo(int id, Camera.CameraInfo info) {
		known(id);
		boolean front = id == 1;
		info.facing = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = front ? 270 : 90;
	}

	@Implementation
	protected void setParameters(Camera.Parameters params) {
		List<String> modes = params.getSupportedFlashModes();
		if (params.getFlashMode() != null && (modes == null || !modes.contains(params.getFlashMode()))) {
			throw new RuntimeException("setParameters failed");
		}
		super.setParameters(params);
	}

	@Implementation
	protected void autoFocus(final Camera.AutoFocusCallback callback) {
		super.autoFocus(callback);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onAutoFocus(true, camera);
			}
		});
	}

	@Implementation
	protected void takePicture(final Camera.ShutterCallback shutter, Camera.PictureCallback raw,
			final Camera.PictureCallback jpeg) {
		Camera.Size size = getParameters().getPictureSize();
		Bitmap frame = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
		frame.eraseColor(cameraId == 1 ? FRONT_COLOR : BACK_COLOR);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
		final byte[] data = out.toByteArray();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (shutter != null) {
					shutter.onShutter();
				}
				if (jpeg != null) {
					jpeg.onPictureTaken(data, camera);
				}
			}
		});
	}
}
