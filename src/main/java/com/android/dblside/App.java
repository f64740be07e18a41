/*
 * Sets up process-wide state when the application process starts: it stores itself as the static
 * context, prepares a crash log path and crash reporter, and picks a download directory. It then
 * initializes the cloud backend with its object subclasses, push, image loading, a partial wake
 * lock, the map SDK and the chat manager. Static getters and setters share the context, paths,
 * image options, debug flag and a story list adapter with other classes. onCreate's order matters,
 * because later steps read ctx and the initialized backend.
 */
package com.android.dblside;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;

import com.android.dblside.activity.ConversationRecentActivity;
import com.android.dblside.utils.CrashSender;
import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.PushService;
import com.avoscloud.chat.entity.avobject.AddRequest;
import com.avoscloud.chat.entity.avobject.BlackList;
import com.avoscloud.chat.entity.avobject.StatusComment;
import com.avoscloud.chat.entity.avobject.StatusDetail;
import com.avoscloud.chat.entity.avobject.StatusFavorite;
import com.avoscloud.chat.entity.avobject.StatusLikes;
import com.avoscloud.chat.entity.avobject.StatusReminder;
import com.avoscloud.chat.entity.avobject.SysConfig;
import com.avoscloud.chat.entity.avobject.UpdateInfo;
import com.avoscloud.chat.entity.avobject.User;
import com.avoscloud.chat.entity.avobject._Status;
import com.avoscloud.chat.service.CacheService;
import com.avoscloud.chat.service.ConversationManager;
import com.avoscloud.chat.service.PreferenceMap;
import com.avoscloud.leanchatlib.adapter.BaseListAdapter;
import com.avoscloud.leanchatlib.controller.ChatManager;
import com.avoscloud.leanchatlib.controller.UserInfoFactory;
import com.avoscloud.leanchatlib.model.UserInfo;
import com.avoscloud.leanchatlib.utils.Logger;
import com.avoscloud.leanchatlib.utils.Utils;
import com.baidu.mapapi.SDKInitializer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "YOUR_ACRA_FORM_KEY")
public class App extends Application {

	/**
	 * Set at the start of onCreate; until then getAppContext returns null and getAppResources
	 * throws.
	 */
	private static App ctx;
	/**
	 * Read by onCreate to switch backend debug logging, StrictMode and the Logger level on, and
	 * crash reporting off.
	 */
	private static boolean debug = false;
	/**
	 * initPath fills this with a trailing slash, so file names are appended directly, as
	 * mUpgradeFile is.
	 */
	private static String mDownloadPath = "";
	private static String mUpgradeFile = "";
	/**
	 * Held from acquireWakeLock in onCreate until releaseWakeLock in onTerminate; null means none
	 * is held.
	 */
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Names both the private file touched in initLog and the last segment of the path given to the
	 * crash sender.
	 */
	private static final String CRASH_LOG_FILE_NAME = "rapidchat.log";
	private String crashLogPath;

	@Override
	public void onCreate() {
		super.onCreate();
		// Must come first, since initChatManager and the user info factory pass ctx.
		ctx = this;
		// Runs before the SDK setup below, so failures in those steps already reach the crash
		// reporter.
		initLog();
		initPath();
		Utils.fixAsyncTaskBug();
		String APP_ID = "YOUR_APP_ID";
		String APP_KEY = "YOUR_APP_KEY";
		// Comes before the installation save, push callback and the AVUser lookup in
		// initChatManager, which all use the backend.
		AVOSCloud.initialize(this, APP_ID, APP_KEY);
		// Registering each subclass lets backend results for its class come back as that typed
		// subclass.
		AVObject.registerSubclass(AddRequest.class);
		AVObject.registerSubclass(UpdateInfo.class);
		AVObject.registerSubclass(_Status.class);
		AVObject.registerSubclass(StatusComment.class);
		AVObject.registerSubclass(StatusLikes.class);
		AVObject.registerSubclass(StatusFavorite.class);
		AVObject.registerSubclass(StatusDetail.class);
		AVObject.registerSubclass(SysConfig.class);
		AVObject.registerSubclass(StatusReminder.class);
		AVObject.registerSubclass(BlackList.class);
		// 使用推送服务时的初始化操作
		AVInstallation.getCurrentInstallation().saveInBackground();
		// 设置推送的默认回调界面
		PushService.setDefaultPushCallback(ctx,
				ConversationRecentActivity.class);

		// Both follow debug in opposite senses: backend debug logging only when debugging, crash
		// reporting only when not.
		AVOSCloud.setDebugLogEnabled(debug);
		AVAnalytics.enableCrashReport(this, !debug);

		// ImageLoader初始化
		initImageLoader(getApplicationContext());

		// 电源锁
		acquireWakeLock(ctx);

		// 地图初始化
		initBaidu();

		if (isDebug()) {
			openStrictMode();
		}

		// Placed after backend initialization because it reads AVUser.getCurrentUser.
		initChatManager();

		if (isDebug()) {
			Logger.level = 0;
		} else {
			Logger.level = 5;
		}
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		releaseWakeLock();
	}

