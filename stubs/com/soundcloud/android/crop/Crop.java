/* Replacement for android-crop's Crop (com.soundcloud.android.crop.Crop): builds the request for
 * CropImageActivity, starts the image picker and reads the crop result. */
package com.soundcloud.android.crop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

public class Crop {

	public static final int REQUEST_CROP = 6709;
	public static final int REQUEST_PICK = 9162;
	public static final int RESULT_ERROR = 404;

	static final String EXTRA_CIRCLE_CROP = "circle_crop";
	static final String EXTRA_ERROR = "error";

	private final Intent mCropIntent;

	public Crop(Uri source) {
		mCropIntent = new Intent();
		mCropIntent.setData(source);
	}

	public Crop output(Uri output) {
		mCropIntent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		return this;
	}

	// true asks for a round crop, false for a square one.
	public Crop setCropType(boolean circle) {
		mCropIntent.putExtra(EXTRA_CIRCLE_CROP, circle);
		return this;
	}

	public void start(Activity activity) {
		mCropIntent.setClass(activity, CropImageActivity.class);
		activity.startActivityForResult(mCropIntent, REQUEST_CROP);
	}

	public static Uri getOutput(Intent result) {
		return result.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
	}

	public static Throwable getError(Intent result) {
		return (Throwable) result.getSerializableExtra(EXTRA_ERROR);
	}

	public static void pickImage(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
		activity.startActivityForResult(intent, REQUEST_PICK);
	}
}
