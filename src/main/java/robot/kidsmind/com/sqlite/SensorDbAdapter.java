/*
 * Stores sensors as a sensor id plus a user-chosen nickname in one SQLite table and maps the rows
 * to Sensor objects. Lookups and deletes can go by nickname or by row id. The existence check and
 * updates go by sensor id. Like the other adapters, it needs setSqliteDatabase from
 * KidsDatabaseHelper before any call.
 */
package robot.kidsmind.com.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import robot.kidsmind.com.entity.Sensor;

/**
 * 传感器存储
 *
 */
public class SensorDbAdapter {
	/**
	 * Null until setSqliteDatabase is called; every data method dereferences it.
	 */
	private SQLiteDatabase sqliteDatabase = null;

	private static final String SENSOR_TABLE_NAME = "sensor_tbl";
	// 字段
	public static final String KEY_ID = "_id";
	public static final String KEY_SENSOR_ID = "sensor_id";
	public static final String KEY_SENSOR_NICKNAME = "nickname";

	public String DB_DROP_DRIVE_TABLE = "DROP TABLE IF EXISTS "
			+ SENSOR_TABLE_NAME;
	// 创建表的sql
	public String DB_CREATE_DRIVE_TABLE = "CREATE TABLE " + SENSOR_TABLE_NAME
			+ " (" //
			+ KEY_ID + " INTEGER PRIMARY KEY," //
			+ KEY_SENSOR_ID + " TEXT," //
			+ KEY_SENSOR_NICKNAME + " TEXT" //

			+ ");";

	// constructor
	public SensorDbAdapter() {

	}

	public SQLiteDatabase getSqliteDatabase() {
		return sqliteDatabase;
	}

	public void setSqliteDatabase(SQLiteDatabase sqliteDatabase) {
		this.sqliteDatabase = sqliteDatabase;
	}

	// /////////////////////////////////////////////////////////////////////////
	public long createSensor(Sensor device) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_SENSOR_ID, device.getSensorId());
		initialValues.put(KEY_SENSOR_NICKNAME, device.getNickname());

		// sensor_id has no unique constraint, so existSensor can be used to check for an existing
		// row before inserting. Returns the new row id, or -1 on failure.
		return sqliteDatabase.insert(SENSOR_TABLE_NAME, null, initialValues);
	}

	// delete sensor
	public boolean deleteSensor(long rowId) {
		// Returns true only when a row with this id was removed.
		return sqliteDatabase.delete(SENSOR_TABLE_NAME, KEY_ID + "="
				+ rowId, null) > 0;
	}

	/**
	 * Deletes every row with this nickname. A null nickname becomes the text "null" through
	 * String.valueOf.
	 */
	public boolean deleteSensor(String nickname) {
		return sqliteDatabase.delete(SENSOR_TABLE_NAME, KEY_SENSOR_NICKNAME
				+ "=?", new String[] { String.valueOf(nickname) }) > 0;
	}
	
	
	/**
	 * Returns the first row whose nickname matches exactly, or null when none does.
	 */
	public Sensor getSensor(String nickname) {
		Sensor device = null;
		long id;
		String sensorId;
		String name;

		Cursor cursor = sqliteDatabase.query(SENSOR_TABLE_NAME, null,
				KEY_SENSOR_NICKNAME + " = ?", new String[] { nickname }, null, null,
				null);

		if (null == cursor) {
			return null;
		}

		if (cursor.moveToFirst()) {
			sensorId = cursor.getString(cursor.getColumnIndex(KEY_SENSOR_ID));
			name = cursor.getString(cursor.getColumnIndex(KEY_SENSOR_NICKNAME));
			id = cursor.getLong(cursor.getColumnIndex(KEY_ID));

			device = new Sensor(id, sensorId, name);
		}

		cursor.close();
		return device;
	}

	/**
	 * Returns true if any row has this sensor id; it reads nothing else from the cursor.
	 */
	public boolean existSensor(String sensorId) {
		boolean result = false;
		Cursor cursor = sqliteDatabase.query(SENSOR_TABLE_NAME, null,
				KEY_SENSOR_ID + " = ?", new String[] { sensorId }, null, null,
				null);

		if (cursor.moveToFirst()){
			result = true;
		}
		cursor.close();
		return result;
	}

	// fetch sensors
	public ArrayList<Sensor> fetchAllSensors() {
		ArrayList<Sensor> devicesList = new ArrayList<Sensor>();

		long id;
		String sensorId;
		Sensor device;
		String name;

		// No selection, so this returns all sensors, or an empty list when the table is empty.
		Cursor mCursor = sqliteDatabase.query(SENSOR_TABLE_NAME, null,
				null, null, null, null,
				null);
		if (null == mCursor) {
			return devicesList;
		}

		if (mCursor.moveToFirst()) {
			do {
				sensorId = mCursor.getString(mCursor
						.getColumnIndex(KEY_SENSOR_ID));
				name = mCursor.getString(mCursor
						.getColumnIndex(KEY_SENSOR_NICKNAME));
				id = mCursor.getLong(mCursor.getColumnIndex(KEY_ID));

				device = new Sensor(id, sensorId, name);
				devicesList.add(device);

			} while (mCursor.moveToNext());

		}
		mCursor.close();

		return devicesList;
	}

	/**
	 * Only the nickname column changes. Every row sharing this sensor id gets the new nickname,
	 * and the return value counts those rows.
	 */
	public int updateSensor(Sensor s) {
		ContentValues updateValues = new ContentValues();
		updateValues.put(KEY_SENSOR_NICKNAME, s.getNickname());

		return sqliteDatabase.update(SENSOR_TABLE_NAME, updateValues,
				KEY_SENSOR_ID + "=?", new String[] { String.valueOf(s.getSensorId()) });
	}

}
