/*
 * Small helpers used across the chat library: toasts and activity launching, network and contact
 * checks, loading dialogs, QR bitmaps, message-attribute parsing, hashing, ids and package checks.
 * They are stateless static calls. The date helper forwards to TimeUtil, and error toasts take
 * their text from ErrCodeUtils.
 */
package com.avoscloud.leanchatlib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.Toast;

import com.android.dblside.R;
import com.avoscloud.leanchatlib.view.LoadingDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Utils {

	public static void toast(Context ctx, int resId) {
		Toast.makeText(ctx, resId, Toast.LENGTH_SHORT).show();
	}

	public static void toast(Context ctx, String text) {
		Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
	}

	public static void goActivity(Context ctx, Class<?> cls) {
		ctx.startActivity(new Intent(ctx, cls));
	}

	public static boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives a null info, which counts as offline.
		return info != null && info.isConnected();
	}

	/**
	 * True when e is null; otherwise the error text is toasted and false is returned.
	 */
	public static boolean filterException(Context ctx, Exception e) {
		if (e != null) {
			e.printStackTrace();
			toast(ctx, ErrCodeUtils.getMessage(e));
			return false;
		}
		return true;
	}

	public static LoadingDialog showSpinnerDialog(Activity activity) {
		// Shows the default loading text from resources.
		return showSpinnerDialog(activity, activity.getString(R.string.chat_utils_hardLoading));
	}

	/**
	 * Never null; a finishing activity gets the dialog without it being shown.
	 */
	public static LoadingDialog showSpinnerDialog(Activity activity, String msg) {
		LoadingDialog dialog = new LoadingDialog(activity, msg);
		if (!activity.isFinishing()) {
			dialog.show();
		}
		return dialog;
	}

	public static Bitmap createQRImage(String content, int width, int height) throws WriterException {
		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		// The UTF-8 hint lets non-ASCII content be encoded as UTF-8 bytes.
		hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
		BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Pixels are stored row by row, so the module at (x, y) goes to index y * width +
				// x; it is opaque black when set and opaque white otherwise.
				pixels[y * width + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	/**
	 * Whether the phone book holds the number.
	 */
	public static boolean isExistContact(Context ctx, String phone) {
		// The number is uri-encoded and matched through the phone lookup filter; a null cursor
		// counts as not found.
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
		Cursor cursor = ctx.getContentResolver().query(uri,
				new String[]{ContactsContract.PhoneLookup._ID}, null, null, null);
		if (cursor == null) {
			return false;
		}
		try {
			return cursor.getCount() > 0;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Reads the attributes of a message text "\001k=v\001k=v\001text": every \001-separated part
	 * holding '=' gives one entry.
	 */
	public static Map<String, String> parseMsgText(String text) {
		Map<String, String> atts = new HashMap<String, String>();
		for (String part : text.split("\001")) {
			int index = part.indexOf('=');
			// index > 0 skips parts without '=' and parts with an empty key. For
			// "\001destroy_dur=5\001null" the parts are "", "destroy_dur=5" and "null", which
			// gives just destroy_dur=5; this is the form MessageAgent.sendImage writes.
			if (index > 0) {
				atts.put(part.substring(0, index), part.substring(index + 1));
			}
		}
		return atts;
	}

	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff keeps negative bytes positive, so each byte gives two hex
				// digits: byte -1 gives "ff", and the 16-byte digest gives 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must support MD5 and UTF-8, so these checked exceptions are
			// rewrapped as unchecked.
			throw new RuntimeException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public static String uuid() {
		// A random version 4 UUID; MessageAgent also uses it to name a copied chat image.
		return UUID.randomUUID().toString();
	}

	public static boolean isApkInstalled(Context ctx, String packageName) {
		try {
			// Flags 0 asks only for basic package info, and a not-found error means the package is
			// not installed.
			ctx.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static String millisecsToDateString(long timestamp) {
		return TimeUtil.millisecs2DateString(timestamp);
	}

	/**
	 * Loads AsyncTask on the calling (main) thread, so its handler is bound to the main looper.
	 */
	public static void fixAsyncTaskBug() {
		try {
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
}
