/*
 * Owns the app's SQLite database file and hands out one adapter per table, all sharing the same
 * writable connection. getInstance lazily creates a single helper using double-checked locking.
 * The constructor builds the four adapters before opening the database, because
 * getWritableDatabase may call onCreate or onUpgrade, and both read the adapters' SQL strings.
 * onUpgrade rebuilds tables by dropping and recreating them, so the rows in every rebuilt table
 * are lost.
 */
package robot.kidsmind.com.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class KidsDatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases with a lower
	 * stored version.
	 */
	private static int DB_VERSION = 10;

	private static String DB_NAME = "kidsmind_robot.db";
	
	/**
	 * volatile so that a thread passing the unsynchronized check in getInstance sees a fully
	 * constructed helper.
	 */
	private static volatile KidsDatabaseHelper dbHelper;

	// 4张表
	private BLEDbAdapter bleDbAdapter = null;
	private CustomAudioDbAdapter customAudioDbAdapter = null;
	private ScratchDbAdapter scratchDbAdapter = null;
	private SensorDbAdapter sensorDbAdapter = null;

	private KidsDatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);

		// The adapters must exist before getWritableDatabase, because the onCreate or onUpgrade it
		// triggers dereferences them.
		bleDbAdapter = new BLEDbAdapter();
		customAudioDbAdapter = new CustomAudioDbAdapter();
		scratchDbAdapter = new ScratchDbAdapter();
		sensorDbAdapter = new SensorDbAdapter();

		// Opening here runs onCreate on first use, or onUpgrade when the stored version is below
		// DB_VERSION. The one connection is then shared by all four adapters.
		SQLiteDatabase db = getWritableDatabase();
		bleDbAdapter.setSqliteDatabase(db);
		customAudioDbAdapter.setSqliteDatabase(db);
		scratchDbAdapter.setSqliteDatabase(db);
		sensorDbAdapter.setSqliteDatabase(db);

	}
	
	public static KidsDatabaseHelper getInstance(Context context){
		if (dbHelper == null){
			synchronized (KidsDatabaseHelper.class){
				if (dbHelper == null){
					// Only the context from the first call is used. Contexts passed on later calls
					// are ignored.
					dbHelper = new KidsDatabaseHelper(context);
				}
			}
		}
		return dbHelper;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		Log.i("kidsdb", "KidsDatabaseHelper createTable");

		// 创建四张表
		db.execSQL(bleDbAdapter.DB_CREATE_DRIVE_TABLE);
		db.execSQL(customAudioDbAdapter.DB_CREATE_DRIVE_TABLE);
		db.execSQL(scratchDbAdapter.DB_CREATE_DRIVE_TABLE);
		db.execSQL(sensorDbAdapter.DB_CREATE_DRIVE_TABLE);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("kidsdb", "KidsDatabaseHelper onUpgrade oldVersion=" + oldVersion
				+ ", newVersion=" + newVersion);

		//正常升级
		if (newVersion == 10) {
            db.execSQL(bleDbAdapter.DB_DROP_DRIVE_TABLE);
            db.execSQL(bleDbAdapter.DB_CREATE_DRIVE_TABLE);
            if ( oldVersion < 9) {
                db.execSQL(sensorDbAdapter.DB_DROP_DRIVE_TABLE);
                db.execSQL(sensorDbAdapter.DB_CREATE_DRIVE_TABLE);
                db.execSQL(scratchDbAdapter.DB_DROP_DRIVE_TABLE);
                db.execSQL(scratchDbAdapter.DB_CREATE_DRIVE_TABLE);
            }
        } else if (newVersion == 9) {
		    db.execSQL(sensorDbAdapter.DB_DROP_DRIVE_TABLE);
            db.execSQL(sensorDbAdapter.DB_CREATE_DRIVE_TABLE);
            db.execSQL(scratchDbAdapter.DB_DROP_DRIVE_TABLE);
            db.execSQL(scratchDbAdapter.DB_CREATE_DRIVE_TABLE);
        }
		else {
			db.execSQL(bleDbAdapter.DB_DROP_DRIVE_TABLE);
			db.execSQL(bleDbAdapter.DB_CREATE_DRIVE_TABLE);
			// 每次先删除数据库表
			db.execSQL(customAudioDbAdapter.DB_DROP_DRIVE_TABLE);
			db.execSQL(customAudioDbAdapter.DB_CREATE_DRIVE_TABLE);
			db.execSQL(scratchDbAdapter.DB_DROP_DRIVE_TABLE);
			db.execSQL(scratchDbAdapter.DB_CREATE_DRIVE_TABLE);

		}

	}

	public BLEDbAdapter getBleDbAdapter() {
		return bleDbAdapter;
	}

	/**
	 * Setters replace an adapter without giving it the database, so a new adapter needs
	 * setSqliteDatabase before use.
	 */
	public void setBleDbAdapter(BLEDbAdapter bleDbAdapter) {
		this.bleDbAdapter = bleDbAdapter;
	}

	public CustomAudioDbAdapter getCustomAudioDbAdapter() {
		return customAudioDbAdapter;
	}

	public void setCustomAudioDbAdapter(CustomAudioDbAdapter customAudioDbAdapter) {
		this.customAudioDbAdapter = customAudioDbAdapter;
	}

	public ScratchDbAdapter getScratchDbAdapter() {
		return scratchDbAdapter;
	}

	public void setScratchDbAdapter(ScratchDbAdapter scratchDbAdapter) {
		this.scratchDbAdapter = scratchDbAdapter;
	}

	public SensorDbAdapter getSensorDbAdapter() {
		return sensorDbAdapter;
	}

	public void setSensorDbAdapter(SensorDbAdapter sensorDbAdapter) {
		this.sensorDbAdapter = sensorDbAdapter;
	}
}
