/*
 * Keeps user-added audio entries (name, URL, modification time) in one SQLite table and maps the
 * rows to CustomAudio objects. Like the other adapters, it needs setSqliteDatabase before use;
 * KidsDatabaseHelper supplies the shared writable database and executes the create and drop SQL.
 * Each insert and update stamps modify_time with the current millisecond clock. That value is
 * stored in a TEXT column and read back as a string.
 */
package robot.kidsmind.com.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import robot.kidsmind.com.entity.CustomAudio;

/**
 * 自定义音频存储
 *
 */
public class CustomAudioDbAdapter {
	/**
	 * Shared database handle, null until setSqliteDatabase is called.
	 */
	private SQLiteDatabase sqliteDatabase = null;

	private static final String CUSTOM_AUDIO_TABLE_NAME = "custom_audio_tbl";
	// 字段
	public static final String KEY_ID = "_id";
	public static final String KEY_NAME = "name";
	public static final String KEY_URL = "url";
	public static final String KEY_MODIFY_TIME = "modify_time";

	public String DB_DROP_DRIVE_TABLE = "DROP TABLE IF EXISTS "
			+ CUSTOM_AUDIO_TABLE_NAME;
	// 创建表的sql
	public String DB_CREATE_DRIVE_TABLE = "CREATE TABLE " + CUSTOM_AUDIO_TABLE_NAME
			+ " (" //
			+ KEY_ID + " INTEGER PRIMARY KEY," //
			+ KEY_NAME + " TEXT," //
			+ KEY_URL + " TEXT," //
			+ KEY_MODIFY_TIME + " TEXT" //

			+ ");";

	// constructor
	public CustomAudioDbAdapter() {

	}

	public SQLiteDatabase getSqliteDatabase() {
		return sqliteDatabase;
	}

	public void setSqliteDatabase(SQLiteDatabase sqliteDatabase) {
		this.sqliteDatabase = sqliteDatabase;
	}

	// /////////////////////////////////////////////////////////////////////////
	public long addCustomAudio(CustomAudio device) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_NAME, device.getName());
		initialValues.put(KEY_URL, device.getUrl());
		// The timestamp comes from the clock, not from the CustomAudio argument. The long is
		// stored in a TEXT column, so fetchAllCustomAudio reads it back as its decimal text.
		initialValues.put(KEY_MODIFY_TIME, System.currentTimeMillis());

		return sqliteDatabase.insert(CUSTOM_AUDIO_TABLE_NAME, null, initialValues);
	}

	// delete audio
	public boolean deleteCustomAudio(long rowId) {
		// Returns true only if a row with this id was deleted.
		return sqliteDatabase.delete(CUSTOM_AUDIO_TABLE_NAME, KEY_ID + "="
				+ rowId, null) > 0;
	}

	/**
	 * count(*) always yields exactly one row. Its long value is narrowed to int.
	 */
	public int queryAudioCount(){
		int result = 0;
		String sql = "select count(*) from " + CUSTOM_AUDIO_TABLE_NAME;
		Cursor cursor =sqliteDatabase.rawQuery(sql, null);
		if (cursor.moveToFirst()){
			result = (int)cursor.getLong(0);
		}
		cursor.close();
		return result;
	}

	public boolean existCustomAudio(String name) {
		boolean result = false;
		// Only existence matters: any row whose name equals the argument exactly makes the result
		// true.
		Cursor mCursor = sqliteDatabase.query(CUSTOM_AUDIO_TABLE_NAME, null,
				KEY_NAME + " = ?", new String[] { name }, null,
				null, null);
		if (mCursor.moveToFirst()) {
			result = true;
		}

		mCursor.close();
		return result;
	}

	// fetch audio
	public ArrayList<CustomAudio> fetchAllCustomAudio() {
		ArrayList<CustomAudio> devicesList = new ArrayList<CustomAudio>();

		long id;
		String name;
		String url;
		CustomAudio device;
		String modifyTime;

		// No selection and no ORDER BY, so every row comes back in whatever order SQLite returns
		// it.
		Cursor mCursor = sqliteDatabase.query(CUSTOM_AUDIO_TABLE_NAME, null,
				null,
				null, null,null, null);
		if (null == mCursor) {
			return devicesList;
		}

		if (mCursor.moveToFirst()) {
			do {
				modifyTime = mCursor.getString(mCursor
						.getColumnIndex(KEY_MODIFY_TIME));
				url = mCursor.getString(mCursor
						.getColumnIndex(KEY_URL));
				name = mCursor.getString(mCursor
						.getColumnIndex(KEY_NAME));
				id = mCursor.getLong(mCursor.getColumnIndex(KEY_ID));

				device = new CustomAudio(id,name,url,modifyTime);
				devicesList.add(device);

			} while (mCursor.moveToNext());

		}
		mCursor.close();

		return devicesList;
	}

	/**
	 * Matches by row id. modify_time is refreshed on every update. Returns the number of rows
	 * changed, which is 0 if the id is not present.
	 */
	public int updateCustomAudio(CustomAudio device) {
		ContentValues updateValues = new ContentValues();
		updateValues.put(KEY_NAME, device.getName());
		updateValues.put(KEY_URL, device.getUrl());
		updateValues.put(KEY_MODIFY_TIME, System.currentTimeMillis());

		return sqliteDatabase.update(CUSTOM_AUDIO_TABLE_NAME, updateValues,
				KEY_ID + "=" + device.getId(), null);
	}



}
