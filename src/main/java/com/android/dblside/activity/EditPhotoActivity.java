/*
 * Displays the image named by the imgFile extra in a GPUImageView and lets the user apply one of
 * four GPUImage filters, edit the fixed title and description texts, add draggable text views and
 * pick a burn-after-reading duration. Every send or save action first renders the filtered image
 * with saveToPictures, then resolves the returned Uri to a file path. For friends, the path goes
 * to the chat screen, a known conversation, a user's fetched conversation or the friend picker,
 * depending on mFrom and mConvid. Story sharing keeps the path in mTmpPath, asks for a title
 * through InputTextDialog, then uploads in onInputComplete and publishes in sendStatus.
 */
package com.android.dblside.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.dblside.R;
import com.android.dblside.utils.AnimationUtil;
import com.android.dblside.utils.BitmapCache;
import com.android.dblside.utils.DisplayUtil;
import com.android.dblside.utils.ImageUtil;
import com.android.dblside.widget.DragTextView;
import com.android.dblside.widget.InputTextDialog;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.ProgressCallback;
import com.avos.avoscloud.SaveCallback;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;
import com.avoscloud.chat.service.CacheService;
import com.avoscloud.chat.service.StatusService;
import com.avoscloud.chat.util.StatusUtils;
import com.avoscloud.leanchatlib.activity.BaseActivity;
import com.avoscloud.leanchatlib.config.Constants;
import com.avoscloud.leanchatlib.controller.ChatManager;
import com.avoscloud.leanchatlib.controller.MessageAgent;
import com.avoscloud.leanchatlib.utils.ErrCodeUtils;
import com.avoscloud.leanchatlib.utils.FileUtil;
import com.avoscloud.leanchatlib.utils.PhotoUtils;
import com.avoscloud.leanchatlib.utils.ToastUtil;
import com.avoscloud.leanchatlib.utils.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;

