package com.avoscloud.leanchatlib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import com.avoscloud.leanchatlib.config.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Picture files of the app: all of them live in one picture directory.
 */
public class FileUtil {

	private static File getPictureDir(Context ctx) {
		File dir = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (dir == null) {
			dir = new File(ctx.getFilesDir(), Environment.DIRECTORY_PICTURES);
		}
		dir.mkdirs();
		return dir;
	}

	/**
	 * A new file path in the picture directory, for a compressed image.
	 */
	public static String getOutputPath(Context ctx) {
		return new File(getPictureDir(ctx), "output_" + System.currentTimeMillis() + ".jpg").getAbsolutePath();
	}

	/**
	 * Free bytes on the external storage.
	 */
	public static long DataFreeSize() {
		return Environment.getExternalStorageDirectory().getUsableSpace();
	}

	public static String getFilePathByContentResolver(Context ctx, Uri uri) {
		return ProviderPathUtils.getPath(ctx, uri);
	}

	/**
	 * The directory of path, without a trailing '/'.
	 */
	public static String getPathName(String path) {
		return new File(path).getParent();
	}

	public static boolean rename(String from, String to) {
		return new File(from).renameTo(new File(to));
	}

	/**
	 * Writes the bitmap into the picture directory; the absolute path, or null on failure.
	 */
	public static String saveBitmap(Context ctx, Bitmap bitmap, String fileName, Bitmap.CompressFormat format) {
		File file = new File(getPictureDir(ctx), fileName);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			if (!bitmap.compress(format, Constants.COMPRESS_QUALITY, out)) {
				return null;
			}
			return file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static String savePngBitmap(Context ctx, Bitmap bitmap, String fileName) {
		return saveBitmap(ctx, bitmap, fileName, Bitmap.CompressFormat.PNG);
	}
}
