/*
 * Sets a new avatar from a live camera preview or from an image picked in the gallery. A
 * CameraLoader built on GPUImage renders the preview into the GLSurfaceView. A captured picture is
 * inserted into the media store and passed to the Crop library, which writes to a timestamped file
 * in the avatar directory. The cropped file's path is given to UserService.saveAvatar in a
 * SimpleNetTask. The camera is released before the gallery opens, and onActivityResult reopens a
 * released camera or resumes a paused one when the user returns without a result. A successful
 * save returns RESULT_OK and closes the screen.
 */
package com.android.dblside.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.android.dblside.R;
import com.android.dblside.camera.CameraLoader;
import com.android.dblside.utils.CameraHelper;
import com.avoscloud.chat.service.UserService;
import com.avoscloud.chat.util.PathUtils;
import com.avoscloud.chat.util.SimpleNetTask;
import com.avoscloud.leanchatlib.activity.BaseActivity;
import com.avoscloud.leanchatlib.utils.ErrCodeUtils;
import com.avoscloud.leanchatlib.utils.FileUtil;
import com.avoscloud.leanchatlib.utils.ToastUtil;
import com.avoscloud.leanchatlib.utils.Utils;
import com.avoscloud.leanchatlib.view.HeaderLayout;
import com.avoscloud.leanchatlib.view.LoadingDialog;
import com.soundcloud.android.crop.Crop;

import java.io.File;

import jp.co.cyberagent.android.gpuimage.GPUImage;

/**
 * 选择头像
 */
