/*
 * Resolves a picked uri to a file path in one of three ways. Document uris are decoded by provider
 * authority, plain content uris are asked for their data column, and file uris give their path
 * directly. Known document providers map to a direct path or to a MediaStore query. Any other
 * document uri falls back to querying its own data column.
 */
package com.avoscloud.leanchatlib.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Turns a picked content, document or file uri into a file path; null when none is known.
 */
public class ProviderPathUtils {

	public static String getPath(Context ctx, Uri uri) {
		if (DocumentsContract.isDocumentUri(ctx, uri)) {
			String docId = DocumentsContract.getDocumentId(uri);
			String authority = uri.getAuthority();
			if ("com.android.externalstorage.documents".equals(authority)) {
				// "primary:DCIM/a.jpg"
				String[] split = docId.split(":", 2);
				// Only the primary volume is mapped, so "primary:DCIM/a.jpg" becomes the external
				// storage directory plus "/DCIM/a.jpg"; other volumes fall through to the
				// data-column query at the end.
				if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
					return Environment.getExternalStorageDirectory() + "/" + split[1];
				}
			} else if ("com.android.providers.downloads.documents".equals(authority)) {
				if (docId.startsWith("raw:")) {
					// A "raw:" id already holds the path after its 4-character prefix.
					return docId.substring(4);
				}
				// Any other id is read as a number and appended to the public downloads uri.
				Uri contentUri = ContentUris.withAppendedId(
						Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
				return getDataColumn(ctx, contentUri, null, null);
			} else if ("com.android.providers.media.documents".equals(authority)) {
				// "image:42"
				String[] split = docId.split(":", 2);
				Uri contentUri = null;
				if ("image".equals(split[0])) {
					contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				} else if ("video".equals(split[0])) {
					contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				} else if ("audio".equals(split[0])) {
					contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				}
				// For "image:42" this queries the image table for _ID 42; an unknown type or an id
				// without ':' falls through to the generic query.
				if (contentUri != null && split.length > 1) {
					return getDataColumn(ctx, contentUri, MediaStore.MediaColumns._ID + "=?",
							new String[]{split[1]});
				}
			}
			return getDataColumn(ctx, uri, null, null);
		} else if ("content".equalsIgnoreCase(uri.getScheme())) {
			return getDataColumn(ctx, uri, null, null);
		} else if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		return null;
	}

	/**
	 * Reads the DATA column of the first matching row; a null cursor, no rows or any exception
	 * gives null, and the cursor is closed in every case.
	 */
	private static String getDataColumn(Context ctx, Uri uri, String selection, String[] selectionArgs) {
		Cursor cursor = null;
		try {
			cursor = ctx.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
					selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
}
