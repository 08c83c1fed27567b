/*
 * Stores paired BLE device records in one SQLite table and converts between rows and BTDevice
 * objects. The SQLiteDatabase must be injected with setSqliteDatabase before any read or write;
 * KidsDatabaseHelper does this and also runs the create and drop SQL strings declared here.
 * Inserts return the new row id. Lookups by address or by device type build BTDevice objects from
 * the cursor columns, and updates and deletes match rows by address or by row id.
 */
package robot.kidsmind.com.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import robot.kidsmind.com.entity.BTDevice;

/**
 * BLE设备存储
 * 
 */
public class BLEDbAdapter {
	/**
	 * Null until setSqliteDatabase is called, and every data method dereferences it, so calling
	 * any of them earlier throws NullPointerException.
	 */
	private SQLiteDatabase sqliteDatabase = null;

	private static final String DEVICE_TABLE_NAME = "devices_tbl";
	// 字段
	public static final String KEY_DEVICE_ID = "_id";
	public static final String KEY_DEVICE_ADDRESS = "device_address";
	public static final String KEY_DEVICE_NAME = "name";
	public static final String KEY_DEVICE_NICKNAME = "nickname";
	public static final String KEY_DEVICE_TYPE = "device_type";

	/**
	 * These are instance strings rather than static constants; the helper reads them from an
	 * adapter instance inside onCreate and onUpgrade.
	 */
	public String DB_DROP_DRIVE_TABLE = "DROP TABLE IF EXISTS "
			+ DEVICE_TABLE_NAME;
	// 创建表的sql
	public String DB_CREATE_DRIVE_TABLE = "CREATE TABLE " + DEVICE_TABLE_NAME
			+ " (" //
			+ KEY_DEVICE_ID + " INTEGER PRIMARY KEY," //
			+ KEY_DEVICE_ADDRESS + " TEXT," //
			+ KEY_DEVICE_NAME + " TEXT," //
			+ KEY_DEVICE_NICKNAME + " TEXT," //
			+ KEY_DEVICE_TYPE + " TEXT" //

			+ ");";

	// constructor
	public BLEDbAdapter() {

	}

	public SQLiteDatabase getSqliteDatabase() {
		return sqliteDatabase;
	}

	public void setSqliteDatabase(SQLiteDatabase sqliteDatabase) {
		this.sqliteDatabase = sqliteDatabase;
	}

	// /////////////////////////////////////////////////////////////////////////
	public long createDevice(BTDevice device) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_DEVICE_ADDRESS, device.getAddress());
		initialValues.put(KEY_DEVICE_NAME, device.getName());
		initialValues.put(KEY_DEVICE_NICKNAME, device.getNickname());
		initialValues.put(KEY_DEVICE_TYPE, device.getDeviceType());

		// SQLiteDatabase.insert returns the new row id, or -1 on failure. The schema has no unique
		// constraint on address, so inserting the same device twice creates two rows.
		return sqliteDatabase.insert(DEVICE_TABLE_NAME, null, initialValues);
	}

	// delete Device
	public boolean deleteDevice(long rowId) {
		// The row id is concatenated into the WHERE clause. The result is true only when at least
		// one row was removed.
		return sqliteDatabase.delete(DEVICE_TABLE_NAME, KEY_DEVICE_ID + "="
				+ rowId, null) > 0;
	}

	public boolean deleteDevice(String addr) {
		// Removes every row with this address. String.valueOf turns a null addr into the text
		// "null", which is then matched literally.
		return sqliteDatabase.delete(DEVICE_TABLE_NAME, KEY_DEVICE_ADDRESS
				+ "=?", new String[] { String.valueOf(addr) }) > 0;
	}
	
	
	/**
	 * Returns the first row matching addr, or null when there is none. deviceType is not part of
	 * the query; it is copied into the result, so the returned type is the caller's argument, not
	 * the stored column.
	 */
	public BTDevice getDevice(String addr, String deviceType) {
		BTDevice device = null;
		long id;
		String cAddr;
		String name;
		String nickname;

		// 执行select_sqlCommand语句，把已绑定的ble设备地址取出来，并以name来命名？
		Cursor cursor = sqliteDatabase.query(DEVICE_TABLE_NAME, null,
				KEY_DEVICE_ADDRESS + " = ?", new String[] { addr }, null, null,
				null);

		if (null == cursor) {
			return null;
		}

		if (cursor.moveToFirst()) {
			// The WHERE clause guarantees that the stored address equals the argument, so the
			// argument is reused.
			cAddr = addr;
			name = cursor.getString(cursor.getColumnIndex(KEY_DEVICE_NAME));
			nickname = cursor.getString(cursor
					.getColumnIndex(KEY_DEVICE_NICKNAME));
			id = cursor.getLong(cursor.getColumnIndex(KEY_DEVICE_ID));

			device = new BTDevice(id, cAddr, name, nickname, deviceType);
		}

		cursor.close();
		return device;
	}

	// fetch Devices
	public ArrayList<BTDevice> fetchAllDevices(String deviceType) {
		// Collects every row whose device_type equals deviceType, and returns an empty list when
		// none match.
		ArrayList<BTDevice> devicesList = new ArrayList<BTDevice>();

		long id;
		String addr;
		BTDevice device;
		String name;
		String nickname;

		// 执行select_sqlCommand语句，把已绑定的ble设备地址取出来，并以name来命名？
		Cursor mCursor = sqliteDatabase.query(DEVICE_TABLE_NAME, null,
				KEY_DEVICE_TYPE + " = ?", new String[] { deviceType }, null,
				null, null);
		if (null == mCursor) {
			return devicesList;
		}

		// moveToFirst is false for an empty result. That skips the do-while, which would otherwise
		// read from a cursor with no current row.
		if (mCursor.moveToFirst()) {
			do {
				addr = mCursor.getString(mCursor
						.getColumnIndex(KEY_DEVICE_ADDRESS));
				name = mCursor.getString(mCursor
						.getColumnIndex(KEY_DEVICE_NAME));
				nickname = mCursor.getString(mCursor
						.getColumnIndex(KEY_DEVICE_NICKNAME));
				id = mCursor.getLong(mCursor.getColumnIndex(KEY_DEVICE_ID));

				device = new BTDevice(id, addr, name, nickname, deviceType);
				devicesList.add(device);

			} while (mCursor.moveToNext());

		}
		mCursor.close();

		return devicesList;
	}

	/**
	 * Rows are matched by address and the same address is written back, so only name and nickname
	 * effectively change; device_type is left untouched. Returns the number of rows changed, which
	 * is 0 when no stored row has that address.
	 */
	public int updateBTDevice(BTDevice d) {
		ContentValues updateValues = new ContentValues();
		updateValues.put(KEY_DEVICE_NAME, d.getName());
		updateValues.put(KEY_DEVICE_NICKNAME, d.getNickname());
		updateValues.put(KEY_DEVICE_ADDRESS, d.getAddress());

		return sqliteDatabase.update(DEVICE_TABLE_NAME, updateValues,
				KEY_DEVICE_ADDRESS + "=?", new String[] { String.valueOf(d.getAddress()) });
	}

}
