/*
 * Keeps a local SQLite log of scan events in a single HISTORY table. The constructor opens a
 * writable database once and stores it in the database field, which trimHistory, loadHistory and
 * addEntry all share. addEntry trims before every insert, so the table stays at about 10000 rows.
 * loadHistory returns the rows newest first by _id.
 */
package jp.co.velnelix.Antivirus.apkscan;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class HistoryDbHelper extends SQLiteOpenHelper {

    public HistoryDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Opening the database here runs onCreate on first use, so the HISTORY table exists before
        // any other method touches it.
        database = getWritableDatabase();
    }

    // Drops the oldest entry once the table has reached the given size.
    private void trimHistory(int max) {
        // COUNT(*) always yields exactly one row, so moveToFirst always succeeds and column 0
        // holds the count.
        Cursor c = database.rawQuery("SELECT COUNT(*) FROM HISTORY", null);
        c.moveToFirst();

        int count = c.getInt(0);
        if ( count >= max ) {
            // The subquery picks the smallest _id, the oldest insert, and only one row goes per
            // call; with count 10000 and max 10000 one row is removed, leaving 9999 before
            // addEntry's insert brings it back to 10000.
            database.execSQL("DELETE FROM HISTORY WHERE _id = (SELECT _id FROM HISTORY ORDER BY _id LIMIT 1)");
        }
        c.close();
    }

    public List<HistoryEntry> loadHistory() {
        // The column indexes read below follow the CREATE TABLE order: _id, DATE, TIME,
        // EVENT_TYPE, DETECTION_NAME, NAME, PATH, RESULT. Changing the schema means changing these
        // indexes.
        Cursor c = database.rawQuery("select * from HISTORY ORDER BY _id DESC", new String[]{});

        List<HistoryEntry> entries = new ArrayList<HistoryEntry>();

        while( c.moveToNext() ) {
            HistoryEntry entry = new HistoryEntry(c.getInt( 0 ),
                                                  c.getString( 1 ),
                                                  c.getString( 2 ),
                                                  c.getInt( 3 ),
                                                  c.getString( 4 ),
                                                  c.getString( 5 ),
                                                  c.getString( 6 ),
                                                  c.getString( 7 ));

            entries.add( entry );
        }

        c.close();

        return entries;
    }

    public void addEntry( int eventType,
                          String path, String name, String result ) {
        trimHistory(10000);

        Calendar now=Calendar.getInstance();
        ContentValues cv = new ContentValues();

        // Produces a four-digit year with a zero-padded month and day separated by slashes; the
        // TIME string below is the 24-hour hour, minute and second separated by colons.
        String date = String.format("%1$tY/%2$tm/%3$td",now,now,now);
        cv.put( DATE, date );
        String time = String.format("%1$TH:%2$TM:%3$TS",now,now,now);
        cv.put( TIME, time );
        cv.put( EVENT_TYPE, eventType );
        // The result argument is stored in the DETECTION_NAME column.
        cv.put( DETECTION_NAME, result );
        cv.put( NAME, name );
        cv.put( PATH, path );

        // _id is left out, so SQLite assigns it as the rowid alias, one above the current maximum,
        // which makes ordering by _id follow insertion order.
        database.insert( "HISTORY", null, cv );
    }

    @Override
	public void onCreate(SQLiteDatabase db) {
        Log.d("HistoryDatabaseHelper", "Create DB" );

    	// DETECTION_NAME, NAME and PATH are declared without a type, so SQLite stores whatever
    	// value is given without converting it.
    	String sql = "CREATE TABLE HISTORY (" + 
			  "_id INTEGER PRIMARY KEY, DATE TEXT, TIME TEXT, EVENT_TYPE INTEGER, DETECTION_NAME, NAME, PATH, RESULT TEXT)";

        db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

    private SQLiteDatabase database = null;

    /**
     * Package-visible so that ScanUtils.clearAppData can find and delete the database file by this
     * name.
     */
    final static String DATABASE_NAME = "HistoryDatabaseHelper";
    final private static int DATABASE_VERSION = 1;

    final private static String DATE = "DATE";
    final private static String TIME = "TIME";
    final private static String EVENT_TYPE = "EVENT_TYPE";
    final private static String DETECTION_NAME= "DETECTION_NAME";
    final private static String NAME = "NAME";
    final private static String PATH = "PATH";
}
