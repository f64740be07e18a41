/*
 * Runs the single-camera capture screen. A GPUImage-backed preview is driven by CameraLoader. A
 * tap focuses while the preview runs and reopens it otherwise. A photo comes either from a capture
 * or from a picked album image, which is compressed to a new file; its path in mSaveFile is passed
 * with the from, sendto and convid extras to EditPhotoActivity in mode 1, and this screen then
 * finishes. Activity resume and pause are forwarded to the loader, finish releases the camera, and
 * a "CameraFinish" broadcast closes the screen from elsewhere.
 */
package com.android.dblside.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.dblside.R;
import com.android.dblside.camera.CameraLoader;
import com.android.dblside.utils.CameraHelper;
import com.android.dblside.utils.ImageUtil;
import com.android.dblside.widget.MyImageView;
import com.avoscloud.leanchatlib.activity.BaseActivity;
import com.avoscloud.leanchatlib.utils.FileUtil;
import com.avoscloud.leanchatlib.utils.PhotoUtils;
import com.avoscloud.leanchatlib.utils.ProviderPathUtils;
import com.avoscloud.leanchatlib.utils.ToastUtil;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.cyberagent.android.gpuimage.GPUImage;

public class SignleCamActivity extends BaseActivity {
	/**
	 * Owns the camera for this screen; it is created in initView, so every lifecycle call checks
	 * it for null.
	 */
	private CameraLoader mCamera = null;
	private CameraHelper mCameraHelper = null;
	private GLSurfaceView mSurfaceView = null;
	private MyImageView mCaptureImg = null;
	private ImageView mFocusImg = null;
	private CheckBox mFlashModeBox = null;
	private RelativeLayout mCaptureLayout = null;
	private ImageButton mDistBtn = null;
	private GPUImage mGPUImage = null;
	private Bitmap mBitmap = null;
	/**
	 * Path of the image handed to EditPhotoActivity as "imgFile"; it is set by the capture
	 * callback or by the album compression callback.
	 */
	private String mSaveFile = null;
	private boolean isHandling = false;
	/**
	 * When true, exitApp sends a "storyCenter" refresh broadcast after finishing.
	 */
	private boolean hasStoryUpdate = false;
	private String mFrom = "";
	private String mSendto = "";
	private String mConvid = "";
	/**
	 * Registered in onCreate and unregistered in onDestroy; the pair must stay balanced.
	 */
	private RefreshReceiver mReceiver = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signlecam);
		this.initView();
		this.initBroadcast();
	}

	private void initView() {
		// Absent extras come back null and are passed on unchanged to the next activity.
		this.mFrom = this.getIntent().getStringExtra("from");
		this.mSendto = this.getIntent().getStringExtra("sendto");
		this.mConvid = this.getIntent().getStringExtra("convid");
		this.mSurfaceView = (GLSurfaceView) findViewById(R.id.surfaceView);
		// Acts only on ACTION_DOWN: with a running preview it shows the focus marker at the touch
		// point, otherwise it restarts the preview; returning true consumes the whole gesture.
		this.mSurfaceView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();

				if (action == MotionEvent.ACTION_DOWN) {
					if (mCamera.isPreviewing()) {
						if (mCamera.isBackCamera()) {
							onCameraFocus(event.getX(), event.getY());
						} else {
							onCameraFocus(event.getX(), event.getY());
						}
					} else {
						SignleCamActivity.this.reopenCam();
					}
				}
				return true;
			}
		});
		this.mCaptureImg = (MyImageView) SignleCamActivity.this.findViewById(R.id.img_capture);
		this.mFocusImg = (ImageView) this.findViewById(R.id.img_camera_focus);
		this.mFlashModeBox = (CheckBox) this.findViewById(R.id.chk_flash_mode);
		this.mCaptureLayout = (RelativeLayout) this.findViewById(R.id.layout_capture);
		this.mDistBtn = (ImageButton) this.findViewById(R.id.btn_dist_picture);
		// GPUImage must be bound to the surface before CameraLoader is built, because the loader
		// receives both.
		this.mGPUImage = new GPUImage(this);
		this.mGPUImage.setGLSurfaceView(this.mSurfaceView);
		this.mCameraHelper = new CameraHelper(this);
		this.mCamera = new CameraLoader(this, this.mGPUImage, this.mCameraHelper, this.mSurfaceView);
	}

	@Override
	public void finish() {
		super.finish();
		// Released after super.finish, so every exit path that calls finish (back key, hand-off,
		// broadcast) frees the camera.
		if (this.mCamera != null) {
			this.mCamera.releaseCamera();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (this.mCamera != null) {
			this.mCamera.onResume();
		}
	}

	@Override
	protected void onPause() {
		// The camera is paused before the superclass pause runs.
		if (this.mCamera != null) {
			this.mCamera.onPause();
		}
		super.onPause();
	}

	public void onClickSwitch(View v) {
		this.mCamera.switchCamera();
	}

	public void onClickAlbum(View v) {
		// 选取照片
		PhotoUtils.pickImage(this);
	}

	public void onClickExit(View v) {
		this.exitApp();
	}

	public void onClickFlashMode(View v) {
		if (this.mFlashModeBox.isChecked()) {
			ToastUtil.makeText(this, "开启闪光灯", Toast.LENGTH_SHORT).show();
		} else {
			ToastUtil.makeText(this, "关闭闪光灯", Toast.LENGTH_SHORT).show();
		}
	}

	private void onCameraFocus(float x, float y) {
    	RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) mFocusImg.getLayoutParams();

		// Centres the marker on the touch; for example, x=300 with a marker 80 px wide gives
		// leftMargin 260.
		layout.leftMargin = (int) (x - mFocusImg.getWidth() / 2);
		layout.topMargin = (int) (y - mFocusImg.getHeight() / 2);

		// With the front camera, the marker is pushed down by the full surface height.
		if (mCamera.isFrontCamera()) {
			layout.topMargin += mSurfaceView.getHeight();
		}
		mFocusImg.setLayoutParams(layout);
		mFocusImg.setVisibility(View.VISIBLE);

		// In continuous-picture mode, an autofocus run shows the success image and hides it 200 ms
		// later, whatever the success flag says; other modes simply hide the marker after 500 ms.
		if (mCamera.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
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

    /**
     * TimerTask runs on the timer's own thread, so the view changes are posted to the UI thread.
     * Each call creates a new Timer, which the task cancels so that its thread ends.
     */
    private void resetFocusImg(long mill) {
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				SignleCamActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mFocusImg.setVisibility(View.GONE);
						mFocusImg.setImageResource(R.drawable.camera_focus_nornal);
					}
				});
			}
		}, mill);
    }

	/**
	 * The same button captures while previewing; once the preview has stopped, it forwards the
	 * existing mSaveFile to the editor instead.
	 */
	public void onClickDistribution(View v) {
		if (this.mCamera.isPreviewing()) {
			onClickTakePicture();
		} else {
			Intent intent = new Intent(this,EditPhotoActivity.class);
			intent.putExtra("from", this.mFrom);
			intent.putExtra("sendto", this.mSendto);
			intent.putExtra("convid", this.mConvid);
			intent.putExtra("mode", 1);
			intent.putExtra("imgFile", this.mSaveFile);
			startActivity(intent);
			this.finish();
		}
	}

	public void onClickDoubleCam(View v) {
		Intent intent = new Intent(this,DoubleCamActivity.class);
		intent.putExtra("from", this.mFrom);
		intent.putExtra("sendto", this.mSendto);
		intent.putExtra("convid", this.mConvid);
		startActivity(intent);
		this.finish();
	}

	/** Handle touch for take picture */
	private void onClickTakePicture() {
		// Auto mode focuses first and captures in the callback, whether or not focus succeeded;
		// continuous-picture and any other mode capture at once.
		if (this.mCamera.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			this.takePicture();
		} else if (this.mCamera.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
			mCamera.autoFocus(new Camera.AutoFocusCallback() {
				@Override
				public void onAutoFocus(boolean success, Camera camera) {
					SignleCamActivity.this.takePicture();
				}
			});
		} else {
			this.takePicture();
		}
	}

	private void takePicture() {
		// Requires at least 10 × 1024 × 1024 = 10,485,760 bytes of free space; below that, nothing
		// is captured.
		if(FileUtil.DataFreeSize() < 10 * 1024 * 1024){	// < 10M
			ToastUtil.makeText(this, "存储空间不足10MB，保存照片失败！", Toast.LENGTH_LONG).show();
			return;
		}

		// The flag is set before capture and cleared only in the saved branch of the callback.
		this.setHandling(true);

		this.mCamera.takePicture(this.mFlashModeBox.isChecked(), new CameraLoader.CaptureCompletedCallback() {
			@Override
			public void takePictureCompleted(boolean hasSaved, String jpegName, Bitmap bm) {
				// Only a saved capture continues: the previous bitmap is recycled before it is
				// replaced, and then the editor opens.
				if (hasSaved) {
					ImageUtil.recycle(SignleCamActivity.this.mBitmap);
					SignleCamActivity.this.mBitmap = bm;
					SignleCamActivity.this.mSaveFile = jpegName;
					SignleCamActivity.this.setHandling(false);
					gotoEditActivity();
				}
			}
		});
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// Back always goes through exitApp, so the bitmap is recycled and the story broadcast
			// is considered.
			case KeyEvent.KEYCODE_BACK: {
				this.exitApp();
			}
		}
		return false;
	}

	private void exitApp() {
		// Recycled before finishing so the captured bitmap's memory is freed.
		ImageUtil.recycle(this.mBitmap);
		this.finish();
		if (this.hasStoryUpdate) {
			Intent myIntent = new Intent("storyCenter");
			myIntent.putExtra("key", "refresh");
			sendBroadcast(myIntent);
		}
	}

	private boolean isHandling() {
		return isHandling;
	}

	private void setHandling(boolean isHandling) {
		this.isHandling = isHandling;
	}

	public void onClickRecentMessage(View view) {
		finish();
	}

	public void onClickStoryCenter(View view) {
		// Opens the story centre only when this screen was not reached from "story"; the screen
		// finishes in either case.
		if(this.mFrom == null || !"story".equalsIgnoreCase(this.mFrom)) {
			Intent myIntent = new Intent(this, StoryCenterActivity.class);
			startActivity(myIntent);
		}
		finish();
	}

	private void reopenCam(){
		// Restores the capture button image and hides the capture overlay, then restarts the
		// preview on the same facing camera.
		this.mDistBtn.setBackgroundResource(R.drawable.photograph_btn_photograph);
		this.mCaptureLayout.setVisibility(View.GONE);
		if (this.mCamera.isBackCamera()) {
			this.mCamera.switchBackCamera();
		} else {
			this.mCamera.switchFrontCamera();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK results are handled; the local-album branch shows a toast when no data
		// came back.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				// 本地相册
				case 9162: {
					if (data == null) {
						ToastUtil.makeText(this, "选择照片失败！", Toast.LENGTH_LONG).show();
					} else {
						if (this.mCamera != null){
							// The camera is released before the picked image is processed, because
							// this screen is leaving for the editor.
							this.mCamera.releaseCamera();
						}
						Uri selectedImage = data.getData();
						String localSelectPath = ProviderPathUtils.getPath(ctx, selectedImage);
						final String outputPath = FileUtil.getOutputPath(ctx);
						// Compresses the picked image into a fresh output path; only on completion
						// does that path become mSaveFile and the editor open.
						PhotoUtils.compressImage(ctx, localSelectPath, outputPath, new PhotoUtils.ICompressListener() {
							@Override
							public void onComplete(Point size) {
								mSaveFile = outputPath;
								gotoEditActivity();
							}
						});
					}
					break;
				}
			}
		}
	}

	public void onClickBackCapture(View v) {
		this.mCaptureLayout.setVisibility(View.GONE);
		this.reopenCam();
	}

	private void initBroadcast(){
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction("CameraFinish");
		this.mReceiver = new RefreshReceiver();
		this.registerReceiver(this.mReceiver,intentfilter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(this.mReceiver);
	}

	/**
	 * Any "CameraFinish" broadcast received while registered finishes this activity.
	 */
	public class RefreshReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			SignleCamActivity.this.finish();
		}
	}

	/**
	 * Shared hand-off for both the capture and album paths: it passes the conversation extras,
	 * mode 1 and the image path, then finishes.
	 */
	private void gotoEditActivity() {
		Intent intent = new Intent(SignleCamActivity.this.ctx, EditPhotoActivity.class);
		intent.putExtra("from", SignleCamActivity.this.mFrom);
		intent.putExtra("sendto", SignleCamActivity.this.mSendto);
		intent.putExtra("convid", SignleCamActivity.this.mConvid);
		intent.putExtra("mode", 1);
		intent.putExtra("imgFile", SignleCamActivity.this.mSaveFile);
		startActivity(intent);
		SignleCamActivity.this.finish();
	}
}
