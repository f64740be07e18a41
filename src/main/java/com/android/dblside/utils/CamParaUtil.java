package com.android.dblside.utils;

import android.hardware.Camera;

import java.util.List;

/**
 * Picks picture and preview sizes out of what the camera supports.
 */
public class CamParaUtil {
	private static CamParaUtil mInstance = null;

	public static synchronized CamParaUtil getInstance() {
		if (mInstance == null) {
			mInstance = new CamParaUtil();
		}
		return mInstance;
	}

	/**
	 * rate is width / height, or a negative value for any shape.
	 */
	public Camera.Size getPropPictureSize(List<Camera.Size> list, float rate, int minWidth) {
		return getPropSize(list, rate, minWidth);
	}

	public Camera.Size getPropPreviewSize(List<Camera.Size> list, float rate, int minWidth) {
		return getPropSize(list, rate, minWidth);
	}

	/**
	 * The narrowest size at least minWidth wide and of the given shape; failing that, the widest
	 * size.
	 */
	private Camera.Size getPropSize(List<Camera.Size> list, float rate, int minWidth) {
		Camera.Size best = null;
		Camera.Size widest = list.get(0);
		for (Camera.Size s : list) {
			if (s.width > widest.width) {
				widest = s;
			}
			boolean shape = rate < 0 || Math.abs((float) s.width / s.height - rate) <= 0.03f;
			if (s.width >= minWidth && shape && (best == null || s.width < best.width)) {
				best = s;
			}
		}
		return best != null ? best : widest;
	}
}
