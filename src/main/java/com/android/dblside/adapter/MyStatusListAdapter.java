/*
 * Binds each _Status in the list to a story row showing its text, creation date, like and favorite
 * counts, and an image scaled to half the screen width, with a delete button shown only on the
 * current user's own statuses. Like and favorite taps run a NetAsyncTask that toggles the current
 * user's record, recounts it and stores the count, then updates the row and adds a reminder for
 * the status source. Delete asks for confirmation, then deletes through StatusService, then
 * AVStatus, then removes the row and its reminders; each step starts only after the previous one
 * succeeds. Every callback reads and writes the same status object, so "praised", "collected" and
 * the counts stay in the list data for later binds.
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
import com.avoscloud.chat.entity.avobject._Status;
import com.avoscloud.chat.service.CacheService;
import com.avoscloud.chat.service.StatusFavoriteService;
import com.avoscloud.chat.service.StatusLikesService;
import com.avoscloud.chat.service.StatusReminderService;
import com.avoscloud.chat.service.StatusService;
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

public class MyStatusListAdapter extends BaseListAdapter<_Status> {
	
	private ImageFetcher mImageFetcher = null;
	/**
	 * Holds 200 only until the constructor replaces it with two fifths of the screen width.
	 */
	private int mImageSize = 200;

	/**
	 * Read once when the adapter is built and compared with each status source in getView to
	 * decide whether the delete button is shown.
	 */
	private AVUser mCurrUser = AVUser.getCurrentUser();
	
	public MyStatusListAdapter(Context ctx) {
		super(ctx);
		
		// Worked example: on a screen 1080 pixels wide, 1080*2/5 gives 432.
		mImageSize = DisplayUtil.getScreenMetrics(ctx).x*2/5;
        mImageFetcher = new ImageFetcher(ctx, mImageSize);
        mImageFetcher.setLoadingImage(R.drawable.empty_photo);
        mImageFetcher.setExitTasksEarly(false);
	
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup viewGroup) {
		if (convertView == null)
			convertView = inflater.inflate(R.layout.mystatus_item, null, false);
		View mainLayout = ViewHolder.findViewById(convertView, R.id.layout_main);
		final TextView statusContentTxt = ViewHolder.findViewById(convertView, R.id.tv_content);		
		final ScaleImageView statusImage = ViewHolder.findViewById(convertView, R.id.statusImage);
		TextView createdatetxt = ViewHolder.findViewById(convertView, R.id.tv_createdate);
		
		final ImageView likeView = ViewHolder.findViewById(convertView, R.id.likeView);
		final TextView likeCount = ViewHolder.findViewById(convertView, R.id.likeCount);
				
		final ImageView collectionView = ViewHolder.findViewById(convertView, R.id.collectionView);
		final TextView collectionCount = ViewHolder.findViewById(convertView, R.id.collectionCount);
		
		TextView deleteStory = ViewHolder.findViewById(convertView, R.id.tv_deletestory);

		// Items are typed _Status but read by key through AVObject, so every field below depends
		// on those keys being present on the stored object.
		final AVObject status = datas.get(position);
		final AVUser source = status.getAVObject("source");
		final String statusid = status.getObjectId();
		final String thumbnails = status.getString("thumbnails");
		final String detailid = status.getString("detailid");
		final int imageWidth = status.getInt("width");
		final int imageHeight = status.getInt("height");

		final String imageUrl;
		// A non-empty thumbnail URL is preferred over the full image; the chosen URL is also
		// passed along with the like and favorite reminders.
		if( thumbnails != null && !thumbnails.isEmpty() ) {
			imageUrl = thumbnails;
		} else {
			imageUrl = status.getString("image");
		}

		// The comparison ignores case; rows are recycled, so the button must be set to GONE
		// explicitly for statuses the user does not own.
		if( mCurrUser.getObjectId().equalsIgnoreCase(source.getObjectId()) ) {
			deleteStory.setVisibility(View.VISIBLE);
		} else {
			deleteStory.setVisibility(View.GONE);
		}
		
		likeCount.setText(status.get("likecount").toString());
		collectionCount.setText(status.get("favoritecount").toString());
		
		
		// When the SDK has no creation date, the raw "createdAt" value is parsed; if parsing
		// throws, the time stays 0.
		long tmp_createAt = 0;
		if( status.getCreatedAt() != null ) {
			tmp_createAt = status.getCreatedAt().getTime();
		} else {
			try {
				tmp_createAt = TimeUtil.ConverToDate(status.get("createdAt").toString()).getTime();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		final long createAt = tmp_createAt; 
		createdatetxt.setText(Utils.millisecsToDateString(createAt));
		String statusContent = status.getString("message");
		// Both branches set visibility because a recycled row may still carry the previous
		// status's text and visibility.
		if (TextUtils.isEmpty(statusContent)) {
			statusContentTxt.setVisibility(View.GONE);
		} else {
			statusContentTxt.setText(statusContent);
			statusContentTxt.setVisibility(View.VISIBLE);
		}
		
		boolean isPraised = status.getBoolean("praised");
		if (isPraised)
			likeView.setImageResource(R.drawable.status_ic_player_liked);
		else
			likeView.setImageResource(R.drawable.status_ic_player_normal);
		
		likeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the current user's like off the UI thread; count and type are filled in
				// doInBack and read in onPost.
				new NetAsyncTask(ctx, ctx.getString(R.string.public_text_submitting)) {
					int count = 0;
					// reminder type: 0 = like, 1 = cancel like
					int type = 0;
					@Override
					protected void doInBack(String taskid) throws Exception {
						AVUser curUser = AVUser.getCurrentUser(); 
						// If exactly one like by this user exists it is removed, otherwise one is
						// saved; type records the direction for the reminder sent in onPost.
						if (1 == StatusLikesService.count(statusid, curUser)) {
							StatusLikesService.delete(statusid, curUser);
							status.put("praised", false);
							type = 1;
						} else {
							StatusLikesService.save(statusid);
							status.put("praised", true);
							type = 0;
						}
						// The total is recounted after the change and written to the detail record
						// named by detailid, so that record holds the server count rather than a
						// local increment.
						count = StatusLikesService.count(statusid);
						StatusLikesService.saveCount(detailid, count);
					}

					@Override
					protected void onPost(String taskid, Exception e) {
						// ctx must be an Activity for this cast; results are dropped if it is
						// closing.
						if (((Activity) ctx).isFinishing())
							return;
						if (e != null) {
							ToastUtil.makeText(ctx, ctx.getString(R.string.contact_sendRequestfail), Toast.LENGTH_LONG).show();
						} else {
							boolean praised = status.getBoolean("praised");
							if (praised)
								likeView.setImageResource(R.drawable.status_ic_player_liked);
							else
								likeView.setImageResource(R.drawable.status_ic_player_normal);
							
							likeCount.setText("" + count);
							// Writing the count back into the status keeps it correct if this row
							// is rebound later.
							status.put("likecount", count);
							try {
								// Sends a reminder to the status owner with type 0 or 1; a failure
								// here is only printed and does not undo the like.
								StatusReminderService.addInBackground(source.getObjectId(), statusid, type, imageUrl, "", null);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
				}.execute();
			}
		});
		
		deleteStory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(ctx)
					.setTitle(R.string.public_text_prompt)
					.setMessage(R.string.status_list_deleteprompt).setPositiveButton(R.string.sharemenu_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Deletion runs in three stages, from StatusService to
									// AVStatus to the local list and reminders; a failure at any
									// stage shows the request-failed toast and stops there.
									new NetAsyncTask(ctx, ctx.getString(R.string.common_deleting)) {
										@Override
										protected void doInBack(String taskid) throws Exception {
											StatusService.delete(statusid, detailid);
										}

										@Override
										protected void onPost(String taskid, Exception e) {
											if (((Activity) ctx).isFinishing())
												return;
											
											if (e != null) {
												ToastUtil.makeText(ctx, ctx.getString(R.string.contact_sendRequestfail), Toast.LENGTH_LONG).show();
											} else {
												AVStatus.deleteStatusWithIDInBackgroud(statusid, new DeleteCallback() {
													@Override
													public void done(AVException e) {
														if (((Activity) ctx).isFinishing())
															return;
														
														if (e != null) {
															ToastUtil.makeText(ctx, ctx.getString(R.string.contact_sendRequestfail), Toast.LENGTH_LONG)
																	.show();
														} else {
															ToastUtil.makeText(ctx, "故事删除成功！", Toast.LENGTH_LONG).show();
															// Uses the position captured when this row was bound
															// to drop the item from the adapter data before
															// refreshing the list.
															remove(position);
															notifyDataSetChanged();
															
															// 删除该状态相关的提醒信息
															try {
																// Reminder cleanup runs in the background and its
																// result is ignored, so the row stays removed even
																// if it fails.
																StatusReminderService.delete(statusid, new DeleteCallback() {
																	@Override
																	public void done(AVException reminderError) {}
																});
															} catch (AVException ex) {
																ex.printStackTrace();
															}
														}
													}
												});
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
		
		// 为了在当前布局中显示该用户否收藏过该日志
		boolean isCollected = status.getBoolean("collected");
		if (isCollected)
			collectionView.setImageResource(R.drawable.story_collected_yes);
		else
			collectionView.setImageResource(R.drawable.story_collected_no);
		
		collectionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same toggle pattern as the like button, using favorite records, the "collected"
				// flag and reminder types 2 and 3.
				new NetAsyncTask(ctx, ctx.getString(R.string.public_text_submitting)) {
					int count = 0;
					// reminder type: 2 = collect, 3 = cancel collect
					int type = 2;
					@Override
					protected void doInBack(String taskid) throws Exception {
						AVUser curUser = AVUser.getCurrentUser(); 
						if (1 == StatusFavoriteService.count(statusid, curUser)) {
							StatusFavoriteService.delete(statusid, curUser);
							status.put("collected", false);
							type = 3;
						} else {
							StatusFavoriteService.save(statusid);
							status.put("collected", true);
							type = 2;
						}
						count = StatusFavoriteService.count(statusid);
						StatusFavoriteService.saveCount(detailid, count);
					}

					@Override
					protected void onPost(String taskid, Exception e) {
						if (((Activity) ctx).isFinishing())
							return;
						
						if (e != null) {
							ToastUtil.makeText(ctx, ctx.getString(R.string.contact_sendRequestfail), Toast.LENGTH_LONG).show();
						} else {
							boolean collected = status.getBoolean("collected");
							if (collected)
								collectionView.setImageResource(R.drawable.story_collected_yes);
							else
								collectionView.setImageResource(R.drawable.story_collected_no);
							
							collectionCount.setText("" + count);
							status.put("favoritecount", count);
							try {
								StatusReminderService.addInBackground(source.getObjectId(), statusid, type, imageUrl, "", null);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
				}.execute();
			}
		});
		
		// Rows without any image URL hide the image view entirely.
		if (TextUtils.isEmpty(imageUrl)) {
			statusImage.setVisibility(View.GONE);
		} else {
			final TextView loadPercentagesText = ViewHolder.findViewById(convertView, R.id.loadPercentagesText);
			loadPercentagesText.setVisibility(View.VISIBLE);
			loadPercentagesText.setText("");
			// The image is drawn at half the screen width with its stored aspect ratio kept; for
			// example, a width of 540 and a stored 800x600 image give 600*540/800 = 405. A zero
			// stored width skips the height so the division never runs.
			int width = DisplayUtil.getScreenMetrics(ctx).x/2;
			statusImage.setImageWidth(width);
			if( imageWidth > 0 )  {
				int height = imageHeight*width/imageWidth;
				statusImage.setImageHeight(height);
			}
			statusImage.setVisibility(View.VISIBLE);
			
			// The percentage label is hidden once loading completes or fails; start and cancel
			// leave it as is.
			ImageLoader.getInstance() .displayImage(imageUrl, statusImage, StatusUtils.normalImageOptions, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					loadPercentagesText.setVisibility(View.GONE);
				}
				
				@Override
				public void onLoadingComplete(String uri, View loadedView, Bitmap loadedImage) {
					loadPercentagesText.setVisibility(View.GONE);
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			}, new ImageLoadingProgressListener() {
				@Override
				public void onProgressUpdate(String imageUri, View view, int current, int total) {
					// The total > 0 check avoids dividing by zero when the size is unknown; for
					// example, 300 of 1200 bytes shows "25%".
					if( total > 0 ) {
						if( current == total ) {
							loadPercentagesText.setVisibility(View.GONE);
						} else {
							int progress = current*100/total;
							loadPercentagesText.setText("" + progress + "%");
						}
					}
				}
			});
		}
		

        // The source user is cached before StatusDetailActivity opens; the "tag" extra marks this
        // list as the caller.
        mainLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 将该状态的发布用户注册到缓存
				CacheService.registerUser(source);
				
				Intent intent = new Intent(ctx, StatusDetailActivity.class);
				intent.putExtra("tag", "MyStoryActivity");
				intent.putExtra("position", position);
				intent.putExtra("statusid", statusid);
				ctx.startActivity(intent);
			}
        });
		
		return convertView;
	}
	
	/**
	 * Appends in the given order without refreshing; the caller must call notifyDataSetChanged.
	 */
	public void addItemLast(List<_Status> datas) {
		this.datas.addAll(datas);
	}
	
	/**
	 * Each item is inserted at index 0, so the batch ends up reversed: adding [a, b] puts b first,
	 * then a, then the old items.
	 */
	public void addItemTop(List<_Status> datas) {
		for (_Status status : datas) {
			this.datas.add(0, status);
		}
	}

}
