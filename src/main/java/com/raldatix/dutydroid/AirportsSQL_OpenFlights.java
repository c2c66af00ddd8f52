/*
 * Keeps an SQLite table of airports keyed by a numeric source ID, with name, city, country, IATA
 * and ICAO codes, coordinates, elevation and timezone fields, plus cached METAR and TAF weather
 * and the time it was stored. The constructor opens the database through DbCreateHelper. If no
 * readable file exists in the app's databases folder, the prebuilt asset is copied there and
 * opened read-write. Otherwise SQLiteOpenHelper opens the file and creates or rebuilds the table
 * as needed. putAirports inserts or updates by source ID, putWx caches weather by _id, and the
 * lookups match a code against both IATA and ICAO. copyDBtoFolder exports the database file to
 * external storage.
 */
package com.raldatix.dutydroid;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

public class AirportsSQL_OpenFlights {
/**
 * These are the column names of the Openflights table, and getAirportDetails returns them as the
 * keys of its map. KEY_ID holds the source ID that putAirports matches on, while KEY_ROWID is the
 * row's own _id that putWx targets.
 */
public static final String KEY_ROWID = "_id";
public static final String KEY_ID    = "ID";
public static final String KEY_NAME  = "Name";
public static final String KEY_CITY  = "City";
public static final String KEY_COUNTRY   = "Country";
public static final String KEY_IATA  = "IATA";
public static final String KEY_ICAO  = "ICAO";
public static final String KEY_LAT   = "Latitude";
public static final String KEY_LONG  = "Longitude";
public static final String KEY_ELEV  = "Elevation";
public static final String KEY_TIMEZONE  = "TimeZone";
public static final String KEY_DST   = "DaylightSavingTime";
public static final String KEY_TZDATA    = "TzData";
public static final String KEY_TYPE  = "Type";
public static final String KEY_SOURCE    = "Source";
public static final String KEY_METAR = "METAR";
public static final String KEY_TAF   = "TAF";
public static final String KEY_WX_TIMESTAMP  = "WX_TIMESTAMP";

private final Context myCtxt ;
private final SharedPreferences savedData ;
private final SharedPreferences.Editor sp_editor ;
private final DbCreateHelper myDbHelper ;
public void close() { 
	myDbHelper.close();
	} ;

private static final String AIRPORTS_TABLE = "Openflights";
/**
 * Raising this number makes the next getWritableDatabase call run onUpgrade, which drops the table
 * and recreates it empty.
 */
private static final int DATABASE_VERSION = 35;
private static final String DATABASE_NAME = "AIRPORT_DB" ;
static String LOG_TAG = "AirpSQL" ;

private static class DbCreateHelper extends SQLiteOpenHelper {
	
	private final Context myContext ;
	private SQLiteDatabase myDb ;
	
	public DbCreateHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		myContext=context;
		// The folder comes from getDatabasePath, which is the folder SQLiteOpenHelper uses for
		// DATABASE_NAME. The existence check, the asset copy and getWritableDatabase therefore all
		// refer to the same file.
		DATABASE_PATH = context.getDatabasePath(DATABASE_NAME).getParent() + "/";
	} ;
	private final String DATABASE_PATH;

	@Override
	public void onCreate(SQLiteDatabase db) {
		log("onCreate()");
		// All columns except _id, ID and WX_TIMESTAMP are TEXT NOT NULL, so inserting a null for
		// any of them fails.
		String createScript = "CREATE TABLE " + AIRPORTS_TABLE
				+ " (" + KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ KEY_ID + " INTEGER, "
				+ KEY_NAME + " TEXT NOT NULL, "
				+ KEY_CITY + " TEXT NOT NULL, "
				+ KEY_COUNTRY + " TEXT NOT NULL, "
				+ KEY_IATA + " TEXT NOT NULL, "
				+ KEY_ICAO + " TEXT NOT NULL, "
				+ KEY_LAT + " TEXT NOT NULL, " 
				+ KEY_LONG + " TEXT NOT NULL, " 
				+ KEY_ELEV + " TEXT NOT NULL, "
				+ KEY_TIMEZONE + " TEXT NOT NULL, "
				+ KEY_DST + " TEXT NOT NULL, "
				+ KEY_TZDATA + " TEXT NOT NULL, "
				+ KEY_TYPE + " TEXT NOT NULL, "
				+ KEY_METAR + " TEXT NOT NULL, "
				+ KEY_TAF + " TEXT NOT NULL, "
				+ KEY_WX_TIMESTAMP + " INTEGER "
				+ " );";
		log("execSQL: " + createScript) ;
		db.execSQL(createScript);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		log("onUpgrade()") ;
	    // No rows survive an upgrade, because the table is dropped and rebuilt empty.
	    db.execSQL("DROP TABLE IF EXISTS " + AIRPORTS_TABLE);
	    onCreate(db);
	}
	
