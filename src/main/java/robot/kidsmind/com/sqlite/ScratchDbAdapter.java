/*
 * Persists Scratch programs (name, content, image URL, modification time and robot index) in one
 * SQLite table and maps the rows to ScratchItem. Programs are grouped per robot: fetchAllScratch
 * and fetchDataByName both filter on robot_index. KidsDatabaseHelper must inject the database
 * handle through setSqliteDatabase before any call. addScratch and updateScratch stamp modify_time
 * from the current clock, and fetchAllScratch reads it back as text.
 */
package robot.kidsmind.com.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

import robot.kidsmind.com.entity.ScratchItem;

/**
 * Scratch程序存储
 *
 */
public class ScratchDbAdapter {
	/**
	 * Null until setSqliteDatabase is called; every data method dereferences it.
	 */
	private SQLiteDatabase sqliteDatabase = null;

	private static final String SCRATCH_TABLE_NAME = "scratch_tbl";
	// 字段
	public static final String KEY_ID = "_id";
	public static final String KEY_NAME = "name";
	public static final String KEY_CONTENT = "content";
	public static final String KEY_MODIFY_TIME = "modify_time";
	public static final String KEY_IMG_URL = "img_url";
	public static final String KEY_ROBOT_INDEX = "robot_index";

	public String DB_DROP_DRIVE_TABLE = "DROP TABLE IF EXISTS "
			+ SCRATCH_TABLE_NAME;
	// 创建表的sql
	public String DB_CREATE_DRIVE_TABLE = "CREATE TABLE " + SCRATCH_TABLE_NAME
			+ " (" //
			+ KEY_ID + " INTEGER PRIMARY KEY," //
			+ KEY_NAME + " TEXT," //
			+ KEY_CONTENT + " TEXT," //
			+ KEY_IMG_URL + " TEXT," //
			+ KEY_MODIFY_TIME + " TEXT," //
			+ KEY_ROBOT_INDEX + " INTEGER" //

			+ ");";

	// constructor
	public ScratchDbAdapter() {

	}

	public SQLiteDatabase getSqliteDatabase() {
		return sqliteDatabase;
	}

	public void setSqliteDatabase(SQLiteDatabase sqliteDatabase) {
		this.sqliteDatabase = sqliteDatabase;
	}

	// /////////////////////////////////////////////////////////////////////////
	public long addScratch(ScratchItem device) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_NAME, device.getName());
		initialValues.put(KEY_CONTENT, device.getContent());
		initialValues.put(KEY_IMG_URL, device.getImg_url());
		// The current epoch milliseconds, not a value from the item. It is stored in a TEXT column
		// and read back as a string.
		initialValues.put(KEY_MODIFY_TIME, System.currentTimeMillis());
		initialValues.put(KEY_ROBOT_INDEX, device.getRobot_index());

		return sqliteDatabase.insert(SCRATCH_TABLE_NAME, null, initialValues);
	}

	// delete scratch
	public boolean deleteScratch(long rowId) {
		// Returns true only when a row with this id was removed.
		return sqliteDatabase.delete(SCRATCH_TABLE_NAME, KEY_ID + "="
				+ rowId, null) > 0;
	}

	// fetch scratch items of one robot
	public ArrayList<ScratchItem> fetchAllScratch(int robotType) {
		// Returns every program whose robot_index equals robotType, or an empty list when there
		// are none.
		ArrayList<ScratchItem> devicesList = new ArrayList<ScratchItem>();

		long id;
		String name;
		ScratchItem device;
		String modifyTime;
		String img_url;
		String content;
		int robotIndex;

		// robotType is an int, so concatenating it into the SQL needs no quoting.
		String sql = "select * from " + SCRATCH_TABLE_NAME
				+ " where " + KEY_ROBOT_INDEX + "=" + robotType;
		Cursor mCursor =sqliteDatabase.rawQuery(sql, null);
		if (null == mCursor) {
			return devicesList;
		}
		// An empty result makes moveToFirst false, so the loop body never runs.
		if (mCursor.moveToFirst()) {
			do {
				modifyTime = mCursor.getString(mCursor
						.getColumnIndex(KEY_MODIFY_TIME));
				img_url = mCursor.getString(mCursor
						.getColumnIndex(KEY_IMG_URL));
				content = mCursor.getString(mCursor
						.getColumnIndex(KEY_CONTENT));
				name = mCursor.getString(mCursor
						.getColumnIndex(KEY_NAME));
				id = mCursor.getLong(mCursor.getColumnIndex(KEY_ID));
				robotIndex = mCursor.getInt(mCursor.getColumnIndex(KEY_ROBOT_INDEX));

				device = new ScratchItem(id, name, content, img_url, modifyTime,robotIndex);
				devicesList.add(device);

			} while (mCursor.moveToNext());

		}
		mCursor.close();

		return devicesList;
	}

	/**
	 * Matches by row id. Writing robot_index can move the program into another robot's list from
	 * fetchAllScratch.
	 */
	public int updateScratch(ScratchItem device) {
		ContentValues updateValues = new ContentValues();
		updateValues.put(KEY_NAME, device.getName());
		updateValues.put(KEY_CONTENT, device.getContent());
		updateValues.put(KEY_IMG_URL, device.getImg_url());
		updateValues.put(KEY_MODIFY_TIME, System.currentTimeMillis());
		updateValues.put(KEY_ROBOT_INDEX, device.getRobot_index());

		return sqliteDatabase.update(SCRATCH_TABLE_NAME, updateValues,
				KEY_ID + "=" + device.getId(), null);
	}


	/**
	 * Maps each program name for the given robot to its row id as a string. With duplicate names,
	 * the later row overwrites the earlier one: rows (3, "car") then (7, "car") give {"car": "7"}.
	 */
	public HashMap<String,String> fetchDataByName(String name, int robotIndex)
			throws SQLException {

		HashMap<String,String> map = new HashMap<String, String>();
		String mName;
		String mId;

		String sql = "select " + KEY_NAME + "," + KEY_ID + " from "
				+ SCRATCH_TABLE_NAME + " where " + KEY_ROBOT_INDEX + "="
				+ robotIndex;

		Cursor mCursor = sqliteDatabase.rawQuery(sql, null);
		if (null == mCursor) {
			return map;
		}


		if (mCursor.moveToFirst()) {
			do {
				// Concatenating with "" turns the long into decimal text, for example 12 becomes
				// "12".
				mId = "" + mCursor.getLong(mCursor.getColumnIndex(KEY_ID));
				mName = mCursor.getString(mCursor
						.getColumnIndex(KEY_NAME));

				map.put(mName, mId);

			} while (mCursor.moveToNext());

		}
		mCursor.close();

		return map;
	}

}
