/*
 * Binds each status in the adapter's list to a row that shows the author, date, text, image and
 * like and favorite counts, and attaches the row's actions. A like or favorite tap runs a
 * NetAsyncTask. Its background step checks whether the current user already has a record, toggles
 * it on the server, recounts and stores the total. Its post step then updates the icon and count
 * and sends the author a reminder. Delete shows a confirmation, removes the status through
 * StatusService and then AVStatus, and finally drops the item and its reminders. The status
 * objects in datas are shared state: tasks write "praised", "collected", "likecount" and
 * "favoritecount" back into them, so later bindings show the new values.
 */
package com.android.dblside.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.dblside.R;
import com.android.dblside.activity.StatusDetailActivity;
import com.android.dblside.utils.DisplayUtil;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVStatus;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.DeleteCallback;
import com.avoscloud.chat.entity.avobject.User;
import com.avoscloud.chat.entity.avobject._Status;
import com.avoscloud.chat.service.CacheService;
import com.avoscloud.chat.service.StatusFavoriteService;
import com.avoscloud.chat.service.StatusLikesService;
import com.avoscloud.chat.service.StatusReminderService;
import com.avoscloud.chat.service.StatusService;
import com.avoscloud.chat.service.UserService;
import com.avoscloud.chat.ui.contact.ContactPersonInfoActivity;
import com.avoscloud.chat.ui.profile.ProfileActivity;
import com.avoscloud.chat.util.StatusUtils;
import com.avoscloud.leanchatlib.adapter.BaseListAdapter;
import com.avoscloud.leanchatlib.utils.NetAsyncTask;
import com.avoscloud.leanchatlib.utils.TimeUtil;
import com.avoscloud.leanchatlib.utils.ToastUtil;
import com.avoscloud.leanchatlib.utils.Utils;
import com.avoscloud.leanchatlib.view.ViewHolder;
import com.dodowaterfall.widget.ScaleImageView;
import com.example.android.bitmapfun.util.ImageFetcher;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

import java.util.List;

public class StatusListAdapter extends BaseListAdapter<_Status>{

	private ImageFetcher mImageFetcher = null;
	/**
	 * Read once when the adapter is built and compared with each row's author to decide whether
	 * the delete control appears.
	 */
	private AVUser mCurrUser =AVUser.getCurrentUser();
	
	public StatusListAdapter(Context ctx) {
		super(ctx);
		
		// The fetcher is sized to half the screen width, the same width the status image is given
		// in getView.
		mImageFetcher = new ImageFetcher(ctx, DisplayUtil.getScreenMetrics(ctx).x/2);
		mImageFetcher.setLoadingImage(R.drawable.empty_photo);
		mImageFetcher.setExitTasksEarly(false);
	}

