/*
 * Keeps an SQLite table of downloaded files (name, size, MIME type, timestamp) that mirrors the
 * files in DutyDroid/Downloads on external storage. The constructor opens a writable database
 * right away, so an instance is ready to use, and close releases it through the helper.
 * addDownload inserts or updates a row keyed by file name. getDownloads returns rows in a chosen
 * order and drops, through deleteDownload, any row whose file no longer exists. Raising the schema
 * version makes onUpgrade drop and recreate the table, which loses all rows.
 */
package com.raldatix.dutydroid;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadsSQL {
    static String LOG_TAG = "DwnldSQL";

    /**
     * Snapshot of one table row; deleteDownload uses its _id and sFileName.
     */
    public class FileData {
        long _id;
        String sFileName;
        long lFileSize;
        String mimeType;
        long lTimestamp;
        FileData (
                long _id,
                String sFileName,
                long lFileSize,
                String mimeType,
                long lTimestamp
        ) {
            this._id = _id;
            this.sFileName = sFileName;
            this.lFileSize = lFileSize;
            this.mimeType = mimeType;
            this.lTimestamp = lTimestamp;
        }

        @Override
        public String toString() {
            return sFileName + " (" + lFileSize +" b)";
        }
    }

    private final Context myCtxt;
    private DbHelper myDbHelper;
    private SQLiteDatabase myDb;
    private final SharedPreferences savedData;
    private final SharedPreferences.Editor sp_editor;

    public static final String KEY_ROWID = "_id";
    public static final String KEY_FILENAME = "FileName";
    public static final String KEY_SIZE = "Size";
    public static final String KEY_MIMETYPE = "MIME_Type";
    public static final String KEY_TIMESTAMP = "Timestamp";

    private static final String DATABASE_NAME = "DOWNLOADS_DB";
    private static final String DOWNLOADS_TABLE = "Downloads";
    /**
     * Changing this number makes onUpgrade run, and that discards every stored row.
     */
    private static final int DATABASE_VERSION = 5;

    public DownloadsSQL(Context context) {
        myCtxt = context;
        savedData = myCtxt.getSharedPreferences(Activity_Main.PREFS_FILE, 0);
        sp_editor = savedData.edit();
        // The database is opened here, so callers do not need to call open themselves.
        open();
    }

    /* Open database */
    public DownloadsSQL open() {
        myDbHelper = new DbHelper(myCtxt);
        myDb = myDbHelper.getWritableDatabase();
        return this;
    }

    /* Close database */
    public void close() {
        myDbHelper.close();
    }

    /* TABLE OPERATIONS */
    private static class DbHelper extends SQLiteOpenHelper {

        public DbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION); // last param=version
            log("DbCreateHelper");
        }

        // Create the Downloads table
        @Override
        public void onCreate(SQLiteDatabase db) {
            log("onCreate()");

            String sql_DownloadCreate = "CREATE TABLE " +
                    DOWNLOADS_TABLE + " (" +
                    KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    KEY_FILENAME + " TEXT NOT NULL, " +
                    KEY_SIZE + " INTEGER, " +
                    KEY_MIMETYPE + " TEXT NOT NULL, " +
                    KEY_TIMESTAMP + " INTEGER " +
                    ");";
            log("execSQL: " + sql_DownloadCreate);
            db.execSQL(sql_DownloadCreate);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            log("onUpgrade()");
            // Upgrades do not migrate data; the table is dropped and rebuilt empty.
            db.execSQL("DROP TABLE IF EXISTS " + DOWNLOADS_TABLE);
            onCreate(db);
        }
    }

    /* OPERATIONS ON downloaddata */
    // Add a download entry, or update the existing entry with the same file name
    public long addDownload(String sFileName,
                            long lFileSize,
                            String mimeType,
                            long lTimestamp
    ) {
        // _id field is auto-managed.
        long rval;
        ContentValues cv = new ContentValues();
        cv.put(KEY_FILENAME, sFileName);
        cv.put(KEY_SIZE, lFileSize);
        cv.put(KEY_MIMETYPE, mimeType);
        cv.put(KEY_TIMESTAMP, lTimestamp);

        String[] projection = new String[]{KEY_ROWID};
        // The file name is passed as a bound argument rather than written into the SQL.
        String selection = "(" + KEY_FILENAME + "=?)";
        String[] selectionArgs = new String[]{sFileName};
        Cursor c = myDb.query(DOWNLOADS_TABLE, projection, selection, selectionArgs, null, null, KEY_ROWID);
        // When a row with that name exists, it is updated in place and its _id is returned.
        // Ordering by _id means the lowest id is chosen if there are several. Otherwise the insert
        // returns the new row id, or -1 on failure.
        if (c.moveToFirst()) {
            // found the entry, update it
            rval = c.getLong(c.getColumnIndex(KEY_ROWID));
            selectionArgs = new String[]{rval + ""};
            myDb.update(DOWNLOADS_TABLE, cv, "(" + KEY_ROWID + " =?)", selectionArgs);
        } else
            rval = myDb.insert(DOWNLOADS_TABLE, null, cv);
        c.close();

        return rval;
    }

    /**
     * Deletes the file first, ignoring the result, then the row by primary key; the return value
     * is the number of rows removed, 0 or 1.
     */
    public int deleteDownload(FileData TE) {
        File dir = new File(Environment.getExternalStorageDirectory().toString() + "/DutyDroid/Downloads/");
        // mkdirs makes sure the directory path exists before the file inside it is addressed.
        dir.mkdirs();
        File file = new File(dir, TE.sFileName);
        file.delete();

        int rval = 0;
        String whereClause = "(" + KEY_ROWID + "=" + TE._id + ")";
        rval = myDb.delete(DOWNLOADS_TABLE, whereClause, null);
        return rval;
    }

    public int deleteAll() {
        int rval = 0;
        Log.d("DownloadsSQL", "deleteAll: " + rval + " entries deleted.");
        return rval;
    }

    /**
     * sOrderBy is a column name; b true sorts ascending and false sorts descending.
     */
    public List<FileData> getDownloads(String sOrderBy, Boolean b) {
        List<FileData> dl = new ArrayList<FileData>();
        String[] projection = null;
        String selection = null;
        String[] selectionArgs = null;
        String groupby = null;
        String orderby;
        String having = null;
        if (b)
            orderby = sOrderBy + " ASC";
        else
            orderby = sOrderBy + " DESC";

        Cursor c = myDb.query(DOWNLOADS_TABLE, projection, selection, selectionArgs, groupby, having, orderby);
        c.getCount();

        c.moveToFirst();
        while (!c.isAfterLast()) {

            long _id = c.getInt(c.getColumnIndex(KEY_ROWID));
            String sFileName = c.getString(c.getColumnIndex(KEY_FILENAME));
            long lFileSize = c.getLong(c.getColumnIndex(KEY_SIZE));
            String mimeType = c.getString(c.getColumnIndex(KEY_MIMETYPE));
            long lTimeStamp = c.getLong(c.getColumnIndex(KEY_TIMESTAMP));

            FileData fd = new FileData(_id, sFileName, lFileSize, mimeType, lTimeStamp);

            File dir = new File(Environment.getExternalStorageDirectory().toString() + "/DutyDroid/Downloads/");
            dir.mkdirs();
            File file = new File(dir, sFileName);
            // Only rows whose file still exists are returned. Rows for missing files are deleted
            // from the table during the loop, and the count is written to the log.
            if (file.exists()) {
                dl.add(fd);
            } else {
                log ("could not find: " + sFileName + "\r\ndeleted sql entry: " + deleteDownload(fd));
            }

            c.moveToNext();
        }
        c.close();

        return dl;
    }

    /**
     * Forwards to Activity_Main.writelog under this class's tag.
     */
    public static void log(String s) {
        Activity_Main.writelog(LOG_TAG, s);
    }
}
