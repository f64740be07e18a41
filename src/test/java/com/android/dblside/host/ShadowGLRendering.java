/*
 * Stand-in for GPUImage's GL rendering (test scope; both classes are registered for the whole run
 * in robolectric.properties): Robolectric has no OpenGL and runs no GL thread. The real GPUImage
 * classes stay in use; only these parts are replaced:
 * - GPUImage: the device reports OpenGL ES 2.0 support.
 * - GPUImageView: capture() hands back the bitmap the view was given, unfiltered; saveToPictures
 *   writes that bitmap as a JPEG to Pictures/<folder>/<file>, as the library does, and reports the
 *   file's uri on the main looper (no media scanner runs here to give a content uri).
 */
package com.android.dblside.host;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

import static org.robolectric.util.reflector.Reflector.reflector;

public class ShadowGLRendering {

	@Implements(GPUImage.class)
	public static class ForGPUImage {
		@Implementation
		protected boolean supportsOpenGLES2(android.content.Context context) {
			return true;
		}
	}

	@Implements(GPUImageView.class)
	public static class ForGPUImageView extends ShadowViewGroup {
		@RealObject
		private GPUImageView view;
		private Bitmap image;

		@Implementation
		protected void setImage(Bitmap bitmap) {
			image = bitmap;
			reflector(ViewReflector.class, view).setImage(bitmap);
		}

		@Implementation
		protected Bitmap capture() {
			return image.copy(Bitmap.Config.ARGB_8888, false);
		}

		@Implementation
		protected void saveToPictures(String folderName, String fileName,
				final GPUImageView.OnPictureSavedListener listener) {
			File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			final File file = new File(path, folderName + "/" + fileName);
			file.getParentFile().mkdirs();
			Bitmap bitmap = capture();
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			bitmap.recycle();
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onPictureSaved(Uri.fromFile(file));
					}
				}
			});
		}
	}

	@ForType(GPUImageView.class)
	interface ViewReflector {
		@Direct
		void setImage(Bitmap bitmap);
	}
}
