/*
 * Keeps an SQLite table of airports, with codes, name, country, coordinates, timezone and other
 * text fields, plus cached METAR and TAF weather text and the time it was stored. The constructor
 * builds a DbCreateHelper and opens the database. If no file can be opened at the fixed databases
 * path, a prebuilt file is copied from the app assets and opened read-write. Otherwise
 * SQLiteOpenHelper opens the file, creating the table when the database is new or rebuilding it
 * when DATABASE_VERSION changes. Rows are added by putAirports, weather is written later by putWx
 * against the row's _id, and getAirportDetails finds a row by IATA or ICAO code. The data methods
 * all go through the helper's single myDb handle.
 */
package com.raldatix.dutydroid;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

public class AirportsSQL_AviationEdge {
/**
 * These are the column names of the AviationEdge table, and getAirportDetails returns them as the
 * keys of its map. putAirports fills METAR, TAF and WX_TIMESTAMP with empty text and 0, and putWx
 * overwrites them later.
 */
public static final String KEY_AVE_ROWID = "_id";
public static final String KEY_AVE_ID = "airportId";
public static final String KEY_AVE_IATA = "codeIataAirport";
public static final String KEY_AVE_NAME = "nameAirport";
public static final String KEY_AVE_ISO2COUNTRY = "codeIso2Country";
public static final String KEY_AVE_ICAO = "codeIcaoAirport";
public static final String KEY_AVE_IATA_CITY = "codeIataCity";
public static final String KEY_AVE_LAT = "latitudeAirport";
public static final String KEY_AVE_LONG = "longitudeAirport";
public static final String KEY_AVE_TIMEZONE = "timezone";
public static final String KEY_AVE_GMT = "GMT";
public static final String KEY_AVE_ISRAILROAD = "isRailRoad";
public static final String KEY_AVE_ISBUSSTATION = "isBusStation";
public static final String KEY_AVE_NAMETRANSLATIONS = "nameTranslations";
public static final String KEY_AVE_POPULARITY = "popularity";
public static final String KEY_AVE_PHONE = "phone";
public static final String KEY_AVE_WEBSITE = "website";
public static final String KEY_AVE_GEONAMEID = "geonameId";
public static final String KEY_AVE_ROUTES = "routes";
public static final String KEY_AVE_NAMECOUNTRY = "nameCountry";
public static final String KEY_METAR = "METAR";
public static final String KEY_TAF = "TAF";
public static final String KEY_WX_TIMESTAMP = "WX_TIMESTAMP";

private final Context myCtxt;
private final SharedPreferences savedData;
private final SharedPreferences.Editor sp_editor;
private final DbCreateHelper myDbHelper;

/**
 * The helper closes myDb before its own close, so any call made through myDb after this fails.
 */
public void close() {
	myDbHelper.close();
}

private static final String AIRPORTS_TABLE = "AviationEdge";
/**
 * Raising this number makes SQLiteOpenHelper run onUpgrade on the next getWritableDatabase call.
 * That drops the table and recreates it empty, so all stored airports and weather are lost.
 */
private static final int DATABASE_VERSION = 25;
private static final String DATABASE_NAME = "AIRPORT_DB";
static String LOG_TAG = "AirpSQL_AVE";

private static class DbCreateHelper extends SQLiteOpenHelper {
	boolean bUseAssetsDB = false;			// if true, the DB is copied from the assets.
									// if false, the DB is created, but empty.
	private final Context myContext;
	private SQLiteDatabase myDb ;
	
	public DbCreateHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.myContext = context;
		log("DbCreateHelper");
	}

	private final static String DATABASE_PATH ="/data/data/com.raldatix.dutydroid/databases/"; 	

