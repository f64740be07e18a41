/*
 * Shows one story whose id comes from the host activity's intent, and lets the current user like
 * it, comment on it, delete their own comments and open the profiles of the author or of users who
 * liked it. onActivityCreated starts getStoryDetail. Its network task fills the m* fields, and
 * only on success does it call initView, initEmotionPager and setSoftInputMode, so the view fields
 * are assigned only after that task completes. initView then starts separate background tasks for
 * the like state, the likers row and the comment count, and hands comment paging to the list view
 * through a data factory. The like and comment actions write through the service classes, then
 * refresh the shared counters and views on the UI thread.
 */
package com.android.dblside.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.dblside.R;
import com.android.dblside.activity.StoryBrowserActivity;
import com.android.dblside.activity.UserStoryActivity;
import com.android.dblside.adapter.CommentListAdapter;
import com.android.dblside.utils.DisplayUtil;
import com.android.dblside.widget.ListViewForScrollView;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.DeleteCallback;
import com.avoscloud.chat.entity.avobject.StatusComment;
import com.avoscloud.chat.entity.avobject.StatusLikes;
import com.avoscloud.chat.entity.avobject.User;
import com.avoscloud.chat.entity.avobject._Status;
import com.avoscloud.chat.service.CacheService;
import com.avoscloud.chat.service.StatusCommentService;
import com.avoscloud.chat.service.StatusLikesService;
import com.avoscloud.chat.service.StatusReminderService;
import com.avoscloud.chat.service.StatusService;
import com.avoscloud.chat.service.UserService;
import com.avoscloud.chat.ui.base_activity.BaseFragment;
import com.avoscloud.chat.ui.contact.ContactPersonInfoActivity;
import com.avoscloud.chat.ui.profile.ProfileActivity;
import com.avoscloud.chat.ui.view.BaseListView;
import com.avoscloud.chat.util.SimpleNetTask;
import com.avoscloud.chat.util.StatusUtils;
import com.avoscloud.leanchatlib.adapter.ChatEmotionGridAdapter;
import com.avoscloud.leanchatlib.adapter.ChatEmotionPagerAdapter;
import com.avoscloud.leanchatlib.controller.EmotionHelper;
import com.avoscloud.leanchatlib.utils.ErrCodeUtils;
import com.avoscloud.leanchatlib.utils.NetAsyncTask;
import com.avoscloud.leanchatlib.utils.PreferencesUtil;
import com.avoscloud.leanchatlib.utils.TimeUtil;
import com.avoscloud.leanchatlib.utils.ToastUtil;
import com.avoscloud.leanchatlib.utils.Utils;
import com.avoscloud.leanchatlib.view.EmotionEditText;
import com.avoscloud.leanchatlib.view.LoadingDialog;
import com.dodowaterfall.widget.ScaleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: StatusDetailFragment
 * @Description: 正文详情
 * 
 */
