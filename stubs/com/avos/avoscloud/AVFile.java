/* Replacement for the cloud SDK: part of its in-process stand-in for the cloud data server. */
package com.avos.avoscloud;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.UUID;

/**
 * A file kept in the app's own files dir once saved; its URL is an http URL of the loopback
 * server that hands out the stored files.
 */
public class AVFile {
	private static HttpServer server;
	private final byte[] bytes;
	private File source;
	private File saved;

	public AVFile(String name, byte[] data) {
		bytes = data;
	}

	public static AVFile withAbsoluteLocalPath(String name, String absolutePath) throws FileNotFoundException {
		File f = new File(absolutePath);
		if (!f.isFile()) {
			throw new FileNotFoundException(absolutePath);
		}
		AVFile file = new AVFile(name, null);
		file.source = f;
		return file;
	}

	/** Stores the file. */
	public void save() throws AVException {
		File dir = dir();
		dir.mkdirs();
		File f = new File(dir, UUID.randomUUID().toString().replace("-", ""));
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(bytes != null ? bytes : Files.readAllBytes(source.toPath()));
		} catch (IOException e) {
			throw new AVException(1, "Could not store the file: " + e.getMessage());
		}
		saved = f;
	}

	/** Where the stored files are kept. */
	private static File dir() {
		return new File(Store.context.getFilesDir(), "avfiles");
	}

	public void saveInBackground(SaveCallback callback) {
		saveInBackground(callback, null);
	}

	/** Reports 100% once the file is stored, then calls back. */
	public void saveInBackground(final SaveCallback callback, final ProgressCallback progress) {
		AVException error = null;
		try {
			save();
		} catch (AVException e) {
			error = e;
		}
		final AVException e = error;
		if (progress != null && e == null) {
			Store.post(() -> progress.done(100));
		}
		Store.post(() -> callback.done(e));
	}

	public String getUrl() {
		return saved == null ? null : url(saved);
	}

	/** The file's URL on the loopback server, started on 127.0.0.1 on a free port at first use. */
	private static synchronized String url(File f) {
		if (server == null) {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			server.createContext("/", exchange -> {
				String name = new File(exchange.getRequestURI().getPath()).getName();
				File stored = new File(dir(), name);
				if (stored.isFile()) {
					byte[] data = Files.readAllBytes(stored.toPath());
					exchange.sendResponseHeaders(200, data.length);
					exchange.getResponseBody().write(data);
				} else {
					exchange.sendResponseHeaders(404, -1);
				}
				exchange.close();
			});
			server.start();
		}
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + f.getName();
	}

	/**
	 * The URL of a copy scaled to width x height (scaleToFit: to fit inside them, keeping the
	 * aspect); the file's own URL when it is no image.
	 */
	public String getThumbnailUrl(boolean scaleToFit, int width, int height) {
		File thumb = new File(saved.getPath() + "_" + scaleToFit + "_" + width + "x" + height + ".jpg");
		if (!thumb.exists()) {
			Bitmap bitmap;
			try {
				byte[] data = Files.readAllBytes(saved.toPath());
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			} catch (IOException e) {
				bitmap = null;
			}
			if (bitmap == null) {
				return getUrl();
			}
			if (scaleToFit) {
				float scale = Math.min(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
				width = Math.max(1, Math.round(bitmap.getWidth() * scale));
				height = Math.max(1, Math.round(bitmap.getHeight() * scale));
			}
			try (FileOutputStream out = new FileOutputStream(thumb)) {
				Bitmap.createScaledBitmap(bitmap, width, height, true).compress(Bitmap.CompressFormat.JPEG, 90, out);
			} catch (IOException e) {
				return getUrl();
			}
		}
		return url(thumb);
	}
}
