/*
 * Lists the current user's rooms from the local rooms table and keeps that list current: onResume
 * and every new-message broadcast call loadRooms, which fills the adapter at once and redraws it
 * after a background task caches the other members' user info. The receiver is registered in
 * onCreate and removed in onDestroy, so it lives as long as the activity. The menu's visibility
 * follows the "show" extra both at creation and in onNewIntent. That is how a reorder-to-front
 * start changes the menu without recreating the activity. RoomAdapter draws each row from its room
 * and the user info looked up for the room's other member.
 */
package com.android.dblside.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.dblside.App;
import com.android.dblside.R;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.im.v2.AVIMImageMessage;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;
import com.avoscloud.chat.service.CacheService;
import com.avoscloud.chat.service.UserService;
import com.avoscloud.chat.ui.chat.ChatRoomActivity;
import com.avoscloud.chat.ui.discover.DiscoverActivity;
import com.avoscloud.chat.util.SimpleNetTask;
import com.avoscloud.leanchatlib.activity.BaseActivity;
import com.avoscloud.leanchatlib.activity.ChatActivity;
import com.avoscloud.leanchatlib.adapter.BaseListAdapter;
import com.avoscloud.leanchatlib.config.Constants;
import com.avoscloud.leanchatlib.controller.ChatManager;
import com.avoscloud.leanchatlib.controller.UserInfoFactory;
import com.avoscloud.leanchatlib.db.RoomsTable;
import com.avoscloud.leanchatlib.model.Room;
import com.avoscloud.leanchatlib.model.UserInfo;
import com.avoscloud.leanchatlib.utils.Utils;
import com.avoscloud.leanchatlib.view.HeaderLayout;
import com.avoscloud.leanchatlib.view.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 最近会话（主界面）: the recent conversations with their unread counts, and a menu (shown when the
 * "show" extra is true) to the story centre, the double camera, contacts, discover and my stories.
 * The "MainUI" broadcast closes it at logout (type 0) or brings it to the front (type 3).
 */
public class ConversationRecentActivity extends BaseActivity {
    /**
     * Holds the rooms shown; the item click listener reads them back by list position.
     */
    private RoomAdapter adapter;
    private View menuLayout;
    private TextView emptyView;
    /**
     * Kept in a field so onDestroy unregisters the same instance that onCreate registered.
     */
    private BroadcastReceiver receiver;