	@Override
	public synchronized void close() {
	    if (myDb != null) {
	    	myDb.close();
		}
		super.close();
	}

	/**
	 * Besides opening the file read-only, the probe reads the page size, path and version. If the
	 * open succeeds but a later read throws, the exception is logged, and the handle is still
	 * non-null, so the result is true.
	 */
	private boolean checkDataBaseExists() {
		SQLiteDatabase checkDb = null;
		try {

			String myPath = DATABASE_PATH + DATABASE_NAME;
			checkDb = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
			checkDb.getPageSize();
			checkDb.getPath();
			checkDb.getVersion();

		} catch (SQLiteException se) {
			log("SQLiteException: database file does not exist yet.");
		} catch (Exception e) {
			log("Exception: database file does not exist yet.");
		}
		if (checkDb != null) {
			checkDb.close();
		}
		return checkDb != null;
	}

	/**
	 * mkdirs creates the databases folder if it does not yet exist. FileOutputStream with append
	 * set to false replaces any existing file. The input is closed even if closing the output
	 * throws.
	 */
	private void copyDBfromAssets () throws IOException {
		InputStream myInput = myContext.getAssets().open(DATABASE_NAME);
		OutputStream myOutput = null;
		try {
			File targetDirectory = new File(DATABASE_PATH);
			targetDirectory.mkdirs();
			File targetFile = new File(targetDirectory, DATABASE_NAME);
			myOutput = new FileOutputStream(targetFile, false);

			byte[] buffer = new byte[1024];
			int length;
			while ((length = myInput.read(buffer))>0){
				myOutput.write(buffer, 0, length);
			}

			myOutput.flush();
		} finally {
			try {
				if (myOutput != null) {
					myOutput.close();
				}
			} finally {
				myInput.close();
			}
		}
	}

	/**
	 * Copies the database file to DutyDroid/DataBase on external storage. Any earlier export is
	 * deleted and an empty file created first, and the file is filled only when the source exists,
	 * so a missing source leaves an empty export.
	 */
	public void copyDBtoFolder() throws IOException {

		String DATABASENAME = DATABASE_NAME;
		String DATABASEPATH = DATABASE_PATH;

	    File dbFile = new File(DATABASEPATH, DATABASENAME);

		File exportDir = new File(Environment.getExternalStorageDirectory().toString() + "/DutyDroid/DataBase/");

		exportDir.mkdirs();

		File file = new File(exportDir, DATABASENAME);

		if (file.exists()) {
			file.delete();
		}

		file.createNewFile();

		if (dbFile.exists()) {
			FileInputStream fis = new FileInputStream(dbFile);
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(file);
				byte[] buffer = new byte[1024];
				int length;
				while ((length = fis.read(buffer))>0){
					fos.write(buffer, 0, length);
				}

				fos.flush();
			} finally {
				try {
					if (fos != null) {
						fos.close();
					}
				} finally {
					fis.close();
				}
			}
		}
		log("created database file: " + file.getAbsolutePath());

	}
	
	/**
	 * Without the read permission only a log line is written. Without a file, the asset
	 * copy is opened read-write; otherwise getWritableDatabase may run onCreate or onUpgrade.
	 */
	public void open() throws SQLException, IOException {

		int hasReadStoragePermission = ContextCompat.checkSelfPermission(this.myContext, Manifest.permission.READ_EXTERNAL_STORAGE);
		ContextCompat.checkSelfPermission(this.myContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (hasReadStoragePermission != PackageManager.PERMISSION_GRANTED) {
			log("missing file permission!");
		}
		boolean dbExists = checkDataBaseExists();
		if (!dbExists) {
			// The copied file is opened by path, bypassing the helper, so onCreate and onUpgrade
			// do not run for it on this call.
			copyDBfromAssets();
			myDb = SQLiteDatabase.openDatabase(DATABASE_PATH + DATABASE_NAME, null, SQLiteDatabase.OPEN_READWRITE);
		} else {
			myDb = this.getWritableDatabase();
		}
	} ;
}
	
