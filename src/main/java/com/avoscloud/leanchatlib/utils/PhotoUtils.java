package com.avoscloud.leanchatlib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.android.dblside.R;
import com.avoscloud.leanchatlib.config.Constants;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PhotoUtils {
	/**
	 * Request code of the gallery pick; callers handle the picked uri under it.
	 */
	private static final int REQUEST_PICK = 9162;
	/**
	 * Longest side of a compressed image.
	 */
	private static final int MAX_IMAGE_SIZE = 1280;

	public interface ICompressListener {
		void onComplete(Point size);
	}

	/**
	 * The image size scaled down so that its longer side fits SysCache's thumbnail size.
	 */
	public static Point getThumbnailsSize(int w, int h) {
		int max = SysCache.getInstance().getThumbnails();
		int longer = Math.max(w, h);
		if (longer <= max) {
			return new Point(w, h);
		}
		return new Point(w * max / longer, h * max / longer);
	}

	public static Point getImageSize(String path) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream in = new FileInputStream(path);
		try {
			BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
		return new Point(options.outWidth, options.outHeight);
	}

	/**
	 * Writes src to dst as JPEG, scaled down so the longer side is at most MAX_IMAGE_SIZE; the
	 * output size.
	 */
	public static Point compressImage(String src, String dst) throws IOException {
		Point size = getImageSize(src);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		while (Math.max(size.x, size.y) / options.inSampleSize > MAX_IMAGE_SIZE) {
			options.inSampleSize *= 2;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(src, options);
		if (bitmap == null) {
			throw new IOException("cannot decode " + src);
		}
		FileOutputStream out = new FileOutputStream(dst);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, Constants.COMPRESS_QUALITY, out);
		} finally {
			out.close();
		}
		Point outSize = new Point(bitmap.getWidth(), bitmap.getHeight());
		bitmap.recycle();
		return outSize;
	}

	/**
	 * Compresses off the main thread; the listener is called on the main thread. A failure is
	 * toasted and the listener is not called.
	 */
	public static void compressImage(final Context ctx, final String src, final String dst,
			final ICompressListener listener) {
		new AsyncTask<Void, Void, Point>() {
			@Override
			protected Point doInBackground(Void... params) {
				try {
					return compressImage(src, dst);
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(Point size) {
				if (size == null) {
					Utils.toast(ctx, R.string.photo_compress_fail);
				} else {
					listener.onComplete(size);
				}
			}
		}.execute();
	}

	public static void pickImage(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		activity.startActivityForResult(intent, REQUEST_PICK);
	}

	/**
	 * Loads the local file when it exists, else the url.
	 */
	public static void displayImageCacheElseNetwork(String path, String url, ImageLoadingListener listener) {
		ImageLoader.getInstance().loadImage(getImageUri(path, url), listener);
	}

	public static void displayImageCacheElseNetwork(ImageView imageView, String path, String url) {
		ImageLoader.getInstance().displayImage(getImageUri(path, url), imageView);
	}

	private static String getImageUri(String path, String url) {
		if (path != null && new File(path).exists()) {
			return "file://" + path;
		}
		return url;
	}
}
