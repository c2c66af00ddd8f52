/*
 * Keeps a SQLite table that indexes the roster files stored in DutyDroid/Rosters on external
 * storage. An import task scans that folder, works out each file's roster period from its file
 * name and registers new files through addRoster. The query methods read matching rows back as
 * RosterData, and they delete any row whose file no longer exists, so the table keeps shrinking to
 * match the folder. Every method shares one helper and database handle: the constructor opens it,
 * close() releases it, and the import task also calls close() when it finishes without being
 * cancelled.
 */
package com.raldatix.dutydroid;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.raldatix.dutydroid.tools.StaticTools;
import com.raldatix.dutydroid.tools.TimeTools;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RostersSQL {
	static  String		LOG_TAG = "RstrSql";
	/**
	 * Used to build the database helper and TimeTools, and as the owner of the import progress
	 * dialog.
	 */
	final Context 		ctx;

	public final static String	KEY_ROWID = "_id";
	public final static String	KEY_TIMESTAMP = "Timestamp";
	public final static String	KEY_START = "RosterStart";
	public final static String	KEY_END = "RosterEnd";
	public final static String	KEY_DAYS = "NoOfDays";
	public final static String	KEY_MIMETYPE = "MIME_Type";
	public final static String	KEY_SIZE = "Size";
	public final static String	KEY_FILENAME = "FileName";

	private static final String DATABASE_NAME = "ROSTERS_DB";
	private static final String ROSTER_TABLE = "Rosters";
	/**
	 * Raising this number makes DbHelper.onUpgrade drop the table on next open, so all stored
	 * roster rows are lost until the folder is imported again.
	 */
	private static final int    DATABASE_VERSION = 3;

	private DbHelper 			ourHelper;
	private SQLiteDatabase 		ourDB; //TODO: evtl. statt Referenz einmal Singleton?
	private final SharedPreferences savedData;
	private final SharedPreferences.Editor sp_editor;

	/**
	 * Plain in-memory copy of one table row; start, end and timestamp hold epoch milliseconds, as
	 * produced by Calendar.getTimeInMillis and File.lastModified in the import.
	 */
	public class RosterData {
		long _id;
		String sFileName;
		long lRosterStart, lRosterEnd;
		int iRosterDays;
		long lFileSize;
		String mimeType;
		long lTimestamp;
		RosterData (	long id,
		                String sFileName,
		                long rosterStart,
		                long rosterEnd,
		                int days,
		                long filesize,
		                String mimetype,
		                long timestamp) {
			_id = id;
			this.sFileName = sFileName;
			lRosterStart = rosterStart;
			lRosterEnd = rosterEnd;
			iRosterDays = days;
			lFileSize = filesize;
			this.mimeType = mimetype;
			this.lTimestamp = timestamp;
		}
		/**
		 * Gives a display label built from the file name and the stored size, e.g. "a.pdf (2048
		 * b)".
		 */
		@Override
		public String toString() {
			return sFileName + " (" + lFileSize + " b)";
		}
	}

	/**
	 * Creates the table on first open and recreates it empty on any version change.
	 */
	private static class DbHelper extends SQLiteOpenHelper {

		public DbHelper(Context ctx) { // Konstruktor
			// The file name is passed as a literal equal to DATABASE_NAME, so both must change
			// together.
			super(ctx, "ROSTERS_DB", null, DATABASE_VERSION);
			log("DbCreateHelper");
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			log ("onCreate()");
			String sSql;
			// The file name column is not declared unique; addRoster keeps one row per file name
			// by looking the name up before it writes.
			sSql = "CREATE TABLE " + ROSTER_TABLE + " ("
					+ KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ KEY_FILENAME + " TEXT NOT NULL, "
					+ KEY_START + " INTEGER, "
					+ KEY_END + " INTEGER, "
					+ KEY_DAYS + " INTEGER, "
					+ KEY_SIZE + " INTEGER, "
					+ KEY_MIMETYPE + " TEXT NOT NULL, "
					+ KEY_TIMESTAMP + " INTEGER );";
			log ("execSQL: " + sSql);
			db.execSQL(sSql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db,int oldVersion, int newVersion) {
			log ("onUpgrade()");

			// No migration is done: the old table and its rows are dropped before onCreate builds
			// a fresh one.
			db.execSQL("DROP TABLE IF EXISTS " + ROSTER_TABLE);
			onCreate(db);
		}
	}

	//////////////////////////////////////////////////////////////
	//--- ab hier Kommandos
	//////////////////////////////////////////////////////////////
	public RostersSQL(Context ct) {
		ctx = ct;
		savedData = ct.getSharedPreferences(Activity_Main.PREFS_FILE, Context.MODE_PRIVATE);
		sp_editor = savedData.edit();
		// Opens the database at once, so a new instance can be queried straight away.
		open();
	}
	/**
	 * Each call builds a new helper and replaces ourHelper and ourDB; call it again after close()
	 * before any further query.
	 */
	public RostersSQL open() {
		ourHelper = new DbHelper(ctx);
		ourDB = ourHelper.getWritableDatabase();
		return this;
	}
	/**
	 * Closes the database owned by the current helper; ourDB cannot be used afterwards until
	 * open() runs again.
	 */
	public void close() {
		ourHelper.close();
	}

	/**
	 * add new roster table entry for roster file, or update the existing one, return roster id
	 *
	 * @param fileName    filename of roster file
	 * @param rosterStart start of roster period
	 * @param rosterEnd   end of roster period
	 * @param rosterDays  number of days in roster
	 *
	 * @return roster id, -1 if the file is smaller than 1 KB or the insert failed, -2 if the file does not exist
	 */
	public long addRoster ( 	String fileName,
	                            long rosterStart,
	                            long rosterEnd,
	                            int 	rosterDays,
	                            long mimeSize,
	                            String mimeType,
	                            long timeStamp) {
		// Stays -1 only if neither the update nor the insert branch sets it, which the early
		// returns below prevent.
		long Row = -1;
		TimeTools dateTimePrinter = new TimeTools(ctx);

		String sRosterStart = dateTimePrinter.Long2ddMMyyyyHHmmss_Z( rosterStart );
		String sRosterEnd = dateTimePrinter.Long2ddMMyyyyHHmmss_Z( rosterEnd );
		String mimeSizeString = StaticTools.formatFileSize(mimeSize);
		String timeString = dateTimePrinter.Long2ddMMyyyyHHmmss_Z( timeStamp );

		// All roster files live in one fixed folder; mkdirs makes sure it exists before the file
		// inside it is checked.
		File myFile = new File( Environment.getExternalStorageDirectory()
				+ "/DutyDroid/Rosters/");
		myFile.mkdirs(); //create folders
		myFile = new File( myFile, fileName);
		long fileLength = myFile.length();

		if ( myFile.exists() ) {
			// Files under 1024 bytes are refused with -1 and a missing file with -2, before the
			// database is touched, so a caller cannot tell a refused small file from a failed
			// insert.
			if ( myFile.length() < 1024 ) return -1;
		} else return -2;

		ContentValues newValue = new ContentValues();
		newValue.put(KEY_FILENAME, fileName);
		newValue.put(KEY_START, rosterStart);
		newValue.put(KEY_END, rosterEnd);
		newValue.put(KEY_DAYS, rosterDays);
		newValue.put(KEY_SIZE, mimeSize);
		newValue.put(KEY_MIMETYPE, mimeType);
		newValue.put(KEY_TIMESTAMP, timeStamp);

		// pruefe, ob schon vorhanden..
		String[] returnColumns = new String[] {
				KEY_ROWID
		};
		String[] queryParams = {fileName};
		String queryCondition = "(" + KEY_FILENAME + "=?)";

		// Finds existing rows with the same file name, lowest _id first because the result is
		// ordered by KEY_ROWID.
		Cursor checkFiles = ourDB.query(ROSTER_TABLE,
				returnColumns,
				queryCondition, // rows to include
				queryParams,    // args for rows
				null, //group by
				null, //filter rows
				KEY_ROWID);

		// With a match, the first (lowest) _id is overwritten with the new values and returned;
		// otherwise a new row is inserted, and SQLiteDatabase.insert returns -1 if that fails.
		if (checkFiles.moveToFirst()) {
			// roster is in sql db. so perform an update instead of insert
			Row = checkFiles.getLong(   checkFiles.getColumnIndex(KEY_ROWID) );

			queryParams = new String[]{String.valueOf(Row)};
			queryCondition = "(" + KEY_ROWID + " =?)";
			long mod_counter = ourDB.update(ROSTER_TABLE, newValue, queryCondition, queryParams);
			// TODO: errorcheck here

			log( "updated (" + mod_counter + ") roster sql entry for: " + fileName );

		} else {
			// nicht gesetzt. neuer Eintrag
			Row = ourDB.insert(ROSTER_TABLE, null, newValue);
			log( "inserted roster in database: " + Row  );

		} //else!
		checkFiles.close();


		//debug output
		checkFiles = ourDB.query(ROSTER_TABLE,
				null,
				null, // rows to include
				null,    // args for rows
				null, //group by
				null, //filter rows
				null);
		// Counts every row in the table only for the log message; the result does not affect the
		// return value.
		int Rows = checkFiles.getCount();

		log ( "Rostertable has now so many elements: " + Rows);

		checkFiles.close();

		return Row; //-1 if insert failed, else row id of roster
	}

	//---Deletes an entry---
	public int deleteRoster(RosterData data) {
		// Removes the roster file from the folder first and then the row whose _id matches
		// data._id.
		File myFile = new File( Environment.getExternalStorageDirectory()
				+ "/DutyDroid/Rosters/");
		myFile.mkdirs(); //create folders
		myFile = new File( myFile, data.sFileName);
		myFile.delete();

		String sCondition = "(" + KEY_ROWID + "=" + data._id + ")";
		// Returns the number of rows removed, 0 or 1 because _id is the primary key; the file is
		// deleted even if no row matches.
		int iResult = ourDB.delete(ROSTER_TABLE, sCondition , null);
		return iResult;
	}

	//---Deleting all entries is disabled, always reports 0---
	public int deleteAll() {
		int iResult = 0;
		log ( "deleteAll: " + iResult + " entries deleted." );
		return iResult;
	}

	//---Retrieves row id of roster file, -1 if not found---
	public long getRowOfRosterFile(String filename) {
		String[] returnColumns = new String[] {
				KEY_ROWID
		};
		String[] queryParams = {filename};
		String queryCondition = "(" + KEY_FILENAME + "=?)";

		long returnData = -1;

		// Uses the same name lookup as addRoster, so both agree on which row belongs to a file
		// name.
		Cursor cursor = ourDB.query(ROSTER_TABLE,
				returnColumns,
				queryCondition, // rows to include
				queryParams,    // args for rows
				null, //group by
				null, //filter rows
				KEY_ROWID);

		if ( cursor.moveToFirst()) {
			// Several rows with one name only get logged; the lowest _id is still returned.
			if (cursor.getCount() > 1) {
				log ("???");
			}
			returnData = cursor.getLong(cursor.getColumnIndex(KEY_ROWID));
		}
		cursor.close();
		return returnData;
	}


	/**
	 * The task's constructor creates and shows a ProgressDialog and AsyncTask.execute starts it,
	 * so this must run on the UI thread.
	 */
	void runRosterFilesImport() {
		importRosterFiles myFile = new importRosterFiles( ctx );
		myFile.execute();
	}

	/**
	 * Walks the roster folder on a background thread, adds rows for files with recognised names
	 * that are not yet in the table, and reports progress in a dialog.
	 */
	class importRosterFiles extends AsyncTask<Void,Integer,Void> {
		ProgressDialog	progressDialog;
		String sProgressText = "initialising..";
		/**
		 * iMaxProg and sProgressText are written in doInBackground and read on the UI thread in
		 * onProgressUpdate, so each publishProgress call follows the write it should show.
		 */
		int iMaxProg = 0, icount;
		boolean cancelled = false;
		String sErrorMsg = "";
		Context myCtx;
		TimeTools myTimeTools = null;

		importRosterFiles(Context ctx)	{
			myCtx = ctx;
			cancelled	= false;

			progressDialog = new	ProgressDialog(myCtx);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setTitle("Roster File Import");
			progressDialog.setIcon(R.drawable.ic_save_black_36dp);
			progressDialog.setCancelable(false);
			progressDialog.setMax( iMaxProg );
			progressDialog.setProgress(0);
			progressDialog.setMessage(sProgressText);
			// The button only sets a flag; doInBackground sees it at the next file and stops, and
			// onPostExecute then leaves the dialog text as it was.
			progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					cancelled = true;
				}});

			progressDialog.show();
			myTimeTools = new TimeTools(myCtx);

		}

		@Override
		protected	void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Reads the shared maximum and text each time, so a maximum set after the first update
		 * (when the file count is known) is taken up at the next one.
		 */
		@Override
		protected	void onProgressUpdate(Integer... progress)
		{
			super.onProgressUpdate(progress);
			progressDialog.setMax( iMaxProg );
			progressDialog.setProgress( progress[0] );
			progressDialog.setMessage(sProgressText);
		}

		/**
		 * icount counts only files for which addRoster returned a row id above 0, so refused small
		 * files and existing rows are not counted.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			icount = 0;
			sProgressText = "reading files..";
			publishProgress(0);
			try {
				File myFileSDCard = new File( Environment.getExternalStorageDirectory()
						+ "/DutyDroid/Rosters/");
				myFileSDCard.mkdirs();
				int i, iProgress;
				File[] fileList = myFileSDCard.listFiles();
				// The number of entries in the folder becomes the progress maximum; progress is
				// the 1-based index of the current entry.
				iMaxProg = fileList.length;
				for ( iProgress = 0,i = 0 ; i < fileList.length ; i++,iProgress++ ) {
					File currentFile = fileList[i];
					String fileName = currentFile.getName();
					sProgressText = "reading files..\n(" + fileName + ")";
					publishProgress(iProgress+1);
					// Cancellation is checked once per file, after its progress is published and
					// before any parsing.
					if (cancelled) return null;

					// check for Lido rosters
					Pattern pattern = Pattern.compile("(\\d{4})_(\\d{2}).*\\((.*?)\\).*\\.pdf");
					Matcher matcher = pattern.matcher(fileName);
					// PDF names must start with four digits, an underscore and two digits, e.g.
					// "2024_03 roster.pdf" yields year 2024 and month 03; matches() requires the
					// whole name to fit, ending in ".pdf".
					pattern = Pattern.compile("(\\d{4})_(\\d{2}).*?\\.pdf");
					matcher = pattern.matcher(fileName);

					if(  matcher.matches() ){
						// lido monatsplan (roster)
						String sYear = matcher.group(1);
						String sMonth = matcher.group(2);
						int iYear = Integer.parseInt(sYear);
						// Calendar months start at 0, so month 03 becomes index 2; month 00 gives
						// -1 and is rejected by the check below.
						int iMonth = Integer.parseInt(sMonth) - 1 ; // wegen Formatierung
						if ( iYear > 0 && iMonth >= 0 ) {
							Calendar todayCal = Calendar.getInstance();
							todayCal.setTimeZone(TimeTools.outputTimeZone);
							// set(year, month, day, h, m, s) does not touch the milliseconds
							// field, so clearing the time first makes the start land exactly on
							// midnight.
							todayCal.setTimeInMillis(0L);
							todayCal.set(iYear,iMonth,1,0,0,0);
							long mcurrentTimeStart = todayCal.getTimeInMillis();
							// Days in that month, e.g. 31 for month index 2; read before the
							// calendar is moved on.
							int noOfDays = todayCal.getActualMaximum(Calendar.DATE);
							// End is midnight on the first day of the next month; for month 12 the
							// index 12 rolls over into January of the next year because Calendar
							// is lenient by default.
							todayCal.set(iYear,iMonth+1,1,0,0,0);
							long mcurrentTimeEnd = todayCal.getTimeInMillis();

							// get file info
							long mimeSize = currentFile.length();
							String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf");
							long timestamp = currentFile.lastModified();
							long rosterRow = getRowOfRosterFile(fileName);

							// Files already in the table are skipped, so a re-import does not
							// refresh their size, timestamp or period.
							if ( rosterRow < 0 ) {
								// new entry!
								log ("adding new roster file: " + fileName );
								if (	addRoster  (fileName, mcurrentTimeStart, mcurrentTimeEnd,
								                    noOfDays, mimeSize, mimeType, timestamp) > 0 ) {
									icount++;
								}
							}

						}
					}


					// check for AVA rosters
					// yyyy.MM.dd*.htm
					pattern = Pattern.compile("(\\d{4})\\.(\\d{2})\\.(\\d{2}).*?\\.htm");
					matcher = pattern.matcher(fileName);
					// HTML names must start with year.month.day, e.g. "2024.03.15 plan.htm", and
					// end in ".htm".
					if(  matcher.matches() ){
						String sYear = matcher.group(1);
						String sMonth = matcher.group(2);
						String sDay = matcher.group(3);
						int iYear = Integer.parseInt(sYear);
						int iMonth = Integer.parseInt(sMonth) - 1 ; // wegen Formatierung
						int iDay = Integer.parseInt(sDay);
						if ( iYear > 0 && iMonth >= 0 && iDay > 0  ) {
							Calendar todayCal = Calendar.getInstance();
							todayCal.setTimeInMillis(0L);
							todayCal.setTimeZone(TimeTools.outputTimeZone);
							todayCal.set(iYear,iMonth,iDay,0,0,0);
							long mcurrentTimeStart = todayCal.getTimeInMillis();
							// An HTML roster is registered with start equal to end and 0 days,
							// i.e. as a single point in time.
							long mcurrentTimeEnd = todayCal.getTimeInMillis();

							// get file info
							long mimeSize = currentFile.length();
							String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("htm");
							long timestamp = currentFile.lastModified();
							long rosterRow = getRowOfRosterFile(fileName);

							if ( rosterRow < 0 ) {
								// new entry!
								log ("adding new roster file: " + fileName );
								if (	addRoster  (	fileName, mcurrentTimeStart, mcurrentTimeEnd,
								                        0, mimeSize, mimeType, timestamp) > 0 ) {
									icount++;
								}
							}

						}
					}



				}

			} catch (Exception e)
			{
				// Any exception ends the whole scan; its text is collected here and replaces the
				// summary in onPostExecute.
				sErrorMsg += "Caught Exception: " + e.toString();
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected	 void onPostExecute(Void result) {
			// On success the dialog shows either the error text or the import count, and the
			// positive button is relabelled from cancel to OK.
			if ( !cancelled ) {
				if ( !sErrorMsg.isEmpty() ) sProgressText = sErrorMsg;
				else sProgressText = "finieshed.\nimported " + icount + " roster files.";
				progressDialog.setMessage(sProgressText);
				progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText("OK");
				// This is RostersSQL.close(), so the outer instance's database is closed after the
				// import and needs open() before further use.
				close();
			}
		}
	}

	// returns rosters in range rosterStart, rosterEnd conditioned on string legalnameOptional
	public List<RosterData> getRosters (long rosterStart,
	                                           long rosterEnd,
	                                           String legalnameOptional) {
		// Returns rows whose start lies in [rosterStart, rosterEnd) and whose file name ends with
		// legalnameOptional, newest file timestamp first.
		List<RosterData> resultRosters = new ArrayList<>();

		// condition on rosterstart and name (if given)
		String[] queryParams = {
				String.valueOf(rosterStart),
				String.valueOf(rosterEnd),
				"%" + legalnameOptional
		};

		// The name pattern has a leading "%" only, so LIKE matches names that end with the given
		// text, case-insensitively for ASCII letters in SQLite.
		String queryCondition = "(" + KEY_START + ">=?) AND (" + KEY_START + "<?) AND (" + KEY_FILENAME + " LIKE ?)" ;
		String sOrderBy = KEY_TIMESTAMP + " DESC";

		Cursor c = ourDB.query(ROSTER_TABLE,
				null,
				queryCondition, // rows to include
				queryParams,    // args for rows
				null, //group by
				null, //filter rows
				sOrderBy);
		int returnData = c.getCount();
		c.moveToFirst();

		// sqldata holen
		while (!c.isAfterLast()) {
			long id = c.getInt(c.getColumnIndex(KEY_ROWID));
			String filename = c.getString( c.getColumnIndex(KEY_FILENAME) );
			long timeStart = c.getLong( c.getColumnIndex(KEY_START) );
			long timeEnd   = c.getLong( c.getColumnIndex(KEY_END) );
			int rsDays = c.getInt( c.getColumnIndex(KEY_DAYS) );
			long mimeSize = c.getLong( c.getColumnIndex(KEY_SIZE) );
			String mimeType = c.getString( c.getColumnIndex(KEY_MIMETYPE) );
			long timestamp = c.getLong(c.getColumnIndex(KEY_TIMESTAMP) );
			RosterData newData =
					new RosterData(id, filename, timeStart, timeEnd, rsDays, mimeSize, mimeType, timestamp);

			File myFile = new File( Environment.getExternalStorageDirectory()
					+ "/DutyDroid/Rosters/");
			myFile.mkdirs(); //create folders
			myFile = new File( myFile, filename );

			// Rows whose file has gone are deleted from the table (and not returned), so the list
			// holds only files present in the folder.
			if ( myFile.exists() ) {
				resultRosters.add(newData);
			} else {
				String sDebug = "could not find: " + filename + "\r\ndeleted sql entry: " +
						deleteRoster(newData);
				log(sDebug);
			}

			c.moveToNext();
		}
		c.close();


		return resultRosters;
	}


	/**
	 * whereCondition and sortCondition are SQL text placed directly into the query, so callers
	 * must pass valid column expressions such as KEY_START; only the name suffix is bound as an
	 * argument.
	 */
	public List<RostersSQL.RosterData> getRosterArchive(    String whereCondition,
	                                                      String sortCondition,
	                                                      boolean ascendsort,
	                                                      String legalnameOptional ) {
		List<RostersSQL.RosterData> resultRosters = new ArrayList<>();

		String sFileNameCondition = "(" + KEY_FILENAME + " LIKE ?)";
		String[] queryParams = { "%" + legalnameOptional };
		String sCondition = sFileNameCondition;
		// The extra condition is applied only when it is non-null and non-empty.
		if ( whereCondition != null && !whereCondition.isEmpty() ) {
			// The caller's condition is wrapped in brackets so an OR inside it cannot escape the
			// AND with the name filter.
			sCondition = "(" + whereCondition + ") AND " + sFileNameCondition;
		}

		String sOrderBy;
		if ( ascendsort ) {
			sOrderBy = sortCondition + " ASC";
		} else {
			sOrderBy = sortCondition + " DESC";
		}
		// Adds newest timestamp as a secondary key, e.g. sortCondition KEY_START with ascendsort
		// false gives "RosterStart DESC, Timestamp DESC".
		if ( !sOrderBy.equals(KEY_TIMESTAMP) ) {
			sOrderBy += ", " + KEY_TIMESTAMP + " DESC";
		}



		Cursor c = ourDB.query(ROSTER_TABLE,
				null,
				sCondition, // rows to include
				queryParams,    // args for rows
				null, //group by
				null, //filter rows
				sOrderBy);
		int returnData = c.getCount();
		c.moveToFirst();

		// sqldata holen
		while (!c.isAfterLast()) {
			long id = c.getInt(c.getColumnIndex(KEY_ROWID));
			String filename = c.getString( c.getColumnIndex(KEY_FILENAME) );
			long timeStart = c.getLong( c.getColumnIndex(KEY_START) );
			long timeEnd   = c.getLong( c.getColumnIndex(KEY_END) );
			int rsDays = c.getInt( c.getColumnIndex(KEY_DAYS) );
			long mimeSize = c.getLong( c.getColumnIndex(KEY_SIZE) );
			String mimeType = c.getString( c.getColumnIndex(KEY_MIMETYPE) );
			long timestamp = c.getLong(c.getColumnIndex(KEY_TIMESTAMP) );
			RosterData newData =
					new RosterData(id, filename, timeStart, timeEnd, rsDays, mimeSize, mimeType, timestamp);

			File myFile = new File( Environment.getExternalStorageDirectory()
					+ "/DutyDroid/Rosters/");
			myFile.mkdirs(); //create folders
			myFile = new File( myFile, filename );

			if ( myFile.exists() ) {
				resultRosters.add(newData);
			} else {
				String sDebug = "could not find: " + filename + "\r\ndeleted sql entry: " +
						deleteRoster(newData);
				log(sDebug);
			}

			c.moveToNext();

		}
		c.close();

		return resultRosters;
	}

	/**
	 * Picks the most recently modified roster whose start lies in the month span returned by
	 * TimeTools.s_laMonthTimeSpan for the given offset; timespan[0] is the inclusive start and
	 * timespan[1] the exclusive end.
	 */
	public RostersSQL.RosterData getLatestRoster(int monthOffset) {

		TimeTools dateTimePrinter = new TimeTools(ctx);
		Long[] timespan = TimeTools.s_laMonthTimeSpan(monthOffset);
		long startTime = timespan[0];
		long endTime = timespan[1];

		RostersSQL.RosterData resultData = null;



		String[] queryParams = {
				String.valueOf(startTime),
				String.valueOf(endTime)
		};
		// Same start range test as getRosters, but without a file name filter.
		String queryCondition = "(" + KEY_START + ">=?) AND (" + KEY_START + "<?)";
		String sOrderBy = KEY_TIMESTAMP + " DESC";


		Cursor c = ourDB.query(ROSTER_TABLE,
				null,
				queryCondition, // rows to include
				queryParams,    // args for rows
				null, //group by
				null, //filter rows
				sOrderBy);
		int returnData = c.getCount();
		boolean bRostersAvailable = c.moveToFirst();
		// Only the first row, the newest by timestamp, is looked at; with no rows the result stays
		// null.
		if ( bRostersAvailable ) {
			// check for: file exists

			long id = c.getInt(c.getColumnIndex(KEY_ROWID));
			String filename = c.getString(c.getColumnIndex(KEY_FILENAME));
			long timeStart = c.getLong(c.getColumnIndex(KEY_START));
			long timeEnd = c.getLong(c.getColumnIndex(KEY_END));
			int rsDays = c.getInt(c.getColumnIndex(KEY_DAYS));
			long mimeSize = c.getLong(c.getColumnIndex(KEY_SIZE));
			String mimeType = c.getString(c.getColumnIndex(KEY_MIMETYPE));
			long timestamp = c.getLong(c.getColumnIndex(KEY_TIMESTAMP));
			RostersSQL.RosterData newData = new RostersSQL.RosterData(
					id, filename, timeStart, timeEnd, rsDays, mimeSize, mimeType, timestamp);

			File myFile = new File(Environment.getExternalStorageDirectory()
					+ "/DutyDroid/Rosters/");
			myFile.mkdirs(); //create folders
			myFile = new File(myFile, filename);

			// If that newest file is missing, its row is deleted and null is returned without
			// looking at older rows.
			if (myFile.exists()) {
				resultData = newData;
			} else {
				String sDebug = "could not find: " + filename + "\r\ndeleted sql entry: " +
						deleteRoster(newData);
				log(sDebug);
			}

		}
		c.close();

		return resultData;
	}


	/**
	 * Shared by the outer class, the helper and the import task; every message is tagged with
	 * LOG_TAG.
	 */
	public static void log(String sMessage) {
		Activity_Main.writelog(LOG_TAG, sMessage);
	}
}
