package com.avoscloud.leanchatlib.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.avoscloud.leanchatlib.controller.ChatManager;

/**
 * One database per user ("chat_<userId>.db"), holding that user's messages and rooms.
 */
public class DBHelper extends SQLiteOpenHelper {
	private static DBHelper currentUserInstance;
	private final String selfId;

	private DBHelper(Context context, String selfId) {
		super(context, "chat_" + selfId + ".db", null, 1);
		this.selfId = selfId;
	}

	/**
	 * The database of the user ChatManager.setupDatabaseWithSelfId named last.
	 */
	public static synchronized DBHelper getCurrentUserInstance() {
		ChatManager chatManager = ChatManager.getInstance();
		if (currentUserInstance == null || !currentUserInstance.selfId.equals(chatManager.getSelfId())) {
			if (currentUserInstance != null) {
				currentUserInstance.close();
			}
			currentUserInstance = new DBHelper(chatManager.getContext(), chatManager.getSelfId());
		}
		return currentUserInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		MsgsTable.createTable(db);
		RoomsTable.createTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Closes the database at logout; the next getCurrentUserInstance opens it again. */
	public void closeHelper() {
		synchronized (DBHelper.class) {
			close();
			if (currentUserInstance == this) {
				currentUserInstance = null;
			}
		}
	}
}
