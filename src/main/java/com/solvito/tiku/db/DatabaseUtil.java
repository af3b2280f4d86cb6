/*
 * Maps each download id to one row of status and path, read back as a LiveVod and rewritten whole
 * on every update.
 */
package com.solvito.tiku.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvito.tiku.json.LiveVod;

/**
 * The app's SQLite database; the vod table keeps each download's status and local path under its
 * download id.
 */
public class DatabaseUtil extends SQLiteOpenHelper {

	public DatabaseUtil(Context context) {
		super(context, "tiku.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// vodId is the primary key, so a query finds at most one row and a second write for the
		// same id conflicts with the first.
		db.execSQL("CREATE TABLE IF NOT EXISTS vod (vodId TEXT PRIMARY KEY, status TEXT, localPath TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Never null: an id with no row yet gives an empty bean.
	 */
	public LiveVod queryByVodId(String id) {
		LiveVod vod = new LiveVod();
		try (Cursor c = getReadableDatabase().query("vod", new String[] { "status", "localPath" },
				"vodId = ?", new String[] { id }, null, null, null)) {
			if (c.moveToFirst()) {
				vod.status = c.getString(0);
				vod.localPath = c.getString(1);
			}
		}
		// The fields stay null when no row matches, so a caller sees a null status for an id never
		// written.
		return vod;
	}

	public void UpdateVodId(LiveVod bean, String id) {
		ContentValues values = new ContentValues();
		values.put("vodId", id);
		values.put("status", bean.status);
		values.put("localPath", bean.localPath);
		// REPLACE drops the old row before inserting, so a null status or path in the bean clears
		// the stored value instead of keeping it.
		getWritableDatabase().insertWithOnConflict("vod", null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}
}