import jp.co.cyberagent.android.gpuimage.GPUImageMonochromeFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageOpacityFilter;
import jp.co.cyberagent.android.gpuimage.GPUImagePixelationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSepiaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class EditPhotoActivity extends BaseActivity implements InputTextDialog.OnInputListener {

	private GPUImageView mImageView = null;// 显示图像
	private HorizontalScrollView mFilterScroll = null;// 容纳滤镜
	private Bitmap mPhotoBmp = null;// 主图像

	private GPUImageOpacityFilter mNormalFilter = null;// 原图滤镜
	private GPUImageSepiaFilter mSepiaFilter = null;// 闪拍时段滤镜
	private GPUImagePixelationFilter mLomoFilter = null;// lomo滤镜
	private GPUImageMonochromeFilter mOldMovieFilter = null;// 旧电影滤镜
	private RelativeLayout mMainLayout = null;// 主布局
	private DragTextView mPhotoTitleTv = null;// 标题文本
	private DragTextView mPhotoDescTv = null;// 描述文本
	private TextView mDestorytimeTv = null;// 阅后即删时间
	private TextView mSendtoTv = null;// 发送对象
	private TextView mBottompromptTv = null; // 发送按钮后提示语
	/**
	 * Starting id for added text views; each onClickAddText takes the current value and increments
	 * it, so added views get distinct ids counting up from 2000.
	 */
	private int mNewTextId = 2000;// 新添加的文本id
	private String mImgFile = "";// 图像文件
	private String mFrom = "";// 图像来源
	private String mSendto = "";// 选择的发送对象
	private String mConvid = "";// 对话框ID
	/**
	 * Index into the parallel Constants.DESTRUCT_* arrays; it preselects the dialog item and picks
	 * both the duration value and its displayed name.
	 */
	private int mCurrWhich = 0;// 当前所选的阅后即删时长
	/**
	 * Stays 1 until a duration is picked; any value above zero makes message sends use the
	 * self-destructing sendImage overload, and it is also passed as the duration extra to the chat
	 * screen and the friend picker.
	 */
	private int mDestroyDur = 1;// 阅后即删时长
	/**
	 * Set only after a story publish succeeds; the back key then broadcasts a story refresh if the
	 * screen was opened from the story center.
	 */
	private boolean hasStoryUpdate = false;// 是否我的故事有更新

	/**
	 * Rendered image path kept between sendToStory and the later onInputComplete/sendStatus calls,
	 * because the input dialog reports only the title.
	 */
	private String mTmpPath = ""; // 临时图片路径

	/**
	 * Single callback shared by every MessageAgent created here, so all send results end in the
	 * same toast/finish logic.
	 */
	protected MessageAgent.SendCallback defaultSendCallback = new DefaultSendCallback();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editphoto);
		initView();
	}

	/**
	 * @describe : 初始化
	 */
	@SuppressWarnings("deprecation")
	private void initView() {
		int screenwidth = DisplayUtil.getScreenMetrics(this).x;
		int screenheight = DisplayUtil.getScreenMetrics(this).y;

		mImgFile = getIntent().getStringExtra("imgFile");
		mFrom = getIntent().getStringExtra("from");
		mSendto = getIntent().getStringExtra("sendto");
		mConvid = getIntent().getStringExtra("convid");
		// 显示Img
		mPhotoBmp = BitmapCache.getInstance().getBitmap(this, mImgFile,
				screenwidth, screenheight, false);
		mImageView = (GPUImageView) findViewById(R.id.img_capture_photo);
		mImageView.setImage(mPhotoBmp);
		// Fits the bitmap inside the screen while keeping its aspect ratio, comparing
		// cross-products so no float division is needed. Example: screen 1080x1920 and bitmap
		// 500x2000 gives 2,160,000 >= 960,000, so width becomes 500*1920/2000 = 480 and the view
		// is 480x1920. A 1000x1000 bitmap takes the else branch instead and the view becomes
		// 1080x1080. Integer division truncates.
		if (mPhotoBmp.getHeight() * screenwidth >= mPhotoBmp.getWidth()
				* screenheight) {
			screenwidth = mPhotoBmp.getWidth() * screenheight
					/ mPhotoBmp.getHeight();
		} else {
			screenheight = mPhotoBmp.getHeight() * screenwidth
					/ mPhotoBmp.getWidth();
		}
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mImageView.getLayoutParams();
		params.width = screenwidth;
		params.height = screenheight;
		mImageView.setLayoutParams(params);

		mMainLayout = (RelativeLayout) findViewById(R.id.layout_main);
		mFilterScroll = (HorizontalScrollView) findViewById(R.id.hsll_photo_filter);

		// 显示文本
		mPhotoTitleTv = (DragTextView) findViewById(R.id.tv_photo_title);
		mPhotoDescTv = (DragTextView) findViewById(R.id.tv_photo_desc);
		mDestorytimeTv = (TextView) findViewById(R.id.tv_destorytime);
		mBottompromptTv = (TextView) findViewById(R.id.tv_bottomprompt);

		// 发送对象
		mSendtoTv = (TextView) findViewById(R.id.tv_sendto);
		// Without a sendto extra the recipient label is hidden; with one, the bottom prompt is
		// switched to the friend wording.
		if (mSendto != null) {
			mSendtoTv.setText(mSendto);
			mBottompromptTv.setText(getResources().getString(
					R.string.prompt_sendto_friend2));
		} else {
			mSendtoTv.setVisibility(View.GONE);
		}

	}

	/**
	 * 监听返回键
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// While the filter bar is visible, Back only hides it and returns false without
			// reaching super, so the activity stays open.
			if (mFilterScroll.isShown()) {
				onClickPhotoFilter(null);
				return false;
			} else if (hasStoryUpdate) { // 通知故事界面刷新
				// The refresh broadcast is sent before default Back handling closes the screen,
				// and only when a story was published and mFrom is "story".
				if (mFrom != null && "story".equalsIgnoreCase(mFrom)) {
					Intent myIntent = new Intent("storyCenter");
					myIntent.putExtra("key", "refresh");
					sendBroadcast(myIntent);
				}
			}
			break;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void finish() {
		// 回收图片
		if (this.mPhotoBmp != null && !this.mPhotoBmp.isRecycled()) {
			this.mPhotoBmp.recycle();
			this.mPhotoBmp = null;
		}
		super.finish();
	}

	/**
	 * @param view
	 * @describe : 点击滤镜按钮
	 */
	public void onClickPhotoFilter(View view) {
		if (mFilterScroll.isShown()) {
			hideFilterToolbar();
		} else {
			showFilterToolbar();
		}
	}

	/**
	 * @param view
	 * @describe : 点击原图滤镜
	 */
	public void onClickFilterOriginal(View view) {
		// Each filter is created on first use and reused on later clicks; the view shows one
		// filter at a time.
		if (mNormalFilter == null)
			mNormalFilter = new GPUImageOpacityFilter();
		mImageView.setFilter(mNormalFilter);
	}

	/**
	 * @param view
	 * @describe : 点击闪拍时段滤镜
	 */
	public void onClickFilterFleetingtime(View view) {
		if (mSepiaFilter == null)
			mSepiaFilter = new GPUImageSepiaFilter();
		mImageView.setFilter(mSepiaFilter);
	}

	/**
	 * @param view
	 * @describe : 点击Lomo滤镜
	 */
	public void onClickFilterLomo(View view) {
		if (mLomoFilter == null)
			mLomoFilter = new GPUImagePixelationFilter();
		mImageView.setFilter(mLomoFilter);
	}

	/**
	 * @param view
	 * @describe : 点击旧电影滤镜
	 */
	public void onClickFilterOldMovie(View view) {
		if (mOldMovieFilter == null)
			mOldMovieFilter = new GPUImageMonochromeFilter();
		mImageView.setFilter(mOldMovieFilter);
	}

	/**
	 * @param view
	 * @describe : 编辑文本
	 */
	public void onClickTexteditor(View view) {
		if (mFilterScroll.isShown()) {
			hideFilterToolbar();
		}
		showTexteditorWindow();
	}

	/**
	 * @param view
	 * @describe : 为照片添加文字
	 */
	public void onClickAddText(View view) {
		DragTextView tv = new DragTextView(this);
		tv.setId(mNewTextId++);
		tv.setText("新建文本");
		int W = mImageView.getWidth();
		int H = mImageView.getHeight();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The new view has not been laid out yet, so its width and height read as 0 and the
		// margins place it at the image center shifted 100px left. Example: W=1080, H=1440 gives
		// leftMargin 440 and topMargin 720.
		params.leftMargin = (W - tv.getWidth()) / 2 - 100;
		params.topMargin = (H - tv.getHeight()) / 2;
		tv.setLayoutParams(params);
		mMainLayout.addView(tv);
		tv.setClickable(true);
		tv.setFocusable(true);
		tv.setFocusableInTouchMode(true);

		// A single tap currently only shows a diagnostic toast; dragging is left to DragTextView.
		tv.setOnSingleClickListener(new DragTextView.OnSingleClickListener() {

			@Override
			public void OnSingleClick() {
				ToastUtil.makeText(EditPhotoActivity.this,
						"onClick", Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * @describe : 显示功能工具条
	 */
	private void showFilterToolbar() {
		AnimationUtil.start(this, mFilterScroll, R.anim.slide_in_right);
		mFilterScroll.setVisibility(View.VISIBLE);
	}

	/**
	 * @describe : 隐藏功能工具条
	 */
	private void hideFilterToolbar() {
		Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.slide_out_right);
		mFilterScroll.startAnimation(animation);
		// Visibility is switched to GONE only when the slide-out ends, so the bar animates out
		// visibly. Until then isShown stays true, and another click during the animation takes the
		// hide branch again.
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mFilterScroll.setVisibility(View.GONE);
			}
		});

	}

	/**
	 * @describe : 显示编辑文本窗口
	 */
	private void showTexteditorWindow() {
		// The layout is inflated fresh on every call, so the popup's fields never hold text from a
		// previous opening.
		View view = LayoutInflater.from(this).inflate(
				R.layout.activity_texteditor, null);
		ColorDrawable dw = new ColorDrawable(0xb0000000);// 背景
		final PopupWindow pop = new PopupWindow(view, RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT, true);// 申请一个弹出窗口
		pop.setOutsideTouchable(true);// 在界面之外点击
		pop.setBackgroundDrawable(dw);
		pop.setFocusable(true);// 获取光标
		pop.showAtLocation(mImageView, Gravity.CENTER, 0, 0);// 弹出到指定控件中间

		final EditText titleEdit = (EditText) view
				.findViewById(R.id.edit_photo_title);
		final EditText descEdit = (EditText) view
				.findViewById(R.id.edit_photo_desc);
		Button btn = (Button) view.findViewById(R.id.btn_share_photo);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both texts overwrite the fixed title and description views, including with empty
				// strings when the fields were left blank.
				pop.dismiss();
				mPhotoTitleTv.setText(titleEdit.getText().toString());
				mPhotoDescTv.setText(descEdit.getText().toString());
			}
		});
	}

	/**
	 * @describe : 点击取消
	 */
	public void onClickCancel(View v) {
		finish();
	}

	/**
	 * @describe : 点击阅后即删按钮
	 */
	public void onClickDestorytime(View v) {
		new AlertDialog.Builder(this)
				.setTitle("选择阅后即删时间")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setSingleChoiceItems(Constants.DESTRUCT_TITLES,
						mCurrWhich,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// which indexes DESTRUCT_TITLES, DESTRUCT_VALUES and
								// DESTRUCT_NAMES together, so the three arrays must keep the same
								// length and order.
								dialog.dismiss();
								mCurrWhich = which;
								mDestroyDur = Constants.DESTRUCT_VALUES[mCurrWhich];
								mDestorytimeTv
										.setText(Constants.DESTRUCT_NAMES[mCurrWhich]);
							}
						})
				.setNegativeButton(getString(R.string.sharemenu_cancel), null)
				.show();
	}

	/**
	 * @describe : 发送给好友
	 */
	public void onClickSendToFriend(View v) {
		// Renders the image with its current filter to a fixed file name, so each save reuses that
		// name; all later work happens in the async callback.
		mImageView.saveToPictures("RapidChat", "output.jpg",
				new GPUImageView.OnPictureSavedListener() {

					@Override
					public void onPictureSaved(Uri uri) {
						final String path = FileUtil
								.getFilePathByContentResolver(ctx, uri);
						// From the chat screen the path and duration are broadcast back as type 0
						// and this screen closes; the chat screen does the actual sending.
						if (mFrom != null && "chat".equalsIgnoreCase(mFrom)) { // 聊天
							// 创建广播Intent
							Intent intent = new Intent("ChatUI");
							intent.putExtra("type", 0);
							intent.putExtra("path", path);
							intent.putExtra("duration", mDestroyDur);
							sendBroadcast(intent);
							finish();
						} else {
							// With no conversation id the friend picker chooses recipients.
							// Otherwise the id is tried first as a cached user, then as a
							// conversation. If it matches neither, the friend picker is used
							// again.
							if(mConvid ==null || mConvid.isEmpty()){ // 分享功能
								sendtoFriend(path);
							}else{
								final AVUser user = CacheService.lookupUser(mConvid);
								if(user == null){
									AVIMConversation conv = ChatManager.getInstance().lookUpConversationById(mConvid);
									if(conv == null){ // 既不是用户，也不是对话框 跳转到发送好友界面
										sendtoFriend(path);
									} else { // 如果是对话框发送数据到对话框
										// No spinner is shown on this branch, unlike the user
										// branch. DefaultSendCallback still calls
										// hideSpinnerDialog when it finishes.
										MessageAgent messageAgent = new MessageAgent(conv);
										messageAgent.setSendCallback(defaultSendCallback);
										// A positive duration selects the self-destructing send;
										// otherwise a plain image message is sent.
										if(mDestroyDur>0){
											messageAgent.sendImage(path,true,mDestroyDur);
										} else {
											messageAgent.sendImage(path);
										}
									}
								} else { // 如果发送对象是用户
									showSpinnerDialog(getString(R.string.share_toast_sending_picture));
									String userId = user.getObjectId();
									// The conversation with the user is fetched or created
									// asynchronously; the image is sent only once it is available.
									ChatManager.getInstance().fetchConversationWithUserId(
											userId,
											new AVIMConversationCreatedCallback() {
												@Override
												public void done(AVIMConversation conversation, AVException e) {
													// A true result from filterException is treated as
													// success. On failure the spinner started above is
													// hidden and a failure toast is shown.
													if (Utils.filterException(ctx, e)) {
														MessageAgent messageAgent = new MessageAgent(conversation);
														messageAgent.setSendCallback(defaultSendCallback);
														if(mDestroyDur>0){
															messageAgent.sendImage(path,true,mDestroyDur);
														} else {
															messageAgent.sendImage(path);
														}
													} else {
														hideSpinnerDialog();
														ToastUtil.makeText(ctx, "发送照片失败！", Toast.LENGTH_LONG).show();
													}
												}
											});
								}
							}
						} 
					}
				});
	}

	/**
	 * @describe : 上传故事
	 */
	public void onClickSendtoStory(View v) {
		mImageView.saveToPictures("RapidChat", "output.jpg",
				new GPUImageView.OnPictureSavedListener() {

					@Override
					public void onPictureSaved(Uri uri) {
						String path = FileUtil.getFilePathByContentResolver(
								ctx, uri);
						// The story flow pauses here for a title; publishing resumes in
						// onInputComplete.
						sendToStory(path);
					}
				});
	}

	/**
	 * @param path 故事文件
	 * @describe : 分享图到故事中心
	 */
	private void sendToStory(String path) {
		mTmpPath = path;
		InputTextDialog dialog = new InputTextDialog();
		// 调用getSupportFragmentManager，确保在Activity里面使用嵌套Fragment
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		dialog.show(ft, "Input Text");
	}

	/**
	 * @describe : 保存到本地
	 */
	public void onClickSaveLocal(View v) {
		mImageView.saveToPictures("RapidChat", "output.jpg",
				new GPUImageView.OnPictureSavedListener() {

					@Override
					public void onPictureSaved(Uri uri) {
						String path = FileUtil.getFilePathByContentResolver(
								ctx, uri);
						// Saves the rendered file into the photo album through ImageUtil; no
						// further UI feedback happens here.
						ImageUtil.savePhotoAlbum(ctx, path);
					}
				});
	}

	/**
	 * @param path 图像路径
	 * @describe : 发送照片给好友
	 */
	private void sendtoFriend(String path) {
		Intent shareIntent = new Intent(this,
				SendtoFriendActivity.class);
		shareIntent.putExtra("path",path);
		shareIntent.putExtra("duration", this.mDestroyDur);
		// Request code 0; onActivityResult closes this screen when the picker returns an exit
		// flag.
		startActivityForResult(shareIntent,0);
	}

	@Override
	public void onInputComplete(final String title) {
		// Called by InputTextDialog with the entered title; mTmpPath must already be set by
		// sendToStory.
		showSpinnerDialog(getString(R.string.picture_sending_percentage) + "(0%)...");
		try {
			// Dimensions are read before the upload so they can be sent with the status and used
			// to size the thumbnail.
			final Point output = PhotoUtils.getImageSize(mTmpPath);
			// Uploaded under a random uuid plus ".jpg" name, so repeated uploads of the same local
			// file do not share a name.
			final AVFile file = AVFile.withAbsoluteLocalPath(Utils.uuid() + ".jpg", mTmpPath);
			file.saveInBackground(new SaveCallback() {

				@Override
				public void done(AVException e) {
					if (e != null) {
						hideSpinnerDialog();
						ToastUtil.makeText(ctx, getString(R.string.share_toast_upload_fail) , Toast.LENGTH_LONG).show();
					} else {
						// The thumbnail size is derived from the full image size, and the backend
						// is asked for a thumbnail URL at that size.
						Point thumbnails = PhotoUtils.getThumbnailsSize(output.x, output.y);
						String thumbnailsUrl = file.getThumbnailUrl(true , thumbnails.x, thumbnails.y);
						sendStatus(title, file.getUrl(),thumbnailsUrl, output.x , output.y);
					}
				}
			}, new ProgressCallback() {
				@Override
				public void done(Integer percentDone) {
					// Progress text is updated only while the spinner dialog is still showing, so
					// late callbacks after dismissal are ignored.
					if (null != dialog && dialog.isShowing()) {
						dialog.updateMessage(getString(R.string.picture_sending_percentage)+"("+percentDone+"%)...");
					}
				}
			});
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			hideSpinnerDialog();
			ToastUtil.makeText(ctx, getString(R.string.share_toast_upload_fail) , Toast.LENGTH_LONG).show();
		} catch (IOException e) {
			e.printStackTrace();
			hideSpinnerDialog();
			ToastUtil.makeText(ctx, getString(R.string.share_toast_upload_fail) , Toast.LENGTH_LONG).show();
		}
	}
	
	private void sendStatus(final String title , final String url , final String thumbnails , final int imageWidth, final int imageHeight) {
		/* 获取缩略图*/
		final Bitmap thumb = BitmapCache.getInstance().getBitmap(this, mTmpPath);
		StatusService.sendStatus(ctx, title, url, thumbnails , imageWidth, imageHeight , new SaveCallback() {

			@Override
			public void done(AVException e) {
				if (e != null) {
					hideSpinnerDialog();
					Utils.toast(ctx, ErrCodeUtils.getMessage(e));
				} else {
					thumb.recycle();
					// Continues only if the spinner is still up; a dismissed spinner leaves the
					// screen open without redirecting.
					if(null != dialog && dialog.isShowing()) {
						hideSpinnerDialog();
						hasStoryUpdate = true;
						// On success the story center receives an "exit" broadcast, a story center
						// showing the current user's moments is opened, and this screen finishes.
						if( StatusUtils.filterException(EditPhotoActivity.this, e) ){
							ToastUtil.makeText(EditPhotoActivity.this,"照片分享到我的故事成功！", Toast.LENGTH_LONG).show();
							Intent myIntent = new Intent("storyCenter");
			            	myIntent.putExtra("key", "exit");
			            	sendBroadcast(myIntent);
							Intent intent = new Intent(EditPhotoActivity.this,
									StoryCenterActivity.class);
							intent.putExtra("from","moments");
							intent.putExtra("user", AVUser.getCurrentUser().getObjectId());
							intent.putExtra("curuser",true);
							startActivity(intent);
							finish();
						}
						
					}
				}
		
			}

		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Only the result code is checked, not the request code. On RESULT_OK the result intent is
		// read directly for its exit flag.
		switch(resultCode){
		case RESULT_OK: 
			boolean exit = data.getBooleanExtra("exit",false);
			if(exit)
				finish();
			break;
		}
	}

	// MessageAgent外部注册的
	class DefaultSendCallback implements MessageAgent.SendCallback {
		@Override
		public void onError(Exception e) {
			// Once the activity is finishing there is no UI left to update, so the result is
			// broadcast to the chat screen as type 1 instead.
			if (isFinishing()) {
				Intent intent = new Intent("ChatUI");
				intent.putExtra("type", 1);
				sendBroadcast(intent);
			} else {
				hideSpinnerDialog();
				ToastUtil.makeText(ctx, "发送照片失败！", Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onSuccess(AVIMTypedMessage msg) {
			// A successful send closes the screen after the toast; a failed one keeps it open so
			// the user can retry.
			if (isFinishing()) {
				Intent intent = new Intent("ChatUI");
				intent.putExtra("type", 1);
				sendBroadcast(intent);
			} else {
				hideSpinnerDialog();
				ToastUtil.makeText(ctx, "发送照片成功！", Toast.LENGTH_LONG).show();			
				finish();
			}
		}
	}

}
