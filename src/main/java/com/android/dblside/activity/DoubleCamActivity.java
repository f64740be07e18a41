/*
 * Runs a two-shot camera screen: one photo from the back camera and one from the front, each shown
 * in its own thumbnail, and the two saved files are then stacked into one image. That image can be
 * saved to the album, broadcast to a chat screen or handed to a friend-picking screen. The GL
 * preview fills half the screen, at the top for the back camera and at the bottom for the front.
 * Each capture callback records the file path and switches to the other camera if that shot is
 * still missing. Once both paths are set, the preview hides and the finish bar appears. The camera
 * loader is resumed, paused and released together with the activity.
 */
package com.android.dblside.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.dblside.R;
import com.android.dblside.camera.CameraLoader;
import com.android.dblside.utils.CameraHelper;
import com.android.dblside.utils.DisplayUtil;
import com.android.dblside.utils.ImageUtil;
import com.android.dblside.widget.MyImageView;
import com.avoscloud.leanchatlib.activity.BaseActivity;
import com.avoscloud.leanchatlib.config.Constants;
import com.avoscloud.leanchatlib.utils.FileUtil;
import com.avoscloud.leanchatlib.utils.ToastUtil;
import com.avoscloud.leanchatlib.view.CountdownDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.cyberagent.android.gpuimage.GPUImage;

/*
 * 双摄拍照的Activity，完成拍照，合成两张照片，分发给朋友操作。
 */
public class DoubleCamActivity extends BaseActivity {

	/**
	 * Used only by moveSurfacePos to pick the top half (back) or the bottom half (front) of the
	 * screen for the preview.
	 */
	private static final int ORIENTATION_BACK = 0;
	private static final int ORIENTATION_FRONT = ORIENTATION_BACK + 1;

	private CameraHelper mCameraHelper;
	private CameraLoader mCamera = null;
	private GLSurfaceView mSurfaceView = null;
	private MyImageView mFrontCaptureImg = null;
	private MyImageView mBackCaptureImg = null;
	private ImageView mFocusImg = null;
	private ImageButton mDistBtn = null;
	private CheckBox mFlashModeBox = null;
	private TextView mDestorytimeTv = null;
	private View mSwitchImage = null;
	private TextView mSendtoTv = null;

	private RelativeLayout mHandlingBar = null;
	private LinearLayout mFinishBar = null;

	/**
	 * The bitmaps are kept so each one can be recycled when a retake replaces it and when the
	 * screen exits.
	 */
	private Bitmap mFrontBitmap = null;
	private Bitmap mBackBitmap = null;
	/**
	 * Both paths stay null until their camera's shot succeeds; every combine path checks that both
	 * are set first.
	 */
	private String mFrontSaveFile = null;
	private String mBackSaveFile = null;
	private String mCombineSaveFile = null;

	/**
	 * Set to true around camera switches and captures, and read only through isHandling().
	 */
	private boolean isHandling = false;
	/**
	 * Starts at 1 and is replaced by Constants.DESTRUCT_VALUES[which] once a choice is made; it
	 * travels as the "duration" extra.
	 */
	private int mDestroyDur = 1;
	private String mFrom = "";
	private String mSendto = "";
	private String mConvid = "";
	/**
	 * Index of the destruct option checked in the dialog, so the dialog reopens on the last
	 * choice.
	 */
	private int mCurrWhich = 0;

