/*
 * Keeps one playback position in milliseconds for each video file path, in a single SQLite table.
 * open() must run before any query, save or transaction, because the handle is null until then;
 * close() sets it back to null, and isOpen() reports which of the two states holds.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: the playback position of each video file, keyed by its path.
 */
public class DbHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "adm.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_POSITIONS = "playback_positions";

	private SQLiteDatabase db;

	public DbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// file is the primary key, so each path has at most one row, and savePosition relies on
		// that to overwrite the previous value.
		db.execSQL("CREATE TABLE " + TABLE_POSITIONS + " (file TEXT PRIMARY KEY NOT NULL, position INTEGER NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void open() {
		db = getWritableDatabase();
	}

	@Override
	public synchronized void close() {
		super.close();
		db = null;
	}

	public boolean isOpen() {
		return db != null && db.isOpen();
	}

	public void beginTransaction() {
		db.beginTransaction();
	}

	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	public void endTransaction() {
		db.endTransaction();
	}

	/**
	 * The stored position of the file in milliseconds, 0 when none is stored.
	 */
	public long getPosition(String file) {
		try (Cursor cursor = db.query(TABLE_POSITIONS, new String[]{"position"}, "file = ?", new String[]{file}, null, null, null)) {
			return cursor.moveToFirst() ? cursor.getLong(0) : 0;
		}
	}

	public void savePosition(String file, int position) {
		ContentValues values = new ContentValues();
		values.put("file", file);
		values.put("position", position);
		// CONFLICT_REPLACE swaps out the existing row for the same path, so saving 5000 and then
		// 9000 leaves only 9000 stored.
		db.insertWithOnConflict(TABLE_POSITIONS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
}