public class SelectAvatarActivity extends BaseActivity {
	protected HeaderLayout headerLayout = null;
	private GLSurfaceView mSurfaceView = null;
	private CameraLoader mCamera;
	private CameraHelper mCameraHelper;
	private GPUImage mGPUImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selectavatar);
		initHeader();
		initView();
	}

	private void initHeader() {
		headerLayout = (HeaderLayout) findViewById(R.id.headerLayout);
		headerLayout.showTitle(getString(R.string.profile_selectavatar));
		headerLayout.showLeftBackButton();
		headerLayout.showRightImageButton(R.drawable.photograph_btn_album,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The camera is released before the picker takes over the screen;
						// onActivityResult reopens it through switchCamera if the user comes back
						// without a result.
						mCamera.releaseCamera();
						Crop.pickImage(SelectAvatarActivity.this);
					}
				});
	}

	private void initView() {
		mSurfaceView = (GLSurfaceView) findViewById(R.id.surfaceView);
		mGPUImage = new GPUImage(this);
		mGPUImage.setGLSurfaceView(mSurfaceView);
		mCameraHelper = new CameraHelper(this);
		mCamera = new CameraLoader(this, mGPUImage, mCameraHelper, mSurfaceView);
		// Opens the camera with the id CameraLoader currently holds, which starts the preview on
		// the shared GPUImage surface.
		mCamera.switchCamera(mCamera.getCurrentId());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reopens the camera paused in onPause; on first show initView has already opened it.
		if (mCamera.isRelease()) {
			mCamera.onResume();
		}
	}

	@Override
	protected void onPause() {
		// The camera is paused before the superclass call so the preview stops while the activity
		// is still in a running state.
		mCamera.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mCamera.releaseCamera();
	}

	public void onClickChangeCam(View v) {
		mCamera.switchCamera();
	}

	public void onClickTaskPicture(View v) {
		// With continuous-picture focus the lens is already focusing, so the picture is taken at
		// once; auto focus first runs a focus pass and shoots from its callback.
		if (mCamera.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			// 连续对焦模式，直接拍照
			takePicture();
		} else if (mCamera.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
			// 自动聚焦
			mCamera.autoFocus(new Camera.AutoFocusCallback() {
				@Override
				public void onAutoFocus(boolean success, Camera camera) {
					// The success flag is ignored, so a picture is taken even when focusing
					// failed.
					takePicture();
				}
			});
		} else {
			// 其他对焦模式，直接拍照
			takePicture();
		}
	}

	private void takePicture() {
		// 可用空间不足 10MB 时不保存照片
		if (FileUtil.DataFreeSize() < 10485760L) {
			ToastUtil.makeText(SelectAvatarActivity.this, "存储空间不足10MB，保存照片失败！", Toast.LENGTH_LONG).show();
		} else {
			this.mCamera.takePicture(false, new CameraLoader.CaptureCompletedCallback() {
				@Override
				public void takePictureCompleted(boolean success, String jpegName,Bitmap bitmap) {
					// If the capture fails, nothing is shown and the preview screen simply stays.
					if (success) {
						// 获取图片的Uri
						Uri uri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, null, null));
						beginCrop(uri);
					}
				}
			});
		}
	}

	private void beginCrop(Uri source) {
		boolean isCircleCrop = true;
		// The current time in milliseconds gives each crop its own file name, so earlier crop
		// outputs are not overwritten.
		String fileName = "Temp_" + String.valueOf(System.currentTimeMillis());
		File cropFile = new File(PathUtils.getAvatarDir(), fileName);
		Uri outputUri = Uri.fromFile(cropFile);
		// The cropper reports back through onActivityResult with Crop.REQUEST_CROP, which routes
		// the result to handleCrop.
		new Crop(source).output(outputUri).setCropType(isCircleCrop).start(this);
	}

	/**
	 * Called for both RESULT_OK and Crop.RESULT_ERROR. Any other result code falls through both
	 * branches and does nothing.
	 */
	private void handleCrop(int resultCode, Intent result) {
		if (resultCode == RESULT_OK) {
			System.out.println(" handleCrop: Crop.getOutput(result) " + Crop.getOutput(result));
			Uri uri = Crop.getOutput(result);

			final LoadingDialog dialog = showSpinnerDialog("正在上传头像...");
			// The output is a file URI, so its path is the local file that saveAvatar receives.
			final String path = uri.getPath();
			new SimpleNetTask(ctx, false) {
				@Override
				protected void doInBack(String taskid) throws Exception {
					UserService.saveAvatar(path);
				}

				@Override
				protected void onCompleted(String taskid, Exception e) {
					// The dialog is dismissed before either branch runs, so it closes whether or
					// not the save threw.
					dialog.dismiss();
					if (e != null) {
						Utils.toast(ctx, ErrCodeUtils.getMessage(e));
						// The screen stays open, so the camera released for the crop is opened again.
						mCamera.switchCamera(mCamera.getCurrentId());
					} else {
						Utils.toast(ctx, "更新头像成功！");
						// The caller receives RESULT_OK with no data, only as a signal that the
						// avatar changed.
						setResult(RESULT_OK, null);
						finish();
					}
				}
			}.execute();
		} else if (resultCode == Crop.RESULT_ERROR) {
			Utils.toast(ctx, Crop.getError(result).getMessage());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result) {
		super.onActivityResult(requestCode, resultCode, result);

		// A picked gallery image goes straight to the cropper, and a finished crop goes to
		// handleCrop. On these OK paths the camera is not reopened here.
		if (resultCode == RESULT_OK) {
			if (requestCode == Crop.REQUEST_PICK) {
				beginCrop(result.getData());
			} else if (requestCode == Crop.REQUEST_CROP) {
				handleCrop(resultCode, result);
			}
		} else {
			// A crop error does not arrive as RESULT_OK, so it is sent to handleCrop from this
			// branch to show its message.
			if (requestCode == Crop.REQUEST_CROP && resultCode == Crop.RESULT_ERROR) {
				handleCrop(resultCode, result);
			}
			// 返回到Activity后再重新renderer
			if (mCamera.isRelease()) {
				mCamera.switchCamera(mCamera.getCurrentId());
			} else {
				mCamera.onResume();
			}
		}
	}
}