	/**
	 * Uses external storage when mounted, else an app-private "portal" directory, and creates the
	 * Download folder. With external root "/sdcard" the download path becomes
	 * "/sdcard/RapidChat/Download/" and the upgrade file
	 * "/sdcard/RapidChat/Download/upgradefile.apk".
	 */
	private void initPath() {
		String path = null;
		//判断sd卡是否存在
		boolean sdCardExist = Environment.getExternalStorageState().equals(   
				Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			path = Environment.getExternalStorageDirectory().toString();
			// The string keeps a trailing slash for appending names; the File below names the same
			// directory without it.
			setDownloadPath(path + "/RapidChat/Download/");
			File pathdir = new File(path, "RapidChat/Download");
			if (!pathdir.exists()) {
				pathdir.mkdirs();
			}
		} else {
			// getDir creates this directory if missing and keeps it private to the app.
			path = this.getDir("portal", MODE_PRIVATE).getPath();
			setDownloadPath(path + "/Download/");
			File pathdir = new File(path, "Download");
			if (!pathdir.exists()) {
				pathdir.mkdirs();
			}
		}
		// Set only after the download path, so it always ends in "Download/upgradefile.apk".
		mUpgradeFile = getDownloadPath() + "upgradefile.apk";
	}

	/**
	 * Initializes the global ImageLoader with its default configuration, then stores display
	 * options that cache in memory and on disk, scale images exactly and decode as RGB_565, which
	 * uses 2 bytes per pixel instead of 4.
	 */
	public static void initImageLoader(Context context) {
		ImageLoaderConfiguration config = ImageLoaderConfiguration
				.createDefault(context);

		ImageLoader.getInstance().init(config);
		// Both caches are emptied on every start, so images cached in an earlier run are loaded
		// again.
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiskCache();

		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		setImgOptions(options);
	}

	public static Context getAppContext() {
		return ctx;
	}

	public static Resources getAppResources() {
		return ctx.getResources();
	}

	/**
	 * Null until initImageLoader runs in onCreate.
	 */
	private static DisplayImageOptions imgLoaderOptions;

	public static DisplayImageOptions getImgOptions() {
		return imgLoaderOptions;
	}

	public static void setImgOptions(DisplayImageOptions options) {
		imgLoaderOptions = options;
	}