    /**
     * Entry after any login or registration: sets up the chat for the logged-in user, caches the
     * user for the chat's names, closes the login-mode screen and opens the story centre as a first
     * entry again, so that leaving it opens this activity.
     */
    public static void goMainActivityFromActivity(Activity from) {
        // Reads the current user's object id, so a user must already be logged in: a null current
        // user throws here. GuideActivity checks for that before calling.
        ChatManager.getInstance().setupDatabaseWithSelfId(AVUser.getCurrentUser().getObjectId());
        ChatManager.getInstance().openClient();
        CacheService.registerUser(AVUser.getCurrentUser());
        if (App.mLoginHandle != null) {
            App.mLoginHandle.sendEmptyMessage(2);
        }
        Intent intent = new Intent(from, StoryCenterActivity.class);
        intent.putExtra("from", "main");
        // Set before startActivity so the story centre already sees it when it is created.
        StoryCenterActivity.mFirstEnter = true;
        from.startActivity(intent);
        // Removes the calling screen from the back stack, so Back from the story centre cannot
        // return to it.
        from.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.conversation_list_activity);
        HeaderLayout headerLayout = (HeaderLayout) findViewById(R.id.headerLayout);
        headerLayout.showTitle(R.string.conversation_messages);
        menuLayout = findViewById(R.id.layout_menu);
        emptyView = (TextView) findViewById(R.id.tv_no_conversation);
        ListView listView = (ListView) findViewById(R.id.conversation_list);
        adapter = new RoomAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ctx, ChatRoomActivity.class);
                // The list has no header views, so the click position indexes the adapter's data
                // list directly.
                intent.putExtra(ChatActivity.CONVID, adapter.getDatas().get(position).getConversationId());
                startActivity(intent);
            }
        });
        // Without the extra the menu starts hidden.
        showMenu(getIntent().getBooleanExtra("show", false));

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The new-message action carries no type extra, so it is checked before the type
                // is read.
                if (Constants.BROADCAST_NEW_MESSAGE.equals(intent.getAction())) {
                    loadRooms();
                } else if (intent.getIntExtra("type", -1) == Constants.BROADCAST_EXIT_APP) {
                    Utils.goActivity(ctx, LoginModeActivity.class);
                    finish();
                } else if (intent.getIntExtra("type", -1) == Constants.BROADCAST_SHOW_MAINUI) {
                    // With REORDER_TO_FRONT the running instance is brought forward and receives
                    // this intent in onNewIntent, which applies the passed-on "show" flag.
                    Intent front = new Intent(ctx, ConversationRecentActivity.class);
                    front.putExtra("show", intent.getBooleanExtra("show", false));
                    front.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(front);
                }
            }
        };
        // One receiver serves both actions, and onReceive tells them apart by action and then by
        // type.
        IntentFilter filter = new IntentFilter(Constants.BROADCAST_MAINUI);
        filter.addAction(Constants.BROADCAST_NEW_MESSAGE);
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent still returns the creating intent here, because setIntent is not called, so
        // the new intent's extra is read directly.
        showMenu(intent.getBooleanExtra("show", false));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up rooms that changed while another screen was in front.
        loadRooms();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    private void showMenu(boolean show) {
        menuLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the rooms at once, then again once the other members' names are cached.
     */
    private void loadRooms() {
        // Read on the calling thread; the list is final so the background task collects ids from
        // the same rooms the adapter shows.
        final List<Room> rooms = RoomsTable.getCurrentUserInstance().selectRooms();
        adapter.setDatas(rooms);
        adapter.notifyDataSetChanged();
        // The "no conversation" hint appears only when the table has no rooms.
        emptyView.setVisibility(rooms.isEmpty() ? View.VISIBLE : View.GONE);
        new SimpleNetTask(ctx, false) {
            @Override
            protected void doInBack(String taskId) throws Exception {
                List<String> ids = new ArrayList<String>();
                // One id per room, taken from the room's other member, which is the same id
                // getView looks up.
                for (Room room : rooms) {
                    ids.add(room.getOtherId());
                }
                ChatManager.getInstance().getUserInfoFactory().cacheUserInfoByIdsInBackground(ids);
            }

            @Override
            protected void onCompleted(String taskid, Exception e) {
                // Runs whether or not caching failed; the redraw shows whatever user info is
                // cached by then.
                adapter.notifyDataSetChanged();
            }
        }.execute();
    }

    public void onClickMenu(View v) {
        // Toggles the menu: it shows when hidden and hides when visible.
        showMenu(menuLayout.getVisibility() != View.VISIBLE);
    }

    public void onClickStoryCenter(View v) {
        Intent intent = new Intent(this, StoryCenterActivity.class);
        intent.putExtra("from", "main");
        startActivity(intent);
    }

    public void onClickDoubleCam(View v) {
        Utils.goActivity(this, DoubleCamActivity.class);
    }

    public void onClickContact(View v) {
        Utils.goActivity(this, ContactActivity.class);
    }

    public void onClickDiscover(View v) {
        Utils.goActivity(this, DiscoverActivity.class);
    }

    public void onClickMyStory(View v) {
        Utils.goActivity(this, MyStoryActivity.class);
    }

    static class RoomAdapter extends BaseListAdapter<Room> {

        RoomAdapter(Context ctx) {
            super(ctx);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflated without attaching to the parent; a recycled convertView is reused as it
                // is.
                convertView = inflater.inflate(R.layout.conversation_list_item, null, false);
            }
            ImageView avatarView = ViewHolder.findViewById(convertView, R.id.iv_recent_avatar);
            TextView nameView = ViewHolder.findViewById(convertView, R.id.recent_user_text);
            TextView msgView = ViewHolder.findViewById(convertView, R.id.recent_msg_text);
            TextView timeView = ViewHolder.findViewById(convertView, R.id.recent_time_text);
            TextView unreadView = ViewHolder.findViewById(convertView, R.id.recent_unread);
            Room room = datas.get(position);
            UserInfoFactory factory = ChatManager.getInstance().getUserInfoFactory();
            // Rows drawn before the background caching in loadRooms finishes are redrawn by its
            // onCompleted.
            UserInfo userInfo = factory.getUserInfoById(room.getOtherId());
            nameView.setText(userInfo.getUsername());
            UserService.displayAvatar(userInfo.getAvatarUrl(), avatarView);
            AVIMTypedMessage msg = room.getLastMsg();
            // Both texts are cleared so a recycled row does not keep the previous room's message
            // and time.
            if (msg == null) {
                msgView.setText("");
                timeView.setText("");
            } else {
                // An image message shows a fixed string in place of its text.
                msgView.setText(msg instanceof AVIMImageMessage ? ctx.getString(R.string.chat_newMessage_image) : msg.getText());
                timeView.setText(Utils.millisecsToDateString(msg.getTimestamp()));
            }
            unreadView.setText(String.valueOf(room.getUnreadCount()));
            // With a count of 0 the badge is hidden, though its text is still set.
            unreadView.setVisibility(room.getUnreadCount() > 0 ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }
}