	@Override
	public void onCreate(SQLiteDatabase db) {
		log("onCreate()");
		// bUseAssetsDB is false, so onCreate only runs the CREATE TABLE script below.
		if (bUseAssetsDB) {
			try {
				copyDB() ;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		else {
			// Every column except _id, airportId and WX_TIMESTAMP is TEXT NOT NULL, so an insert
			// with null in any of them fails. putAirports passes empty strings for METAR and TAF
			// so that new rows meet this rule.
			String createScript = "CREATE TABLE " 
					+ AIRPORTS_TABLE
					+ " (" + KEY_AVE_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ KEY_AVE_ID + " INTEGER, "
					+ KEY_AVE_IATA + " TEXT NOT NULL, " 
					+ KEY_AVE_NAME + " TEXT NOT NULL, "
					+ KEY_AVE_ISO2COUNTRY + " TEXT NOT NULL, "
					+ KEY_AVE_ICAO + " TEXT NOT NULL, "
					+ KEY_AVE_IATA_CITY + " TEXT NOT NULL, "
					+ KEY_AVE_LAT + " TEXT NOT NULL, " 
					+ KEY_AVE_LONG + " TEXT NOT NULL, "
					+ KEY_AVE_TIMEZONE + " TEXT NOT NULL, "
					+ KEY_AVE_GMT + " TEXT NOT NULL, "
					+ KEY_AVE_ISRAILROAD + " TEXT NOT NULL, "
					+ KEY_AVE_ISBUSSTATION + " TEXT NOT NULL, "
					+ KEY_AVE_NAMETRANSLATIONS + " TEXT NOT NULL, "
					+ KEY_AVE_POPULARITY + " TEXT NOT NULL, "
					+ KEY_AVE_PHONE + " TEXT NOT NULL, "
					+ KEY_AVE_WEBSITE + " TEXT NOT NULL, "
					+ KEY_AVE_GEONAMEID + " TEXT NOT NULL, "
					+ KEY_AVE_ROUTES + " TEXT NOT NULL, "
					+ KEY_AVE_NAMECOUNTRY + " TEXT NOT NULL, "
					+ KEY_METAR + " TEXT NOT NULL, "
					+ KEY_TAF + " TEXT NOT NULL, "
					+ KEY_WX_TIMESTAMP + " INTEGER "
					+ " );";
			log("execSQL: " + createScript);
			db.execSQL(createScript);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		log("onUpgrade()") ;
	    // No rows are carried over. The table is dropped and onCreate rebuilds it empty.
	    db.execSQL("DROP TABLE IF EXISTS " + AIRPORTS_TABLE);
	    onCreate(db);
	}
	
	@Override
	public synchronized void close() {
	    // myDb may have been opened directly with openDatabase rather than through the helper, so
	    // it is closed separately before super.close().
	    if (myDb != null) {
	    	myDb.close();
	    }
		super.close();
	}

	/**
	 * Returns true only if the file at DATABASE_PATH + DATABASE_NAME opens read-only. An
	 * SQLiteException, such as for a missing file, gives false. The probe handle is closed before
	 * returning.
	 */
	private boolean checkDataBaseExists() {
		SQLiteDatabase checkDb = null;

		try {
			String myPath = DATABASE_PATH + DATABASE_NAME;
			checkDb = SQLiteDatabase.openDatabase(myPath, null,
					SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteException e) {
			log("database file does not exist yet.");	
		}

		if (checkDb != null) {
			checkDb.close();
		}

		return checkDb != null ? true : false;
	}
	
	/**
	 * Overwrites the database file with the asset of the same name, copying in 1024-byte chunks.
	 * The nested finally blocks close the input even if closing the output throws.
	 */
	private void copyDB() throws IOException {
		InputStream myInput = myContext.getAssets().open(DATABASE_NAME);
		OutputStream myOutput = null;
		try {
		String outFileName = DATABASE_PATH + DATABASE_NAME;
		myOutput = new FileOutputStream(outFileName);
		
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
	 * With no file yet, the asset copy is opened read-write, so inserts, updates and deletes work on
	 * it directly. If the copy throws, myDb stays null.
	 */
	public void open() throws SQLException, IOException {
		// The file is checked first because getWritableDatabase on a missing file would run
		// onCreate and leave an empty table instead of the asset data.
		boolean dbExists = checkDataBaseExists();
		if (!dbExists) {
			this.copyDB();
			String myPath = DATABASE_PATH + DATABASE_NAME;
			myDb = SQLiteDatabase.openDatabase(myPath, null,
					SQLiteDatabase.OPEN_READWRITE);
		} else {
			myDb = this.getWritableDatabase();
		}
	}
}

/**
 * An IOException from the copy is only printed, and the caller receives no result.
 */
public void copyAssetsDataBase(){
	try {
		this.myDbHelper.copyDB();
	}
	catch (IOException e) {
		e.printStackTrace();
	}
}

/**
 * The database is opened here. If the asset copy fails, the helper creates the database with the
 * empty table instead.
 */
public AirportsSQL_AviationEdge(Context ctxt) {
	this.myCtxt = ctxt;
	this.savedData = myCtxt.getSharedPreferences(Activity_Main.PREFS_FILE,0);
	this.sp_editor = savedData.edit();
	this.myDbHelper = new DbCreateHelper(ctxt);
	try {
		myDbHelper.open();
	} catch (SQLException e) {
		e.printStackTrace();
	} catch (IOException e) {
		e.printStackTrace();
		myDbHelper.myDb = myDbHelper.getWritableDatabase();
	}
}     

/**
 * Always inserts a new row without looking for an existing airportId, so storing the same airport
 * twice gives two rows. Returns the new _id, or -1 when insert fails, for example when a NOT NULL
 * text argument is null.
 */
public long putAirports (int airportId, String iata, String name, String country, String icao, String cityIata, 
		String xcoord, String ycoord, String timeZone, String gmt, String isRailRoad, String isBusStation, 
		String nameTranslatons, String popularity, String phone, String website, String geoNameId, String routes, String nameCountry) {
	
		ContentValues cv = new ContentValues();

		cv.put(KEY_AVE_ID, airportId);
		cv.put(KEY_AVE_IATA, iata);
		cv.put(KEY_AVE_NAME, name);	
		cv.put(KEY_AVE_ISO2COUNTRY, country);
		cv.put(KEY_AVE_ICAO, icao) ;
		cv.put(KEY_AVE_IATA_CITY, cityIata) ;
		cv.put(KEY_AVE_LAT, xcoord);	
		cv.put(KEY_AVE_LONG, ycoord);
		cv.put(KEY_AVE_TIMEZONE, timeZone) ;
		cv.put(KEY_AVE_GMT, gmt) ;
		cv.put(KEY_AVE_ISRAILROAD, isRailRoad) ;
		cv.put(KEY_AVE_ISBUSSTATION, isBusStation) ;
		cv.put(KEY_AVE_NAMETRANSLATIONS, nameTranslatons) ;
		cv.put(KEY_AVE_POPULARITY, popularity) ;
		cv.put(KEY_AVE_PHONE, phone) ;
		cv.put(KEY_AVE_WEBSITE, website) ;
		cv.put(KEY_AVE_GEONAMEID, geoNameId) ;
		cv.put(KEY_AVE_ROUTES, routes) ;
		cv.put(KEY_AVE_NAMECOUNTRY, nameCountry) ;
		cv.put(KEY_METAR, "") ;
		cv.put(KEY_TAF, "") ;
		cv.put(KEY_WX_TIMESTAMP, 0L) ;
		return myDbHelper.myDb.insert(AIRPORTS_TABLE, null, cv); 
}

/**
 * Writes METAR, TAF and the current time in epoch milliseconds to the row whose _id equals id.
 * Returns the number of rows changed, so 0 means no row had that _id.
 */
public int putWx (Long id, String METAR, String TAF) {
		Date dd = new Date();
		long nowTimeStamp = dd.getTime() ;		
		ContentValues cv = new ContentValues();

		cv.put(KEY_METAR, METAR);
		cv.put(KEY_TAF, TAF);	
		cv.put(KEY_WX_TIMESTAMP, nowTimeStamp);
		String args[] = new String[1];
		args[0] = id.toString();
		int numch = myDbHelper.myDb.update(AIRPORTS_TABLE, cv, "("+ KEY_AVE_ROWID + "=?)", args);
		return numch ;
}

public int deleteAll() {
  	// A null where clause deletes every row. The table and its AUTOINCREMENT counter remain.
  	int i = myDbHelper.myDb.delete(AIRPORTS_TABLE, null, null) ;
  	Log.d("AirportsSQL_OpenFlights", "deleteAll: " + i + " entries deleted.") ;
  	return i ;
}

/**
 * Counts rows by reading the cursor count of a full query. Any exception is logged and gives 0.
 */
public int nofAirports() {
	int n = 0 ;
	try {
		Cursor mCursor = myDbHelper.myDb.query(AIRPORTS_TABLE, 
			new String[] {KEY_AVE_ROWID, KEY_AVE_ID, KEY_AVE_NAME}, null, null, null, null, null
			);
		n = mCursor.getCount() ;
		mCursor.close();
	} catch (Exception e) {
		log("unable to open AIRPORTS_TABLE") ;
	}	
	return n ;
}

/**
 * Returns all columns of the first matching row, ordered by nameAirport, as a
 * column-name-to-string map. An empty map means no row matched. For example, "  #FRA " is trimmed
 * to "#FRA", loses its prefix and becomes "FRA", which is then compared with both code columns.
 */
public TreeMap<String,String> getAirportDetails(String airport) {	
	// look up the "airport" in the database.
	// "airport" is a code, can be IATA or ICAO.
	airport = airport.trim() ;
	// strip a single leading prefix character (*, @ or #) from a 3-letter code
	if (airport.matches("^[*#@][A-Z]{3}")) {
		// matches needs the whole string to fit the pattern, so "*LHR" becomes "LHR" but "*EGLL"
		// and "*lhr" stay unchanged.
		airport = airport.substring(1);
	}
	TreeMap<String,String> returnString = new TreeMap<>();
	Cursor cursor =	 
	myDbHelper.myDb.query(
		AIRPORTS_TABLE, 
		null,
		"(" + KEY_AVE_IATA + "=?) OR (" + KEY_AVE_ICAO + "=?)",
		new String[] { airport, airport }, null, null, KEY_AVE_NAME);
	if (cursor.moveToFirst()) {
		int nCols = cursor.getColumnCount();
		ArrayList<String> colNames = new ArrayList<>();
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

public static void log (String logString) {
	Activity_Main.writelog(LOG_TAG, logString) ;
}

}