	@Override
	public View getView(final int position, View conView, ViewGroup parent) {
		
		if (conView == null) {
			conView = inflater.inflate(R.layout.status_item, null,false);
		}
		
		RelativeLayout mainLayout = ViewHolder.findViewById(conView, R.id.layout_main);
		View userLayout = ViewHolder.findViewById(conView, R.id.userLayout);
		
		final TextView textView         = ViewHolder.findViewById(conView, R.id.tv_content);
		TextView nameView         = ViewHolder.findViewById(conView, R.id.tv_username);
		ImageView avatarView      = ViewHolder.findViewById(conView, R.id.avatarView);
		final ScaleImageView imageView = ViewHolder.findViewById(conView, R.id.statusImage);
		TextView dateView         = ViewHolder.findViewById(conView, R.id.tv_createdate);
		final ImageView likeView        = ViewHolder.findViewById(conView, R.id.likeView);
		final TextView likeCountView    = ViewHolder.findViewById(conView, R.id.likeCount);
		final ImageView collectionView  = ViewHolder.findViewById(conView, R.id.collectionView);
		final TextView collectedCountView  = ViewHolder.findViewById(conView, R.id.collectionCount);
		TextView deleteView    = ViewHolder.findViewById(conView, R.id.tv_deletestory);
		
		final AVObject status = datas.get(position);
		// The author is stored as a user pointer under "source"; the avatar, name, delete
		// visibility and click targets all come from it.
		final AVUser source = status.getAVObject("source");
		String avatarUrl = User.getAvatarUrl(source);
		
		final String statusid  = status.getObjectId();
		String thumbnails = status.getString("thumbnails");
		final String detailid = status.getString("detailid");
		int imageWidth    = status.getInt("width");
		int imageHeight   = status.getInt("height");
        String tmpImageUrl  = status.getString("image");
        // A non-empty thumbnail replaces the full image URL. The chosen URL is used both for
        // display and as the image sent with reminders.
        if (thumbnails != null && !thumbnails.isEmpty())
        {
        	tmpImageUrl = thumbnails;
        }
        final String imageUrl = tmpImageUrl;
                
	    //如果作者是自己，显示删除，否则不显示
        if (this.mCurrUser.getObjectId().equalsIgnoreCase(source.getObjectId()))
        {
        	deleteView.setVisibility(View.VISIBLE);
        }
        else 
        {
        	deleteView.setVisibility(View.GONE);
        }
        
        //填充数据
        likeCountView.setText(status.get("likecount").toString());
        collectedCountView.setText(status.get("favoritecount").toString());
        // Prefers the object's own creation time. Otherwise it parses the "createdAt" field with
        // TimeUtil. If parsing fails, the trace is printed and the time stays 0.
        long tmp_createAt = 0;
        if (status.getCreatedAt() != null)
        {
        	tmp_createAt = status.getCreatedAt().getTime();
        }
        else
        {
        	try {
				tmp_createAt = TimeUtil.ConverToDate(status.get("createdAt").toString()).getTime();
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        
		final long createAt = tmp_createAt;
		dateView.setText(Utils.millisecsToDateString(createAt));
		nameView.setText(source.getUsername());
		UserService.displayAvatar(avatarUrl, avatarView);
		
		//设置用户状态的点击监听
		userLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The current user is read again at click time rather than taken from mCurrUser.
				// The author's own row opens ProfileActivity; any other author opens the contact
				// info screen.
				AVUser curUser = AVUser.getCurrentUser();
				if (curUser.getObjectId().equalsIgnoreCase(source.getObjectId()))
				{
					Intent intent = new Intent(ctx,ProfileActivity.class);
					ctx.startActivity(intent);
				}
				else
				{
					ContactPersonInfoActivity.goPersonInfo(ctx, source);
				}
			}
		});
        
		//设置状态主体内容
		String message = status.getString("message");
		if (TextUtils.isEmpty(message)){
			textView.setVisibility(View.GONE);
		} else {
			textView.setText(message);
			textView.setVisibility(View.VISIBLE);
		}
		
