/*
 * Checks for a newer release and installs it. findNewVersion fetches the UpdateInfo with the
 * highest version and passes it on only when it beats the installed versionCode; otherwise it
 * passes null. checkUpdate reports UPDATE_NONE on null and otherwise shows the dialog, while
 * showSureUpdateDialog shows a toast on null and otherwise shows the dialog without a callback.
 * Confirming downloads the APK to upgradeFile behind a progress dialog, opens the package
 * installer and reports UPDATE_INSTALL with the file path; declining, or a failed download,
 * reports UPDATE_NONE.
 */
package com.avoscloud.chat.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;

import com.android.dblside.R;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.avoscloud.chat.entity.avobject.UpdateInfo;
import com.avoscloud.chat.util.DownloadUtils;
import com.avoscloud.leanchatlib.aidl.UpdateCallBack;
import com.avoscloud.leanchatlib.utils.Utils;

import java.io.File;
import java.util.List;

/**
 * 版本更新：比较最新的 UpdateInfo 与本应用的 versionCode，下载并安装新版本
 */
public class UpdateService {
	/** Passed to the callback when the installer takes over and the app should exit. */
	public static final int UPDATE_INSTALL = 0;
	/** Passed to the callback when there is nothing to install and the app goes on. */
	public static final int UPDATE_NONE = 1;

	/**
	 * Created lazily on the first getInstance call; the activity passed there is not kept, and
	 * each method takes its own activity.
	 */
	private static UpdateService updateService;

	public static UpdateService getInstance(Activity activity) {
		if (updateService == null) {
			updateService = new UpdateService();
		}
		return updateService;
	}

	private interface NewVersionCallback {
		void done(UpdateInfo info);
	}

	private void findNewVersion(final Activity activity, final NewVersionCallback callback) {
		AVQuery<UpdateInfo> query = AVObject.getQuery(UpdateInfo.class);
		// Descending order with a limit of 1 returns only the highest-version record.
		query.orderByDescending(UpdateInfo.VERSION);
		query.limit(1);
		query.findInBackground(new FindCallback<UpdateInfo>() {
			@Override
			public void done(List<UpdateInfo> infos, AVException e) {
				UpdateInfo info = null;
				// e is checked first, so infos is read only when the query succeeded, and a query
				// error counts as no update. Example: with an installed versionCode of 5, a latest
				// record of 5 gives null and a record of 6 is returned.
				if (e == null && infos.size() > 0 && infos.get(0).getVersion() > getVersionCode(activity)) {
					info = infos.get(0);
				}
				callback.done(info);
			}
		});
	}

	private static int getVersionCode(Activity activity) {
		try {
			return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Falling back to 0 makes any record with a version above 0 count as new.
			return 0;
		}
	}

	public void checkUpdate(final Activity activity, final String upgradeFile, final UpdateCallBack callBack) {
		findNewVersion(activity, new NewVersionCallback() {
			@Override
			public void done(UpdateInfo info) {
				if (info == null) {
					callBack.callback(UPDATE_NONE, null);
				} else {
					showUpdateDialog(activity, info, upgradeFile, callBack);
				}
			}
		});
	}

	public void showSureUpdateDialog(final Activity activity, final String upgradeFile) {
		findNewVersion(activity, new NewVersionCallback() {
			@Override
			public void done(UpdateInfo info) {
				if (info == null) {
					Utils.toast(activity, R.string.versionIsAlreadyNew);
				} else {
					// No callback is passed, so no caller learns the outcome; the download and
					// install still run if confirmed.
					showUpdateDialog(activity, info, upgradeFile, null);
				}
			}
		});
	}

	private void showUpdateDialog(final Activity activity, final UpdateInfo info, final String upgradeFile,
			final UpdateCallBack callBack) {
		// The dialog is not cancelable, so the user must pick update or later, and checkUpdate's
		// callback always gets an answer through one of the buttons or the download.
		new AlertDialog.Builder(activity).setTitle(R.string.update_service_haveNewVersion)
				.setMessage(info.getDesc())
				.setPositiveButton(R.string.sureToUpdate, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						download(activity, info.getApkUrl(), upgradeFile, callBack);
					}
				})
				.setNegativeButton(R.string.laterNotify, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (callBack != null) {
							callBack.callback(UPDATE_NONE, null);
						}
					}
				}).setCancelable(false).show();
	}

	private void download(final Activity activity, final String url, final String upgradeFile,
			final UpdateCallBack callBack) {
		final ProgressDialog pd = new ProgressDialog(activity);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage(activity.getString(R.string.update_service_downloading));
		// The user cannot dismiss the progress dialog; only onPostExecute closes it.
		pd.setCancelable(false);
		pd.show();
		new AsyncTask<Void, Void, File>() {
			@Override
			protected File doInBackground(Void... params) {
				File file = new File(upgradeFile);
				try {
					// Any exception during the download becomes a null result, which onPostExecute
					// turns into the failure toast and UPDATE_NONE.
					DownloadUtils.download(url, file, false, new DownloadUtils.DownloadListener() {
						@Override
						public void downloaded() {
						}

						@Override
						public void downloading(int progress) {
							pd.setProgress(progress);
						}
					});
					return file;
				} catch (Exception e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(File file) {
				pd.dismiss();
				if (file == null) {
					Utils.toast(activity, R.string.downloadfail);
					if (callBack != null) {
						callBack.callback(UPDATE_NONE, null);
					}
					return;
				}
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The APK MIME type makes the system open the package installer for the downloaded
				// file.
				intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
				// FLAG_ACTIVITY_NEW_TASK starts the installer in its own task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(intent);
				if (callBack != null) {
					callBack.callback(UPDATE_INSTALL, file.getPath());
				}
			}
		}.execute();
	}
}
