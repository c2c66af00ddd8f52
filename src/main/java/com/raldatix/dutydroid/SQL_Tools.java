/*
 * Moves the duty database between app storage, shared storage, CSV files and the device calendar,
 * and repairs stored change trackers. Raw file copies go out to a folder on external storage and
 * come back in from a content Uri, while CSV import and export turn each DutyTable row into one
 * CSV record under a header of column names. Each long job is an AsyncTask subclass: its
 * constructor builds and shows a ProgressDialog, doInBackground walks a DutyTable cursor and
 * updates shared progress text and counters, and onPostExecute writes the outcome into a dialog.
 * Cancel buttons only set a flag that the background loop checks after each row, so work already
 * written stays. Import and maintenance can set the bRefreshViews preference.
 */
package com.raldatix.dutydroid;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.raldatix.dutydroid.tools.TimeTools;
import com.google.gson.Gson;
import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQL_Tools {

    /**
     * Copies the live database file byte by byte into DUTY_DB.SQL under DutyDroid/DataBase on
     * external storage. Exceptions thrown inside are caught and turned into a local message
     * string, so the caller still gets the target File even when the copy failed. If the source
     * database does not exist, the result is an empty file. The result is null only if building
     * the path throws before target is assigned.
     */
    static File copyDutyDBtoFolder(Context context) throws IOException {
        String s="";
        File target = null;
        try {

            File InputDB = context.getDatabasePath(SQL.DATABASE_NAME);
            File SaveDir = new File(Environment.getExternalStorageDirectory().toString() + "/DutyDroid/DataBase/");
            SaveDir.mkdirs();
            target = new File(SaveDir, "DUTY_DB.SQL");
            // An earlier copy is deleted and recreated rather than appended to, so the result
            // never holds stale bytes past the new end.
            if (target.exists()) {

                Toast.makeText(context ,"overwriting existing file..", Toast.LENGTH_LONG).show();
                target.delete();
            }


            // Creating the file before the existence check means an empty DUTY_DB.SQL is left
            // behind even when there is no database to copy.
            target.createNewFile();
            if (InputDB.exists()) {
                FileInputStream fIn = new FileInputStream(InputDB);
                FileOutputStream fOut = null;
                try {
                    fOut = new FileOutputStream(target);

                    byte[] buffer = new byte[1024];
                    int read;
                    // read returns -1 at end of stream, so the loop stops there; a full 1024-byte
                    // buffer is written per pass, and a shorter read is written only up to its
                    // length.
                    while ((read = fIn.read(buffer)) > 0) {
                        fOut.write(buffer, 0, read);
                    }
                    fOut.flush();
                } finally {
                    if (fOut != null) {
                        fOut.close();
                    }
                    fIn.close();
                }
            }
        } catch (IOException e) {
            s = "caught IOException: " + e.getCause() + "\nMessage: " + e.getMessage();

        } catch (Exception e) {
            s = "caught Exception: " + e.getCause() + "\nMessage: " + e.getMessage();

        }
        return target;
    }

    /**
     * Replaces the file named DUTY_DB, in the folder that holds SQL.DATABASE_NAME, with the bytes
     * read from the content Uri. Unlike the export copy, IOExceptions are not caught here and
     * propagate to the caller. Nothing in this method closes or reopens the app's own database
     * handles.
     */
    static void copyDutyDBfromFolder(Context ctx, Uri uri) throws IOException {
        InputStream in = ctx.getContentResolver().openInputStream(uri);
        OutputStream out = null;
        try {
        File SaveDir = ctx.getDatabasePath(SQL.DATABASE_NAME).getParentFile();

        SaveDir.mkdirs();
        // The target name is the literal DUTY_DB, not SQL.DATABASE_NAME, so the live database is
        // replaced only when the two names are the same.
        File target = new File(SaveDir, "DUTY_DB");

        if(!target.exists()) {
            target.createNewFile();}

        String sTarget = target.getAbsolutePath();

        // FileOutputStream truncates any existing file, so the old database is fully replaced
        // rather than partly overwritten by a shorter import.
        out = new FileOutputStream(sTarget);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        out.flush();
        } finally {
            if (out != null) {
                out.close();
            }
            // in is null-checked because openInputStream can return null, and the finally block
            // runs for every exit path.
            if (in != null) {
                in.close();
            }
        }


    }

    /**
     * Fills in a start time for hotel entries that have none and returns how many rows were
     * updated. For each row whose Type starts with H and whose Dep_Time is 0, it takes the row on
     * the same Date with the highest Dep_Time and uses that row's Arr_Time if positive, else its
     * Dep_Time, else 0. The new Dep_Time is the larger of that value and the row's own Date.
     * Example: hotel row Date 1000, Dep_Time 0; the latest row that day has Dep_Time 5000 and
     * Arr_Time 9000, so the new Dep_Time is 9000. If that latest row is the hotel row itself, the
     * new time falls back to Date, here 1000.
     */
    public static int updateHotelEvents(Context ctx) {
        SQL sql = new SQL(ctx);
        // The instance is not kept; it is created before TimeTools.outputTimeZone is read further
        // down.
        new TimeTools(ctx);
        String[] columns = new String[]{"_id", "Type", "Date", "Dep_Time", "Arr_Time"};
        // SQLite LIKE is case-insensitive for ASCII by default, so Type values starting with h
        // also match.
        String[] selectionArgs = new String[]{"H%"};
        Cursor c = sql.myDb.query("DutyTable", columns, "Type LIKE ?", selectionArgs, null, null, "Date DESC");
        c.moveToFirst();
        int iUpdated = 0;
        while (!c.isAfterLast()) {
            c.getString(c.getColumnIndex("Type"));
            Long lDepTime = c.getLong(c.getColumnIndex("Dep_Time"));
            Long lDate = c.getLong(c.getColumnIndex("Date"));
            // hotel entries without a start time get the end of the latest entry on the same date
            if (lDepTime != null && lDepTime == 0L) {
                String[] dateArgs = new String[]{String.valueOf(lDate)};
                // This per-date query can return the hotel row itself, because it matches every
                // row with the same Date value.
                Cursor cDay = sql.myDb.query("DutyTable", columns, "Date =?", dateArgs, null, null, "Dep_Time DESC");
                if (cDay.moveToFirst()) {
                    cDay.getString(cDay.getColumnIndex("Type"));
                    Long lLastDep = cDay.getLong(cDay.getColumnIndex("Dep_Time"));
                    Long lLastArr = cDay.getLong(cDay.getColumnIndex("Arr_Time"));
                    Long lNewTime = cDay.getLong(cDay.getColumnIndex("Date"));
                    Long lZero = 0L;
                    // The arrival of the latest row is preferred, since the hotel stay starts
                    // after that duty ends; a row without an arrival falls back to its departure.
                    if (lLastArr != null && lLastArr > 0L) {
                        lLastDep = lLastArr;
                    } else if (lLastDep == null || lLastDep <= 0L) {
                        lLastDep = lZero;
                    }
                    // This keeps the new start time from ever being earlier than the Date value of
                    // the entry.
                    if (lNewTime <= lLastDep) {
                        lNewTime = lLastDep;
                    }
                    // lDepTime is 0 at this point, so any positive new time is written.
                    if (lNewTime > lDepTime) {
                        ContentValues values = new ContentValues();
                        values.put("_id", c.getInt(c.getColumnIndex("_id")));
                        values.put("Dep_Time", lNewTime);
                        String[] idArgs = new String[]{values.getAsString("_id")};
                        SimpleDateFormat SDF = new SimpleDateFormat("dd/MM/yy");
                        SDF.setTimeZone(TimeTools.outputTimeZone);
                        SDF.format(lDate);
                        SimpleDateFormat SDF1 = new SimpleDateFormat("dd/MM/yy HH:mm");
                        SDF1.setTimeZone(TimeTools.outputTimeZone);
                        SDF1.format(lNewTime);
                        // update returns the number of rows matched by _id, normally 1, and these
                        // are summed into the return value.
                        iUpdated += sql.myDb.update("DutyTable", values, "(_id=?)", idArgs);
                    }
                }
                cDay.close();
            }
            c.moveToNext();
        }
        c.close();
        sql.close();
        return iUpdated;
    }


    /**
     * Rewrites the ModificationTracker column of every DutyTable row whose tracker is neither NULL
     * nor empty, after first trying to save a backup copy. Each tracker is read as a JSON map from
     * timestamp to change text. Entries whose text holds two JSON lists of alias objects are
     * replaced by readable per-field change lines, while a tracker that cannot be parsed is
     * replaced by a single new entry. The dialog's only button stays disabled until onPostExecute,
     * and the dialog cannot be cancelled, so the user cannot leave it while work runs.
     */
    static class dbMaintenance extends AsyncTask<Void, Integer, Void> {
        Context myCtx;
        SQL mySQL;
        Cursor c;
        /**
         * The text only grows by appending, and the whole text is shown again on every progress
         * update.
         */
        String sProgressText = "doing some maintenance work on your Duty Database. Please allow the process to finish completely.\n";
        String sError = "";
        /**
         * Starts at 100 and is replaced by the row count once the query has run.
         */
        int iMaxProg = 100;
        int iProgress = 0;
        int iUpdated=0;
        int iClearedErrors=0;
        ProgressDialog progressDialog;

        dbMaintenance(Context ctx) {
            super();
            myCtx = ctx;

            progressDialog = new ProgressDialog(ctx);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle("Work in progress..");
            progressDialog.setIcon(R.drawable.ic_save_black_36dp);
            progressDialog.setCancelable(false);

            progressDialog.setMax(iMaxProg);
            progressDialog.setProgress(0);

            progressDialog.setMessage(sProgressText);
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "checked", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    progressDialog.cancel();
                }
            });


            progressDialog.show();
            // getButton only returns the button after show(), so this line has to come after it.
            progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // iMaxProg is written by the background thread and read here, so the bar's maximum
            // follows the row count once it is known.
            progressDialog.setMax(iMaxProg);
            progressDialog.setProgress(values[0]);
            progressDialog.setMessage(sProgressText);

        }

        @Override
        protected Void doInBackground(Void... params) {

            // do some maintenance work.. (fail safe)
            SQL sql = null;

            // save a backup...
            sProgressText += "\n - saving a backup copy..";
            publishProgress(0);
            // Passing null makes backupCopyDutyDB build a timestamped file name; maintenance
            // continues whatever the backup result is.
            String result =  backupCopyDutyDB(myCtx, null);

            if(result.equals("OK")) {
                sProgressText += "\n\t\tbackup copy saved.";
            } else {
                sProgressText += "\n\t\tunable to create backup copy.\n(" + result + ")";
            }

            //now the maintenance " work"
            sProgressText += "\n - working on db entries..";
            publishProgress(0);
            iUpdated=0;
            iClearedErrors=0;

            try {
                sql = new SQL(myCtx);

                TimeTools myTimeTools = new TimeTools(myCtx);

                // Query all entries with a change tracker, sorted by date
                String dbSelection = "ModificationTracker IS NOT NULL AND ModificationTracker!=?";
                String[] selectionArgs = new String[]{""};
                String dbSortorder = "Date ASC, Dep_Time ASC";
                // Ordered by Date and then Dep_Time, so progress walks the entries in time order;
                // this local cursor shadows the field c.
                Cursor c = sql.myDb.query("DutyTable",null,dbSelection,selectionArgs,null,null,dbSortorder);
                // A count of 0 is what makes onPostExecute report that no entries were found.
                iMaxProg = c.getCount();

                final Gson myGson = new Gson();
                final long lNow = new Date().getTime();
                int col_index;
                DataClass.EventData theEvent;
                ContentValues updateValues;

                c.moveToFirst();
                while(!c.isAfterLast()){

                    //publish some progress first..
                    publishProgress(c.getPosition() + 1);

                    updateValues = new ContentValues();

                    //check if the tracker is ok..
                    theEvent = sql.cursor2event(c);
                    col_index = c.getColumnIndex("AllDay");
                    boolean isAllDayEvent = (c.getInt(col_index) == 1) ? true : false;
                    col_index = c.getColumnIndex("Date");
                    long eventDate = c.getLong(col_index);
                    col_index = c.getColumnIndex("Dep_Time");
                    long eventDepTime = c.getLong(col_index);
                    col_index = c.getColumnIndex("Arr_Time");
                    long eventArrTime = c.getLong(col_index);
                    col_index = c.getColumnIndex("Dep_Place");
                    String eventDepPlace = c.getString(col_index);
                    col_index = c.getColumnIndex("Type");
                    String eventType = c.getString(col_index);
                    col_index = c.getColumnIndex("Details");
                    String eventDetails = c.getString(col_index);

                    //column changetracker
                    col_index = c.getColumnIndex("ModificationTracker");
                    String sValue = c.getString(col_index);

                    boolean isUpdated = false;

                    // Old-format trackers are only logged; they still go through the JSON parse
                    // below, and if that fails they land in the catch.
                    if(sValue.contains("~|~")){
                        Log.d("XXX","TRACKER OLD FORMAT");

                    }
                    //check if it can be read ..
                    try {
                        // A raw TreeMap keeps the keys sorted as strings. A tracker that is not a
                        // JSON object, or a key that is not a number for Long.parseLong, throws
                        // and falls into the catch below.
                        TreeMap<String, String> gsonTracker = myGson.fromJson(sValue, TreeMap.class);
                        Set<String> sChanges = gsonTracker.keySet();
                        Iterator changesIterator = sChanges.iterator();
                        String sTimeStamp, sChange;
                        Map<String, String> aliasOld;
                        String sRank, sName, sTLC, sAlias;
                        while (changesIterator.hasNext()) {
                            sTimeStamp = (String) changesIterator.next();
                            long lTimeStamp = Long.parseLong(sTimeStamp);
                            sChange = gsonTracker.get(sTimeStamp);
                            //check Gson
                            Log.d("", "change: "+sChange);
                            // The text must have a prefix ending in a colon and a space, then a
                            // JSON array of objects as group 1, then at least one character that
                            // is not an opening bracket, then a second array as group 2. Example:
                            // a change text of the form prefix, colon, list A, a word, list B
                            // gives list A as group 1 and list B as group 2. Entries of any other
                            // shape are left untouched.
                            Pattern p = Pattern.compile(".*?:\\s(\\[\\{.*\\}\\])[^\\[]+(\\[\\{.*\\}\\])");
                            Matcher m = p.matcher(sChange);
                            if (!m.matches()) {
                                continue;
                            }

                            String sAliasChat = m.group(1);
                            String sAliaslistOld = m.group(2);

                            // With a raw ArrayList, Gson builds one map per JSON object, so each
                            // alias is read by key.
                            ArrayList<Map<String, String>> aAliasOld = myGson.fromJson(sAliaslistOld, ArrayList.class);
                            ArrayList<Map<String, String>> aAliasChat = myGson.fromJson(sAliasChat, ArrayList.class);

                            String sChanges2 = "";
                            // search in aAliasChat for alias with name
                            Iterator theAliasIt = aAliasOld.iterator();
                            while (theAliasIt.hasNext()) {
                                aliasOld = (Map<String, String>) theAliasIt.next();

                                // look up the name & tlc
                                sRank = (String) aliasOld.get("Rank");
                                sName = (String) aliasOld.get("Name");
                                if (sName == null) {
                                    continue;
                                }//ignore empty entries
                                sTLC = (String) aliasOld.get("TLC");
                                // The label is Rank>Name plus the TLC in brackets when present.
                                // Example: Rank R1, Name N1, TLC T1 gives R1>N1 (T1); a missing
                                // Rank shows as null>N1.
                                sAlias = sRank + ">" + sName;
                                if (sTLC != null && !sTLC.isEmpty()) {
                                    sAlias += " (" + sTLC + ")";
                                }
                                //if not changed drop..

                                Iterator theAliasItB = aAliasChat.iterator();
                                Map<String, String> aliasChat;
                                boolean foundMatch = false;
                                while (theAliasItB.hasNext()) {
                                    aliasChat = (Map<String, String>) theAliasItB.next();
                                    if (aliasChat.get("Name") == null) {
                                        continue;
                                    } else {
                                        // foundMatch is reset for every first-list entry, so
                                        // several entries with the same Name are each compared.
                                        foundMatch = aliasChat.get("Name").equals(sName);
                                    }
                                    if (foundMatch) {
                                        String lKey, sValueA, sValueB;
                                        Set<String> entries = aliasOld.keySet();
                                        Iterator itKeys = entries.iterator();

                                        while (itKeys.hasNext()) {
                                            lKey = (String) itKeys.next();

                                            sValueA = aliasChat.get(lKey);
                                            sValueB = aliasOld.get(lKey);

                                            // fail safe
                                            if (sValueA == null && sValueB == null) {
                                                Log.d("XXX", "both are null?!");
                                            } else {


                                                // Equal values produce no line. A missing or empty
                                                // first-list value reports added with the
                                                // second-list value. A missing or empty second-list
                                                // value reports deleted with the first-list value.
                                                // Otherwise changed shows both, joined by the HTML
                                                // entity that Html.fromHtml renders. Example: TLC
                                                // empty in the first list and T1 in the second gives
                                                // R1>N1 (T1) added TLC: T1.
                                                if (sValueA != null && sValueA.equals(sValueB)) {
                                                    continue;
                                                } else if (sValueA == null || sValueA.isEmpty()) {
                                                    sChanges2 += sAlias + " added " + lKey + ": " + sValueB + Activity_Main.LINE_SEPARATOR;
                                                } else if (sValueB == null || sValueB.isEmpty()) {
                                                    sChanges2 += sAlias + " deleted " + lKey + ": " + sValueA + Activity_Main.LINE_SEPARATOR;
                                                } else {
                                                    sChanges2 += sAlias + " changed " + lKey + ": " + sValueA + " " + Html.fromHtml("&#8658;") + " " + sValueB + Activity_Main.LINE_SEPARATOR;
                                                }

                                            }


                                        }


                                    }
                                }

                            }
                            // Only the final separator is cut, so the lines inside stay separated.
                            if (sChanges2.endsWith(Activity_Main.LINE_SEPARATOR)) {
                                // eliminate only once..
                                if (sChanges2.length() > 4) {
                                    sChanges2 = sChanges2.substring(0, sChanges2.length() - Activity_Main.LINE_SEPARATOR.length());
                                }
                            }
                            // replace old tracker entry
                            String sNewChange = sChanges2;
                            // The entry is overwritten under the same timestamp key even when no
                            // field differs, in which case its text becomes empty.
                            gsonTracker.put("" + lTimeStamp, sNewChange);
                            isUpdated = true;
                        }

                        // isUpdated is only set once some entry matched the pattern, so a tracker
                        // with no matching entries keeps its stored text.
                        if (isUpdated) {
                            // update
                            Gson gson = new Gson();
                            String sNewTracker = gson.toJson(gsonTracker);
                            updateValues.put("ModificationTracker", sNewTracker);

                        }


                    } catch (Exception e) {
                        // Any parse or cast failure lands here and replaces the whole tracker with
                        // one new entry built by SQL.addChange2ChangesTrackger for lNow. Every
                        // flushed row in a run shares that same lNow timestamp.
                        Log.d("", "Error Gson Tracker (" + sValue.length() + ") :\n: " + sValue);
                        e.printStackTrace();

                        updateValues.put("ModificationTracker",SQL.addChange2ChangesTrackger(lNow,"flushed due to error"));
                        iClearedErrors++;


                    }

                    // now try to do some work...
                    if(updateValues.size() >0) {

                        int _id = c.getInt(c.getColumnIndex("_id"));

                        String[] selectionArgs1 = new String[]{"" + _id};
                        String dbSelection1 = "(_id=?)";

                        int _return = sql.myDb.update("DutyTable", updateValues, dbSelection1, selectionArgs1);
                        if(_return>0) {++iUpdated;}

                    }



                    c.moveToNext();
                }
                c.close();

                // These flags are written only when the loop finished without an exception. Mode 0
                // is MODE_PRIVATE, and commit writes them synchronously on the background thread.
                SharedPreferences settings = myCtx.getSharedPreferences(Activity_Main.PREFS_FILE, 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("bRefreshViews", true);
                editor.putBoolean("bDbUpdateComplete_09_2019_e", true);
                editor.commit();

            } catch (Exception e) {

                e.printStackTrace();
                // The error text is kept for onPostExecute; the finally block still closes the SQL
                // helper.
                sError += "\ncaught exception:\nCause: " + e.getCause() + "\nMessage: " + e.getMessage()+"\nMessage2: " + e.getLocalizedMessage();

            } finally {
                if (sql != null) {
                    sql.close();
                }
            }






            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Every branch enables the button, so the user can close the dialog once the work has
            // finished.
            if (!sError.isEmpty()) {

                sProgressText += "\n\nSome error occured:" + sError + "\n\nPlease report this to feedback@mailbox.example";
                progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);

            } else {

                // This branch is reached only when no exception was recorded and the query
                // returned no rows.
                if (iMaxProg <= 0) {
                    sProgressText += "\n\nNo Db entries found to update";
                    progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    sProgressText += "\n\nall finished.\n"
                            + iUpdated+ " entries have been updated (of which "+iClearedErrors+" were erroneous)";

                    progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);


                }
            }
            progressDialog.setTitle("Work completed");
            progressDialog.setMessage(sProgressText);
        }

        /**
         * Copies the database file into DutyDroid/DataBase on external storage and returns "OK" or
         * a text describing the failure; dbMaintenance compares the result against "OK". A null or
         * empty fileName becomes Backup_DUTY_DB_ plus a timestamp from TimeTools and the .SQL
         * suffix. Success is judged only by the output having a length greater than 0.
         */
        public static String backupCopyDutyDB(Context myCtx, String fileName){
            String result;

            if(fileName==null||fileName.isEmpty()){
                fileName = "Backup_DUTY_DB_" + TimeTools.s_Long2FileNameTime_yyyyMMdd_HHmm_Z(new Date().getTime()) + ".SQL";
            }

            try {
                // Without the write permission no copy is attempted, although the folder creation
                // below is still tried first.
                int permission = ActivityCompat.checkSelfPermission(myCtx, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                File InputDB = myCtx.getDatabasePath(SQL.DATABASE_NAME);
                String sDirectory = Environment.getExternalStorageDirectory().toString()+ "/DutyDroid/DataBase/";
                File SaveDir = new File(sDirectory);
                SaveDir.mkdirs();

                File OutputDB = new File(SaveDir, fileName);

                if (permission != PackageManager.PERMISSION_GRANTED) {
                    result = "missing permission to write data";
                } else if (InputDB.exists()) {
                    if (InputDB.canRead()) {
                        FileChannel src = new FileInputStream(InputDB).getChannel();
                        FileChannel dst = null;
                        try {
                            dst = new FileOutputStream(OutputDB).getChannel();
                            // transferFrom copies src.size() bytes starting at position 0 into the
                            // new output file.
                            dst.transferFrom(src, 0, src.size());
                        } finally {
                            src.close();
                            if (dst != null) {
                                dst.close();
                            }
                        }

                        if (OutputDB.length() > 0) {
                            result = "OK";
                        } else {
                            // A source database of 0 bytes ends up here, because success is
                            // measured by output length.
                            result = "Error: output file is empty";
                        }

                    } else {
                        result = "cannot read input db file" ;
                    }
                } else {
                    result = "cannot find input db file";
                }
            } catch (IOException e) {
                e.printStackTrace();
                // The messages start with a newline because dbMaintenance puts them in brackets on
                // their own line of progress text.
                result = "\nCaught IOException:\nCause: " + e.getCause() ;
            } catch (Exception e) {
                e.printStackTrace();
                result = "\nCaught Exception:\nCause: " + e.getCause() ;
            }

        return result;
        }
    }


    /**
     * Replaces all DutyTable rows with the records of a CSV file read from a content Uri, whose
     * first record holds the column names. The whole file is read and checked for short records
     * before the table is emptied. The rows are then inserted one by one, with progress published
     * after each. The button starts as cancel and only sets a flag that the loop checks after each
     * insert, so cancelling leaves a partly rebuilt table. It also dismisses the dialog, since
     * AlertDialog buttons dismiss by default.
     */
    static class ImportDataBase extends AsyncTask<Void, Integer, Void> {
        Context myCtx;
        SQL mySQL;
        Cursor c;
        int icount;
        String sProgressText = "initialising..";
        int iMaxProg = 0;
        int iProgress = 0;
        boolean cancelled = false;
        String sErrorMsg = "";
        ProgressDialog progressDialog;
        Uri fileUri;
        File DbFile;

        ImportDataBase(Context ctx, Uri Uri) {
            super();
            myCtx = ctx;
            fileUri = Uri;
            cancelled = false;

            progressDialog = new ProgressDialog(ctx);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle("Database Import");
            progressDialog.setIcon(R.drawable.ic_save_black_36dp);
            progressDialog.setCancelable(false);

            progressDialog.setMax(iMaxProg);
            progressDialog.setProgress(0);

            progressDialog.setMessage(sProgressText);
            // After completion the button is relabelled OK but keeps this listener; the flag it
            // sets is then no longer read.
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    cancelled = true;
                }
            });


            progressDialog.show();


        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            progressDialog.setMax(iMaxProg);
            progressDialog.setProgress(values[0]);
            progressDialog.setMessage(sProgressText);

        }

        @Override
        protected Void doInBackground(Void... params) {

            icount = 0;
            mySQL = new SQL(myCtx);

            try {

                sProgressText="reading file..";
                publishProgress(0);
                // A Uri that cannot be opened throws FileNotFoundException, which is caught below
                // and reported.
                InputStream in = myCtx.getContentResolver().openInputStream(fileUri);
                if (in != null) {
                    InputStreamReader myInput = new InputStreamReader(in, StandardCharsets.UTF_8);
                    CSVReader reader = new CSVReader(myInput);
                    List<String[]> allLines;
                    try {
                        // readAll holds every record in memory, and the finally block closes all
                        // three readers even if parsing throws.
                        allLines = reader.readAll();
                    } finally {
                        reader.close();
                        myInput.close();
                        in.close();
                    }

                    int iShortRow = findShortRow(allLines);
                    if (iShortRow > 0) {
                        sErrorMsg += "Error: line " + (iShortRow + 1) + " has fewer fields than the header.";
                    } else if (allLines.size() > 0) {
                        sProgressText="flughing database..";
                        publishProgress(0);
                        mySQL.deleteAll();

                        sProgressText="starting..";
                        // The header is not counted: a file of 101 records gives a maximum of 100.
                        iMaxProg = allLines.size() -1;
                        publishProgress(0);

                        String[] keyStrings = allLines.get(0);
                        String[] row;
                        for (int i = 1; i < allLines.size(); i++) {
                            row = allLines.get(i);
                            ContentValues values = new ContentValues();

                            // The _id column is skipped, so every row gets a new id. A file with a
                            // row that has fewer fields than the header is rejected before the
                            // table is emptied. Extra fields are ignored. Values are put as strings, and the
                            // column's SQLite type affinity decides how they are stored.
                            for (int j=0; j<keyStrings.length;j++){
                                // Header names are trimmed, so a field like " Date" still maps to
                                // the Date column.
                                String key = keyStrings[j].trim();
                                String value = row[j];
                                if(key.equals("_id")) continue;
                                values.put(key, value);

                            }
                            // insert returns -1 when a row fails, so icount counts only rows
                            // actually stored.
                            long new_id = mySQL.myDb.insert("DutyTable",null, values);
                            if (new_id > 0) {++icount;}
                            iProgress = i;
                            sProgressText="building database..";
                            publishProgress(iProgress);
                            if (cancelled) {
                                break;
                            }
                        }
                    } else {
                        sErrorMsg += "Error: existing file is empty. (size: " + allLines.size() + ")";
                    }

                } else {
                    sErrorMsg += "Error: cannot open file: " + fileUri.toString();

                }


            } catch (FileNotFoundException e) {
                sErrorMsg += "Caught FileNotFoundException: " + e.toString();
                e.printStackTrace();
            } catch (IOException e) {
                sErrorMsg += "Caught IOException: " + e.toString();
                e.printStackTrace();

            } catch (Exception e) {
                sErrorMsg += "Caught Exception: " + e.toString();
                e.printStackTrace();
            } finally {

                // The helper is closed on every path, including after errors and cancellation.
                mySQL.close();
            }


            return null;
        }

        /**
         * Returns the index of the first record with fewer fields than the header, or -1 when the
         * list is empty or no record is short. Example: a 5-field header followed by records of 5,
         * 5 and 4 fields returns 3.
         */
        private static int findShortRow(List<String[]> lines) {
            if (lines.isEmpty()) {
                return -1;
            }
            int iFields = lines.get(0).length;
            for (int i = 1; i < lines.size(); i++) {
                if (lines.get(i).length < iFields) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Nothing is shown after cancellation; otherwise the result goes into the same dialog,
            // and the refresh flag is set even when an error message is shown.
            if (!cancelled) {

                String sReturn;
                if (!sErrorMsg.isEmpty()) {
                    sReturn = sErrorMsg;
                } else {
                    sReturn = "import complete." + "\ndatabase file with " + icount + " entries created";

                }
                progressDialog.setMessage(sReturn);
                progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText("OK");

                SharedPreferences settings = myCtx.getSharedPreferences(Activity_Main.PREFS_FILE, 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("bRefreshViews", true);
                editor.commit();
            }
        }
    }

    /**
     * Writes every DutyTable row, ordered by Date and Dep_Time, to a CSV file at the path taken
     * from the Uri. The header is the column set of the first row, and every row is written in
     * that same column order. The cancel flag is checked after each written row. When not
     * cancelled, the progress dialog is replaced by an alert that shows the file path and can
     * share the file through FileProvider.
     */
    static class ExportDataBase extends AsyncTask<Void, Integer, Void> {
        Context myCtx;
        SQL mySQL;
        Cursor c;
        int icount;
        String sProgressText = "initialising..";
        int iMaxProg = 0;
        int iProgress = 0;
        boolean cancelled = false;
        String sErrorMsg = "";
        TimeTools myTimeTools = null;
        ProgressDialog progressDialog;
        Uri exportUri;
        File DbFile;

        ExportDataBase(Context ctx, Uri Uri) {
            super();
            myCtx = ctx;
            exportUri = Uri;
            cancelled = false;
            progressDialog = new ProgressDialog(ctx);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle("Database Export");
            progressDialog.setIcon(R.drawable.ic_save_black_36dp);
            progressDialog.setCancelable(false);

            progressDialog.setMax(iMaxProg);
            progressDialog.setProgress(0);

            progressDialog.setMessage(sProgressText);
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    cancelled = true;
                }
            });


            progressDialog.show();


        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            progressDialog.setMax(iMaxProg);
            // The bar style is set again once a positive maximum is known.
            if (iMaxProg>0) {
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            }
            progressDialog.setProgress(values[0]);
            progressDialog.setMessage(sProgressText);

        }

        @Override
        protected Void doInBackground(Void... params) {

            icount = 0;
            FileOutputStream FileO = null;
            try {
                String uripath = exportUri.getPath();
                 // The Uri's path is used directly as a file path, so any earlier file there is
                 // deleted and a new empty one created before writing.
                 DbFile = new File(exportUri.getPath());

                if (DbFile.exists()) {DbFile.delete();}
                DbFile.createNewFile();
                FileO = new FileOutputStream(DbFile);
                OutputStreamWriter OSW = new OutputStreamWriter(FileO, StandardCharsets.UTF_8);
                CSVWriter csvWriter = new CSVWriter(OSW);

                mySQL = new SQL(myCtx);
                myTimeTools = new TimeTools(myCtx);
                // A null projection returns all columns, so the CSV carries every column,
                // including _id.
                c = mySQL.myDb.query("DutyTable", null, null, null, null, null, "Date ASC, Dep_Time ASC");
                iMaxProg = c.getCount();
                sProgressText="starting..";
                publishProgress(0);
                ContentValues values = null;
                long lValue=0;
                Set<String> keys = null;
                SimpleDateFormat SDF1 = new SimpleDateFormat("dd/MM/yy");
                SimpleDateFormat SDF = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
                SDF.setTimeZone(TimeTools.outputTimeZone);SDF1.setTimeZone(TimeTools.outputTimeZone);
                c.moveToFirst();
                while (!c.isAfterLast()){
                    values = new ContentValues();
                    // Copies every column of the current row into values, so each column can be
                    // read by name when building the record.
                    DatabaseUtils.cursorRowToContentValues(c, values);
                    int index = c.getColumnIndex("Date");
                    lValue = c.getLong(index);
                    String date = SDF1.format(lValue);
                    index = c.getColumnIndex("Type");
                    String type = c.getString(index);

                    // The header comes from the first row only, and the same key set then drives
                    // each record, so values stay aligned with the header names. An empty table
                    // produces a file with no header.
                    if(keys==null) {
                        keys = values.keySet();

                        // write headers..
                        csvWriter.writeNext(keys.toArray(new String[keys.size()]));
                    }
                    List<String> currentRow = new ArrayList<>();

                    for(String s : keys){
                        // getAsString gives each stored value as text, so numbers are written in
                        // their decimal form.
                        String value = values.getAsString(s);
                        currentRow.add(value);
                    }

                    csvWriter.writeNext(currentRow.toArray(new String[currentRow.size()]));
                    ++icount;
                    iProgress = icount;
                    sProgressText="writing file.. ("+date+": " +type+")";
                    publishProgress(iProgress);
                    // The check follows the write, so a cancelled export still holds every row
                    // written up to that point.
                    if(cancelled) {
                        break;
                    }
                    c.moveToNext();
                }
                // Closing the CSV writer flushes its buffered text before the underlying streams
                // are closed.
                csvWriter.close();
                OSW.close();
                FileO.close();



            } catch (IOException e) {
                sErrorMsg += "Caught IOException: " + e.toString();
                e.printStackTrace();
            }catch (Exception e) {
                sErrorMsg += "Caught Exception: " + e.toString();
                e.printStackTrace();
            } finally {
                if (FileO != null) {
                    try {
                        FileO.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (c != null) {
                    c.close();
                }
                if (mySQL != null) {
                    mySQL.close();
                }
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!cancelled){

                String sReturn;
                if(!sErrorMsg.isEmpty()) {
                    sReturn = sErrorMsg;
                    }else {
                    sReturn = "database file with "+icount+" entries created.";
                    sReturn += "\n\nFile Path: "+DbFile.getAbsolutePath();

                }

                // The progress dialog is closed and replaced by a separate alert that carries the
                // result.
                progressDialog.cancel();

                AlertDialog.Builder b = new AlertDialog.Builder(myCtx, R.style.MyAppCompatAlertDialogStyle);
                String title = "Duty Database";
                b.setTitle(title);
                b.setMessage(sReturn);
                b.setIcon(R.drawable.ic_save_black_36dp);

                b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int i) {
                        di.cancel();
                    }
                });
                b.setNegativeButton("SHARE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int i) {

                        // FileProvider turns DbFile into a content Uri under the given authority,
                        // so the file can be attached to the send intent.
                        Uri weblink = FileProvider.getUriForFile(myCtx, "dutydroid.files.authority", DbFile);

                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/html");
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "DutyDroid - database file");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, "Attached the DutyDroid database.");
                        sendIntent.putExtra(Intent.EXTRA_STREAM, weblink);

                        // createChooser lets the user pick which app receives the ACTION_SEND
                        // intent.
                        myCtx.startActivity(Intent.createChooser(sendIntent, "Send mail..."));
                    }
                });




                AlertDialog alertDialog = b.show();

                }
        }
    }

    /**
     * Passes every DutyTable row, ordered by Date and Dep_Time, to CalendarClass.addEvent as a
     * ContentValues copy. Work starts only when myCal.iInit is at least 1; a negative value and a
     * value of 0 each end with their own error text. A failing row is logged and numbered in the
     * error text, and the loop continues. The cancel flag is checked after each row.
     */
    static class RebuildAllEvents extends AsyncTask<Void, Integer, Void> {
        Context myCtx;
        SQL mySQL;
        Cursor c;
        int icount;
        String sProgressText = "initialising..";
        int iMaxProg = 100;
        int iProgress = 0;
        boolean cancelled = false;
        String sErrorMsg = "";
        TimeTools myTimeTools = null;
        CalendarClass myCal;
        ProgressDialog progressDialog;

        RebuildAllEvents(Context ctx) {
            super();
            myCtx = ctx;
            myTimeTools = new TimeTools(myCtx);
            cancelled = false;

            progressDialog = new ProgressDialog(ctx);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle("Rebuilding Calendar Entries");
            progressDialog.setIcon(R.drawable.ic_create_black_36dp);
            progressDialog.setCancelable(false);

            progressDialog.setMax(iMaxProg);
            progressDialog.setProgress(0);

            progressDialog.setMessage(sProgressText);
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    cancelled = true;
                }
            });


            progressDialog.show();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            progressDialog.setMax(iMaxProg);
            progressDialog.setProgress(values[0]);
            progressDialog.setMessage(sProgressText);

        }

        @Override
        protected Void doInBackground(Void... params) {

            icount = 0;
            mySQL = new SQL(myCtx);

            c = mySQL.myDb.query("DutyTable", null, null, null, null, null, "Date ASC, Dep_Time ASC");
            iMaxProg = c.getCount();
            myCal = new CalendarClass(myCtx);
            // Example: iInit of -1 reports an access error, 0 reports that the selected calendar
            // was not found, and 2 runs the loop.
            if (myCal.iInit < 0) {
                sErrorMsg = "Error accessing calendar. (init="+myCal.iInit+")";
            } else if (myCal.iInit >=1) {
                SimpleDateFormat SDF = new SimpleDateFormat("dd/MM/yy");
                SDF.setTimeZone(TimeTools.outputTimeZone);

                int iCount = c.getCount();
                c.moveToFirst();
                while (!c.isAfterLast()){
                    // icount goes up before addEvent is tried, so it counts rows attempted,
                    // including failed ones, and that is the count shown at the end.
                    ++icount;
                    DataClass.EventData theEvent = mySQL.cursor2event(c);
                    ContentValues values = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(c, values);

                    // The progress line shows the departure date formatted as dd/MM/yy in
                    // TimeTools.outputTimeZone, then the type and details.
                    sProgressText = "working on "+SDF.format(theEvent.lDepTime)+":\n"+theEvent.sType+" "+theEvent.sDetails;
                    iProgress = icount;
                    publishProgress(iProgress);

                    try {
                        myCal.addEvent(values);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The newline only separates entries, so the first error has no leading
                        // blank line.
                        if (!sErrorMsg.isEmpty() ) {sErrorMsg += "\n";}
                        sErrorMsg += icount + ") addEvent Exception";
                    }
                    if(cancelled) {
                        break;
                    }
                    c.moveToNext();
                }
            } else {
                sErrorMsg = "Error finding selected calendar. (init="+myCal.iInit+")";
            }

            // The cursor and helper are closed after all three branches, including the error ones.
            c.close();
            mySQL.close();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Nothing is shown after cancellation; otherwise the message replaces the progress
            // text and the button becomes OK.
            if (!cancelled){
                String sReturn;
                if(!sErrorMsg.isEmpty()) {sReturn = sErrorMsg;
                } else {
                    sReturn = "database scan complete.\n\n"+ icount + " calendar events created or updated.";
                    sReturn+= "\n\nNote:\nIt will take some time until your device has synced all changes to your google account.";
                }
                progressDialog.setMessage(sReturn);
                progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText("OK");

                }
        }
    }
}
