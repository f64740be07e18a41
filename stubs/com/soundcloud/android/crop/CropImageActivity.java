/* Replacement for android-crop's CropImageActivity (com.soundcloud.android.crop.CropImageActivity):
 * crops the centre square of the input image, masks it round when a circle crop is asked for,
 * writes it as PNG to the output Uri and returns that Uri, or Crop.RESULT_ERROR with the error. */
package com.soundcloud.android.crop;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows no crop screen and finishes inside onCreate, so the caller only ever gets RESULT_OK or
 * Crop.RESULT_ERROR and never a cancel. The android-crop activity instead lets the user move a
 * crop frame and can return RESULT_CANCELED.
 */
public class CropImageActivity extends Activity {

	// Larger pictures are decoded at a power-of-two reduction down to about this size.
	private static final int MAX_SIDE = 1024;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Uri source = intent.getData();
		Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try {
			if (source == null || output == null) {
				throw new IllegalArgumentException("No input or output image");
			}
			Bitmap cropped = crop(decode(source), intent.getBooleanExtra(Crop.EXTRA_CIRCLE_CROP, false));
			// A file Uri is written directly, as ContentResolver reads one.
			OutputStream out = ContentResolver.SCHEME_FILE.equals(output.getScheme())
					? new FileOutputStream(output.getPath()) : getContentResolver().openOutputStream(output);
			if (out == null) {
				throw new IOException("Cannot write " + output);
			}
			try {
				cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
			setResult(RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
		} catch (Exception e) {
			setResult(Crop.RESULT_ERROR, new Intent().putExtra(Crop.EXTRA_ERROR, e));
		}
		finish();
	}

	private Bitmap decode(Uri source) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream in = getContentResolver().openInputStream(source);
		try {
			BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
		options.inSampleSize = 1;
		while (Math.min(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= MAX_SIDE) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		in = getContentResolver().openInputStream(source);
		try {
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			if (bitmap == null) {
				throw new IOException("Cannot decode image " + source);
			}
			return bitmap;
		} finally {
			in.close();
		}
	}

	private static Bitmap crop(Bitmap bitmap, boolean circle) {
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		int left = (bitmap.getWidth() - side) / 2;
		int top = (bitmap.getHeight() - side) / 2;
		Bitmap square = Bitmap.createBitmap(bitmap, left, top, side, side);
		if (!circle) {
			return square;
		}
		Bitmap round = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(round);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawCircle(side / 2f, side / 2f, side / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(square, 0, 0, paint);
		return round;
	}
}
