/*
 * Builds and manages the app's local airport database from three sources: a database bundled in
 * the assets and copied as is, a semicolon-separated asset table, or a comma-separated airports
 * file that may first be downloaded to external storage. AirportDB_Dialog is the entry point; it
 * shows the current row count and then either copies through AirportsSQL_OpenFlights directly or
 * starts one of the two AsyncTask builders. Each builder shows a progress dialog from its
 * constructor, then runs load, flush and insert stages in doInBackground, with later stages
 * checking a shared cancelled flag set by the cancel button or by SetErr. onProgressUpdate
 * repaints the dialog from fields the worker writes, and onPostExecute reports the count on
 * success and closes the helper.
 */
package com.raldatix.dutydroid;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.raldatix.dutydroid.tools.StaticTools;
import com.opencsv.CSVReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


/**
 * Holds only static members: the dialog entry point, a string helper and two nested AsyncTask
 * builders.
 */
class AirportsSetup {


/*
        Class-variables
 */
    static final String AIRPORT_CSV_ASSET = "Airports.csv";

    /**
     * Must run on the UI thread with a Context able to host an AlertDialog, since the dialogs are
     * built and shown here directly. The row count is read first so that the message and the
     * rebuild button label match the current state: 7000 stored rows give "Found 7000 entries..."
     * and the label "rebuild new", while zero rows give "build new".
     */
    public static void AirportDB_Dialog(final Context ctx) {


        // Short-lived helper used only for the count; it is closed before the dialog appears, and
        // each button that touches the database opens its own helper instead.
        AirportsSQL_OpenFlights AirpDB_Temp = new AirportsSQL_OpenFlights(ctx);


        String sConfirmText = ctx.getString(R.string.airport_setup);

        int nofAirports = AirpDB_Temp.nofAirports();
        String sInfo;
        String sIntent;
        if (nofAirports > 0) {
            sInfo = "Present Status:\r\nFound " + nofAirports + " entries stored in the database.";
            sIntent = "rebuild new";
        } else {
            sInfo = "Present Status:\r\nNo entries found. Please create a new database.";
            sIntent = "build new";
        }

        AirpDB_Temp.close();

        AlertDialog.Builder dialog_nc = new AlertDialog.Builder(ctx, R.style.MyAppCompatAlertDialogStyle);
        dialog_nc.setTitle("Airport Database");
        dialog_nc.setMessage(sConfirmText + "\r\n\r\n" + sInfo);
        dialog_nc.setIcon(R.drawable.ic_local_airport_black_36dp);
        // This button builds nothing itself; it opens a second dialog for choosing the source, and
        // both choices run CreateDB_OpenFlights, passing true to download the file first or false
        // to parse an airports.dat already on the device.
        dialog_nc.setNegativeButton(sIntent,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        AlertDialog.Builder dialog_con = new AlertDialog.Builder(ctx, R.style.MyAppCompatAlertDialogStyle);
                        dialog_con.setTitle("Rebuild Airport Database");
                        dialog_con.setMessage("download openflights database or load file 'airports.dat'");
                        dialog_con.setIcon(R.drawable.ic_assignment_black_36dp);
                        dialog_con.setPositiveButton("download",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog1, int id) {
                                        new AirportsSetup.CreateDB_OpenFlights(ctx).execute(true);
                                    }
                                });
                        dialog_con.setNegativeButton("airports.dat",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog2, int id) {
                                        new AirportsSetup.CreateDB_OpenFlights(ctx).execute(false);
                                    }
                                });
                        dialog_con.show();


                        // The first dialog is cancelled once the second is shown, so only the
                        // source choice stays on screen.
                        dialog.cancel();
                    }
                });
        // Copies the bundled database on the UI thread with no progress display; the helper is
        // closed as soon as the call returns.
        dialog_nc.setNeutralButton("copy from assets", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AirportsSQL_OpenFlights AirportDB_Temp = new AirportsSQL_OpenFlights(ctx);
                AirportDB_Temp.copyAssetsDataBase();
                AirportDB_Temp.close();
            }
        });
        // Copies the current database out to a folder through the helper, also synchronously, and
        // closes it right after.
        dialog_nc.setPositiveButton("copy db 2 folder", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AirportsSQL_OpenFlights AirportDB_Temp = new AirportsSQL_OpenFlights(ctx);
                AirportDB_Temp.copyDBtoFolder();
                AirportDB_Temp.close();
            }
        });
        dialog_nc.show();


    }


    static String cleanString(String str) {
        str = str.trim();
        return str.startsWith("\ufeff") ? str.substring(1) : str;
    }


    /**
     * Builds the AirportsSQL_AviationEdge table from the semicolon-separated asset
     * AIRPORT_CSV_ASSET. The constructor already shows the progress dialog, so the task must be
     * created on the UI thread and executed right away; execute takes no arguments.
     */
    static class CreateDB_AviatonEdge extends AsyncTask<Void, Integer, Void> {
        static final String LOG_TAG = "AirpDB";
        /**
         * Progress bar maximum; starts at 100 and is replaced by the number of text rows once
         * parsing begins, then applied by onProgressUpdate on the UI thread.
         */
        int iMaxProg;
        ProgressDialog progressDialog;
        String sProgressText;
        Context myCtx;
        String ErrorString;
        /**
         * Shared stop flag, set by the dialog's cancel button or by SetErr and tested before each
         * stage and after each inserted row, so a stop takes effect only at those points.
         */
        boolean cancelled;

        /**
         * Opened in the constructor and closed only in onPostExecute, so it stays open for the
         * whole run, also after an error.
         */
        AirportsSQL_AviationEdge myAirports;

        /**
         * Opens the helper and shows the dialog before execute is called; the bar starts at 0 of
         * 100 with the text "initialising..".
         */
        CreateDB_AviatonEdge(Context ctx) {
            super();
            ErrorString = "";
            sProgressText = "initialising..";
            iMaxProg = 100;
            cancelled = false;

            this.myCtx = ctx;
            myAirports = new AirportsSQL_AviationEdge(myCtx);

            cancelled = false;

            // initial revision to show the progress dialog
            progressDialog = new ProgressDialog(ctx);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle("Create Airport Database");
            progressDialog.setIcon(R.drawable.ic_my_library_books_black_36dp);
            // Back and outside touches do not close it; the button below is the only way to stop,
            // and it just sets the flag rather than interrupting the worker.
            progressDialog.setCancelable(false);
            progressDialog.setMax(iMaxProg);
            progressDialog.setProgress(0);
            progressDialog.setMessage(sProgressText);
            progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, "cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    cancelled = true;
                }
            });
            progressDialog.show();

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        /**
         * Runs on the UI thread for each publishProgress call. Once ErrorString is non-empty it
         * only shows the error and no longer moves the bar, so the last error stays visible;
         * otherwise the maximum is applied before the position, so a bar of 9000 at 4500 shows
         * half.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            if (ErrorString.length() > 0) {
                progressDialog.setMessage("Error: " + ErrorString);
            } else {
                progressDialog.setMax(iMaxProg);
                progressDialog.setProgress(progress[0]);
                progressDialog.setMessage(sProgressText);
            }

        }

        /**
         * Three stages in order: read the whole asset into one string, delete all rows, then parse
         * and insert row by row. The flush comes after the load so that a missing or wrong asset,
         * which sets cancelled, leaves the existing rows untouched.
         */
        @Override
        protected Void doInBackground(Void... params) {

            // Bar positions for the stage starts; flush and create both show position 1 of the
            // current maximum.
            int progressRead = 0;
            int progressFlus = 1;
            int progressCrea = 1;

            String sData = "";

            sProgressText = "loading database file..";
            publishProgress(progressRead);

            // load data file
            if (!cancelled) {
                InputStream inputStream = null;
                BufferedReader reader = null;
                try {
                    // The whole file is collected in memory with each line ending in "\n", which
                    // the create stage splits on again.
                    inputStream = myCtx.getAssets().open(AIRPORT_CSV_ASSET);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                        reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                    } else {
                        reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                    }
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    sData = sb.toString();
                    // check this file
                    if (sData.contains("Frankfurt")) {
                        log("all ok");
                    } else {
                        SetErr("confusing airport database file.");
                    }
                } catch (Exception ex) {
                    SetErr("Exception: " + ex.getMessage());
                    ex.printStackTrace();
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }


            // flush database
            if (!cancelled) {
                sProgressText = "flushing database..";
                publishProgress(progressFlus);

                // All rows are removed before parsing starts, so from here on a cancel or
                // exception leaves the table with only the rows inserted so far.
                myAirports.deleteAll();
            }


            // creating database
            if (!cancelled) {
                sProgressText = "creating database..";
                publishProgress(progressCrea);


                // Expected column names in file order; they are compared with the header only for
                // logging, and their count decides how many cells each row yields.
                String sElementNames = "airportId,codeIataAirport,nameAirport,codeIso2Country,codeIcaoAirport," +
                        "codeIataCity,latitudeAirport,longitudeAirport,timezone,GMT," +
                        "isRailRoad,isBusStation,nameTranslations,popularity,phone," +
                        "website,geonameId,routes,nameCountry";

                String sDefNames[] = sElementNames.split(",");

                // rows[0] is the header; with the row count as maximum the loop index serves as
                // the bar position, so 9001 rows give a bar of 9001 ending at 9000.
                String[] rows = sData.split("\n");
                iMaxProg = rows.length;

                // Each find returns one cell up to the next semicolon or the line end, quotes
                // kept: for 1;"FRA";Frankfurt group 1 yields 1, then "FRA" with its quotes, then
                // Frankfurt.
                Pattern pattern = Pattern.compile("([^;]*)(;|$)");
                final int iFirst = 0;

                // read columns from header line
                ArrayList<String> alColumns = new ArrayList<>();
                {
                    // Header cells are cleaned and kept in file order; data cells are later stored
                    // under these header names, not under sDefNames, so the header spelling
                    // decides the map keys read below.
                    Matcher m = pattern.matcher(rows[iFirst]);
                    while (m.find()) {
                        String s = cleanString(m.group(1));
                        String sCompare = "";

                        // compare elements
                        if (sDefNames.length > alColumns.size()) sCompare = sDefNames[alColumns.size()];
                        alColumns.add(s);

                        if (!("" + s).equals("" + sCompare)) {
                            log("not equal: " + s + " <-> " + sCompare);
                        }
                    }
                }

                // read data from each line
                for (int iLine = 1; iLine < rows.length; iLine++) {

                    sProgressText = "creating database..";

                    // One update per data row, shown as iLine against iMaxProg.
                    publishProgress(iLine);

                    Matcher m = pattern.matcher(rows[iLine]);
                    TreeMap<String, String> alElements = new TreeMap<>();

                    // Exactly sDefNames.length cells are read per row, so extra trailing cells are
                    // ignored; the header must have at least as many cells, since alColumns is
                    // indexed with the same counter.
                    for (int iCols = 0; iCols < sDefNames.length; iCols++) {

                        String sElem = alColumns.get(iCols);
                        if (m.find()) {
                            // A cell wrapped in double quotes loses one quote at each end, so
                            // "EDDF" in quotes is stored as EDDF; inner quotes stay.
                            String sValue = m.group(1);

                            // strip if necessary
                            if (sValue.matches("^\".*\"$"))
                                sValue = sValue.substring(1, sValue.length() - 1);

                            alElements.put(sElem, sValue);
                        } else {
                            log("no entry found for: " + sDefNames[iCols] + " in row: " + iLine);
                            // A row with too few cells gets an empty value for the missing column,
                            // keyed by the expected name rather than the header name.
                            alElements.put(sDefNames[iCols], "");
                        }

                    }


                    String s;
                    int    i;

                    // put into db
                    i = Integer.parseInt(alElements.get("airportId"));
                    String codeIataAirport = alElements.get("codeIataAirport");
                    String nameAirport = alElements.get("nameAirport");
                    String nameAirportChek = nameAirport;

                    String codeIso2Country = alElements.get("codeIso2Country");
                    String codeIcaoAirport = alElements.get("codeIcaoAirport");
                    String codeIataCity = alElements.get("codeIataCity");
                    s = alElements.get("latitudeAirport");
                    // Coordinates stay strings; a decimal comma becomes a dot, so 50,0333 is
                    // stored as 50.0333.
                    String latitude = s.replace(",", ".");           // string (replace komma with dot !)
                    s = alElements.get("longitudeAirport");
                    String longitude = s.replace(",", ".");          // string (replace komma with dot !)
                    String timezone = alElements.get("timezone");
                    String GMT = alElements.get("GMT");
                    String isRailRoad = alElements.get("isRailRoad");
                    String isBusStation = alElements.get("isBusStation");
                    String nameTranslations = alElements.get("nameTranslations");
                    String popularity = alElements.get("popularity");
                    String phone = alElements.get("phone");
                    String website = alElements.get("website");
                    String geonameId = alElements.get("geonameId");
                    String routes = alElements.get("routes");
                    String nameCountry = alElements.get("nameCountry");

                    // All nineteen values go to the helper, id first; the order must match
                    // putAirports in AirportsSQL_AviationEdge.
                    myAirports.putAirports(i, codeIataAirport, nameAirport, codeIso2Country, codeIcaoAirport,
                            codeIataCity, latitude, longitude, timezone, GMT,
                            isRailRoad, isBusStation, nameTranslations, popularity, phone,
                            website, geonameId, routes, nameCountry);

                    if (nameAirportChek.contains("sseldorf")) {
                        log("break");
                    }


                    // Tested after the insert, so a cancel pressed during a row still stores that
                    // row.
                    if (cancelled) break;

                }

            }


            return null;
        }


        /**
         * Records an error and stops the task: cancelled makes the remaining stages skip and makes
         * onPostExecute leave the dialog open showing the message. publishProgress(0) pushes the
         * message to the dialog at once; the method only writes fields and publishes, so the
         * worker thread may call it.
         */
        private void SetErr(String err) {
            log(err);
            ErrorString = err;
            cancelled = true;
            sProgressText = "Error: " + err;
            publishProgress(0);
        }

        @Override
        protected void onPostExecute(Void result) {

            // On success the dialog closes and a toast gives the new row count, with zero rows
            // reported as an error; after a cancel or error nothing is dismissed here, so the
            // dialog stays until its button is pressed.
            if (!cancelled) {
                sProgressText = "finished.";
                Button btn = progressDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                btn.setText("ok");
                progressDialog.dismiss();

                // toast info
                int iNofAirports = myAirports.nofAirports();
                if (iNofAirports > 0) {
                    Toast.makeText(myCtx, "Database successfully created.\r\n(comprising now " + iNofAirports + " airports)", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(myCtx, "Error creating database.\r\nCould not find any entries.", Toast.LENGTH_LONG).show();
                }

            }

            // close db connection here
            if (myAirports != null) {
                myAirports.close();
            }
        }

        /**
         * Writes to the app log through Activity_Main.writelog under the tag AirpDB.
         */
        public void log(String s) {
            Activity_Main.writelog(LOG_TAG, s);
        }

    }

    /**
     * Builds the AirportsSQL_OpenFlights table from the comma-separated airports.dat in external
     * storage. execute takes one Boolean: true downloads and overwrites the file first, false
     * parses the copy already on the device. As in the other builder the dialog appears from the
     * constructor, so create and execute it on the UI thread.
     */
    static class CreateDB_OpenFlights extends AsyncTask<Boolean, Integer, Void> {
        static final String LOG_TAG = "AirpDB";
        int iMaxProg;
        ProgressDialog progressDialog;
        String sProgressText;
        Context myCtx;
        String ErrorString;
        boolean cancelled;

        AirportsSQL_OpenFlights myAirports;

        CreateDB_OpenFlights(Context ctx) {
            super();
            ErrorString = "";
            sProgressText = "initialising..";
            iMaxProg = 100;
            cancelled = false;

            this.myCtx = ctx;
            myAirports = new AirportsSQL_OpenFlights(myCtx);

            cancelled = false;

            // initial revision to show the progress dialog
            progressDialog = new ProgressDialog(ctx);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle("Create Airport Database");
            progressDialog.setIcon(R.drawable.ic_my_library_books_black_36dp);
            progressDialog.setCancelable(false);
            progressDialog.setMax(iMaxProg);
            progressDialog.setProgress(0);
            progressDialog.setMessage(sProgressText);
            progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, "cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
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
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            if (ErrorString.length() > 0) {
                progressDialog.setMessage("Error: " + ErrorString);
            } else {
                progressDialog.setMax(iMaxProg);
                progressDialog.setProgress(progress[0]);
                progressDialog.setMessage(sProgressText);
            }

        }

        @Override
        protected Void doInBackground(Boolean... DownloadDB) {

            int progressRead = 0;
            int progressFlus = 1;
            int progressCrea = 1;


            // The file lives at DutyDroid/DataBase/airports.dat under the external storage root;
            // mkdirs creates missing folders, and download and parse both use this path.
            String sFileDir = "/DutyDroid/DataBase/";
            String sFileName = "airports.dat";
            File DestFile = new File(Environment.getExternalStorageDirectory(), sFileDir);
            DestFile.mkdirs();
            DestFile = new File(DestFile, sFileName);


            // download database?
            if (DownloadDB[0]) {

                sProgressText = "downloading database..";
                publishProgress(progressRead);

                // Check for connection
                ConnectivityManager connManager = (ConnectivityManager) myCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
                // With no active network, or one neither connected nor connecting, SetErr skips
                // the download; the parse below still reads any existing file, but flush and
                // insert are skipped.
                NetworkInfo mWifi = connManager.getActiveNetworkInfo();
                if (null == mWifi) {
                    SetErr("No internet con.\n\nNetworkInfo: null");
                } else if (!mWifi.isConnectedOrConnecting()) {
                    SetErr("No internet con.\nNetworkInfo: " + mWifi.getExtraInfo());
                }


                String sURL = "https://raw.githubusercontent.com/jpatokal/openflights/master/data/airports-extended.dat";

                if (!cancelled) {

                    HttpURLConnection HttpCon = null;
                    FileOutputStream fos = null;
                    InputStream is = null;
                    try {

                        // The file is created and truncated before the response code is known, so
                        // a failed request still replaces its old content.
                        DestFile.createNewFile();
                        fos = new FileOutputStream(DestFile);


                        URL url = new URL(sURL);
                        HttpCon = (HttpURLConnection) url.openConnection();
                        int HttpRespCode = HttpCon.getResponseCode();
                        if (HttpRespCode == HttpURLConnection.HTTP_OK) {

                            is = HttpCon.getInputStream();

                            int iMaxData;
                            iMaxData = HttpCon.getContentLength();
                            // The bar then counts bytes: with a length of 1,200,000 each 1024-byte
                            // chunk moves it by under 0.1 percent; when no length is sent (-1) the
                            // maximum stays 100 while the byte count runs past it.
                            if (iMaxData > 0) iMaxProg = iMaxData;
                            int iCurData = 0;

                            // copy part
                            byte[] b = new byte[1024];
                            for (; ; ) {
                                int bytesRead = is.read(b);
                                // A read of zero or -1 bytes ends the copy, and so does a cancel,
                                // which leaves a partial file.
                                if (bytesRead <= 0 || cancelled) break;

                                fos.write(b, 0, bytesRead);
                                iCurData += bytesRead;

                                publishProgress(iCurData);

                            }
                            is.close();
                            fos.close();

                        } else {
                            // Any response other than 200 stops the later stages: 503 gets its own
                            // message and other codes are shown by number.
                            if (HttpRespCode == HttpURLConnection.HTTP_UNAVAILABLE) {
                                SetErr("server unavailable");
                            } else {
                                SetErr("http con problem (code: " + HttpRespCode + ")");
                            }
                        }

                    } catch (Exception ex) {
                        SetErr("Exception: " + ex.getMessage());
                        ex.printStackTrace();
                    } finally {
                        try {
                            if (is != null) is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        try {
                            if (fos != null) fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (HttpCon != null) {
                            HttpCon.disconnect();
                        }
                    }

                }

            }


            // Filled by the parse; it stays null when the file is missing or empty, and both of
            // those cases also set cancelled so the stages that use it are skipped.
            List<String[]> allElements = null;

            // opencsv
            if (!DestFile.exists()) {
                allElements=null;
                SetErr("file does not exist: " + DestFile.getAbsolutePath());
            } else if (DestFile.length() <= 1) {
                allElements=null;
                SetErr("file is empty");
            } else {

                sProgressText = "reading file 'airports.dat'..";
                publishProgress(progressRead);

                StaticTools.loadFile(sFileDir, sFileName, myCtx);

                // The file is opened through the content resolver with a FileProvider URI rather
                // than by path; the authority string must match the provider the app declares.
                Uri DestUri = FileProvider.getUriForFile(myCtx, "dutydroid.files.authority", DestFile);

                InputStream is = null;
                try {
                    is = myCtx.getContentResolver().openInputStream(DestUri);

                    if (is != null) {

                        InputStreamReader ir = new InputStreamReader(is, StandardCharsets.UTF_8);
                        CSVReader reader = new CSVReader(ir);
                        // readAll splits each line on commas and honours quoted cells, so a name
                        // containing a comma stays one field; all records are kept in memory as
                        // String arrays.
                        allElements = reader.readAll();
                        reader.close();
                        ir.close();
                        is.close();
                    }
                } catch (FileNotFoundException e) {
                    SetErr("Exception: " + e.getMessage());
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    SetErr("Exception: " + e.getMessage());
                    e.printStackTrace();
                } catch (IOException e) {
                    SetErr("Exception: " + e.getMessage());
                    e.printStackTrace();
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

                // flush database
            if (!cancelled) {
                sProgressText = "flushing database..";
                publishProgress(progressFlus);

                // As in the other builder, old rows are removed only after the parse, so a failed
                // download or read leaves them in place; the logged count shows the table after
                // the delete.
                myAirports.deleteAll();
                log("database has now: " + myAirports.nofAirports() + " entries");
            }

            // creating database
            if (!cancelled) {
                sProgressText = "creating database..";

                // The record count becomes the bar maximum so that the record index below can
                // serve as the position.
                iMaxProg = allElements.size();
                publishProgress(progressCrea);

                // The fourteen fields of a record in file order; they become the map keys read
                // back below.
                final String sDefNames[] = new String[]
                        { "ID","Name","City","Country","IATA","ICAO","Latitude","Longitude","Elevation","TimeZone"
                        ,"DaylightSavingTime","TzData","Type","Source"
                        };

                for (int iLine = 0; iLine < allElements.size(); iLine++) {
                    sProgressText = "creating database..";
                    publishProgress(iLine);

                    String sValue;
                    String[] alElements = allElements.get(iLine);
                    TreeMap<String, String> tmMap = new TreeMap<>();

                    // skip empty line?
                    if (alElements.length <= 1) {
                        // Records with at most one field, such as a blank line, are skipped
                        // without error.
                        log("skipping empty line: " + iLine);
                    } else {

                       // check count
                        if (sDefNames.length != alElements.length){
                            // Any other field count ends the whole insert: SetErr sets cancelled
                            // and the break leaves the loop, keeping the rows stored so far.
                            SetErr("found disparity: " + sDefNames.length + " / " + alElements.length + "\n"+ alElements.toString());
                            break;
                        }

                        // Each field is stored under its expected name; a field still wrapped in
                        // double quotes loses one quote at each end.
                        for (int iCols = 0; iCols < sDefNames.length; iCols++) {
                            sValue = alElements[iCols];

                            // strip if necessary
                            if (sValue.matches("^\".*\"$"))
                                sValue = sValue.substring(1, sValue.length() - 1);

                            tmMap.put(sDefNames[iCols], sValue);
                        }

                        // ID must parse as an integer or Integer.parseInt throws; Source is put in
                        // the map but not passed on, and the IATA field goes in as IATA_FAA.
                        int i;

                        // put into db
                        i = Integer.parseInt(tmMap.get("ID"));
                        String Name = tmMap.get("Name");
                        String City = tmMap.get("City");
                        String Country = tmMap.get("Country");
                        String IATA_FAA = tmMap.get("IATA");
                        String ICAO = tmMap.get("ICAO");
                        String Latitude = tmMap.get("Latitude");
                        String Longitude = tmMap.get("Longitude");
                        String Elevation = tmMap.get("Elevation");
                        String TimeZone = tmMap.get("TimeZone");
                        String DaylightSavingTime = tmMap.get("DaylightSavingTime");
                        String TzData = tmMap.get("TzData");
                        String Type = tmMap.get("Type");

                        // Thirteen values, id first, in the order putAirports in
                        // AirportsSQL_OpenFlights expects.
                        myAirports.putAirports(i, Name,City,Country,IATA_FAA,ICAO,Latitude,Longitude,Elevation,
                                TimeZone,DaylightSavingTime,TzData,Type   );

                    }

                    // Tested after each record, so a cancel keeps the rows inserted so far.
                    if (cancelled) break;
                }

            }
            return null;
        }


        /**
         * Same contract as SetErr in CreateDB_AviatonEdge: log, store the message for
         * onProgressUpdate, set cancelled and publish at once.
         */
        private void SetErr(String err) {
            log(err);
            ErrorString = err;
            cancelled = true;
            sProgressText = "Error: " + err;
            publishProgress(0);
        }

        @Override
        protected void onPostExecute(Void result) {

            // On success the dialog is dismissed and a toast reports the row count, zero rows
            // giving the error toast; otherwise the dialog keeps showing the last message.
            if (!cancelled) {
                sProgressText = "finished.";
                Button btn = progressDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                btn.setText("ok");
                progressDialog.dismiss();

                // toast info
                int iNofAirports = myAirports.nofAirports();
                if (iNofAirports > 0) {
                    Toast.makeText(myCtx, "Database successfully created.\r\n(comprising now " + iNofAirports + " airports)", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(myCtx, "Error creating database.\r\nCould not find any entries.", Toast.LENGTH_LONG).show();
                }

            }

            // close db connection here
            if (myAirports != null) {
                // Closed whatever the outcome, after the count above has been read.
                myAirports.close();
            }
        }

        /**
         * Writes to the app log through Activity_Main.writelog under the tag AirpDB.
         */
        public void log(String s) {
            Activity_Main.writelog(LOG_TAG, s);
        }

    }

}