		//设置喜欢按钮的监听
		boolean isPraised = status.getBoolean("praised");
		if (isPraised)
		{
			likeView.setImageResource(R.drawable.status_ic_player_liked);
		}
		else
		{
			likeView.setImageResource(R.drawable.status_ic_player_normal);
		}
		likeView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// doInBack runs the server calls away from the UI thread, and onPost receives its
				// exception, or null on success. The count and type fields carry results from one
				// step to the other.
				new NetAsyncTask(ctx, ctx.getString(R.string.public_text_submitting)){
					private int count = 0;
					//提醒类型：0 喜欢，1 取消喜欢
					private int type = 0;
					
					protected void doInBack(String taskid) throws Exception {
						AVUser curUser = AVUser.getCurrentUser();
						// Exactly one existing like by this user means unlike. Any other count
						// adds a like. For example, count 1 deletes the record and sets type 1,
						// while count 0 saves a record and sets type 0.
						if (1 == StatusLikesService.count(statusid, curUser))
						{			
							StatusLikesService.delete(statusid, curUser);
							status.put("praised", false);
							
							type = 1;
						}
						else
						{
							StatusLikesService.save(statusid);
							status.put("praised", true);
						
							type = 0;
						}
						// The total is recounted from the server after the toggle rather than
						// incremented locally, then saved against detailid.
						count = StatusLikesService.count(statusid);
						StatusLikesService.saveCount(detailid, count);
					}
					
					protected void onPost(String taskid,Exception e) {
						// The context is cast to Activity, so the adapter must be created with an
						// Activity. UI updates are skipped once it is finishing.
						if (!((Activity)ctx).isFinishing())
						{
							if(e!=null){
								ToastUtil.makeText(ctx, ctx.getString(R.string.contact_sendRequestfail), 
										Toast.LENGTH_LONG).show();
							}else{
								
								// The icon is redrawn from the flag doInBack wrote into the
								// status. The new count is cached in "likecount" so a later rebind
								// shows it.
								boolean isPraised = status.getBoolean("praised");
								if (isPraised)
								{
									likeView.setImageResource(R.drawable.status_ic_player_liked);
								}
								else
								{
									likeView.setImageResource(R.drawable.status_ic_player_normal);
								}
								
								likeCountView.setText( count + "");
								status.put("likecount",count);
								
								try {
									// Notifies the author with the like or unlike type. A failure
									// here is only printed and does not undo the toggle.
									StatusReminderService.addInBackground(source.getObjectId(),statusid,type,imageUrl,"",null);
								} catch (Exception e1) {
									e1.printStackTrace();
								}
							}
						}
					}
				}.execute();
			}
		});
		
		//设置状态删除监听
		deleteView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(ctx).setTitle(R.string.public_text_prompt).setMessage(R.string.status_list_deleteprompt).
				setPositiveButton(R.string.sharemenu_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) 
					{
						new NetAsyncTask(ctx,ctx.getString(R.string.common_deleting)){
							
							protected void doInBack(String taskid) throws Exception {
								
								// Both the status id and the detail id are passed to the server
								// delete. The AVStatus deletion below starts only after this
								// succeeds.
								StatusService.delete(statusid,detailid);

							}
							
							protected void onPost(String taskid,Exception e) {
								if (!((Activity)ctx).isFinishing())
								{
									if(e!=null){
										ToastUtil.makeText(ctx, ctx.getString(R.string.contact_sendRequestfail), 
												Toast.LENGTH_LONG).show();
									}
									else
									{
										//删除avos cloud状态avstatus
										AVStatus.deleteStatusWithIDInBackgroud(statusid, new DeleteCallback(){

											@Override
											public void done(AVException deleteError) {
												// The activity check is repeated because this
												// callback arrives after yet another asynchronous
												// call.
												if (!((Activity)ctx).isFinishing())
												{
													if (deleteError != null)
													{
														ToastUtil.makeText(ctx, ctx.getString(R.string.contact_sendRequestfail), 
																Toast.LENGTH_LONG).show();
													}
													else
													{
														ToastUtil.makeText(ctx, "故事删除成功！", 
																Toast.LENGTH_LONG).show();
														// This removes the deleted status itself, wherever the
														// list has moved it since this view was bound.
														StatusListAdapter.this.datas.remove(status);
														StatusListAdapter.this.notifyDataSetChanged();
														
														//删除对应的提醒记录
														try {
															// Reminders are removed last and their result is
															// ignored, so a failure here leaves the status
															// deleted.
															StatusReminderService.delete(statusid,new DeleteCallback() {
																@Override
																public void done(AVException reminderError) {
																}
															});
														} catch (AVException e) {
															e.printStackTrace();
														}
													}
												}
											}
										});
									}
								}
							}
						}.execute();
					}
				}).setNegativeButton(R.string.sharemenu_cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				}).show();
			}
		});
		
		//设置收藏按钮的监听
		boolean isCollected = status.getBoolean("collected");
		if (isCollected)
		{
			collectionView.setImageResource(R.drawable.story_collected_yes);
		}
		else
		{
			collectionView.setImageResource(R.drawable.story_collected_no);
		}
		collectionView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Mirrors the like flow, using StatusFavoriteService and the "collected" and
				// "favoritecount" fields.
				new NetAsyncTask(ctx, ctx.getString(R.string.public_text_submitting)){
					private int count = 0;
					//提醒类型：2 收藏，3 取消收藏
					private int type = 2;
					
					protected void doInBack(String taskid) throws Exception {
						AVUser curUser = AVUser.getCurrentUser();
						// Same toggle rule as likes: one existing favorite by this user removes it
						// (type 3), anything else saves one (type 2).
						if (1 == StatusFavoriteService.count(statusid, curUser))
						{			
							StatusFavoriteService.delete(statusid, curUser);
							status.put("collected", false);					

							type = 3;
						}
						else
						{
							StatusFavoriteService.save(statusid);
							status.put("collected", true);

							type = 2;
						}
						count = StatusFavoriteService.count(statusid);
						StatusFavoriteService.saveCount(detailid, count);
					}
					
					protected void onPost(String taskid,Exception e) {
						if (!((Activity)ctx).isFinishing())
						{					
							if(e!=null){
								ToastUtil.makeText(ctx, ctx.getString(R.string.contact_sendRequestfail), 
										Toast.LENGTH_LONG).show();
							}else{
								// The icon and count come from the values doInBack stored, and the
								// count is cached for later bindings.
								boolean isCollected = status.getBoolean("collected");
								if (isCollected)
								{
									collectionView.setImageResource(R.drawable.story_collected_yes);
								}
								else
								{
									collectionView.setImageResource(R.drawable.story_collected_no);
								}
								
								collectedCountView.setText( count + "");
								status.put("favoritecount",count);
								
								try {
									StatusReminderService.addInBackground(source.getObjectId(),statusid,type,imageUrl,"",null);
								} catch (Exception e1) {
									e1.printStackTrace();
								}
							}
						}
					}
				}.execute();
			}
		});
		
		if (!TextUtils.isEmpty(imageUrl)) {
			// The percentage label starts visible but empty and fills in as progress reports
			// arrive.
			final TextView loadPercentagesText = ViewHolder.findViewById(conView, R.id.loadPercentagesText);
			loadPercentagesText.setVisibility(View.VISIBLE);
			loadPercentagesText.setText("");
			
			int width = DisplayUtil.getScreenMetrics(ctx).x/2;
			// The display width is half the screen. The height below is scaled from the stored
			// image dimensions so space is reserved before the bitmap arrives.
			imageView.setImageWidth(width);
			
			// This guard prevents division by zero. The height keeps the image's aspect ratio at
			// half the screen width. For example, on a 1080 px screen the width is 540, and an
			// 800x600 image gives 540*600/800 = 405. When the width is 0, the height is cleared.
			if (imageWidth >  0)
			{
				int height = width * imageHeight / imageWidth;
				imageView.setImageHeight(height);
			}
			else
			{
				imageView.setImageHeight(0);
			}
			
			imageView.setVisibility(View.VISIBLE);
			
			// Loads the image with StatusUtils.normalImageOptions. Failure and completion both
			// hide the percentage label; start and cancel leave it unchanged.
			ImageLoader.getInstance().displayImage(imageUrl, imageView,
					StatusUtils.normalImageOptions,new ImageLoadingListener() {
						
						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}
						
						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							loadPercentagesText.setVisibility(View.GONE);
						}
						
						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) {
							loadPercentagesText.setVisibility(View.GONE);
						}
						
						@Override
						public void onLoadingCancelled(String imageUri, View view) {
						}
					},new ImageLoadingProgressListener() {		
						@Override
						public void onProgressUpdate(String imageUri, View view, int current, int total) {
							// A total of 0 or less means the size is unknown, and nothing is
							// shown. For example, 250000 of 1000000 bytes shows "25%", and
							// reaching the total hides the label.
							if (total > 0)
							{
								if (current == total)
								{
									loadPercentagesText.setVisibility(View.GONE);
								}
								else
								{
									loadPercentagesText.setText(current*100/total + "%");
								}
							}
						}
					});
		} else {
			// Both the image and its label are hidden so a recycled row does not keep the previous
			// row's image area.
			imageView.setVisibility(View.GONE);
			ViewHolder.findViewById(conView, R.id.loadPercentagesText).setVisibility(View.GONE);
		}
		
		//设置点击监听，点击跳转到故事详情页
		mainLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The author is registered in CacheService before the detail screen opens. The
				// screen receives the tag, the row position and the status id.
				CacheService.registerUser(source);
				Intent intent = new Intent(ctx, StatusDetailActivity.class);
				intent.putExtra("tag", "StoryCenterActivity");
				intent.putExtra("position", position);
				
				
				intent.putExtra("statusid", statusid);
				ctx.startActivity(intent);
			}
		});
		return conView;
	}
	
	//尾部追加数据
	public void addItemLast(List<_Status> datas) {  
		this.datas.addAll(datas);
	}  

	//头部追加数据  
	public void addItemTop(List<_Status> datas) {  
		// Each item is inserted at index 0, which reverses the batch: adding [a, b] to [x] gives
		// [b, a, x].
		for (_Status info : datas) {  
			this.datas.add(0, info);  
		}  
	} 
}