	private GPUImage mGPUImage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doublecam);
		Log.i("DoubleCamActivity", "onCreate()");
		initView();
	}

	private void initView() {
		// Any of these extras can be null; mFrom and mSendto are null-checked before use, and all
		// three are passed on to later screens.
		mFrom = getIntent().getStringExtra("from");
		mSendto = getIntent().getStringExtra("sendto");
		mConvid = getIntent().getStringExtra("convid");
		mSurfaceView = (GLSurfaceView) findViewById(R.id.surfaceView);
		mSurfaceView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				// Only ACTION_DOWN moves the focus ring. Returning true keeps the rest of the
				// gesture coming to this listener.
				if (action == MotionEvent.ACTION_DOWN) {
					if (mCamera.isBackCamera()) {
						onCameraFocus(event.getX(), event.getY());
					} else {
						onCameraFocus(event.getX(), event.getY());
					}
				}
				return true;
			}
		});

		mFrontCaptureImg = (MyImageView) findViewById(R.id.img_front_capture);
		mBackCaptureImg = (MyImageView) findViewById(R.id.img_back_capture);
		// Lays out the preview in the top (back) half before the first capture.
		moveSurfacePos(ORIENTATION_BACK);
		mFocusImg = (ImageView) findViewById(R.id.img_camera_focus);
		mDistBtn = (ImageButton) findViewById(R.id.btn_dist_picture);
		mFlashModeBox = (CheckBox) findViewById(R.id.chk_flash_mode);
		mSwitchImage = findViewById(R.id.img_switch_cam);
		mHandlingBar = (RelativeLayout) findViewById(R.id.layout_handling);
		mFinishBar = (LinearLayout) findViewById(R.id.layout_finishing);
		mDestorytimeTv = (TextView) findViewById(R.id.tv_destorytime);
		mSendtoTv = (TextView) findViewById(R.id.tv_sendto);
		// The recipient bar is shown only when the caller passed from="chat" together with a
		// non-null sendto.
		if (mFrom != null && "chat".equalsIgnoreCase(mFrom)) {
			if (mSendto != null) {
				mSendtoTv.setText(mSendto);
				findViewById(R.id.layout_sendto).setVisibility(View.VISIBLE);
			}
		}

		// The filter renderer is bound to the surface view before the camera loader receives both
		// objects.
		mGPUImage = new GPUImage(this);
		mGPUImage.setGLSurfaceView(mSurfaceView);

		mCameraHelper = new CameraHelper(this);
		mCamera = new CameraLoader(this, mGPUImage, mCameraHelper, mSurfaceView);
		mCamera.setMode(Constants.MODE_DOUBLECAMERA);
	}

	@Override
	public void finish() {
		// Releases the camera on every path that finishes this activity, including back-key exit
		// and the result-driven exit.
		super.finish();
		if (mCamera != null) {
			mCamera.releaseCamera();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mCamera != null) {
			mCamera.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mCamera != null) {
			mCamera.onPause();
		}
	}

	public void onClickFrontCapture(View view) {
		switchFrontCamera();
	}

	public void onClickBackCapture(View view) {
		switchBackCamera();
	}

	public void onClickExit(View view) {
		exitApp();
	}

	public void onClickRecentMessage(View view) {
		finish();
	}

	/**
	 * When opened from the story center, finishing alone returns there; otherwise the story center
	 * is started first.
	 */
	public void onClickStoryCenter(View view) {
		if (mFrom != null && "story".equalsIgnoreCase(mFrom)) {

		} else {
			Intent storyCenterActivity = new Intent(DoubleCamActivity.this,
					StoryCenterActivity.class);
			startActivity(storyCenterActivity);
		}
		finish();
	}

	public void onClickSignleCam(View view) {
		// The camera is released before the single-camera screen starts, and the caller extras are
		// passed through unchanged.
		mCamera.releaseCamera();
		Intent signleCamActivity = new Intent(DoubleCamActivity.this,
				SignleCamActivity.class);
		signleCamActivity.putExtra("from", mFrom);
		signleCamActivity.putExtra("sendto", mSendto);
		signleCamActivity.putExtra("convid", mConvid);
		startActivity(signleCamActivity);
		finish();
	}

	public void onClickSettingtime(View view) {
		// The distribution button stays hidden while the countdown dialog is open. OK restores it
		// and takes a picture; cancel only restores it.
		mDistBtn.setVisibility(View.GONE);
		CountdownDialog dialog = new CountdownDialog(DoubleCamActivity.this) {
			@Override
			protected void onOK() {
				mDistBtn.setVisibility(View.VISIBLE);
				onClickTakePicture();
			}

			@Override
			protected void onCancel() {
				mDistBtn.setVisibility(View.VISIBLE);
			}
		};
		dialog.show();
		dialog.setCanceledOnTouchOutside(false);
	}

	public void onClickFlashMode(View view) {
		// The checkbox state is only announced here. takePicture reads it again at capture time to
		// set the flash.
		if (mFlashModeBox.isChecked()) {
			ToastUtil.makeText(
					DoubleCamActivity.this, "开启闪光灯", Toast.LENGTH_SHORT).show();
		} else {
			ToastUtil.makeText(
					DoubleCamActivity.this, "关闭闪光灯", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Centres the focus ring on the touch point. For example, a touch at (300, 400) with an 80×80
	 * ring gives margins of 260 and 360. Touch coordinates are relative to the preview, so for the
	 * front camera the preview height is added: with a 960-pixel preview, the top margin becomes
	 * 1320. Only continuous-picture mode runs an autofocus, and then the success icon shows for
	 * 200 ms. Other modes just hide the ring after 500 ms.
	 */
	private void onCameraFocus(float x, float y) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mFocusImg.getLayoutParams();
		params.leftMargin = (int) (x - mFocusImg.getWidth() / 2);
		params.topMargin = (int) (y - mFocusImg.getHeight() / 2);
		if (mCamera.isFrontCamera()) {
			params.topMargin += mSurfaceView.getHeight();
		}
		mFocusImg.setLayoutParams(params);
		mFocusImg.setVisibility(View.VISIBLE);
		if (mCamera.getFocusMode().equals(
				Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			mCamera.autoFocus(new Camera.AutoFocusCallback() {
				@Override
				public void onAutoFocus(boolean success, Camera camera) {
					mFocusImg.setImageResource(R.drawable.camera_focus_success);
					resetFocusImg(200);
				}
			});
		} else {
			resetFocusImg(500);
		}
	}

	private void resetFocusImg(long delay) {
		// The TimerTask runs on the timer's own thread, so view changes are posted back to the UI
		// thread. The task cancels its timer so that the timer's thread ends.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				timer.cancel();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mFocusImg.setVisibility(View.GONE);
						mFocusImg
								.setImageResource(R.drawable.camera_focus_nornal);
					}
				});
			}
		}, delay);
	}

	/**
	 * While the preview is running this button takes a picture; after both shots it shares the
	 * combined image.
	 */
	public void onClickDistribution(View view) {
		if (mCamera.isPreviewing()) {
			onClickTakePicture();
		} else {
			sharePicture();
		}
	}

	private void sharePicture() {
		if (getFrontSaveFile() == null || getBackSaveFile() == null) {
			return;
		}
		// The back file is passed before the front file, matching the preview halves. A null
		// result means the images could not be combined.
		mCombineSaveFile = ImageUtil.combineUpDown(this, getBackSaveFile(),
				getFrontSaveFile(), "camera.jpg");
		if (mCombineSaveFile != null) {
			Intent intent = new Intent(DoubleCamActivity.this,
					SendtoFriendActivity.class);
			intent.putExtra("path", mCombineSaveFile);
			intent.putExtra("duration", mDestroyDur);
			intent.putExtra("from", mFrom);
			intent.putExtra("sendto", mSendto);
			intent.putExtra("convid", mConvid);
			// Request code 0. onActivityResult acts only on the result code and the "exit" extra.
			startActivityForResult(intent, 0);
		} else {
			ToastUtil.makeText(
					DoubleCamActivity.this, "合成照片失败！", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Puts the UI back into capture state: take-picture background, handling bar shown, finish bar
	 * and switch icon hidden, rendered image cleared. The preview then moves to the bottom half
	 * and the loader switches to the front camera.
	 */
	private void switchFrontCamera() {
		setHandling(true);
		mDistBtn.setBackgroundResource(R.drawable.btn_takepicture);
		mHandlingBar.setVisibility(View.VISIBLE);
		mFinishBar.setVisibility(View.GONE);
		mSwitchImage.setVisibility(View.GONE);
		mGPUImage.deleteImage();
		moveSurfacePos(ORIENTATION_FRONT);
		mCamera.switchFrontCamera();
		setHandling(false);
	}

	private void switchBackCamera() {
		setHandling(true);
		mDistBtn.setBackgroundResource(R.drawable.btn_takepicture);
		mHandlingBar.setVisibility(View.VISIBLE);
		mFinishBar.setVisibility(View.GONE);
		mSwitchImage.setVisibility(View.GONE);
		mGPUImage.deleteImage();
		moveSurfacePos(ORIENTATION_BACK);
		mCamera.switchBackCamera();
		setHandling(false);
	}

	/**
	 * The preview takes the full screen width and half its height. On a 1080×1920 screen that is
	 * 1080×960, with a top margin of 960 for the front camera. Visibility is reset because a
	 * completed capture pair hides the preview.
	 */
	private void moveSurfacePos(int direction) {
		Point display = DisplayUtil.getScreenMetrics(this);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSurfaceView.getLayoutParams();
		params.width = display.x;
		params.height = display.y / 2;
		if (direction == ORIENTATION_BACK) {
			params.setMargins(0, 0, 0, 0);
		} else {
			params.setMargins(0, params.height, 0, 0);
		}
		mSurfaceView.setLayoutParams(params);
		mSurfaceView.setVisibility(View.VISIBLE);
	}

	/**
	 * Picks how to focus before shooting. Continuous-picture mode shoots at once, auto mode shoots
	 * in the autofocus callback whether or not focus succeeded, and any other mode shoots
	 * directly.
	 */
	private void onClickTakePicture() {
		if (mCamera.getFocusMode().equals(
				Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			takePicture();
		} else {
			if (mCamera.getFocusMode().equals(
					Camera.Parameters.FOCUS_MODE_AUTO)) {
				mCamera.autoFocus(new Camera.AutoFocusCallback() {
					@Override
					public void onAutoFocus(boolean success, Camera camera) {
						takePicture();
					}
				});
			} else {
				takePicture();
			}
		}
	}

	private void takePicture() {
		// Requires at least 10 × 1024 × 1024 = 10,485,760 bytes free; otherwise it shows a toast
		// and takes no picture.
		if (FileUtil.DataFreeSize() < 10 * 1024 * 1024) {
			ToastUtil.makeText(
					DoubleCamActivity.this, "存储空间不足10MB，保存照片失败！",
					Toast.LENGTH_LONG).show();
		} else {
			setHandling(true);
			mCamera.takePicture(mFlashModeBox.isChecked(),
					new CameraLoader.CaptureCompletedCallback() {
						@Override
						public void takePictureCompleted(boolean result,
								String path, Bitmap bm) {
							// A failed capture leaves the paths, bitmaps and views as they were.
							if (!result) {
								return;
							}
							// The current camera decides which slot the shot fills, and the old
							// bitmap is recycled before it is replaced. For example, a back shot
							// with no front file yet switches to the front camera. The following
							// front shot sets both paths and falls through to the finish state. A
							// retake after both shots are set does not switch cameras.
							if (mCamera.isFrontCamera()) {
								setFrontSaveFile(path);
								ImageUtil.recycle(mFrontBitmap);
								mFrontBitmap = bm;
								mFrontCaptureImg.setImageBitmap(bm);
								if (getBackSaveFile() == null) {
									switchBackCamera();
								}
							} else {
								setBackSaveFile(path);
								ImageUtil.recycle(mBackBitmap);
								mBackBitmap = bm;
								mBackCaptureImg.setImageBitmap(bm);
								if (getFrontSaveFile() == null) {
									switchFrontCamera();
								}
							}
							// Both files present: the live preview is hidden and the button
							// becomes the save or share action.
							if (getFrontSaveFile() != null
									&& getBackSaveFile() != null) {
								mSurfaceView.setVisibility(View.GONE);
								mHandlingBar.setVisibility(View.GONE);
								mFinishBar.setVisibility(View.VISIBLE);
								mSwitchImage.setVisibility(View.VISIBLE);
								mDistBtn.setBackgroundResource(R.drawable.btn_savephoto);
							}
							setHandling(false);
						}
					});
		}
	}

	public String getFrontSaveFile() {
		return mFrontSaveFile;
	}

	public void setFrontSaveFile(String frontSaveFile) {
		mFrontSaveFile = frontSaveFile;
	}

	public String getBackSaveFile() {
		return mBackSaveFile;
	}

	public void setBackSaveFile(String backSaveFile) {
		mBackSaveFile = backSaveFile;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			exitApp();
			break;
		default:
			break;
		}
		return false;
	}

	private void exitApp() {
		// The views let go of the bitmaps first, so no redraw touches a recycled one.
		mFrontCaptureImg.setImageBitmap(null);
		mBackCaptureImg.setImageBitmap(null);
		ImageUtil.recycle(mFrontBitmap);
		ImageUtil.recycle(mBackBitmap);
		finish();
	}

	public boolean isHandling() {
		return isHandling;
	}

	public void setHandling(boolean isHandling) {
		this.isHandling = isHandling;
	}

	public void onClickPhotoFilter(View view) {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK with exit=true closes this screen as well; any other result keeps it
		// open.
		switch (resultCode) {
		case RESULT_OK:
			boolean exit = data.getBooleanExtra("exit", false);
			if (exit) {
				finish();
			}
			break;
		default:
			break;
		}
	}

	public void onClickSaveLocal(View view) {
		// Combines the two shots the same way as sharePicture and copies the result into the photo
		// album. Only a failure shows a toast.
		if (getFrontSaveFile() == null || getBackSaveFile() == null) {
			return;
		}
		mCombineSaveFile = ImageUtil.combineUpDown(this, getBackSaveFile(),
				getFrontSaveFile(), "camera.jpg");
		if (mCombineSaveFile != null) {
			ImageUtil.savePhotoAlbum(ctx, mCombineSaveFile);
		} else {
			ToastUtil.makeText(
					DoubleCamActivity.this, "合成照片失败！", Toast.LENGTH_LONG).show();
		}
	}

	public void onClickDestorytime(View view) {
		// The three parallel arrays in Constants share the index "which": TITLES fill the list,
		// VALUES set the duration and NAMES set the label. The dialog closes as soon as an item is
		// chosen.
		new AlertDialog.Builder(this)
				.setTitle("选择阅后即焚时间")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setSingleChoiceItems(Constants.DESTRUCT_TITLES, mCurrWhich,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								mCurrWhich = which;
								mDestroyDur = Constants.DESTRUCT_VALUES[which];
								mDestorytimeTv
										.setText(Constants.DESTRUCT_NAMES[which]);
							}
						})
				.setNegativeButton(getString(R.string.sharemenu_cancel), null)
				.show();
	}

	public void onClickSwitch(View view) {
		String frontPath = getFrontSaveFile();
		String backPath = getBackSaveFile();
		String dirPath = FileUtil.getPathName(frontPath) + '/';
		FileUtil.rename(frontPath, dirPath + "tmp_" + "frontCamera.jpg");
		FileUtil.rename(backPath, dirPath + "frontCamera.jpg");
		FileUtil.rename(dirPath + "tmp_" + "frontCamera.jpg", dirPath + "backCamera.jpg");
		ImageLoader.getInstance().displayImage("file://" + frontPath, mFrontCaptureImg);
		ImageLoader.getInstance().displayImage("file://" + backPath, mBackCaptureImg);
	}

	public void onClickSendToFriend(View view) {
		// Unlike sharePicture, this broadcasts the "ChatUI" action with type 0, the path and the
		// duration but no caller extras, and then finishes.
		if (getFrontSaveFile() == null || getBackSaveFile() == null) {
			return;
		}
		mCombineSaveFile = ImageUtil.combineUpDown(this, getBackSaveFile(),
				getFrontSaveFile(), "camera.jpg");
		if (mCombineSaveFile != null) {
			Intent intent = new Intent("ChatUI");
			intent.putExtra("type", 0);
			intent.putExtra("path", mCombineSaveFile);
			intent.putExtra("duration", mDestroyDur);
			sendBroadcast(intent);
			finish();
		} else {
			Toast.makeText(DoubleCamActivity.this, "合成照片失败！",
					Toast.LENGTH_LONG).show();
		}
	}
}