	/**
	 * StrictMode 是由Android SDK提供的一个工具类，可以帮助开发人员发现应用里面意外的网络操作、磁盘读写等问题;
	 * 所以我们开启了StrictMode，如果在主线程中有执行网络访问或者磁盘读写会提示log
	 */
	public void openStrictMode() {
		// The thread policy applies to the calling thread, the main thread here, and only logs
		// violations.
		StrictMode
				.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
						.detectDiskReads().detectDiskWrites().detectNetwork()
						.penaltyLog().build());
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
				.detectLeakedSqlLiteObjects().detectLeakedClosableObjects()
				.penaltyLog().build());
	}
	
	private void initBaidu() {
		// 在使用SDK各组件之前初始化context信息，传入ApplicationContext
		SDKInitializer.initialize(this);
	}

	/**
	 * 调试开关
	 * @return true  调试开启
	 */
	public static boolean isDebug() {
		return debug;
	}

	public static void setDebug(boolean debug) {
		App.debug = debug;
	}

	public static String getDownloadPath() {
		return mDownloadPath;
	}

	public static void setDownloadPath(String DownloadPath) {
		App.mDownloadPath = DownloadPath;
	}

	public static String getUpgradeFile() {
		return mUpgradeFile;
	}

	public static void setUpgradeFile(String UpgradeFile) {
		App.mUpgradeFile = UpgradeFile;
	}

	/**
	 * The file opened here lives in the app's private files directory; opening in append mode
	 * creates it without truncating, and a failure is only printed. The path handed to the crash
	 * sender instead comes from getSDPath.
	 */
	private void initLog() {
		crashLogPath = generateCrashLogPath(getSDPath());

		// just make sure log writable
		try {
			FileOutputStream out = openFileOutput(CRASH_LOG_FILE_NAME,
					MODE_APPEND);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		registerCrashHandler(crashLogPath);
	}

	/**
	 * For root "/sdcard/rapidchat" this yields "/sdcard/rapidchat/rapidchat.log".
	 */
	private String generateCrashLogPath(String rootPath) {
		StringBuilder builder = new StringBuilder(String.valueOf(rootPath));
		builder.append(File.separatorChar).append(CRASH_LOG_FILE_NAME);
		return builder.toString();
	}

	/**
	 * ACRA.init must run before getErrorReporter; the sender set afterwards receives reports
	 * together with the log path.
	 */
	private void registerCrashHandler(String path) {
		ACRA.init(this);
		CrashSender crashSender = new CrashSender(this.getApplicationContext());
		crashSender.setFilePath(path);
		ACRA.getErrorReporter().setReportSender(crashSender);
	}

	/**
	 * Returns "<external root>/rapidchat" when storage is mounted, else the internal files
	 * directory; the external folder is not created here.
	 */
	private String getSDPath() {
		boolean sdCardExist = Environment.getExternalStorageState().equals(   
				Environment.MEDIA_MOUNTED);
		String path = null;
		if (sdCardExist) {
		    path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/rapidchat";
		}else{
			path = getFilesDir().getAbsolutePath();
		}
		return path.toString();
	}

	public static final String FOLLOWER = "follower";
	public static final String FOLLOWEE = "followee";
	public static final String DETAIL_ID = "detailId";
	public static final String LIKES = "likes";
	public static final String CREATED_AT = "createdAt";
	public static final String STATUS_DETAIL = "StatusDetail";
	public static Handler mLoginHandle;
	private static BaseListAdapter<_Status> mStoryListAdapter;
	public static boolean mLoginModeUI = false;

	public static BaseListAdapter<_Status> getStoryListAdapter() {
		return mStoryListAdapter;
	}

	public static void setStoryListAdapter(BaseListAdapter<_Status> mStoryListAdapter) {
		App.mStoryListAdapter = mStoryListAdapter;
	}

	public void initChatManager() {
		ChatManager chatManager = ChatManager.getInstance();
		chatManager.init(ctx);
		// With no logged-in user at startup, the chat database is not set up here.
		if (AVUser.getCurrentUser() != null) {
			chatManager.setupDatabaseWithSelfId(AVUser.getCurrentUser().getObjectId());
		}
		chatManager.setConversationEventHandler(ConversationManager.getConversationHandler());
		chatManager.setUserInfoFactory(new UserInfoFactory() {

			// Looked up once, when the factory is built, and reused by every later call.
			PreferenceMap preferenceMap = PreferenceMap.getCurUserPrefDao(ctx);

			@Override
			public UserInfo getUserInfoById(String userId) {
				// A UserInfo is returned even on a cache miss, with name and avatar left unset, so
				// callers never get null.
				AVUser avUser = CacheService.lookupUser(userId);
				UserInfo userInfo = new UserInfo();
				if (avUser != null) {
					userInfo.setUsername(avUser.getUsername());
					userInfo.setAvatarUrl(User.getAvatarUrl(avUser));
				}
				return userInfo;
			}

			@Override
			public void cacheUserInfoByIdsInBackground(List<String> userIds) throws Exception {
				CacheService.cacheUsers(userIds);
			}

			@Override
			public boolean showNotificationWhenNewMessageCome(String selfId) {
				return preferenceMap.isNotifyWhenNews(ctx);
			}

			// ORs in the flags so existing defaults stay; with both settings on, defaults gains
			// DEFAULT_SOUND|DEFAULT_VIBRATE, i.e. 1|2 = 3.
			@Override
			public void configureNotification(Notification notification) {
				if (preferenceMap.isVoiceNotify(ctx)) {
					notification.defaults |= Notification.DEFAULT_SOUND;
				}
				if (preferenceMap.isVibrateNotify(ctx)) {
					notification.defaults |= Notification.DEFAULT_VIBRATE;
				}
			}
		});
	}

	/**
	 * 申请电源锁
	 * 
	 * @param context
	 *            上下文
	 */
	private void acquireWakeLock(Context context) {

		// The null check makes repeated calls do nothing while a lock is held.
		if (null == mWakeLock) {
			PowerManager pm = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			// A partial lock keeps the CPU running while the screen may turn off; ON_AFTER_RELEASE
			// counts as user activity when released.
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
					| PowerManager.ON_AFTER_RELEASE, "Radpichat");
			if (null != mWakeLock) {
				mWakeLock.acquire();
			}
		}
	}
	
	/**
	 * 释放电源锁
	 */
	private void releaseWakeLock() {
		// Nulling after release lets a second call do nothing and lets acquireWakeLock create a
		// fresh lock.
		if (null != mWakeLock) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}
	
}