/**
 * Returns 1 after a complete copy and -1 when an IOException occurred.
 */
public int copyAssetsDataBase(){
	try {
		this.myDbHelper.copyDBfromAssets();
		return 1;
	}
	catch (IOException e) {
		e.printStackTrace();
	}
	return -1;
} ;

public void copyDBtoFolder() {
	try {
		this.myDbHelper.copyDBtoFolder();
	}
	catch (IOException e) {
		e.printStackTrace();
	}
}

/**
 * An SQLException or IOException from open is only printed, and construction still completes.
 */
public AirportsSQL_OpenFlights(Context ctxt) {
		this.myCtxt = ctxt;
		savedData = myCtxt.getSharedPreferences(Activity_Main.PREFS_FILE,0) ;
		sp_editor = savedData.edit() ;
		myDbHelper = new DbCreateHelper(ctxt) ;
		try {
			myDbHelper.open();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
} 

/**
 * Stores one airport keyed by its source ID: an existing row with that ID is updated in full, and
 * otherwise a new row is inserted. Each write resets METAR and TAF to empty and WX_TIMESTAMP to 0,
 * so reloading an airport clears its cached weather. For example, ID 507 stored at _id 12 is
 * updated and 12 is returned, while a new ID returns the insert result, which is -1 on failure.
 */
public long putAirports (int id, String name, String city, String country, 
		String iata, String icao, String xcoord, String ycoord, String elevation, 
		String timeZone, String DST, String TzData, String type) {
		// first, look up the DB, if there is an entry.
		long retval ;
		ContentValues cv = new ContentValues() ;
		cv.put(KEY_ID, id) ;
		Long extRowId = -1L ;				// row number in DB = _id

		cv.put(KEY_NAME, name) ;
		cv.put(KEY_CITY, city) ;	
		cv.put(KEY_COUNTRY, country) ;
		cv.put(KEY_IATA, iata) ;
		cv.put(KEY_ICAO, icao) ;
		cv.put(KEY_LAT, xcoord) ;	
		cv.put(KEY_LONG, ycoord) ;
		cv.put(KEY_ELEV, elevation) ;
		cv.put(KEY_TIMEZONE, timeZone) ;
		cv.put(KEY_DST, DST) ;
		cv.put(KEY_TZDATA, TzData) ;
		cv.put(KEY_TYPE, type) ;
		cv.put(KEY_METAR, "") ;
		cv.put(KEY_TAF, "") ;
		cv.put(KEY_WX_TIMESTAMP, 0L) ;

		// query the DB to see, if the element exists.
		String arg2[] = {""+id} ;
		String project[] = new String[3] ;
		project[0] = KEY_ROWID ;
		project[1] = KEY_ID ;
		project[2] = KEY_NAME ;
		Cursor c = myDbHelper.myDb.query(AIRPORTS_TABLE, project, KEY_ID+"=?", arg2, null, null, KEY_ID) ;
		// The break makes this loop run at most once, taking the first row. extRowId stays -1 when
		// the cursor is empty.
		while (c.moveToFirst()) {
			extRowId = c.getLong(0) ;
			log("found element: ID: " + c.getString(1) + " Name: " + c.getString(2) ); 
			break ;
		}
		c.close() ;
		// AUTOINCREMENT row ids start at 1, so any row found gives a value above 0.
		if (extRowId>0) {
			String arg3[] = {extRowId.toString()} ;
			myDbHelper.myDb.update(AIRPORTS_TABLE, cv, "("+ KEY_ROWID + "=?)", arg3);
			retval= (long) extRowId ;
		} else {
			long l5 = myDbHelper.myDb.insert(AIRPORTS_TABLE, null, cv) ;
			retval = l5 ;
		}
		return retval ;
}

/**
 * Sets weather and the current time in epoch milliseconds on the row whose _id equals id. Returns
 * the number of rows changed, so 0 means no such row exists.
 */
public int putWx (Long id, String METAR, String TAF) {
		Date dd = new Date() ;
		long nowTimeStamp = dd.getTime() ;		
		ContentValues cv = new ContentValues() ;
		cv.put(KEY_METAR, METAR) ;
		cv.put(KEY_TAF, TAF) ;	
		cv.put(KEY_WX_TIMESTAMP, nowTimeStamp) ;
		String args[] = {id.toString()} ;
		int numch = myDbHelper.myDb.update(AIRPORTS_TABLE, cv, "("+ KEY_ROWID + "=?)", args) ;
		return numch ;
}

public int deleteAll() {
  	// A null where clause removes every row and returns the count removed. The table itself stays.
  	int i = myDbHelper.myDb.delete(AIRPORTS_TABLE, null, null) ;
  	Log.d("AirportsSQL_OpenFlights", "deleteAll: " + i + " entries deleted.") ;
  	return i ;
}

/**
 * Any exception during the count is logged and gives 0.
 */
public int nofAirports() {
	int n = 0 ;
	try {
		Cursor mCursor = myDbHelper.myDb.query(AIRPORTS_TABLE, 
			new String[] {KEY_ROWID, KEY_ID, KEY_NAME}, null, null, null, null, null
			);
		n = mCursor.getCount() ;
		mCursor.close();
	} catch (Exception e) {
		log("unable to open AIRPORTS_TABLE") ;
	}	
	return n ;
}

/**
 * replace removes every space, not just leading and trailing ones, so " L HR " becomes "LHR". No
 * prefix characters are stripped. The first row by Name is returned as a column-to-string map,
 * which is empty if nothing matched.
 */
public TreeMap<String,String> getAirportDetails(String airport) {	
	String airportMod = airport.replace(" ","" ) ;
	TreeMap<String,String> returnString = new TreeMap<>();
	String [] selArgs = { airportMod, airportMod } ;
	Cursor cursor =	 
	myDbHelper.myDb.query(
		AIRPORTS_TABLE, 
		null,
		"(" + KEY_IATA + "=?) OR (" + KEY_ICAO + "=?)",
		selArgs, null, null, KEY_NAME);
	if (cursor.moveToFirst()) {
		int nCols = cursor.getColumnCount() ;
		ArrayList<String> colNames = new ArrayList<> ();
		for (int j = 0; j < nCols; j++) {
			colNames.add(cursor.getColumnName(j));
		}
		for (int k = 0 ; k < colNames.size() ; k++) {
			String s = colNames.get(k);
			returnString.put(s, cursor.getString(k));
		}
	}
	cursor.close();
	return returnString;
}

/**
 * Returns {TzData, TimeZone} for the first row, by Name, whose IATA or ICAO equals the space-free
 * code. Both entries stay as empty strings when no row matches.
 */
public String[] getAirportTimeZoneDetails(String airport) {
	String airportMod = airport.replace(" ","" ) ;
	String[] project = new String[2] ;
	project[0] = KEY_TZDATA ;
	project[1] = KEY_TIMEZONE ;
	String [] selArgs = { airportMod, airportMod } ;
	String[] ret = { "", "" };
	Cursor cursor =	 
	myDbHelper.myDb.query(
		AIRPORTS_TABLE, 
		project,
		"(" + KEY_IATA + "=?) OR (" + KEY_ICAO + "=?)",
		selArgs, null, null, KEY_NAME);
	if (cursor.moveToFirst()) {
		ret[0] = cursor.getString(0);
		ret[1] = cursor.getString(1);
	}
	cursor.close();
	return ret ;
}

public static void log (String logString) {
	Activity_Main.writelog(LOG_TAG, logString) ;
}

} // class AirportsSQL_OpenFlights