public class StatusDetailFragment extends BaseFragment implements
		View.OnClickListener {
	/**
	 * At most this many likes are fetched for the avatar row, so the row and the initial count
	 * cover only this first page.
	 */
	public static final int ONE_PAGE_SIZE_LIKES = 6;
	private String mStatusId = "";
	private String mSource = "";
	private String mAvatarUrl = "";
	private String mImageUrl = "";
	private String mUsername = "";
	private String mMessage = "";
	private String mTimetext = "";
	private String mDetailid = "";
	/**
	 * A value of 1 means the intent asked for the comment box to open with mReplyContent
	 * prefilled; any other value leaves the box closed.
	 */
	private int mOpenComment = 0;
	private String mReplyContent = "";
	/**
	 * Cleared after the first auto-open, so the prefilled reply box opens at most once per
	 * fragment.
	 */
	private boolean mAutoOpen = true;

	private View addDblCameraBtn;
	private View sendBtn;
	private View showEmotionBtn;

	private ViewPager emotionPager;
	private TextView likeCountTv;
	private EmotionEditText contentEdit;

	private ImageView likeView;
	private View chatAddLayout;
	private View chatTextLayout;
	private ScrollView mScrollview;
	private View progressbarLayout;

	private CommentListAdapter adapter;
	private ListViewForScrollView<StatusComment> listView;

	private View bottomLayout;
	private View chatEmotionLayout;

	private LinearLayout likedlistLayout;
	/**
	 * Captured when the fragment is constructed; it is used for the like lookups, the own-profile
	 * check and comment ownership.
	 */
	private AVUser curUser = AVUser.getCurrentUser();
	/**
	 * Written by background tasks in getLikes and sendStatusLikes, and read on the UI thread by
	 * setLikeIcon.
	 */
	private boolean mHasLiked = false;
	private int mCommentCount = 0;
	/**
	 * After getLikes this holds the size of the fetched page (0 to ONE_PAGE_SIZE_LIKES); after
	 * sendStatusLikes it holds the count returned by StatusLikesService.count(mStatusId).
	 */
	private int mLikesCount = 0;
	private List<StatusLikes> mStatusLikes = null;
	/**
	 * When true, onClick ignores taps on the status image instead of opening the image browser.
	 */
	public boolean touch = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_statusdetail, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Runs here rather than in onCreateView because it reads the host activity's intent, and
		// its result handler calls getView().
		getStoryDetail();
	}

	private void getStoryDetail() {
		// "reply" is read only when "opencomment" is 1; otherwise mReplyContent keeps its empty
		// default.
		mStatusId = ((Activity) ctx).getIntent().getStringExtra("statusid");
		mOpenComment = ((Activity) ctx).getIntent()
				.getIntExtra("opencomment", 0);
		if (1 == mOpenComment)
			mReplyContent = ((Activity) ctx).getIntent().getStringExtra(
					"reply");
		(new NetAsyncTask(ctx, true) {

			// Holds the first matching status; it stays null when the query returns no rows, which
			// onPost treats as a failure and closes the activity.
			private AVObject st = null;

			@Override
			protected void doInBack(String taskid) throws Exception {
				List<_Status> list = StatusService.getStatusDetail(mStatusId);
				if (list.size() > 0)
					st = list.get(0);
			}

			@Override
			protected void onPost(String taskid, Exception e) {
				// Once the host is finishing, no views are touched and no follow-up loads are
				// started.
				if (((Activity) ctx).isFinishing()) {
					return;
				}
				if (e != null) {
					Utils.toast(ctx, ErrCodeUtils.getMessage(e));
					getActivity().finish();
					return;
				}
				if (st == null) {
					Utils.toast(ctx, "获取故事详情失败");
					getActivity().finish();
					return;
				}
				// The parsed "createdAt" field is used only when getCreatedAt() is null; if
				// parsing fails, createAt stays 0 and that value is still formatted into
				// mTimetext.
				long createAt = 0;
				if (st.getCreatedAt() != null)
					createAt = st.getCreatedAt().getTime();
				else
					try {
						createAt = TimeUtil.ConverToDate(
								st.get("createdAt").toString()).getTime();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				// The author's id, avatar and name fill the header; mSource also drives the
				// own-profile check in onClick, comment creation and like reminders.
				AVUser source = st.getAVObject("source");
				mSource = source.getObjectId();
				mAvatarUrl = User.getAvatarUrl(source);
				mImageUrl = st.getString("image");
				// The detail pointer is optional; without it mDetailid stays "" and is passed as
				// it stands to saveCount when a like is toggled.
				AVObject detail = (AVObject) st.get("detail");
				if (detail != null)
					mDetailid = detail.getObjectId();
				mUsername = source.getUsername();
				mMessage = st.getString("message");
				mTimetext = TimeUtil.millisecs2DateString(createAt);
				// initView must run before initEmotionPager, because initView is where
				// emotionPager is looked up.
				initView();
				initEmotionPager();
				setSoftInputMode();
			}

		}).execute();
	}

	private void initView() {

		// ----------detail
		ImageView avatarView = (ImageView) getView().findViewById(
				R.id.avatarView);
		avatarView.setOnClickListener(this);
		UserService.displayAvatar(mAvatarUrl, avatarView);

		TextView usernameText = (TextView) getView()
				.findViewById(R.id.usernameText);
		usernameText.setOnClickListener(this);
		usernameText.setText(mUsername);
		TextView messageText = (TextView) getView().findViewById(R.id.messageText);
		messageText.setText(mMessage);
		final TextView loadPercentagesText = (TextView) getView().findViewById(
				R.id.loadPercentagesText);
		ScaleImageView statusImage = (ScaleImageView) getView().findViewById(
				R.id.statusImage);
		// The image view is given the screen width in pixels before the load starts.
		statusImage.setImageWidth(DisplayUtil.getScreenMetrics(ctx).x);
		ImageLoader.getInstance().displayImage(mImageUrl, statusImage,
				StatusUtils.normalImageOptions, new ImageLoadingListener() {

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
							final Bitmap loadedImage) {
						loadPercentagesText.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {

					}

				}, new ImageLoadingProgressListener() {

					@Override
					public void onProgressUpdate(String imageUri, View view,
							int current, int total) {
						// The total > 0 check avoids dividing by zero when the size is unknown;
						// e.g. current 300 and total 1200 give 300*100/1200 = 25, shown as "25%".
						if (total > 0) {
							if (current == total) {
								loadPercentagesText.setVisibility(View.GONE);
							} else {
								loadPercentagesText.setText(current * 100 / total + "%");
							}
						}

					}
				});
		statusImage.setOnClickListener(this);

		TextView timeText = (TextView) getView().findViewById(R.id.timeText);
		timeText.setText(mTimetext);
		
		// ---------- Action Bar ----------
		ImageView commentView = (ImageView) getView().findViewById(
				R.id.commentView);
		commentView.setOnClickListener(this);
		likeView = (ImageView) getView().findViewById(R.id.likeView);
		likeView.setOnClickListener(this);
		likeCountTv = (TextView) getView().findViewById(R.id.likeCount);
		emotionPager = (ViewPager) getView().findViewById(R.id.emotionPager);
		addDblCameraBtn = getView().findViewById(R.id.addDblCameraBtn);
		// The shared input bar is adapted for comments: the camera button is hidden, the send
		// button is shown, and the emotion panel starts visible.
		addDblCameraBtn.setVisibility(View.GONE);
		sendBtn = getView().findViewById(R.id.sendBtn);
		sendBtn.setVisibility(View.VISIBLE);
		sendBtn.setOnClickListener(this);
		showEmotionBtn = getView().findViewById(R.id.showEmotionBtn);
		showEmotionBtn.setOnClickListener(this);
		chatAddLayout = getView().findViewById(R.id.chatAddLayout);
		chatTextLayout = getView().findViewById(R.id.chatTextLayout);
		bottomLayout = getView().findViewById(R.id.bottomLayout);
		chatEmotionLayout = getView().findViewById(R.id.chatEmotionLayout);
		chatEmotionLayout.setVisibility(View.VISIBLE);
		progressbarLayout = getView().findViewById(R.id.layout_progressbar);
		progressbarLayout.setVisibility(View.VISIBLE);
		contentEdit = (EmotionEditText) getView().findViewById(R.id.textEdit);
		contentEdit.setHint(R.string.status_detail_writecomment);
		likedlistLayout = (LinearLayout) getView().findViewById(
				R.id.layout_likedlist);
		mScrollview = (ScrollView) getView().findViewById(R.id.scrollview);
		String url = User.getAvatarUrl(curUser);
		// Child 0 of the likers row is reserved for the current user's own avatar; setLikeIcon
		// shows or hides it.
		ImageView self = (ImageView) likedlistLayout.getChildAt(0);
		UserService.displayAvatar(url, self);
		// These loads run in the background, and their onPost handlers run later on the UI thread.
		// By then initXListView has assigned listView, which getCommentCount's handler uses.
		getLikes();
		getCommentCount();
		initXListView();
		listView.onPullRefresh();
	}

	/**
	 * Starts two independent tasks: the first records whether the current user has liked the
	 * story, and the second fills the likers row and then calls setLikeIcon.
	 */
	private void getLikes() {
		(new NetAsyncTask(ctx, false) {

			@Override
			protected void doInBack(String taskid) throws Exception {
				// Only a count of exactly 1 marks the story as liked by the current user.
				if (1 == StatusLikesService.count(mStatusId, curUser))
					mHasLiked = true;
			}

			@Override
			protected void onPost(String taskid, Exception e) {
			}
		}).execute();
		(new NetAsyncTask(ctx, false) {

			@Override
			protected void doInBack(String taskid) throws Exception {
				mStatusLikes = StatusLikesService.findLikes(mStatusId, 0,
						ONE_PAGE_SIZE_LIKES);
				if (mStatusLikes != null)
					mLikesCount = mStatusLikes.size();
			}

			@Override
			protected void onPost(String taskid, Exception e) {
				if (e == null) {
					// Filling starts at child 1 because child 0 is the current user's slot; the
					// user's own like is skipped here. E.g. likes from A, the current user and B
					// put A in child 1 and B in child 2. A missing child is skipped without
					// advancing index.
					int index = 1;
					for (int i = 0; i < mLikesCount; i++) {
						StatusLikes item = mStatusLikes.get(i);
						AVUser source = item.getSource();
						if (source != null
								&& !source.getObjectId().equalsIgnoreCase(
										curUser.getObjectId())) {
							ImageView avatar = (ImageView) likedlistLayout
									.getChildAt(index);
							if (avatar != null) {
								avatar.setOnClickListener(StatusDetailFragment.this);
								avatar.setTag(item.getSource().getObjectId());
								String url = User.getAvatarUrl(item.getSource());
								UserService.displayAvatar(url, avatar);
								avatar.setVisibility(View.VISIBLE);
								index++;
							}
						}
					}
				}
				// Called even when the fetch failed, so the like icon and count are refreshed
				// either way.
				setLikeIcon();
			}
		}).execute();
	}

	/**
	 * Tagging child 0 with the current user's id lets the img_user cases in onClick read the id
	 * from the tag, as they do for the other likers.
	 */
	private void setLikeIcon() {
		ImageView avatar = (ImageView) likedlistLayout.getChildAt(0);
		avatar.setOnClickListener(this);
		avatar.setTag(curUser.getObjectId());
		if (mHasLiked) {
			avatar.setVisibility(View.VISIBLE);
			likeView.setImageResource(R.drawable.status_ic_player_liked);
		} else {
			avatar.setVisibility(View.GONE);
			likeView.setImageResource(R.drawable.status_ic_player_normal);
		}
		likeCountTv.setText(Integer.toString(mLikesCount));
	}

	private void getCommentCount() {
		(new NetAsyncTask(ctx, false) {

			@Override
			protected void doInBack(String taskid) throws Exception {
				mCommentCount = StatusCommentService.count(mStatusId);
			}

			@Override
			protected void onPost(String taskid, Exception e) {
				if (e != null)
					return;
				if (((Activity) ctx).isFinishing()) {
					return;
				}
				updateCommentCount();
				// Load-more is switched on only when there are more comments than one list page;
				// initXListView switches it off first.
				if (mCommentCount > BaseListView.ONE_PAGE_SIZE)
					listView.setPullLoadEnable(true);
			}
		}).execute();
	}

	private void updateCommentCount() {
		// Every '0' character in the string resource is replaced with the count; e.g. with 12
		// comments, each 0 becomes 12.
		String text = ctx.getString(R.string.status_detail_commentcount)
				.replace("0", "" + mCommentCount);
		TextView commentcountView = (TextView) getView().findViewById(
				R.id.commentcountView);
		commentcountView.setText(text);
	}

	private void initXListView() {

		adapter = new CommentListAdapter(ctx);
		listView = (ListViewForScrollView) getView().findViewById(
				R.id.listview);
		// BaseListView calls the factory off the main thread with skip and limit. That is why
		// hiding the progress bar is posted to the UI thread.
		listView.init(new BaseListView.DataFactory<StatusComment>() {

			@Override
			public List<StatusComment> getDatasInBackground(int skip, int limit,
					List<StatusComment> currentDatas) throws Exception {
				List<StatusComment> list = StatusCommentService
						.findComments(mStatusId, skip, limit);
				((Activity) ctx).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressbarLayout.setVisibility(View.GONE);
					}
				});
				return list;
			}
		}, adapter);
		// A long press goes to deleteComment, which acts only on comments written by the current
		// user.
		listView.setItemListener(new BaseListView.ItemListener<StatusComment>() {
			@Override
			public void onItemLongPressed(StatusComment item, int position) {
				deleteComment(item, position);
			}
		});
		// With both flags set to true, image loading pauses while the list scrolls and while it
		// flings.
		PauseOnScrollListener listener = new PauseOnScrollListener(
				ImageLoader.getInstance(), true, true);
		listView.setOnScrollListener(listener);
		listView.setPullLoadEnable(false);
		listView.setToastIfEmpty(false);
		// For an intent that opens comments, this scrolls to the bottom, prefills the reply, puts
		// the cursor at its end and shows the input bar; otherwise it scrolls smoothly to 20 px
		// from the top.
		if (mAutoOpen && (1 == mOpenComment)) {
			mAutoOpen = false;
			mScrollview.fullScroll(ScrollView.FOCUS_DOWN);
			contentEdit.setText(mReplyContent);
			Editable etext = contentEdit.getText();
			Selection.setSelection(etext, etext.length());
			if (!bottomLayout.isShown())
				bottomLayout.setVisibility(View.VISIBLE);
		} else
			mScrollview.smoothScrollTo(0, 20);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.avatarView:
		case R.id.usernameText:
			// Tapping your own avatar or name opens your profile; any other author opens the
			// contact info screen for mSource.
			if (curUser.getObjectId().equalsIgnoreCase(mSource)) {
				Intent intent = new Intent(ctx, ProfileActivity.class);
				ctx.startActivity(intent);
			} else {
				ContactPersonInfoActivity.goPersonInfo(ctx, mSource);
			}
			break;
		case R.id.statusImage:
			if(!touch){
				Intent intent = new Intent(ctx,StoryBrowserActivity.class);
				// Passes on the "position" extra from this fragment's own intent, with 0 as the
				// default.
				intent.putExtra("position", ((Activity)ctx).getIntent().getIntExtra("position", 0));
				intent.putExtra("url", mImageUrl);
				startActivity(intent);
			}
			
			break;
		case R.id.commentView:
			// The comment icon toggles the whole input bar.
			if (bottomLayout.isShown())
				bottomLayout.setVisibility(View.GONE);
			else
				bottomLayout.setVisibility(View.VISIBLE);
			break;
		case R.id.showEmotionBtn:
			toggleEmotionLayout();
			break;
		case R.id.sendBtn:
			sendComment();
			break;
		case R.id.likeView: {
			sendStatusLikes();
			break;
		}
		case R.id.img_user1:
		case R.id.img_user2:
		case R.id.img_user3:
		case R.id.img_user4:
		case R.id.img_user5:
		case R.id.img_user6: {
			// The tag was set in getLikes or setLikeIcon, and holds the liker's user id.
			final String userId = v.getTag().toString();

			final Intent intent = new Intent(ctx, UserStoryActivity.class);
			intent.putExtra("from", "profile");
			intent.putExtra("user", userId);
			// Only img_user1 is flagged as the current user; every other slot passes false.
			if (v.getId() == R.id.img_user1)
				intent.putExtra("curuser", true);
			else
				intent.putExtra("curuser", false);
			// The user is fetched and registered in the cache before UserStoryActivity starts. If
			// findUser returns null, nothing is registered, but the activity still starts.
			if (CacheService.lookupUser(userId) == null) {
				(new NetAsyncTask(ctx, getString(R.string.chat_utils_hardLoading)) {

					@Override
					protected void doInBack(String taskid) throws Exception {
						AVUser user = UserService.findUser(userId);
						if (user != null)
							CacheService.registerUser(user);
					}

					@Override
					protected void onPost(String taskid, Exception e) {
						if (e != null)
							Utils.toast(ctx, ErrCodeUtils.getMessage(e));
						else
							startActivity(intent);
					}

				}).execute();
			} else
				startActivity(intent);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Builds one grid page for each emoji group; an offscreen limit of 3 keeps up to three pages
	 * on each side of the current one alive.
	 */
	private void initEmotionPager() {
		List<View> views = new ArrayList<View>();
		for (int i = 0; i < EmotionHelper.emojiGroups.size(); ++i)
			views.add(getEmotionGridView(i));
		ChatEmotionPagerAdapter pagerAdapter = new ChatEmotionPagerAdapter(
				views);
		emotionPager.setOffscreenPageLimit(3);
		emotionPager.setAdapter(pagerAdapter);
	}

	private View getEmotionGridView(int pos) {
		View gridviewContain = LayoutInflater.from(ctx).inflate(
				R.layout.chat_emotion_gridview, null, false);
		GridView gridView = (GridView) gridviewContain
				.findViewById(R.id.gridview);
		ChatEmotionGridAdapter chatEmotionGridAdapter = new ChatEmotionGridAdapter(
				ctx);
		List<String> pageEmotions = EmotionHelper.emojiGroups.get(pos);
		chatEmotionGridAdapter.setDatas(pageEmotions);
		gridView.setAdapter(chatEmotionGridAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String emotionText = (String) parent.getAdapter()
						.getItem(position);

				// The start offset is saved before the text is replaced, because setText resets
				// the selection. Afterward the cursor is placed just after the inserted emoji;
				// e.g. a 4-character emoji inserted at offset 1 leaves the cursor at 5.
				int start = contentEdit.getSelectionStart();
				StringBuffer sb = new StringBuffer(contentEdit.getText());
				sb.replace(contentEdit.getSelectionStart(),
						contentEdit.getSelectionEnd(), emotionText);
				contentEdit.setText(sb.toString());

				CharSequence info = contentEdit.getText();
				if (info instanceof Spannable) {
					Spannable spanText = (Spannable) info;
					Selection.setSelection(spanText, start
							+ emotionText.length());
				}
			}
		});
		// The grid itself is returned, not the inflated container that holds it.
		return gridView;
	}

	/**
	 * Keeps the soft keyboard hidden when the window gains focus, so the screen opens without it.
	 */
	protected void setSoftInputMode() {
		((Activity) ctx).getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * Showing the panel also opens the input bar, hides the add panel, shows the text row and
	 * hides the keyboard; hiding it closes only the panel.
	 */
	private void toggleEmotionLayout() {
		if (chatEmotionLayout.getVisibility() == View.VISIBLE)
			chatEmotionLayout.setVisibility(View.GONE);
		else {
			chatEmotionLayout.setVisibility(View.VISIBLE);
			bottomLayout.setVisibility(View.VISIBLE);
			hideAddLayout();
			showTextLayout();
			hideSoftInputView();
		}
	}

	/**
	 * Closes the keyboard, the emotion panel and the whole input bar together.
	 */
	private void hideEmotionLayout() {
		hideSoftInputView();
		chatEmotionLayout.setVisibility(View.GONE);
		bottomLayout.setVisibility(View.GONE);
	}

	private void hideAddLayout() {
		chatAddLayout.setVisibility(View.GONE);
	}

	private void showTextLayout() {
		chatTextLayout.setVisibility(View.VISIBLE);
	}

	@Override
	protected void hideSoftInputView() {
		// Hiding needs a window token, so nothing happens when no view has focus.
		if (((Activity) ctx).getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			InputMethodManager manager = (InputMethodManager) ctx
					.getSystemService(Activity.INPUT_METHOD_SERVICE);
			View currentFocus = ((Activity) ctx).getCurrentFocus();
			if (currentFocus != null)
				manager.hideSoftInputFromWindow(currentFocus.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	private void sendComment() {
		final String content = contentEdit.getText().toString();
		// Empty comments are ignored. The field is cleared at once, and filled again if sending fails.
		if (TextUtils.isEmpty(content))
			return;
		contentEdit.setText("");
		final LoadingDialog dialog = Utils.showSpinnerDialog((Activity) ctx,
				getString(R.string.status_detail_sending_comment));
		SimpleNetTask commentTask = new SimpleNetTask(ctx, false) {
			@Override
			protected void doInBack(String taskid) throws Exception {
				// mSource and mImageUrl go with the text and the stored location, so the new
				// comment is linked to the story's author and image.
				StatusCommentService.createComment(ctx, mSource, mImageUrl,
						mStatusId, content, PreferencesUtil.getLocation(ctx));
			}

			@Override
			protected void onCompleted(String taskid, Exception e) {
				if (((Activity) ctx).isFinishing()) {
					return;
				}
				if (e != null) {
					dialog.dismiss();
					contentEdit.setText(content);
					Utils.toast(ctx, ErrCodeUtils.getMessage(e));
					return;
				}
				// The list and count reload only if the spinner is still showing;
				// hideEmotionLayout runs on every non-error path.
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
					Utils.toast(ctx, R.string.status_sendCommentSucceed);
					progressbarLayout.setVisibility(View.VISIBLE);
					getCommentCount();
					listView.onPullRefresh();
				}
				hideEmotionLayout();
			}
		};
		commentTask.execute();
	}

	/**
	 * Returns false when the back press was used to close the input bar, and true when the caller
	 * should handle it.
	 */
	public boolean onBackKeyCode() {
		if (bottomLayout.isShown()) {
			bottomLayout.setVisibility(View.GONE);
			return false;
		}
		return true;
	}

	private void sendStatusLikes() {
		(new NetAsyncTask(ctx, getString(R.string.public_text_submitting)) {

			@Override
			protected void doInBack(String taskid) throws Exception {
				// The like is toggled against the server's count for this user. The count for the
				// whole story is then re-read and saved under mDetailid.
				if (1 == StatusLikesService.count(mStatusId, curUser)) {
					mHasLiked = false;
					StatusLikesService.delete(mStatusId, curUser);
				} else {
					mHasLiked = true;
					StatusLikesService.save(mStatusId);
				}
				mLikesCount = StatusLikesService.count(mStatusId);
				StatusLikesService.saveCount(mDetailid, mLikesCount);
			}

			@Override
			protected void onPost(String taskid, Exception e) {
				if (e != null) {
					ToastUtil
							.makeText(
									ctx,
									getString(R.string.contact_sendRequestfail),
									Toast.LENGTH_LONG).show();
				} else {
					setLikeIcon();
					// The reminder type is 0 for a new like and 1 for a removed like; errors
					// raised here are printed and otherwise ignored.
					int type = 0;
					try {
						if (!mHasLiked)
							type = 1;
						StatusReminderService.addInBackground(mSource,
								mStatusId, type, mImageUrl, "", null);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}

		}).execute();
	}

	private void deleteComment(final StatusComment item, final int position) {
		// Long presses on other users' comments do nothing; only your own comments open the
		// confirm dialog.
		if (item.getSource().getObjectId()
				.equalsIgnoreCase(curUser.getObjectId())) {
			new AlertDialog.Builder(ctx)
					.setMessage(R.string.status_detail_del_comment)
					.setPositiveButton(R.string.common_sure,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									try {
										StatusCommentService.delete(
												item.getObjectId(),
												new DeleteCallback() {

													@Override
													public void done(
															AVException e) {
														if (e != null) {
															Utils.toast(ctx,
																	ErrCodeUtils
																			.getMessage(e));
														} else {
															Utils.toast(ctx,
																	"删除评论成功！");
															// The count and the list are updated locally without
															// a reload; the adapter index is the list position
															// minus one, so position 3 removes item 2.
															mCommentCount -= 1;
															updateCommentCount();
															adapter.remove(position - 1);
															adapter.notifyDataSetChanged();
														}
													}
												});
									} catch (AVException e) {
										e.printStackTrace();
										Utils.toast(ctx,
												ErrCodeUtils.getMessage(e));
									}
								}
							}).setNegativeButton(R.string.chat_common_cancel, null)
					.show();
		}
	}
	
	public String getImageUrl(){
		return mImageUrl;
	}
	/**
	 * Returns true only when the input bar is visible and the point, truncated to ints, falls
	 * inside the bar's visible rectangle from getGlobalVisibleRect.
	 */
	public boolean isCommentShown(float x, float y){
		boolean shown = bottomLayout.isShown();
		if(shown){
			Rect rc = new Rect();
			bottomLayout.getGlobalVisibleRect(rc);
			if(!rc.contains((int)x,(int)y)){
				shown = false;
			}
		}
		return shown;
	}

}
