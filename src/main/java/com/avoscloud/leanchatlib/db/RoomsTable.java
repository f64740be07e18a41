/*
 * Keeps one row per conversation of the current user, holding the other member's id and a counter
 * of unread messages. MessageAgent adds a room after a kept message is sent. The unread counter is
 * raised and cleared by conversation id. selectRooms joins each room with its newest message from
 * MsgsTable to build the recent list.
 */
package com.avoscloud.leanchatlib.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.avoscloud.leanchatlib.model.Room;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The current user's conversations ("rooms") with the other member and the unread count.
 */
public class RoomsTable {
	private static final String ROOMS = "rooms";
	private static final String CONV_ID = "conv_id";
	private static final String OTHER_ID = "other_id";
	private static final String UNREAD = "unread";

	private DBHelper dbHelper;

	private RoomsTable(DBHelper dbHelper) {
		this.dbHelper = dbHelper;
	}

	public static RoomsTable getCurrentUserInstance() {
		return new RoomsTable(DBHelper.getCurrentUserInstance());
	}

	static void createTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + ROOMS + " (" + CONV_ID + " TEXT PRIMARY KEY, " + OTHER_ID + " TEXT, "
				+ UNREAD + " INTEGER DEFAULT 0)");
	}

	/** Adds the room once; a room already there keeps its unread count. */
	public void insertRoom(String convid, String otherId) {
		ContentValues values = new ContentValues();
		values.put(CONV_ID, convid);
		values.put(OTHER_ID, otherId);
		dbHelper.getWritableDatabase().insertWithOnConflict(ROOMS, null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	public void increaseUnreadCount(String convid) {
		// The increment runs inside SQL, so no prior read is needed; a conversation without a room
		// row is left unchanged because the update matches no row.
		dbHelper.getWritableDatabase().execSQL("UPDATE " + ROOMS + " SET " + UNREAD + " = " + UNREAD
				+ " + 1 WHERE " + CONV_ID + " = ?", new Object[]{convid});
	}

	public void clearUnread(String convid) {
		ContentValues values = new ContentValues();
		values.put(UNREAD, 0);
		// Like the increment, this changes nothing when the room row is missing.
		dbHelper.getWritableDatabase().update(ROOMS, values, CONV_ID + " = ?", new String[]{convid});
	}

	/** The unread messages of all rooms together. */
	public int queryUnreadCount() {
		Cursor c = dbHelper.getReadableDatabase().rawQuery("SELECT SUM(" + UNREAD + ") FROM " + ROOMS, null);
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	/** The rooms with their newest message, the most recent first. */
	public List<Room> selectRooms() {
		List<Room> rooms = new ArrayList<Room>();
		Cursor c = dbHelper.getReadableDatabase().query(ROOMS, null, null, null, null, null, null);
		try {
			// This runs one selectLastMsg query per room; a room with no stored message gets a
			// null last message.
			MsgsTable msgsTable = MsgsTable.getCurrentUserInstance();
			while (c.moveToNext()) {
				String convid = c.getString(c.getColumnIndex(CONV_ID));
				rooms.add(new Room(convid, c.getString(c.getColumnIndex(OTHER_ID)),
						c.getInt(c.getColumnIndex(UNREAD)), msgsTable.selectLastMsg(convid)));
			}
		} finally {
			c.close();
		}
		Collections.sort(rooms, new Comparator<Room>() {
			@Override
			public int compare(Room a, Room b) {
				// Comparing b before a sorts newest first, so last times 200 and 100 come out as
				// 200, 100; rooms without a message have time 0 and sort to the end.
				return Long.compare(b.getLastTime(), a.getLastTime());
			}
		});
		return rooms;
	}
}
