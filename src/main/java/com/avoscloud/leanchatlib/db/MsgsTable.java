/*
 * Stores the current user's chat messages in the msgs table, one row per message id, and reads
 * them back. A text message is stored with a null path and an image message with its local file
 * path. select uses that path to rebuild the right message type. Each call of
 * getCurrentUserInstance wraps the DBHelper of whoever is the current user at that moment, so a
 * held instance keeps using the database it was made with.
 */
package com.avoscloud.leanchatlib.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.avos.avoscloud.im.v2.AVIMImageMessage;
import com.avos.avoscloud.im.v2.AVIMTextMessage;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The current user's messages, text or image, by conversation.
 */
public class MsgsTable {
	private static final String MSGS = "msgs";
	private static final String MSG_ID = "msg_id";
	private static final String CONV_ID = "conv_id";
	private static final String FROM_ID = "from_id";
	private static final String TIME = "time";
	private static final String TEXT = "text";
	/** The image's file; null for a text message. */
	private static final String PATH = "path";

	private DBHelper dbHelper;

	private MsgsTable(DBHelper dbHelper) {
		this.dbHelper = dbHelper;
	}

	/**
	 * Each call makes a new wrapper over the shared helper that DBHelper.getCurrentUserInstance
	 * returns.
	 */
	public static MsgsTable getCurrentUserInstance() {
		return new MsgsTable(DBHelper.getCurrentUserInstance());
	}

	/**
	 * DBHelper.onCreate calls this when the user's database is first created.
	 */
	static void createTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + MSGS + " (" + MSG_ID + " TEXT PRIMARY KEY, " + CONV_ID + " TEXT, "
				+ FROM_ID + " TEXT, " + TIME + " INTEGER, " + TEXT + " TEXT, " + PATH + " TEXT)");
	}

	public void insertMsg(AVIMTypedMessage msg) {
		ContentValues values = new ContentValues();
		values.put(MSG_ID, msg.getMessageId());
		values.put(CONV_ID, msg.getConversationId());
		values.put(FROM_ID, msg.getFrom());
		values.put(TIME, msg.getTimestamp());
		values.put(TEXT, msg.getText());
		if (msg instanceof AVIMImageMessage) {
			values.put(PATH, ((AVIMImageMessage) msg).getLocalFilePath());
		}
		// CONFLICT_REPLACE makes a second insert with the same message id overwrite the row
		// instead of failing, so saving a message twice leaves one copy.
		dbHelper.getWritableDatabase().insertWithOnConflict(MSGS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** The conversation's messages, oldest first. */
	public List<AVIMTypedMessage> selectMsgs(String convid) {
		return select(CONV_ID + " = ?", new String[]{convid}, TIME + " ASC", null);
	}

	/** The newest message of the conversation, or null. */
	public AVIMTypedMessage selectLastMsg(String convid) {
		// Newest first with a limit of "1" yields at most one row.
		List<AVIMTypedMessage> msgs = select(CONV_ID + " = ?", new String[]{convid}, TIME + " DESC", "1");
		return msgs.isEmpty() ? null : msgs.get(0);
	}

	public void deleteMsg(String msgId) {
		dbHelper.getWritableDatabase().delete(MSGS, MSG_ID + " = ?", new String[]{msgId});
	}

	private List<AVIMTypedMessage> select(String where, String[] args, String order, String limit) {
		List<AVIMTypedMessage> msgs = new ArrayList<AVIMTypedMessage>();
		// Null columns selects every column, and the cursor is closed in finally even if building
		// a message throws.
		Cursor c = dbHelper.getReadableDatabase().query(MSGS, null, where, args, null, null, order, limit);
		try {
			while (c.moveToNext()) {
				String path = c.getString(c.getColumnIndex(PATH));
				// A null path marks a text row; any non-null path rebuilds an image message over
				// that file.
				AVIMTypedMessage msg = path == null ? new AVIMTextMessage() : new AVIMImageMessage(path);
				msg.setMessageId(c.getString(c.getColumnIndex(MSG_ID)));
				msg.setConversationId(c.getString(c.getColumnIndex(CONV_ID)));
				msg.setFrom(c.getString(c.getColumnIndex(FROM_ID)));
				msg.setTimestamp(c.getLong(c.getColumnIndex(TIME)));
				msg.setText(c.getString(c.getColumnIndex(TEXT)));
				msgs.add(msg);
			}
		} finally {
			c.close();
		}
		return msgs;
	}
}
