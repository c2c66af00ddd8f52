package com.raldatix.dutydroid;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Shown on first start. It offers to restore the duty database and roster files, but only for a
 * store that is empty and has something on external storage to restore from.
 */
public class FirstLaunch extends Activity
{


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.firstlaunch);

        this.setTitle("Getting started..");

        goforit();
    }


    /**
     * check if any events in DutyDroid DataBase
     * @return true if there are no events found, but a file to restore from
     */
    static boolean checkDutyDataBaseImport(Context mCtx)
    {
        // read all data from old or present data
        // upper bound of the query, shortly after now
        long firstUnixTimestamp = new Date().getTime() + (long)1094004736;

        // The helper is closed straight after the one query, so the check holds no database open.
        SQL sql = new SQL(mCtx);
        ArrayList <DataClass.EventData> eventlist = sql.getEventList (0L, firstUnixTimestamp);
        sql.close();

        boolean bEmptyDB = eventlist.isEmpty();

        // check for existing import file
        File dir = new File(Environment.getExternalStorageDirectory().toString() + "/DutyDroid/DataBase/");
        // Creates the folder if it is missing, so later imports and exports find the path. An
        // existing folder is left as is.
        dir.mkdirs();
        File importFile = new File(dir, "DutyDroid_DataBase.CSV");

        // Both must hold: a database that already has events hides the restore option, even when
        // the CSV file exists.
        return bEmptyDB && importFile.exists();
    }

    /**
     * check if any rosters files has been imported
     * @return true if there are no rosters found, but files to restore from
     */
    static boolean checkRosterFilesImport(Context mCtx)
    {
        // read all data from old or present data
        // upper bound of the query, shortly after now
        long firstUnixTimestamp = new Date().getTime() + (long)643416064;
        RostersSQL rsql = new RostersSQL(mCtx);
        List<RostersSQL.RosterData> rosterlist = rsql.getRosters(0, firstUnixTimestamp, "");
        rsql.close();

        boolean bEmptyRosters = rosterlist.isEmpty();

        // check for existing import file
        File dir = new File(Environment.getExternalStorageDirectory().toString() + "/DutyDroid/Rosters/");
        dir.mkdirs();
        // listFiles returns null when the path is not a readable directory; that counts as no
        // files below.
        File[] allFilesFolder = dir.listFiles();

        // Any entry counts as a restorable file, whatever its name or type, subfolders included.
        boolean filesPresent = (allFilesFolder != null && allFilesFolder.length > 0);

        return bEmptyRosters && filesPresent;
    }

    /**
     * main part of FirstLaunch
     */
    void goforit()
    {
        // content views
        LinearLayout ll_DutyDB = (LinearLayout) findViewById(R.id.llDutyDB);
        LinearLayout ll_RostersDB = (LinearLayout) findViewById(R.id.llRostersDB);
        LinearLayout ll_AirportsDB = (LinearLayout) findViewById(R.id.llAirportsDB);

        Button bDutyDB = (Button) findViewById(R.id.bDutyDB);
        Button bRosterFiles = (Button) findViewById(R.id.bRosterFiles);
        Button bAirportsDB = (Button) findViewById(R.id.bAirportsDB);

        Button bDialogOK = (Button) findViewById(R.id.bDialogOK);

        // initial steps
        ll_DutyDB.setVisibility(View.GONE);
        ll_RostersDB.setVisibility(View.GONE);
        ll_AirportsDB.setVisibility(View.GONE);

        boolean bDutyDBImport = checkDutyDataBaseImport(this);
        boolean bRostersImport = checkRosterFilesImport(this);

        if (bDutyDBImport)
        {
            ll_DutyDB.setVisibility(View.VISIBLE);
            bDutyDB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabling the button stops repeated taps from starting a second import. It
                    // stays disabled while this screen is open.
                    v.setEnabled(false);
                    File dir = new File(Environment.getExternalStorageDirectory().toString() + "/DutyDroid/DataBase/");
                    dir.mkdirs();
                    File importFile = new File(dir, "DutyDroid_DataBase.CSV");
                    Uri uri = Uri.fromFile(importFile);
                    // The import is started with execute() and not awaited, so this handler
                    // returns at once.
                    SQL_Tools.ImportDataBase importDB = new SQL_Tools.ImportDataBase(FirstLaunch.this, uri);
                    importDB.execute();
                }
            });
        }

        if (bRostersImport)
        {
            ll_RostersDB.setVisibility(View.VISIBLE);
            bRosterFiles.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same guard as the database button, against starting the roster import twice.
                    v.setEnabled(false);
                    new RostersSQL(FirstLaunch.this).runRosterFilesImport();
                }
            });
        }

        bDialogOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
