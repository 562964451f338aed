/*
 * Stores one SQLite table of APK package rows holding label, version, path, a hash from
 * ApkFile.getSha1, a threat name, a creation time, INSTALL/UPDATED/INIT flags and a lookup date.
 * All callers share one helper returned by getInstance. Every row read starts from baseQuery,
 * whose column order must match the positions fromCursor reads. Single-row lookups go through
 * queryOne and counts go through countRows. Rows start with UPDATED 0, which makes findNextPending
 * return them. updateLookup then sets UPDATED 1 and the lookup date, while updateInstallPath and
 * markUninstalled reset UPDATED to 0 so the row is queued again.
 */
package jp.co.velnelix.Antivirus.apkscan;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import app.selberix.ApkFile;

/**
 * Package-private helper, reached only through getInstance because the constructor is private.
 */
class ApkDatabase extends SQLiteOpenHelper {
	/**
	 * Lazily created shared helper, guarded by the synchronized getInstance.
	 */
	private static ApkDatabase instance;
	/**
	 * Column list in fixed order, ending in a space so that a "WHERE …" or "ORDER BY …" suffix can
	 * be appended directly.
	 */
	private static final String baseQuery = String.format(
			"SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s FROM %s ",
			Field.Version.ID,
			Field.Version.PACKAGE,
			Field.Version.LABEL,
			Field.Version.VERSION,
			Field.Version.PATH,
			Field.Version.HASH,
			Field.Version.THREATNAME,
			Field.Version.CREATE_TIME,
			Field.Version.INSTALL,
			Field.Version.UPDATED,
			Field.Version.INIT,
			Field.Version.WEBLOOKUP,
			Field.TABLE_NAME
			);
	
	private ApkDatabase(Context context) {
		// Schema version 1, so onCreate builds the table only when the database file does not
		// exist yet.
		super(context, "AvApkDatabase", null, 1);
	}
	
	/**
	 * Reads by column position 0 to 11, matching baseQuery; reordering either one breaks the
	 * other. Flags count as true only when stored as exactly 1, and a lookupDate of 0 means the
	 * package was never looked up.
	 */
	private static ApkRecord fromCursor(Cursor cursor) {
		ApkRecord record = new ApkRecord();
		
		record.id = cursor.getInt(0);
		record.packageName = cursor.getString(1);
		record.label = cursor.getString(2);
		record.version = cursor.getString(3);
		record.path = cursor.getString(4);
		record.hash = cursor.getString(5);
		record.threatName = cursor.getString(6);
		record.createdTime = cursor.getLong(7);
		record.install = cursor.getInt(8)==1;
		record.updated = cursor.getInt(9)==1;
		record.init = cursor.getInt(10)==1;
		record.lookupDate = cursor.getLong(11);
		
		return record;
	}
	
	/**
	 * Appends the caller's WHERE/ORDER suffix to baseQuery and binds args to its "?" placeholders,
	 * with null when there are none. It returns the first row, or null when nothing matches, and
	 * closes the cursor before returning.
	 */
	private ApkRecord queryOne(String query, String[] args) {
		query = baseQuery + query;
		
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(query, args);
		
		ApkRecord record = null;
		while(cursor.moveToNext()) {
			record = ApkDatabase.fromCursor(cursor);
			break;
		}
		
		cursor.close();
		
		return record;
	}
	
	/**
	 * Synchronized so that two threads cannot each create a helper. The first context passed is
	 * the one kept, and ApkListManager always passes the application context.
	 */
	static synchronized ApkDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new ApkDatabase(context);
		}
		
		return instance;
	}
	
	/**
	 * Table and column names shared by every query, insert and the CREATE statement.
	 */
	class Field {
		static final String TABLE_NAME = "APK";
		
		class Version {
		    static final String ID = "_id";
		    static final String PACKAGE = "PACKAGE";
		    static final String LABEL = "LABEL";
		    static final String VERSION = "VERSION";
	    	static final String PATH = "PATH";
		    static final String HASH = "HASH";
		    static final String THREATNAME = "THREAT_NAME";
		    static final String CREATE_TIME = "CREATED_TIME";
		    static final String INSTALL = "INSTALL";
		    static final String UPDATED = "UPDATED";
		    static final String INIT = "INIT";
		    static final String WEBLOOKUP = "LOOKUP_DATE";
		}
	}
	
	/**
	 * The condition is raw SQL with no bound arguments, and null counts every row. For example,
	 * countThreats runs "SELECT COUNT(_id) FROM APK WHERE THREAT_NAME IS NOT NULL". The count is 0
	 * if the cursor has no row.
	 */
	private int countRows(String condition) {
		String query = String.format("SELECT COUNT(%s) FROM %s",
				Field.Version.ID, Field.TABLE_NAME);
		
		if (condition != null) {
			query += " WHERE " + condition;
		}
		
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(query, null);
		
		int count = 0;
		while(cursor.moveToNext()) {
			count = cursor.getInt(0);
			break;
		}
		
		cursor.close();
		
		return count;
	}
	
	/**
	 * Counts rows that have any threat name and are still marked installed.
	 */
	int countInstalledThreats() {
		return countRows(String.format("%s IS NOT NULL AND %s = 1",
				Field.Version.THREATNAME, Field.Version.INSTALL));
	}
	
	/**
	 * With true it counts rows whose lookup date is nonzero; with false it passes null and counts
	 * every row.
	 */
	int countLookedUp(boolean looked) {
		return countRows(looked ? String.format("%s != 0",
				Field.Version.WEBLOOKUP) : null);
	}
	
	/**
	 * Returns every row, newest _id first.
	 */
	List<ApkRecord> getAllRecords(int limit) {
		String query = baseQuery + "ORDER BY _id DESC";
		
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(query, null);
		
		List<ApkRecord> records = new ArrayList<ApkRecord>();
		while(cursor.moveToNext()) {
			ApkRecord record = ApkDatabase.fromCursor(cursor);
			records.add(record);
		}
		
		cursor.close();
		
		return records;
	}
	
	/**
	 * The query has no ORDER BY, so when several rows share a package name, which one comes back
	 * is not fixed here.
	 */
	ApkRecord findByPackage(String packageName) {
		String query = String.format("WHERE %s = ?", Field.Version.PACKAGE);
		
		String[] args = new String[] { packageName };

		return queryOne(query, args);
	}
	
	/**
	 * A null threatName leaves any stored threat name unchanged. Every row of the package gets the
	 * lookup date and UPDATED 1, which takes it out of findNextPending.
	 */
	void updateLookup(String packageName, String threatName, long lookupDate) {
		ContentValues values = new ContentValues();
		
		if (threatName!=null) {
			values.put(Field.Version.THREATNAME, threatName);
		}
		
		values.put(Field.Version.WEBLOOKUP, lookupDate);
		values.put(Field.Version.UPDATED, 1);
		
		String where = String.format("%s = ?", Field.Version.PACKAGE);
		
		SQLiteDatabase db = getWritableDatabase();
		db.update(Field.TABLE_NAME, values, where, new String[] { packageName });
	}
	
	/**
	 * install and init are boxed, so a null for either throws NullPointerException when unboxed.
	 * UPDATED 0 queues the new row for findNextPending, and CREATED_TIME is wall-clock
	 * milliseconds.
	 */
	void insertRecord(String packageName, String label, String path,
			String version, Boolean install, Boolean init) {
		ContentValues values = new ContentValues();
		values.put(Field.Version.PACKAGE, packageName);
		values.put(Field.Version.LABEL, label);
		values.put(Field.Version.VERSION, version);
		values.put(Field.Version.PATH, path);
		values.put(Field.Version.INSTALL, install?1:0);
		values.put(Field.Version.INIT, init?1:0);
		values.put(Field.Version.UPDATED, 0);
		values.put(Field.Version.CREATE_TIME, System.currentTimeMillis());
		
		// Opens the APK at path to compute its hash, and closes it before the row is written.
		ApkFile apkFile = new ApkFile(path, packageName);
		values.put(Field.Version.HASH, apkFile.getSha1());
		apkFile.close();
		
		SQLiteDatabase db = getWritableDatabase();
		db.insert(Field.TABLE_NAME, null, values);
	}
	
	/**
	 * Matches by hash, so every row with that hash gets the new path. Clearing INIT and UPDATED
	 * puts those rows back in the pending queue ahead of INIT 1 rows.
	 */
	void updateInstallPath(String sha1, boolean install, String newPath) {
		ContentValues values = new ContentValues();
		values.put(Field.Version.PATH, newPath);
		values.put(Field.Version.INSTALL, install?1:0);
		values.put(Field.Version.INIT, 0);
		values.put(Field.Version.UPDATED, 0);
		
		String where = String.format("%s = ?", Field.Version.HASH);
		
		SQLiteDatabase db = getWritableDatabase();
		db.update(Field.TABLE_NAME, values, where, new String[] { sha1 });
	}
	
	/**
	 * Counts threat rows whether or not the package is still installed.
	 */
	int countThreats() {
		return countRows(String.format("%s IS NOT NULL",
				Field.Version.THREATNAME));
	}
	
	/**
	 * requireLookup adds the condition that the lookup date is nonzero.
	 */
	int countInstalled(boolean requireLookup) {
		String condition;
		
		if (requireLookup) {
			condition = String.format("%s = 1 AND %s != 0",
				Field.Version.INSTALL, Field.Version.WEBLOOKUP);
		} else {
			condition = String.format("%s = 1", Field.Version.INSTALL);
		}
		
		return countRows(condition);
	}
	
	ApkRecord findById(int id) {
		return queryOne("WHERE _id = ?", new String[] {
				Integer.toString(id),
		});
	}

	ApkRecord findByHash(String sha1) {
		String query = String.format("WHERE %s = ?", Field.Version.HASH);
		
		String[] args = new String[] { sha1 };

		return queryOne(query, args);
	}

	/**
	 * Rows added by the initial package listing (INIT 1) that still have no lookup date.
	 */
	int countPendingInit() {
		return countRows(String.format("%s = 1 AND %s = 0",
			Field.Version.INIT, Field.Version.WEBLOOKUP));
	}

	/**
	 * Only rows still marked installed are touched, and UPDATED 0 queues them again.
	 */
	void markUninstalled(String packageName) {
		ContentValues values = new ContentValues();
		values.put(Field.Version.INSTALL, 0);
		values.put(Field.Version.UPDATED, 0);
		
		String where = String.format("%s = 1 AND %s = ?",
			Field.Version.INSTALL, Field.Version.PACKAGE);
		
		SQLiteDatabase db = getWritableDatabase();
		db.update(Field.TABLE_NAME, values, where, new String[] { packageName });
	}

	/**
	 * Picks the next row with UPDATED 0. Sorting by INIT ascending puts INIT 0 rows first, newest
	 * _id first within each group. For example, pending rows (id 3, INIT 1), (id 5, INIT 0) and
	 * (id 7, INIT 1) yield id 5. It returns null when nothing is pending.
	 */
	ApkRecord findNextPending() {
		String query = String.format("WHERE %s = 0 ORDER BY %s, _id DESC LIMIT 1",
			Field.Version.UPDATED, Field.Version.INIT);
		return queryOne(query, null);
	}

	int countNotLookedUp() {
		return countRows(String.format("%s = 0", Field.Version.WEBLOOKUP));
	}

	/**
	 * Deletes every row but keeps the table.
	 */
	void clear() {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(Field.TABLE_NAME, null, null);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// _id INTEGER PRIMARY KEY is assigned by SQLite when an insert omits it. The last three
		// integer columns default to 0.
		String sqlCreate = String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s INTEGER, %s INTEGER, %s INTEGER DEFAULT 0, %s INTEGER DEFAULT 0, %s INTEGER DEFAULT 0)",
		        Field.TABLE_NAME, Field.Version.ID, Field.Version.PACKAGE, Field.Version.LABEL, Field.Version.VERSION, Field.Version.PATH,Field.Version.HASH,
		        Field.Version.THREATNAME, Field.Version.CREATE_TIME,
		        Field.Version.INSTALL, Field.Version.UPDATED, Field.Version.INIT, Field.Version.WEBLOOKUP);
		db.execSQL(sqlCreate);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
	}
}
